/*
 * Lets the user type a name to create a new text file, create a folder, or rename an existing file
 * or folder inside a directory supplied by the caller. onCreate reads the mode ("SCOPO") and
 * directory from the launching Intent, preloads a cancelled result, sets the headers and hint for
 * that mode, and wires the confirm and cancel buttons. Confirm checks the characters with
 * controlloCaratteri, then dispatches to creaNuovoFile, creaNuovaCartella or renameFile. Each of
 * these checks length and existence, reports through a Toast and AppState.addLog, and calls
 * finish() only when the file operation succeeds. The fields path, scopo and oldFile are set once
 * in onCreate and read by those later handlers.
 */
package com.zenrotia.my_memo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AppState;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class NewDFActivity extends AppCompatActivity {
    /**
     * Result preloaded in onCreate. Successful create or rename calls finish() without a new
     * setResult, so the caller receives this code in that case too. Only cancel and back replace
     * it, with 205.
     */
    public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;

    /**
     * path is the target directory from the "PATH" extra. scopo is the mode string, one of "FILE",
     * "DIR" or "RENAME", and selects every later branch.
     */
    public String path,scopo;
    /**
     * Set only in "RENAME" mode, from the "OLD_FILE" extra. It is the existing file or folder that
     * will be renamed.
     */
    public File oldFile;
    //Activity_new_df.xml
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_df);
        //Recupero variabili passate dall'Intent
        scopo = getIntent().getExtras().getString("SCOPO");
        AppState.addLog("MMM_NewDFActivity onCreate scopo = " + scopo);
        //Nell'intent torno il codice comunque...
        Intent intento = getIntent();
        // Copies the caller's "REQUEST" integer back onto the same Intent, so whichever result is
        // sent carries it. Bundle.getInt gives 0 when the key is absent.
        intento.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
        // Setting the result up front means any exit that sets no other result still returns
        // RESULT_CANCELED with the REQUEST extra.
        setResult(DEFAULT_RESULT, intento);

        switch (scopo) {
            case "FILE":
            case  "DIR":
                path = getIntent().getExtras().getString("PATH");
                break;
            case "RENAME":
                path = getIntent().getExtras().getString("PATH");
                oldFile = (File) getIntent().getExtras().get("OLD_FILE");
                break;
            default:
                AppState.addLog("MMM_NewDFActivity onCreate, ERRORE SCOPO : " + scopo);
                Log.e("MMM_NewDFActivity", "onCreate, ERRORE SCOPO : " + scopo);
                Toast.makeText(NewDFActivity.this, getString(R.string.df_errore1), Toast.LENGTH_LONG).show();
                finish();
        }
        // The title is the last path component. For example, "/storage/memo/notes" has its last
        // separator at index 13, so inizioNome is 14 and the title is "notes". With no separator,
        // -1 + 1 gives 0 and the whole path is shown.
        int inizioNome = path.lastIndexOf(File.separator) +1;
        setTitle(path.substring(inizioNome));
        //newDFactivity.id_df_edit la casella dove inserire il nome del file (eventuale suffisso), la cartella, il nome
        final EditText nome_df = findViewById(R.id.id_df_edit);
        Button confirm = findViewById(R.id.id_df_conferma);
        Button cancel = findViewById(R.id.id_df_annulla);
        //Modifica del testo di default nelle caselle Header e Hint di newDFActivity con i vari TextView
        TextView testata1 = findViewById(R.id.id_df_testata1);
        TextView testata2 = findViewById(R.id.id_df_testata2);
        TextView testata3 = findViewById(R.id.id_df_testata3);

        //Impostazioni della finestra
        switch (scopo) {
            // The headers announce a 40-character limit and a .txt suffix, matching the checks in
            // creaNuovoFile.
            case "FILE":
                //Header 1 = Nuovo file
                testata1.setText(R.string.df_nuovo_file);
                //Header 2 = Lunghezza massima 40 caratteri
                testata2.setText(R.string.df_lunghezza40);
                //Header 3 = .txt
                testata3.setText(R.string.df_suffisso_txt);
                //Hint file
                nome_df.setHint(R.string.dir_file);
                break;
            // The headers announce the 30-character folder limit enforced by creaNuovaCartella.
            case "DIR":
                //Header 1 = Nuova cartella
                testata1.setText(R.string.df_nuova_cartella);
                //Header 2 = vuoto
                testata2.setText("");
                //Header 3 = Lunghezza massima 30 caratteri
                testata3.setText(R.string.df_lunghezza30);
                //Hint cartella
                nome_df.setHint(R.string.dir_cartella);
                break;
            case "RENAME":
                // oldFile was read by the first switch for this same mode. Its current name is
                // both shown in the header and prefilled in the box, so the user edits it rather
                // than retyping it.
                String nomeAttuale = oldFile.getName();
                String rinomina = String.format("%s  %s", getString(R.string.df_rename), nomeAttuale);
                //Header 1 = Rinomina nome file
                testata1.setText(rinomina);
                //Header 2 = vuoto
                testata2.setText("");
                //Header 3 = Caratteri ammessi
                testata3.setText(R.string.df_ammessi);
                //Metto nella casella il nome corrente x la correzione
                nome_df.setText(nomeAttuale);
                break;
            default:
                finish();
                break;
        }
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sentinel value: ' ' means every character is accepted, because space itself is
                // allowed. '?' marks empty input. Any other value is the first rejected character;
                // for example, "memo#1" gives '#'.
                char illegali = ' ';
                String msg;
                String nome = nome_df.getText().toString();
                int lunghezza = nome.length();
                // Only non-empty names are scanned; an empty name is caught by the length test in
                // each case below before illegali is consulted.
                if (lunghezza > 0) {
                    illegali = controlloCaratteri(nome);
                } else illegali = '?';
                // Every mode follows the same order. An empty name gets the invalid-name toast. A
                // name with no rejected character runs the mode's action. Otherwise a toast shows
                // the offending character and it is logged. The activity stays open in both error
                // cases.
                switch (scopo) {
                    case "FILE":
                        if (nome.length() == 0) {
                            msg = getString(R.string.df_toast_nome_invalido);
                            Toast.makeText(v.getContext(), msg,Toast.LENGTH_LONG).show();
                        } else if (illegali == ' ') {
                            creaNuovoFile(nome);
                        } else {
                            msg = getString(R.string.df_errore2) + " " + illegali;
                            Toast.makeText(v.getContext(), msg, Toast.LENGTH_LONG).show();
                            msg = "MMM_NewDFActivity onClick Conferma : " + msg;
                            AppState.addLog(msg);
                        }
                        break;
                    case "DIR":
                        if (nome.length() == 0) {
                            msg = getString(R.string.df_toast_nome_invalido);
                            Toast.makeText(v.getContext(), msg,Toast.LENGTH_LONG).show();
                        } else if (illegali == ' ') {
                            creaNuovaCartella(nome);
                        } else {
                            msg = getString(R.string.df_errore2) + " " + illegali;
                            Toast.makeText(v.getContext(), msg, Toast.LENGTH_LONG).show();
                            msg = "MMM_NewDFActivity onClick Conferma : " + msg;
                            AppState.addLog(msg);
                        }
                        break;
                    case "RENAME":
                        if (nome.length() == 0) {
                            msg = getString(R.string.df_toast_nome_invalido);
                            Toast.makeText(v.getContext(), msg,Toast.LENGTH_LONG).show();
                        } else if (illegali == ' ') {
                            renameFile(nome);
                        } else {
                            msg = getString(R.string.df_errore2) + " " + illegali;
                            Toast.makeText(v.getContext(), msg, Toast.LENGTH_LONG).show();
                            msg = "MMM_NewDFActivity onClick Conferma : " + msg;
                            AppState.addLog(msg);
                        }
                        break;
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 205 replaces DEFAULT_RESULT to mark an explicit cancel. getIntent() still holds
                // the REQUEST extra added in onCreate.
                setResult(205, getIntent());
                finish();
            }
        });
    }
    @Override
    public void onBackPressed() {
        AppState.addLog("MMM_NewDFActivity onBackPressed");
        // The result is set before super.onBackPressed(), which finishes the activity, so back
        // reports the same 205 code as the cancel button.
        setResult(205, getIntent());
        super.onBackPressed();
    }

    //Restituisce il primo carattere non ammesso, oppure ' ' se il nome è valido
    private char controlloCaratteri(String nome) {
        AppState.addLog("MMM_NewDFActivity controlloCaratteri");
        // Accepted characters are ASCII digits and letters plus the punctuation in ammessi and
        // space. Anything else is rejected, including accented letters and path separators such as
        // '/'.
        char c = ' ', ammessi[] = {' ', '(', ')', '.', '_', '[', ']', '{', '}', '+', '*', '-'};
        boolean esci = false;
        // The outer loop stops at the first rejected character, because esci stays true. The inner
        // loop clears esci when c is found in ammessi. Trace for "a/b": 'a' is a letter; '/' sets
        // esci, matches nothing in ammessi, so the loop ends with c = '/'.
        for (int i = 0; i < nome.length() && !esci; i++) {
            c = nome.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                esci = true;
                for (int j = 0; (j < ammessi.length) && esci; j++) {
                    if (c == ammessi[j]) esci = false;
                }
            }
        }
        // When the loop runs to the end, c holds the last character but esci is false, so ' ' is
        // returned instead.
        if (esci) return c;
        else return ' ';
    }

    private void creaNuovoFile(String nomeInput) {
        AppState.addLog("MMM_NewDFActivity creaNuovoFile");
        String msg;
        //Controllo lunghezza nome
        int lunghezza = nomeInput.length();
        // The 40-character limit counts the typed text before the suffix is added, so "abc" passes
        // and becomes "abc.txt". Only ".txt" and ".TXT" count as present, so "a.Txt" becomes
        // "a.Txt.txt".
        if (lunghezza > 40) {
            msg = lunghezza + " : " + getString(R.string.df_lunghezza40);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        //Controllo suffisso
        if (!nomeInput.endsWith(".txt") && !nomeInput.endsWith(".TXT")) nomeInput = nomeInput + ".txt";
        //Creazione nuovo file
        File nuovoFile = new File(path + File.separator + nomeInput);
        // Any existing entry with that name, file or folder, stops creation without touching it.
        if (nuovoFile.exists()) {
            msg = getString(R.string.df_toast_file_esiste);
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
            msg = "MMM_NewDFActivity " + "creaNuovoFile : " + msg;
            AppState.addLog(msg);
        } else {
            try {
                // createNewFile returns false if the name appeared after the exists() check. Only
                // the true branch finishes the activity, leaving the caller's cancelled result in
                // place.
                if (!nuovoFile.createNewFile()) {
                    msg = getString(R.string.df_toast_file_err);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    msg = "MMM_NewDFActivity, " + "creaNuovoFile : " + msg + " - " + nuovoFile.getAbsolutePath();
                    AppState.addLog(msg);
                } else {
                    msg = getString(R.string.df_toast_file_ok);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    msg = "MMM_NewDFActivity, " + "creaNuovoFile : " + msg;
                    AppState.addLog(msg);
                    finish();
                }
            }
            catch (Exception e) {
                // Any exception, such as an IOException when the directory is missing or not
                // writable, is reported with the same I/O text.
                msg = getString(R.string.df_toast_file_err) + " I/O Exception";
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                msg = "MMM_NewDFActivity " + "creaNuovoFile : " + msg + " - " + nuovoFile.getAbsolutePath();
                AppState.addLog(msg);
            }
        }
    }

    private void creaNuovaCartella(String nomeInput){
        AppState.addLog("MMM_NewDFActivity creaNuovaCartella");
        String msg;
        //Controllo lunghezza nome
        int lunghezza = nomeInput.length();
        // Folder names are limited to 30 characters and get no suffix.
        if (lunghezza > 30) {
            msg = lunghezza + " : " + getString(R.string.df_lunghezza30);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        //Creazione nuova cartella
        File nuovaCartella = new File(path + File.separator + nomeInput);
        // Only an existing directory counts as a duplicate here. If a regular file already has the
        // name, mkdir is tried and returns false, giving the folder-error toast instead.
        if (nuovaCartella.exists() && nuovaCartella.isDirectory()) {
            msg = getString(R.string.df_toast_file_esiste);
            Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
            msg = "MMM_NewDFActivity " + "creaNuovaCartella : " + msg;
        } else if (nuovaCartella.mkdir()) {
            msg = getString(R.string.df_toast_dir_ok);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            msg = "MMM_NewDFActivity, " + "creaNuovaCartella : " + msg;
            finish();
        } else {
            msg = getString(R.string.df_toast_dir_err);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            msg = "MMM_NewDFActivity, " + "creaNuovaCartella : " + msg;
        }
        // Each of the three branches sets msg, so a single log call covers them all.
        AppState.addLog(msg);
    }

    private void renameFile (String nomeInput) {
        String msg;
        AppState.addLog("MMM_NewDFActivity renameFile");
        // punto is reused, first for the dot in the old name, then for the dot in the new one.
        int punto, lunghezza = nomeInput.length();
        //Controllo lunghezza nome e suffisso vecchio e nuovo se si tratta di file
        if (oldFile.isFile()) {
            if (lunghezza > 40) {
                msg = lunghezza + " : " + getString(R.string.df_lunghezza40);
                AppState.addLog("MMM_NewDFActivity " + "renameFile : " + msg);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            String vecchioNome = oldFile.getName();
            punto = vecchioNome.lastIndexOf('.');
            // An old name without a dot has no suffix rule; the case is only logged and the rename
            // goes ahead.
            if (punto < 0) {
                msg = "MMM_NewDFActivity renameFile, nome file Old senza suffisso : " + vecchioNome;
                AppState.addLog(msg);
            } else {
                String suffVecchio = vecchioNome.substring(punto);
                if (suffVecchio.length() > 0) {
                    //Vedo se il nuovo nome è senza suffisso (non lo ha digitato)
                    punto = nomeInput.lastIndexOf('.');
                    if (punto < 0) {
                        Log.e("MMM_NewDFActivity", "renameFile, nome file New senza puntino: " + nomeInput);
                        msg = getString(R.string.df_rename_suffisso);
                        AppState.addLog("MMM_NewDFActivity " + "renameFile : " + msg);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The suffix runs from the last dot and includes it, so "a.b.txt" gives
                    // ".txt", compared against the old ".txt".
                    String suffNuovo = nomeInput.substring(punto);
                    if (suffNuovo.length() > 0) {
                        if (suffNuovo.compareToIgnoreCase(suffVecchio) != 0) {
                            Log.e("MMM_NewDFActivity", "renameFile, suffissi diversi: " + suffVecchio + " - " + suffNuovo);
                            msg = "MMM_NewDFActivity renameFile, suffissi diversi: " + suffVecchio + " - " + suffNuovo;
                            AppState.addLog(msg);
                            msg = getString(R.string.df_rename_suffisso);
                            AppState.addLog("MMM_NewDFActivity " + "renameFile : " + msg);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        msg = "MMM_NewDFActivity renameFile, nome file New senza suffisso: " + nomeInput;
                        AppState.addLog(msg);
                        Log.e("MMM_NewDFActivity", "renameFile, nome file New senza suffisso: " + nomeInput);
                        msg = getString(R.string.df_rename_suffisso);
                        AppState.addLog("MMM_NewDFActivity " + "renameFile : " + msg);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    msg = "MMM_NewDFActivity renameFile, nome file Old termina col puntino : " + vecchioNome;
                    AppState.addLog(msg);
                }
            }
        }
        //Controllo lunghezza nome per cartelle
        if (oldFile.isDirectory() && lunghezza > 30) {
            msg = lunghezza + " : " + getString(R.string.df_lunghezza30);
            AppState.addLog("MMM_NewDFActivity " + "renameFile : " + msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        String testo;
        // The target is built from path plus the typed name, not from oldFile's parent directory.
        File nuovoFile = new File(path + File.separator + nomeInput);
        // An existing target is never overwritten; the user is told and the activity stays open.
        if (nuovoFile.exists()) {
            testo = getString(R.string.df_toast_file_esiste);
            msg = "MMM_NewDFActivity " + "renameFile : " + testo;
            Toast.makeText(this,testo,Toast.LENGTH_LONG).show();
            AppState.addLog(msg);
        } else {
            try {
                // renameTo reports most failures by returning false rather than throwing. Only
                // success finishes the activity.
                if (oldFile.renameTo(nuovoFile)) {
                    testo = getString(R.string.df_toast_rename_ok);
                    msg = "MMM_NewDFActivity " + "renameFile : " + testo;
                    Toast.makeText(this, testo, Toast.LENGTH_LONG).show();
                    AppState.addLog(msg);
                    finish();
                } else {
                    testo = getString(R.string.df_toast_rename_ko);
                    msg = "MMM_NewDFActivity " + "renameFile : " + testo;
                    AppState.addLog(msg);
                    Toast.makeText(this, testo, Toast.LENGTH_LONG).show();
                    Log.e("MMM_NewDFActivity", "NewDFActivity, renameFile : " + testo + " - " + nuovoFile.getAbsolutePath());
                }
            }
            catch (Exception e) {
                // Any exception is reported with the rename-failed text plus " I/O Exception".
                testo = getString(R.string.df_toast_rename_ko) + " I/O Exception";
                msg = "MMM_NewDFActivity " + "renameFile : " + testo;
                Toast.makeText(this,testo,Toast.LENGTH_LONG).show();
                AppState.addLog(msg);
            }
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including the one that follows each finish() above, so log entries
        // added during a create or rename reach AppState.flushLogs before the screen closes.
        AppState.flushLogs(this, 514);
    }
}
