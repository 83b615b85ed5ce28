/*
 * Adapts a quiz question's answer list for the results screen of QuizActivity4. Each row's
 * background reflects the matching option of the activity's currentQuestion. Its text is drawn
 * from the parallel htmlItems list as HTML, with the app-wide text size, style and color.
 * listItems, htmlItems and currentQuestion.options are all indexed by the same position, so the
 * three lists must line up.
 */
package app.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrotia.my_memo.QuizActivity4;
import com.zenrotia.my_memo.R;

import java.util.ArrayList;

//classe QuizAnswerAdapter
public final class QuizAnswerAdapter extends ArrayAdapter 
{
    public final QuizActivity4 quizActivity;
    public final ArrayList htmlItems;
    
    //costruttore QuizAnswerAdapter
    public QuizAnswerAdapter(QuizActivity4 quizActivity, Context context, 
            ArrayList listItems, ArrayList htmlItems) {
        super(context, android.R.layout.simple_list_item_1, listItems);
        this.quizActivity = quizActivity;
        this.htmlItems = htmlItems;
    }//fine costruttore QuizAnswerAdapter
    
    //overrides
    //getView
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row, and the neutral color is set first so a
        // recycled view does not keep a previous row's color.
        View view = super.getView(position, convertView, parent);
        //N.B. nei risultati sono evidenziate in verde le scelte corrette.
        //In verdegiallo se non selezionate.
        //In rosso se sbagliate.
        view.setBackgroundColor(this.quizActivity.getResources().getColor(R.color.colorNeutro));
        // Unselected wrong options keep the neutral color set above.
        if (this.quizActivity.currentQuestion.options.get(position).selected) {
            if (this.quizActivity.currentQuestion.options.get(position).correct) {
                view.setBackgroundColor(this.quizActivity.getResources().getColor(R.color.VerdeMarinoMedio));
            } else {
                view.setBackgroundColor(this.quizActivity.getResources().getColor(R.color.colorRosso));
            }
        } else if (this.quizActivity.currentQuestion.options.get(position).correct) {
            view.setBackgroundColor(this.quizActivity.getResources().getColor(R.color.verde_giallo_trasp));
        }
        TextView textView = view.findViewById(android.R.id.text1);
        // The displayed text comes from htmlItems, not from the list given to the base adapter.
        textView.setText(Html.fromHtml((String)this.htmlItems.get(position)));
        textView.setTextSize(AppState.textDimension);
        this.quizActivity.applyTextStyle(textView);
        textView.setTextColor(AppState.textColor);
        return view;
    }//fine getView
    //fine overrides
}//fine classe QuizAnswerAdapter
