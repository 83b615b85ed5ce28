package app.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenrotia.my_memo.QuizActivity2;
import com.zenrotia.my_memo.R;

import java.util.ArrayList;

/**
 * Adapter per visualizzare le risposte del quiz.
 */
public final class QuizAdapter extends ArrayAdapter {
    public final ArrayList items;
    public final QuizActivity2 activity;

    /**
     * Costruttore parametrico.
     *
     * @param activity  activity chiamante
     * @param context   context chiamante
     * @param rows      elementi gestiti dall'adapter
     * @param items     testi HTML da visualizzare
     */
    public QuizAdapter(QuizActivity2 activity, @NonNull Context context, @NonNull ArrayList rows, ArrayList items) {
        // The row count comes from rows, but the text comes from items at the same position.
        // items must therefore be at least as long, and every element must be a String holding
        // HTML.
        super(context, android.R.layout.simple_list_item_activated_1, rows);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Personalizza la visualizzazione di un elemento della listview, utilizzando parametri di stile.
     *
     * @param position    posizione nella listview
     * @param convertView View precedente
     * @param parent      ViewGroup contenitore
     * @return View recuperata
     */
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Background, size, style and colour are set on every call because a recycled convertView
        // keeps the previous row's settings.
        view.setBackgroundResource(R.drawable.row_selector);
        TextView taskView = view.findViewById(android.R.id.text1);
        taskView.setText(Html.fromHtml((String) items.get(position)));
        taskView.setTextSize(AppState.textDimension);
        activity.applyTextStyle(taskView);
        // The colour is set last, so it overrides any colour that applyTextStyle sets.
        taskView.setTextColor(AppState.textColor);
        return view;
    }
}
