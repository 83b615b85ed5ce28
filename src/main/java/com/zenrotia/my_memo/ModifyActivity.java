package com.zenrotia.my_memo;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import app.tasks.StringMenuUtils;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui.AppState;

import androidx.appcompat.app.AppCompatActivity;


import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Text editor for the file in the "NOME_FILE" extra. Result codes are sent back with the caller's
 * "REQUEST": RESULT_FIRST_USER when nothing is written, RESULT_CANCELED after a successful save,
 * RESULT_OK when saving fails, and 2 when Salva is chosen with no changes.
 */
public class ModifyActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;
    public String filePath, originalText, editedText;
    public EditText editor;
    public Intent resultIntent;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify);

        // estrae il nome del file in uso
        filePath = getIntent().getExtras().getString("NOME_FILE");
        // ricava la posizione dallo splitter ('/')
        int lastSlashIndex = filePath.lastIndexOf(File.separator);
        // preleva il nome puro
        String fileName = filePath.substring(lastSlashIndex + 1);
        AppState.addLog("MMM_ModifyActivity onCreate");

        // prepara l'intent per il ritorno
        resultIntent = getIntent();
        resultIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));

        // toglie l'estensione '.txt' o '.TXT'
        String title = fileName;
        // The title is the whole name unless it ends in exactly ".txt" or ".TXT". replace() drops
        // every occurrence, not only the ending.
        if (fileName.endsWith(".txt")) title = fileName.replace(".txt","");
        if (fileName.endsWith(".TXT")) title = fileName.replace(".TXT","");
        // scrive il nome del file sulla toolbar
        getSupportActionBar().setTitle(title);
        // scrive il sottotitolo sulla toolbar
        getSupportActionBar().setSubtitle(getString(R.string.mrf_modifica));

        // predispone la gestione del menu
        editor = findViewById(R.id.fullscreen_contentM);                        // editText con le righe da aggiornare
        AppState.addLog("MMM_ModifyActivity leggeFileDomande");
        originalText = "";                                          // contiene il testo originale
        // With readMode not 0, each line read gets two newlines instead of one. Example: lines "a"
        // and "b" load as "a\nb\n" in mode 0 and as "a\n\nb\n\n" otherwise. A save takes the
        // extra newlines out again, so the file keeps one per line.
        final boolean doubleSpaced = (AppState.spacedRows != 0);      // se != 0, ogni riga riceve un ritorno a capo aggiuntivo
        // inizializza
        StringBuilder lineBuilder;
        File file = new File(filePath);
        BufferedReader reader = null;
        // Any read error ends the loop, but the lines read until then stay in originalText and are
        // still loaded into the editor.
        try {
            // apre il file
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;

            // Finché la lettura da file non restituisce null, ripete la lettura
            while ((line = reader.readLine()) != null) {
                // cerca il carattere 0x80
                int found = line.indexOf(128);
                // se lo trova
                if (found >= 0) {
                    // sostituisce il carattere 0x80 con il Segno €
                    line = line.replace('\u0080', '\u20ac');
                }
                if (!doubleSpaced) {
                    // accoda la riga letta
                    lineBuilder = new StringBuilder().append(originalText).append(line);
                } else {
                    // accoda la riga letta con un ritorno a capo
                    lineBuilder = new StringBuilder().append(originalText).append(line).append('\n');
                }
                // aggiunge il ritorno a capo di fine riga
                originalText = lineBuilder.append('\n').toString();
            }
            // chiude il file
            reader.close();

        } catch (IOException ioException) {
            // segnala l'accaduto con un log
            AppState.addLog("MMM_ModifyActivity leggeFileDomande, IOException");
            Log.e("MMM_ModifyActivity", "leggeFileDomande, IOException : " + ioException.getMessage());

        } catch (Exception e) {
            // segnala l'accaduto con un log
            AppState.addLog("MMM_ModifyActivity leggeFileDomande, Exception");
            Log.e("MMM_ModifyActivity", "leggeFileDomande, Exception : " + e.getMessage());

        } finally {
            // chiude il file anche quando la lettura si interrompe
            try { if (reader != null) reader.close(); } catch (IOException e) { }
        } // fine del blocco try - catch lettura del file

        if (originalText == "") {       // caso del campo vuoto
            editor.setHint(R.string.mod_scrivi_qui);
        }
        AppState.addLog("MMM_ModifyActivity caricaRighe");
        editor.setText(originalText);
        editor.setImeOptions(EditorInfo.IME_ACTION_DONE); // abilita il tasto "ENTER" = Conferma

        // gestisce le personalizzazioni
        AppState.addLog("MMM_ModifyActivity impostaDimensioneTesto");
        editor.setTextSize(AppState.textDimension);
        // imposta lo Stile del testo
        AppState.addLog("MMM_ModifyActivity impostaStileTesto");
        // Any value outside 1 to 3 falls back to normal text and is logged.
        switch (AppState.style) {
            case 1 :
                editor.setTypeface(null, Typeface.NORMAL);
                break;
            case 2 :
                editor.setTypeface(null, Typeface.ITALIC);
                break;
            case 3 :
                editor.setTypeface(null, Typeface.BOLD);
                break;

            default :
                editor.setTypeface(null, Typeface.NORMAL);
                StringMenuUtils.logAndResetBuilder(new StringBuilder().append("MMM_ModifyActivity").append(" ERRORE in impostaStileTesto : "),
                        AppState.style);
        }  // fine del blocco switch Stile

        AppState.addLog("MMM_ModifyActivity impostaColoreTesto");
        editor.setTextColor(AppState.textColor);

        AppState.addLog("MMM_ModifyActivity impostaSfondoTesto");
        editor.setBackgroundColor(AppState.textBackgroundColor);                          // colore della riga sfondo

        AppState.addLog("MMM_ModifyActivity impostaColoreBackground");
        CoordinatorLayout layout = findViewById(R.id.idCoordinatorLayoutF);
        layout.setBackgroundColor(AppState.backgroundColor);

    }  // fine del metodo onCreate

    /**
     * Asks whether to keep the changes. Yes saves and finishes with RESULT_CANCELED on success or
     * RESULT_OK on failure. No finishes with RESULT_FIRST_USER and writes nothing. editedText must
     * already hold the editor text, as both callers ensure.
     */
    public final void askToSave(){

        AppState.addLog("MMM_ModifyActivity askToSave");

        // predispone un messaggio di scelta
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // costruisce la finestra
        builder.setIcon(R.drawable.ic_svg_dialog_alert);
        builder.setTitle(getString(R.string.mod_vuoi_salvare));
        builder.setMessage(getString(R.string.mod_se_rispondi_no));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.mrf_si), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // se il file è stato salvato correttamente
                        if (saveChanges()) {
                            // salvataggio del file con successo
                            setResult(RESULT_CANCELED, resultIntent);
                        } else {
                            // qualche errore file salvato
                            setResult(RESULT_OK, resultIntent);
                        }
                        finish();
                    }
                });
        builder.setNegativeButton(getString(R.string.mrf_no), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {

                        setResult(RESULT_FIRST_USER, resultIntent);
                        finish();

                    }
                });
        builder.show();
    }  // fine del metodo askToSave

    /**
     * Overwrites the whole file with editedText encoded in the platform default charset. Returns
     * false on any exception, in which case setVisibleRowFile is not reached.
     */
    public final boolean saveChanges() {

        AppState.addLog("MMM_ModifyActivity salvaModifiche");

        // inizializza
        boolean result = true;

        // alla pressione di Salva
        File file = new File(filePath);
        try {

            // salva le modifiche
            FileOutputStream stream = new FileOutputStream(file);
            stream.write((AppState.spacedRows != 0 ? editedText.replace("\n\n", "\n") : editedText).getBytes());
            stream.flush();
            stream.close();

            AppState.setVisibleRowFile(1);

        } catch (Exception e) {
            // notifica l'anomalia
            result = false;
            Log.e("MMM_ModifyActivity", StringMenuUtils.newBuilderWith("salvaModifiche, ERRORE: file NON salvato : ").append(filePath).toString());
            StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_ModifyActivity")
                    .append(" salvaModifiche, Exception: file NON salvato : "), filePath);

        } // fine del blocco try di tentativo di salvataggio

        return result;
    }  // fine del metodo salvaModifiche

    @Override
    public final void onBackPressed() {

        AppState.addLog("MMM_ModifyActivity onBackPressed");

        // recupera il testo in uso
        editedText = editor.getText().toString();

        // controlla se ha cambiato il testo
        if (originalText.compareTo(editedText) == 0) {

            // il testo non è stato alterato
            setResult(RESULT_FIRST_USER, resultIntent);

            // chiude l'activity
            super.onBackPressed();

        } else { // richiede conferma del salvataggio

            askToSave();
        }  // fine del blocco if controllo testo variato

    }  // fine del metodo onBackPressed

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        AppState.addLog("MMM_ModifyActivity onCreateOptionsMenu");

        // abilita il menu
        getMenuInflater().inflate(R.menu.menu_cab_grid, menu);
        return true;
    }  // fine del metodo onCreateOptionsMenu

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        AppState.addLog("MMM_ModifyActivity onOptionsItemSelected ");

        // recupera il testo in uso
        editedText = editor.getText().toString();

        // controlla se ha cambiato il testo
        if (originalText.compareTo(editedText) == 0) {  // il testo non è stato variato

            // With unchanged text, Salva reports code 2 without writing, while Annulla and any
            // other item report RESULT_FIRST_USER.
            switch (item.getItemId()) {
                case R.id.cab_grid_salva :          // "Salva"

                    // torna indietro con il codice 2
                    setResult(2, resultIntent);

                    break;

                default :
                case R.id.cab_grid_annulla :        // "Annulla modifiche"

                    setResult(RESULT_FIRST_USER, resultIntent);

            } // fine del blocco Switch

            // chiude l'activity
            finish();

        } else {        // l'utente ha variato il testo, aggiorna le modifiche in base alle scelte indicate

            switch (item.getItemId()) {
                case R.id.cab_grid_salva :        // "Salva"

                    // salva il testo
                    setResult(saveChanges() ? RESULT_CANCELED : RESULT_OK, resultIntent);

                    // torna indietro
                    finish();

                    break;

                // Annulla with changed text still offers to save instead of discarding directly.
                case R.id.cab_grid_annulla :        // "Annulla modifiche"

                    // richiede conferma del salvataggio
                    askToSave();

                    break;

                // Any other item with changed text discards the edits without asking.
                default :

                    setResult(RESULT_FIRST_USER, resultIntent);
                    finish();

            } // fine del blocco Switch

        }  // fine del blocco if testo variato

        return super.onOptionsItemSelected(item);

    }   // fine del metodo onOptionsItemSelected

    @Override
    public final void onPause() {
        super.onPause();
        // Logs are flushed whenever the activity goes to the background.
        AppState.flushLogs(this, 513);

    } // fine del metodo onPause

}  //fine Classe
