/*
 * Shows the result of a finished quiz from the answers stored in AppState.quizGroups. Each group's
 * weightSum is added to a running total, and a copy rounded to nine decimals sorts the question as
 * wrong (0), correct (1) or partial (strictly between). The screen lists the number of questions,
 * the three counts, the raw total out of the question count and the total scaled to a mark out of
 * 10. The return button only finishes the activity.
 */
package com.zenrotia.my_memo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.AppState;
import app.ui.QuizGroup;

import androidx.appcompat.app.AppCompatActivity;

public class QuizActivity3 extends AppCompatActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz3);
        // NOME_CARTELLA becomes the title and NOME_FILE the heading text; both are read from
        // extras that must be present.
        String folderName = getIntent().getExtras().getString("NOME_CARTELLA");
        String fileName = getIntent().getExtras().getString("NOME_FILE");
        setTitle(folderName);
        ((TextView) findViewById(R.id.id_quiz3_testata)).setText(fileName);
        View returnButton = findViewById(R.id.id_quiz3_ritorno);
        TextView questionCountView = findViewById(R.id.id_quiz3_esito1);
        TextView correctAnswersView = findViewById(R.id.id_quiz3_esito2);
        TextView partialAnswersView = findViewById(R.id.id_quiz3_esito3);
        TextView wrongAnswersView = findViewById(R.id.id_quiz3_esito4);
        TextView scoreView = findViewById(R.id.id_quiz3_esito5);
        TextView gradeView = findViewById(R.id.id_quiz3_esito6);
        // With no groups, the raw score prints 0.00 / 0 and the mark is NaN, because 0.0 / 0 in
        // double arithmetic is NaN.
        int questionCount = AppState.quizGroups.size();
        questionCountView.setText(getString(R.string.quiz3_num_domande) + " : " + questionCount);
        double totalWeighted = 0.0d;
        int correctCount = 0;
        int wrongCount = 0;
        int partialCount = 0;
        for (QuizGroup quizGroup : AppState.quizGroups) {
            double groupWeighted = quizGroup.weightSum();
            // The total adds the unrounded sums; only the classification below uses the rounded
            // value.
            totalWeighted += groupWeighted;
            // Tracing the noted case: 0.9999999999999998 * 1e9 rounds to 1000000000, and dividing
            // by 1e9 gives exactly 1.0.
            groupWeighted = Math.round(groupWeighted * 1e9) / 1e9; // 6 x 1/6 sums to 0.9999999999999998
            // A rounded sum below 0 or above 1 matches none of the three tests, so it is counted
            // in no category.
            if (groupWeighted == 0.0d) {
                wrongCount++;
            }
            if (groupWeighted == 1.0d) {
                correctCount++;
            }
            if (groupWeighted > 0.0d && groupWeighted < 1.0d) {
                partialCount++;
            }
        }
        correctAnswersView.setText(getString(R.string.quiz3_risposte_esatte) + " : " + correctCount);
        partialAnswersView.setText(getString(R.string.quiz3_risposte_parzia) + " : " + partialCount);
        wrongAnswersView.setText(getString(R.string.quiz3_risposte_errate) + " : " + wrongCount);
        scoreView.setText(String.format("%s : %.2f / %d", getString(R.string.quiz3_voto), totalWeighted, questionCount));
        // The mark is the total scaled to 10: a total of 9 over 12 questions gives 9 * 10 / 12 =
        // 7.50; without a Locale argument, format uses the default locale's decimal separator.
        gradeView.setText(String.format("%s : %.2f / 10", getString(R.string.quiz3_voto), totalWeighted * 10.0d / questionCount));
        returnButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                QuizActivity3.this.finish();
            }
        });
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Log buffers are written out when the screen leaves the foreground, with 518 here against
        // 517 in QuizActivity2.
        AppState.flushLogs(this, 518);
    }
}
