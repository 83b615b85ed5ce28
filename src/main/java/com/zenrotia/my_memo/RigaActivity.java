/*
 * Shows the lines of a text file one at a time as questions, optionally recording for each whether
 * it is known. onCreate reads every line of the file named by the NOME_FILE extra into vRighe,
 * builds a display order in ordine through sortQuestions, applies the font and colour settings
 * held in AppState, and shows the first line through presentaDomande. The forward and back buttons
 * move indiceCorrente through ordine, wrapping at both ends, so the visible line is always
 * vRighe.get(ordine.get(indiceCorrente)). When answers are active, the checkbox writes '1' or '0'
 * into AppState.answers at the file-line index, not the display position, so marks stay with their
 * lines when the order changes. Menu choices update AppState, reapply the affected setting and
 * rebuild the menu, and onPause saves the answers once a mark has changed.
 */
package com.zenrotia.my_memo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.AnswerSheet;

import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts;

import app.tasks.StringMenuUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 *
 * Questa activity permette di utilizzare un file di testo
 * come se fosse una app di domande e risposte.
 *
 * Le domande sono le righe del file indicato dall'extra NOME_FILE.
 *
 * Se le risposte sono attivate, per ogni riga è possibile
 * indicare se la domanda è nota o no.
 * Il numero di risposte positive viene conteggiato e visualizzato.
 * Le risposte modificate vengono salvate in onPause().
 *
 * Le azioni sulle righe sono : avanti (+1), indietro (-1), azzera
 * risposte.
 *
 * Sono previste delle opzioni per il layout, con la possibilità di
 * modificare dimensione e stile dei caratteri e i colori.
 *
 * L'elenco delle domande può essere presentato in tre modi :
 * 1 - ordine iniziale : ordine naturale del file di testo
 * 2 - ordine rovesciato : dall'ultima riga alla prima
 * 3 - ordine random : ordine casuale delle domande
 *
 */
public class RigaActivity extends AppCompatActivity {

    /**
     * Single launcher shared by the three colour pickers and the file view. Each launch carries
     * its own REQUEST code (152 to 155) in the extras, and every result goes to the
     * ActivityResultRouter registered in the constructor, not to this class.
     */
    public ActivityResultLauncher<Intent> launcher;
    // Ordine di presentazione dell'elenco delle domande
    public ArrayList ordine;
    /**
     * Full path from the NOME_FILE extra, kept so the file view can be opened on the same file.
     */
    public String filePath;
    public View coordinatorLayout;
    /**
     * Position inside ordine, not a line number of the file. It runs from 0 to quantiRighe - 1,
     * and presentaDomande sets it back to 0.
     */
    public int indiceCorrente = 0;
    /**
     * Number of lines read. Zero makes onCreate finish the activity. It is also the divisor of the
     * percentage, which is only computed after that check has passed.
     */
    public int quantiRighe = 0;
    /**
     * Lines in file order. The entries of ordine are indexes into this list.
     */
    public ArrayList<String> vRighe = null;
    public TextView tvDomanda = null;
    /**
     * Count of '1' marks. onCreate sets it from AppState.answers, each checkbox click moves it by
     * one, and switching answers on or clearing them sets it back to 0.
     */
    public int contaQuante = 0;
    public CheckBox cbRisposta = null;
    public TextView tvContaRisposte = null;
    /**
     * The first checkbox click sets this and nothing clears it, so from then on every onPause
     * saves while answers are active.
     */
    public boolean salvaRisposte = false;

