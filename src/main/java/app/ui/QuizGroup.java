package app.ui;

import java.util.ArrayList;
import java.util.Iterator;

//classe QuizGroup
public final class QuizGroup
{
    public final int groupId;
    public final String name;
    public final ArrayList<QuizOption> options;
    public int optionCount;
    public int rightCount;
    
    //costruttore QuizGroup
    public QuizGroup(String name, int groupId) {
        this.groupId = groupId;
        this.name = name;
        this.options = new ArrayList<>();
        this.optionCount = 0;
        this.rightCount = 0;
    }//fine costruttore QuizGroup
    
    //assignScores
    public final boolean assignScores() {
        int wrongAnswers;
        // No scores are given unless there are at least 2 options, some right and some wrong.
        // Right options then score rightCount and wrong ones rightCount minus optionCount,
        // for example 2 right of 5 gives 2 and -3.
        if (this.optionCount < 2 || this.rightCount < 1 || this.optionCount == 
                this.rightCount) {
            return false;
        }
        wrongAnswers = - (this.optionCount - this.rightCount);
        Iterator<QuizOption> iterator = this.options.iterator();
        while (iterator.hasNext()) {
            QuizOption item = iterator.next();
            if (item.correct) {
                item.score = this.rightCount;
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
