package app.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.zenrotia.my_memo.QuizActivity2;
import com.zenrotia.my_memo.R;

//classe QuizChoiceModeListener
public final class QuizChoiceModeListener 
implements AbsListView.MultiChoiceModeListener 
{
    public final QuizActivity2 quizActivity;
    /**
     * This is set true just before the uncheck done in code below. The callback that uncheck
     * triggers is then swallowed once instead of being counted.
     */
    public boolean suppressCheckEvent;
    
    //costruttore QuizChoiceModeListener
    public QuizChoiceModeListener(QuizActivity2 quizActivity) {
        this.quizActivity = quizActivity;
        this.suppressCheckEvent = false;
    }//fine costruttore QuizChoiceModeListener
    
    //overrides
    //onCreateActionMode
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_cab_quiz, menu);
        return true;
    }//fine onCreateActionMode
    //onPrepareActionMode
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu was not changed.
        return false;
    }//fine onPrepareActionMode
    //onActionItemClicked
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        //gestisce click
        if (id == R.id.id_quiz2_cab_annulla) {
            // Cancel clears every checked flag up to answerCount, then the action mode is closed.
            for (int i = 0; i < this.quizActivity.answerCount; i++) {
                this.quizActivity.checkedStates[i] = false;
            }//fine for    
            this.quizActivity.checkedCount = 0;
        } else {
            //ERRORE menu cab inesistente
            AppState.addLog("MMM_QuizActivity2 onActionItemClicked, ERRORE Men\u00f9 Cab");
        }
        mode.finish();
        return true;
    }//fine onActionItemClicked
    //onDestroyActionMode
    public final void onDestroyActionMode(ActionMode mode) {
    }//fine onDestroyActionMode
    //onItemCheckedStateChanged
    public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        //ignora l'evento generato dal reset della selezione qui sotto
        if (this.suppressCheckEvent) {
            this.suppressCheckEvent = false;
            return;
        }
        // The row at blankRowPosition can never stay checked. A check on it is undone at once, and
        // an uncheck on it is ignored.
        if (position == this.quizActivity.blankRowPosition) {
            if (checked) {
                this.suppressCheckEvent = true;
                this.quizActivity.answersList.setItemChecked(position, false);
                return;
            }
            return;
        }
        if (checked) {
            // checkedCount moves by one per event, and the title shows it after every change.
            this.quizActivity.checkedCount++;
            this.quizActivity.checkedStates[position] = true;
        } else {
            this.quizActivity.checkedCount--;
            this.quizActivity.checkedStates[position] = false;
        }
        mode.setTitle(this.quizActivity.getString(R.string.grid_selezionati) + " : " + this.quizActivity.checkedCount);
    }//fine onItemCheckedStateChanged
    //fine overrides
}//fine QuizChoiceModeListener