    /**
     * The launcher is registered during construction because AndroidX only accepts
     * registerForActivityResult before the activity reaches STARTED. Registering from a menu
     * handler would throw.
     */
    public RigaActivity() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        launcher = registerForActivityResult(contract, new ActivityResultRouter(5, this));
    }

    /**
     * Reads the whole file first. Views and settings are wired only when at least one line was
     * read. An empty or unreadable file shows a toast and finishes the activity.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Intent resultIntent;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riga);

        coordinatorLayout = findViewById(R.id.idCoordinatorLayoutR);

        // The launching intent must carry extras with NOME_FILE, because both are used without
        // null checks.
        Bundle extras = getIntent().getExtras();
        filePath = extras.getString("NOME_FILE");
        // Example: for "/sdcard/quiz/verbi.txt" the last separator comes before "verbi.txt", which
        // becomes fileName. A path with no separator gives idx -1, so the whole path is kept.
        int idx = filePath.lastIndexOf(File.separator);
        String fileName = filePath.substring(idx + 1);

        AppState.addLog("MMM_RigaActivity onCreate");

        // Imposta il titolo della finestra uguale al nome del file senza estensione
        String title = fileName;
        // Only an exact ".txt" or ".TXT" ending is stripped, so "verbi.txt" becomes the title
        // "verbi" while "verbi.Txt" keeps its extension.
        if (fileName.endsWith(".txt"))
            title = fileName.replace(".txt", "");
        if (fileName.endsWith(".TXT"))
            title = fileName.replace(".TXT", "");
        this.setTitle(title);

        // A cancelled result carrying the caller's REQUEST code is set before anything can fail.
        // The early finish() for an empty file therefore still reports which request this was.
        // getIntent() is the launching intent itself, so its other extras go back too.
        resultIntent = getIntent();
        resultIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
        setResult(RESULT_CANCELED, resultIntent);

        AppState.addLog("MMM_RigaActivity leggeFileDomande");
        ArrayList<String> righeLette = new ArrayList<>();
        File file = new File(filePath);
        BufferedReader br = null;
        try {
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android. Files in another encoding can show garbled characters.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = br.readLine()) != null)
                righeLette.add(line);
            br.close();
        } catch (IOException e) {
            AppState.addLog("MMM_RigaActivity leggeFileDomande, IOException");
            Log.e("MMM_RigaActivity", "leggeFileDomande, IOException : " + e.getMessage());
        } catch (Exception e) {
            AppState.addLog("MMM_RigaActivity leggeFileDomande, Exception");
            Log.e("MMM_RigaActivity", "leggeFileDomande, Exception : " + e.getMessage());
        } finally {
            // A read that stops early still closes the file.
            try { if (br != null) br.close(); } catch (IOException e) { }
        }

        vRighe = righeLette;
        quantiRighe = vRighe.size();
        if (quantiRighe > 0) {
            cbRisposta = findViewById(R.id.check_si_noR);
            tvContaRisposte = findViewById(R.id.idContaRisposteGiusteR);

            // Se ho già dei dati risposte verifico la dimensione, devono corrispondere
            if (AppState.answersLoaded) {
                contaQuante = 0;
                // When answersLoaded is true, AppState.answers is dereferenced here without a null
                // check, so it must already hold an array.
                if (quantiRighe == AppState.answers.length) {
                    for (int i = 0; i < AppState.answers.length; i++)
                        if (AppState.answers[i] == '1')
                            ++contaQuante;
                } else {
                    AppState.answers = new char[quantiRighe];
                    for (int i = 0; i < AppState.answers.length; i++)
                        AppState.answers[i] = '0';
                    AppState.saveAnswers();
                }
            }

            // Ordina l'elenco secondo il modo di presentazione memorizzato
            // 1 = ordine naturale
            // 2 = ordine rovesciato
            // 3 = casuale
            sortQuestions();

            // Riferimenti alle views
            tvDomanda = findViewById(R.id.idDomandaR);

            // Imposta i quattro parametri caratteri : dimensione, stile, colore del testo, colore sfondo testo
            applyTextSize();
            applyTextStyle();

            // tvDomanda is looked up just above. applyTextSize, applyTextStyle and these colour
            // calls all dereference it, so that lookup must stay before them. sortQuestions must
            // likewise run before presentaDomande, which reads ordine.get(0).
            AppState.addLog("MMM_RigaActivity impostaColoreTesto");
            tvDomanda.setTextColor(AppState.textColor);

            AppState.addLog("MMM_RigaActivity impostaSfondoTesto");
            tvDomanda.setBackgroundColor(AppState.textBackgroundColor);

            // Imposta il colore dello sfondo generale delle pagine
            applyBackgroundColor();

            // Mostra la prima domanda
            presentaDomande();

            AppState.setVisibleRowFile(0);
            // This is a click listener, not a checked-change listener. restoreAnswer and the reset
            // paths call setChecked, which changes the box without a click, so they never count or
            // store a mark.
            cbRisposta.setOnClickListener(v -> gestioneRisposta());
        } else {
            // Empty-file path. No views are wired and the activity closes with the RESULT_CANCELED
            // set above.
            String msg = getString(R.string.riga_file_vuoto);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            AppState.addLog("MMM_RigaActivity onCreate, " + msg);
            finish();
        }
    }

    private void gestioneRisposta() {
        AppState.addLog("MMM_RigaActivity gestioneRisposta");

        if (cbRisposta.isChecked()) {
            cbRisposta.setText(R.string.riga_si_la_so);
            ++contaQuante;
            AppState.answers[(int) ordine.get(indiceCorrente)] = '1';
        } else {
            cbRisposta.setText(R.string.riga_no_la_so);
            --contaQuante;
            AppState.answers[(int) ordine.get(indiceCorrente)] = '0';
        }

        // The percentage uses integer arithmetic and is truncated, not rounded. For example, 2 of
        // 3 gives 200 / 3 = 66. The multiplication comes first so the result isn't always 0 below
        // 100 %.
        String conteggio = getString(R.string.riga_conta_risposte) + " " + contaQuante + "/" + quantiRighe
                + " = " + contaQuante * 100 / quantiRighe + " %";

        tvContaRisposte.setText(conteggio);
        AppState.answersReset = true;
        // Tells onPause that a save is needed.
        salvaRisposte = true;
    }

    /**
     * Rebuilds every check mark from AppState each time the menu is created. The option handlers
     * call invalidateOptionsMenu so this runs again and the marks follow the new values. Each
     * group is cleared first and then its current value is checked. An unexpected style or size
     * checks the default item (normale, 24) and logs the value.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        AppState.addLog("MMM_RigaActivity onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_riga, menu);

        // stili dei caratteri : 1 = normale, 2 = corsivo, 3 = grassetto
        menu.findItem(R.id.mrf_stile_normale).setChecked(false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_stile_corsivo, false, R.id.mrf_stile_grassetto, false);
        switch (AppState.style) {
            case 1:
                menu.findItem(R.id.mrf_stile_normale).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.mrf_stile_corsivo).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.mrf_stile_grassetto).setChecked(true);
                break;
            default:
                menu.findItem(R.id.mrf_stile_normale).setChecked(true);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_RigaActivity")
                        .append(" onCreateOptionsMenu, ERRORE Opzioni.getStile() = "), AppState.style);
        }

        // dimensioni dei caratteri da 12 a 34
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_12, false, R.id.mrf_dimens_char_14, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_16, false, R.id.mrf_dimens_char_18, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_20, false, R.id.mrf_dimens_char_22, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_24, false, R.id.mrf_dimens_char_26, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_28, false, R.id.mrf_dimens_char_30, false);
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_32, false, R.id.mrf_dimens_char_34, false);
        switch (AppState.textDimension) {
            case 12:
                menu.findItem(R.id.mrf_dimens_char_12).setChecked(true);
                break;
            case 14:
                menu.findItem(R.id.mrf_dimens_char_14).setChecked(true);
                break;
            case 16:
                menu.findItem(R.id.mrf_dimens_char_16).setChecked(true);
                break;
            case 18:
                menu.findItem(R.id.mrf_dimens_char_18).setChecked(true);
                break;
            case 20:
                menu.findItem(R.id.mrf_dimens_char_20).setChecked(true);
                break;
            case 22:
                menu.findItem(R.id.mrf_dimens_char_22).setChecked(true);
                break;
            case 24:
                menu.findItem(R.id.mrf_dimens_char_24).setChecked(true);
                break;
            case 26:
                menu.findItem(R.id.mrf_dimens_char_26).setChecked(true);
                break;
            case 28:
                menu.findItem(R.id.mrf_dimens_char_28).setChecked(true);
                break;
            case 30:
                menu.findItem(R.id.mrf_dimens_char_30).setChecked(true);
                break;
            case 32:
                menu.findItem(R.id.mrf_dimens_char_32).setChecked(true);
                break;
            case 34:
                menu.findItem(R.id.mrf_dimens_char_34).setChecked(true);
                break;
            default:
                menu.findItem(R.id.mrf_dimens_char_24).setChecked(true);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_RigaActivity")
                        .append(" onCreateOptionsMenu, ERRORE Opzioni.getDimensTesto() = "), AppState.textDimension);
        }

        // Ordinamento dell'elenco di domande
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mr_ordina_inizio, false, R.id.mr_ordina_fine, false);
        menu.findItem(R.id.mr_ordina_casuale).setChecked(false);
        // There is no default branch, so a rowOrder outside 1 to 3 leaves all three order items
        // unchecked.
        switch (AppState.rowOrder) {
            case 1:
                menu.findItem(R.id.mr_ordina_inizio).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.mr_ordina_fine).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.mr_ordina_casuale).setChecked(true);
                break;
        }

        // Visibilità del conteggio delle risposte e titolo della voce di menù
        boolean risposteAttive = AppState.answersLoaded;
        // The menu also drives the views: gestioneConteggioRisposte shows or hides the checkbox
        // and counter, so they follow answersLoaded whenever the menu is rebuilt.
        gestioneConteggioRisposte(menu, risposteAttive);

        // Comportamento di ritorno alla FileActivity di partenza
        if (AppState.returnToFile == 0)
            StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_ritorno_no, true, R.id.mrf_ritorno_si, false);
        else
            StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_ritorno_no, false, R.id.mrf_ritorno_si, true);
        return true;
    }

    /**
     * Every entry returns true once handled. Unknown ids go to the superclass. Switching on R.id
     * values needs them to be compile-time constants, as they are in an application module but not
     * in a library module.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        AppState.addLog("MMM_RigaActivity onOptionsItemSelected");

        switch (item.getItemId()) {
            // Colora l'elenco delle domande, dimensioni char, stili
            case R.id.mrf_colore_testo:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_colore_testo");
                // OGGETTO picks the colour target, with 1, 2 and 3 matching text, text background
                // and page background. Nothing here applies the chosen colour. That is left to the
                // registered ActivityResultRouter.
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 1);
                intent.putExtra("REQUEST", 152);
                launcher.launch(intent);
                return true;
            case R.id.mrf_colore_sfondo_testo:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_colore_sfondo_testo");
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 2);
                intent.putExtra("REQUEST", 153);
                launcher.launch(intent);
                return true;
            case R.id.mrf_colore_sfondo:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_colore_sfondo");
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 3);
                intent.putExtra("REQUEST", 154);
                launcher.launch(intent);
                return true;
            case R.id.mrf_stile_normale:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_stile_normale");
                // The setter must come first, because applyTextStyle reads AppState.style to
                // choose the typeface.
                AppState.setStyle(1);
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_corsivo:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_stile_corsivo");
                AppState.setStyle(2);
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_grassetto:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_stile_grassetto");
                AppState.setStyle(3);
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            // The size entries map one to one onto the values 12 to 34 that onCreateOptionsMenu
            // recognises. invalidateOptionsMenu only schedules the rebuild, so calling it before
            // applyTextSize has no effect on the result.
            case R.id.mrf_dimens_char_12:
                AppState.setTextSize(12);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_14:
                AppState.setTextSize(14);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_16:
                AppState.setTextSize(16);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_18:
                AppState.setTextSize(18);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_20:
                AppState.setTextSize(20);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_22:
                AppState.setTextSize(22);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_24:
                AppState.setTextSize(24);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_26:
                AppState.setTextSize(26);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_28:
                AppState.setTextSize(28);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_30:
                AppState.setTextSize(30);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_32:
                AppState.setTextSize(32);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_dimens_char_34:
                AppState.setTextSize(34);
                invalidateOptionsMenu();
                applyTextSize();
                return true;
            case R.id.mrf_ripristino:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_ripristino");
                // After the defaults are restored, each of the five display settings is pushed to
                // the views again, since none of them follows AppState on its own. presentaDomande
                // then also returns to the first question in the current order.
                AppState.setDefaultText();

                // Imposta il colore del testo delle domande
                AppState.addLog("MMM_RigaActivity impostaColoreTesto");
                tvDomanda.setTextColor(AppState.textColor);

                // Imposta lo sfondo del testo domande (il rettangolo entro cui sta il testo)
                AppState.addLog("MMM_RigaActivity impostaSfondoTesto");
                tvDomanda.setBackgroundColor(AppState.textBackgroundColor);

                // Ripristina il colore dello sfondo
                applyBackgroundColor();

                // Ripristina la dimensione del font
                applyTextSize();

                // Ripristina lo stile del font
                applyTextStyle();

                invalidateOptionsMenu();
                presentaDomande();
                return true;

            // Azioni del sistema di conteggio delle risposte per attivare/disattivare
            // la funzione, azzerare tutte le risposte
            case R.id.mr_attiva_disattiva_risposte:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mr_attiva_disattiva_risposte");
                // The checkbox visibility, not answersLoaded, decides which way this toggle goes.
                // gestioneConteggioRisposte and both branches here keep the two in step.
                if (cbRisposta.getVisibility() == View.INVISIBLE) {
                    cbRisposta.setVisibility(View.VISIBLE);
                    tvContaRisposte.setVisibility(View.VISIBLE);
                    item.setTitle(R.string.mr_disattiva_risposte);
                    String conteggio = StringMenuUtils.appendIntAndGet(new StringBuilder().append(getString(R.string.riga_conta_risposte))
                            .append(" 0/"), quantiRighe, " = 0%");
                    tvContaRisposte.setText(conteggio);

                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), AppState.TAG, " attivaRisposte");

                    // Controlli per i dati vRisposte
                    if (AppState.currentAnswerSheet == null) {
                        String currentPath = AppState.currentPath;
                        AppState.currentAnswerSheet = new AnswerSheet();
                        AppState.answerSheets.put(currentPath, AppState.currentAnswerSheet);
                    }
                    AppState.answers = new char[quantiRighe];
                    AppState.resetAnswers(quantiRighe);
                    // The sheet's answers refers to the same array as AppState.answers, so later
                    // marks reach the sheet without being copied.
                    AppState.currentAnswerSheet.answers = AppState.answers;
                    AppState.currentAnswerSheet.answersSaved = true;
                    AppState.answersLoaded = true;
                    // Switching on starts with every line unmarked, so the count starts from zero
                    // as well.
                    contaQuante = 0;
                    // The checkbox may still show the mark it had when the answers were switched off.
                    cbRisposta.setChecked(false);
                    cbRisposta.setText(R.string.riga_no_la_so);
                } else {
                    // Switching off drops the answers both from AppState and from the current
                    // sheet. It relies on AppState.currentAnswerSheet being non-null at this
                    // point.
                    cbRisposta.setVisibility(View.INVISIBLE);
                    tvContaRisposte.setVisibility(View.INVISIBLE);
                    item.setTitle(R.string.mr_attiva_risposte);

                    StringMenuUtils.appendTwoAndLog(new StringBuilder(), AppState.TAG, " deleteRisposte");

                    AppState.currentAnswerSheet.answers = null;
                    AppState.currentAnswerSheet.answersSaved = false;
                    AppState.answers = null;
                    AppState.answersLoaded = false;
                    AppState.answersReset = true;
                }
                return true;
            case R.id.mr_azzera_risposte:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mr_azzera_risposte");
                // Clearing does nothing while answers are inactive. Otherwise the marks, the
                // counter text, the checkbox and contaQuante all return to the unmarked state.
                if (AppState.answersLoaded) {
                    AppState.resetAnswers(quantiRighe);
                    String conteggio = StringMenuUtils.appendIntAndGet(new StringBuilder().append(getString(R.string.riga_conta_risposte))
                            .append(" 0/"), quantiRighe, " = 0%");
                    tvContaRisposte.setText(conteggio);
                    cbRisposta.setChecked(false);
                    cbRisposta.setText(R.string.riga_no_la_so);
                    contaQuante = 0;
                }
                return true;

            // Gestisce la lettura iniziale dell'elenco di domande dall'inizio,
            // dalla fine o in maniera casuale
            case R.id.mr_ordina_inizio:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: mr_ordina_inizio");
                // A new order restarts at position 0 through presentaDomande. Marks are indexed by
                // file line, so they stay valid and contaQuante needs no recount.
                AppState.setRowOrder(1);
                sortQuestions();
                presentaDomande();
                invalidateOptionsMenu();
                return true;
            case R.id.mr_ordina_fine:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mr_ordina_fine");
                AppState.setRowOrder(2);
                sortQuestions();
                presentaDomande();
                invalidateOptionsMenu();
                return true;
            case R.id.mr_ordina_casuale:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mr_ordina_casuale");
                AppState.setRowOrder(3);
                sortQuestions();
                presentaDomande();
                invalidateOptionsMenu();
                return true;

            // Imposta il comportamento di ritorno alla FileActivity di partenza
            case R.id.mrf_ritorno_no:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_ritorno_no");
                // This acts only on an actual change, which avoids a needless menu rebuild. The
                // same holds for the "si" entry below.
                if (AppState.returnToFile == 1) {
                    AppState.setReturnToFile(0);
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.mrf_ritorno_si:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_ritorno_si");
                if (AppState.returnToFile == 0) {
                    AppState.setReturnToFile(1);
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.mrf_visualizza:
                AppState.addLog("MMM_RigaActivity onOptionsItemSelected: R_id_mrf_visualizza");
                // Opens FileActivity on the same file, with REQUEST 155, through the shared
                // launcher.
                intent = new Intent(this, FileActivity.class);
                intent.putExtra("NOME_FILE", filePath);
                intent.putExtra("REQUEST", 155);
                launcher.launch(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Imposta il colore di sfondo della finestra di RigaActivity
     * Trova il componente CoordinatorLayout usato nella vista activity_riga
     * con : findViewById(R.id.idCoordinatorLayoutR)
     *
     */
    public final void applyBackgroundColor() {
        AppState.addLog("MMM_RigaActivity impostaColoreBackground");
        // The root view with this id must be a CoordinatorLayout. The generic findViewById casts
        // on assignment, so another view type would throw ClassCastException.
        CoordinatorLayout layout = findViewById(R.id.idCoordinatorLayoutR);
        layout.setBackgroundColor(AppState.backgroundColor);
    }

    /**
     * Imposta nel componente la dimensione del font
     * Va chiamata in onCreate() e nei menù conseguenti.
     *
     */
    public final void applyTextSize() {
        AppState.addLog("MMM_RigaActivity impostaDimensioneTesto");
        // TextView.setTextSize(float) reads the value as scaled pixels (sp), so the user's font
        // scale still applies on top of it.
        tvDomanda.setTextSize(AppState.textDimension);
    }

    /**
     * Imposta nel componente lo stile del font
     * (1 = normale, 2 = corsivo, 3 = grassetto)
     *
     */
    public final void applyTextStyle() {
        AppState.addLog("MMM_RigaActivity impostaStileTesto");
        // A null family with a style makes TextView use the default typeface in that style. Any
        // value outside 1 to 3 falls back to normal and is logged.
        switch (AppState.style) {
            case 1:
                tvDomanda.setTypeface(null, Typeface.NORMAL);
                break;
            case 2:
                tvDomanda.setTypeface(null, Typeface.ITALIC);
                break;
            case 3:
                tvDomanda.setTypeface(null, Typeface.BOLD);
                break;
            default:
                tvDomanda.setTypeface(null, Typeface.NORMAL);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_RigaActivity").append(" impostaStileTesto ERRORE : "),
                        AppState.style);
        }
    }

    /**
     * Writes answersLoaded back with the value it was given, so the lasting effect is the
     * visibility of the checkbox and counter and the title of the toggle item. It needs cbRisposta
     * and tvContaRisposte already looked up.
     */
    private void gestioneConteggioRisposte(Menu menu, boolean risposteAttive) {
        AppState.addLog("MMM_RigaActivity gestioneConteggioRisposte");
        if (risposteAttive) {
            cbRisposta.setVisibility(View.VISIBLE);
            tvContaRisposte.setVisibility(View.VISIBLE);
            menu.findItem(R.id.mr_attiva_disattiva_risposte).setTitle(R.string.mr_disattiva_risposte);
            AppState.answersLoaded = true;
        } else {
            AppState.answersLoaded = false;
            cbRisposta.setVisibility(View.INVISIBLE);
            tvContaRisposte.setVisibility(View.INVISIBLE);
            menu.findItem(R.id.mr_attiva_disattiva_risposte).setTitle(R.string.mr_attiva_risposte);
        }
    }

    /**
     * Rebuilds ordine from scratch as a list of file-line indexes. Example with 10 lines and order
     * 3: 10 * 8 / 10 = 8 distinct random indexes come first, then the 2 left over in file order.
     * With 1 line, 1 * 8 / 10 = 0 random picks, giving [0]. Any other rowOrder leaves ordine
     * empty.
     */
    public final void sortQuestions() {
        AppState.addLog("MMM_RigaActivity ordinaElencoDomande");
        ordine = new ArrayList<>();
        switch (AppState.rowOrder) {
            case 1:
                for (int i = 0; i < quantiRighe; i++)
                    ordine.add(i);
                break;
            case 2:
                // dall'ultima alla prima, sottraendo 1 all'indice dell'ultima riga
                for (int i = quantiRighe - 1; i >= 0; i--)
                    ordine.add(i);
                break;
            case 3:
                // l'80% delle righe in ordine casuale, poi le restanti nell'ordine del file
                Random rand = new Random();
                // The loop stops before every index is taken, so a free index always remains and
                // the retry loop ends. The draws are boxed to Integer, so contains compares by
                // value.
                for (int i = 0; i < (quantiRighe * 8 / 10); i++) {
                    Integer key;
                    do {
                        key = rand.nextInt(quantiRighe);
                    } while (ordine.contains(key));
                    ordine.add(key);
                }
                for (int i = 0; i < quantiRighe; i++) {
                    if (!ordine.contains(i))
                        ordine.add(i);
                }
                break;
            default:
                AppState.addLog("MMM_RigaActivity ordinaElencoDomande, ERRORE ordine = " + AppState.rowOrder);
        }
    }

    /**
     * Restarts at position 0 and installs both button listeners again. A view holds one
     * OnClickListener, so each call replaces the previous pair instead of adding to it. ordine
     * must be non-empty and tvDomanda must be set.
     */
    public final void presentaDomande() {
        AppState.addLog("MMM_RigaActivity presentaDomande");
        this.indiceCorrente = 0;
        tvDomanda.setText(vRighe.get((int) ordine.get(0)));

        // Se è attiva la gestione delle risposte
        if (AppState.answersLoaded)
            restoreAnswer();            // Rileggo la risposta della pagina nuova

        // The subtitle shows the 1-based position and the total, for example position 0 of 5 is
        // shown as 1 and 5. The default Locale decides how the digits are formatted.
        getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%s %d %s %d", getString(R.string.riga_num_riga1), indiceCorrente + 1, getString(R.string.riga_num_riga2), quantiRighe));

        // bottone per la domanda avanti
        FloatingActionButton fabAvanti = findViewById(R.id.fab_avantiR);
        fabAvanti.setOnClickListener(v -> {
            // Wraps forward. Example with 5 lines: at position 4, the index becomes 5, which is at
            // least 5, so it goes back to 0.
            indiceCorrente++;
            if (indiceCorrente >= quantiRighe)
                indiceCorrente = 0;
            //  Nuova domanda
            tvDomanda.setText(vRighe.get((int) ordine.get(indiceCorrente)));
            getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%s %d %s %d", getString(R.string.riga_num_riga1), indiceCorrente + 1, getString(R.string.riga_num_riga2), quantiRighe));

            if (AppState.answersLoaded)
                restoreAnswer(); // Rileggo la risposta della domanda nuova
        });

        // bottone per la domanda indietro
        FloatingActionButton fabIndietro = findViewById(R.id.fab_indietroR);
        fabIndietro.setOnClickListener(v -> {
            // Wraps backward. Example: from position 0 the index becomes -1 and is set to
            // quantiRighe - 1, which is 4 with 5 lines.
            indiceCorrente--;
            if (indiceCorrente < 0)
                indiceCorrente = quantiRighe - 1;
            // Nuova domanda
            tvDomanda.setText(vRighe.get((int) ordine.get(indiceCorrente)));
            getSupportActionBar().setSubtitle(String.format(Locale.getDefault(), "%s %d %s %d", getString(R.string.riga_num_riga1), indiceCorrente + 1, getString(R.string.riga_num_riga2), quantiRighe));

            if (AppState.answersLoaded)
                restoreAnswer(); // Rileggo la risposta della domanda nuova

        });
    }

    /**
     * Shows the stored mark of the line at the current position. Only '0' counts as unmarked, and
     * any other character shows as known. The counter text is redrawn from contaQuante without
     * recounting the array.
     */
    public final void restoreAnswer() {
        AppState.addLog("MMM_RigaActivity valorizzaRisposta");
        if (AppState.answers != null) {
            if (AppState.answers[(int) ordine.get(indiceCorrente)] == '0') {
                cbRisposta.setChecked(false);
                cbRisposta.setText(R.string.riga_no_la_so);
            } else {
                cbRisposta.setChecked(true);
                cbRisposta.setText(R.string.riga_si_la_so);
            }
            String conteggio = getString(R.string.riga_conta_risposte) + " " + contaQuante + "/" + quantiRighe
                    + " = " + contaQuante * 100 / quantiRighe + " %";
            tvContaRisposte.setText(conteggio);
        } else
            AppState.addLog("MMM_RigaActivity valorizzaRisposta, Opzioni.vRisposte nullo !! ");
    }

    /**
     * Imposta il risultato dell'activity ed esegue onBackPressed()
     */
    @Override
    public final void onBackPressed() {
        AppState.addLog("MMM_RigaActivity onBackPressed");

        // This repeats the result set in onCreate just before the system back handling finishes
        // the activity. The REQUEST extra is read from and written to the same launching intent.
        Intent resultIntent = getIntent();
        resultIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
    }

    /**
     * Controlla se c'è il cambiamento delle risposte, se si lo salva
     */
    @Override
    public final void onPause() {
        // The superclass call comes first, as Android requires in onPause. Saving here means
        // answers reach storage whenever the activity leaves the foreground, not only on back.
        super.onPause();
        AppState.addLog("MMM_RigaActivity onPause");

        // A save happens only while answers are active and after at least one checkbox click in
        // this activity.
        if (AppState.answersLoaded) {
            if (salvaRisposte)
                AppState.saveAnswers();
        }
        AppState.flushLogs(this, 515);
    }
}
