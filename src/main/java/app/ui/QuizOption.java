package app.ui;

//classe QuizOption
public final class QuizOption
{
    public final String text;
    public final boolean correct;
    public boolean selected;
    /**
     * Stays 0 until QuizGroup.assignScores sets it, and weightSum divides by it.
     */
    public int score;
    
    //costruttore QuizOption
    public QuizOption(String text, boolean correct) {
        this.text = text;
        this.correct = correct;
        this.selected = false;
        this.score = 0;
    }//fine costruttore QuizOption
}//fine classe QuizOption
