package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

//classe QuizGroup
public final class QuizGroup
{
    public final int groupId;
    public final String name;
    public final ArrayList<QuizOption> options;
    public int rightAnswers;
    public int totalAnswers;
    
    //costruttore QuizGroup
    public QuizGroup(String name, int groupId) {
        this.groupId = groupId;
        this.name = name;
        this.options = new ArrayList<>();
        this.rightAnswers = 0;
        this.totalAnswers = 0;
    }//fine costruttore QuizGroup
    
    //assignScores
    public final boolean assignScores() {
        int wrongAnswers;
        // No scores are given unless there are at least 2 right answers and some wrong ones.
        // Correct options then score totalAnswers and wrong ones totalAnswers minus rightAnswers,
        // for example 2 right of 5 gives 5 and 3.
        if (this.rightAnswers < 2 || this.totalAnswers < 1 || this.rightAnswers == 
                this.totalAnswers) {
            return false;
        }
        wrongAnswers = - (this.rightAnswers - this.totalAnswers);
        Iterator<QuizOption> iterator = this.options.iterator();
        while (iterator.hasNext()) {
            QuizOption item = iterator.next();
            if (item.correct) {
                item.score = this.totalAnswers;
                continue;
            } //fine if
            item.score = wrongAnswers;
        }//fine while
        return true;
    }//fine assignScores
    
    //weightSum
    public final double weightSum() {
        double value = 0;
        Iterator<QuizOption> iterator = this.options.iterator();
        while (iterator.hasNext()) {
            QuizOption item = iterator.next();
            // A selected option still at score 0 adds Infinity, since this is double division. A
            // negative sum is clamped to 0.
            double score = item.selected ? 1.0d / item.score : 0.0d;
            value += score;
        }//fine while
        double total = !(value < 0) ? value : 0;
        return total;
    }//fine weightSum
}//fine classe QuizGroup
