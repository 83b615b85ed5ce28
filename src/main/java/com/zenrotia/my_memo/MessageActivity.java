package com.zenrotia.my_memo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import app.tasks.StringMenuUtils;

import app.ui.AppState;
import app.ui.ButtonClickListener;
import app.ui.DispatchClickListener;
import app.ui.PhotoThumbnails;

import androidx.appcompat.app.AppCompatActivity;


import java.io.File;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Shows either an error page (FUNZIONE 80, with the text chosen by the "ERRORE" extra) or a
 * statistics page (FUNZIONE 81). Any other value sets no content view. Both pages echo the
 * caller's "REQUEST" back.
 */
public class MessageActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;

    public long sizeMemo;                            // spazio occupato sulla memoria
    public TreeMap<String, Integer> typeMap;         // mappa tipi/n,file
    public int fileCount;                             // n.file
    public int cartelleCount;                        // n.cartelle

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // messaggio di errore su più righe
        String msg;
        // legge la funzione da eseguire
        int funzione = getIntent().getExtras().getInt("FUNZIONE");

        //  Funzioni di default
        switch (funzione) {
            case 80 : //    Scrive un messaggio di ERRORE

                setContentView(R.layout.activity_message_error);

                // sostituisce la barra colorata con un titolo Errore
                TextView Etitle = findViewById(R.id.id_err_testata);
                Etitle.setText(getString(R.string.errore_testata));

                // dichiara una variabile intera per codificare l'errore
                int errore = getIntent().getExtras().getInt("ERRORE");
                // determina l'oggetto da usare per visualizzare l'errore
                TextView Etesto = findViewById(R.id.id_err_riga1);

                // esito restituito al chiamante: RESULT_FIRST_USER solo per il codice 90
                int callResult = RESULT_CANCELED;
                // Codes 1 and 2 add the permissions text after a blank line, and any code not
                // listed shows errore99.
                switch (errore) {
                    case 90 :
                        msg = getString(R.string.errore90);
                        callResult = RESULT_FIRST_USER;
                        break;
                    case 1 :
                        msg = String.format("%s\n\n%s", getString(R.string.errore01), getString(R.string.permessi));
                        break;
                    case 2 :
                        msg = String.format("%s\n\n%s", getString(R.string.errore02), getString(R.string.permessi));
                        break;
                    case 3 :
                        msg = getString(R.string.errore03);
                        break;
                    case 4 :
                        msg = getString(R.string.errore04);
                        break;
                    case 5 :
                        msg = getString(R.string.errore05);
                        break;
                    case 6 :
                        msg = getString(R.string.errore06);
                        break;
                    case 7 :
                        msg = getString(R.string.errore07);
                        break;
                    case 8 :
                        msg = getString(R.string.errore08);
                        break;
                    case 9 :
                        msg = getString(R.string.errore09);
                        break;
                    case 10 :
                        msg = getString(R.string.errore10);
                        break;
                    case 11 :
                        msg = getString(R.string.errore11);
                        break;
                    case 12 :
                        msg = getString(R.string.errore12);
                        break;
                    case 13 :
                        msg = getString(R.string.errore13);
                        break;
                    case 14 :
                        msg = getString(R.string.errore14);
                        break;
                    case 15 :
                        msg = getString(R.string.errore15);
                        break;
                    case 16 :
                        msg = getString(R.string.errore16);
                        break;
                    case 17 :
                        msg = getString(R.string.errore17);
                        break;
                    case 18 :
                        msg = getString(R.string.errore18);
                        break;
                    default :
                        msg = getString(R.string.errore99);
                }  // fine del blocco switch error

                Etesto.setText(msg);

                // l'errore 17 non viene registrato nel log
                if (errore != 17) {
                    // Each logged code is written twice: once as the number and once with the
                    // displayed text.
                    AppState.addLog("MMM_MessageActivity onCreate, errore = " + errore);
                    StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_MessageActivity").append(" onCreate, errore = "), msg);
                }

                // prepara l'intent di ritorno
                Intent outIntent = getIntent();
                // passa il codice intero indicato come indicatore del modo di restituire parametri
                outIntent.putExtra("REQUEST",getIntent().getExtras().getInt("REQUEST"));
                // al chiamante restituisce i parametri relativi
                setResult(callResult, outIntent);

                // bottone pulsante Indietro
                Button Bindietro = findViewById(R.id.id_err_indietro);

                // listener del button "Indietro"
                Bindietro.setOnClickListener(new ButtonClickListener(1, this));

                break;  // fine del blocco ERROR

            case 81 : //    Scrive pagina delle Statistiche

                setContentView(R.layout.activity_message_stat);

                // The r1 to r6 views form a two-column table: c1 holds labels and c2 holds values.
                TextView E_phone = findViewById(R.id.id_stat_phone);
                TextView E_Testata = findViewById(R.id.id_stat_testata);
                TextView E_Versione = findViewById(R.id.id_stat_versione);
                TextView E_memallo = findViewById(R.id.id_stat_r1c2);
                TextView E_memuso = findViewById(R.id.id_stat_r2c2);
                TextView E_memlibe = findViewById(R.id.id_stat_r3c2);
                TextView E_classe = findViewById(R.id.id_stat_r4c2);
                TextView E_labelFS = findViewById(R.id.id_stat_r5c1);
                TextView E_objectFS = findViewById(R.id.id_stat_r5c2);
                TextView E_labelType = findViewById(R.id.id_stat_r6c1);
                TextView E_objectType = findViewById(R.id.id_stat_r6c2);

                // Identifica il telefono
                E_phone.setText(String.format(Locale.getDefault(), "%s - %s  (Android %s / %d)"
                                                            , AppState.deviceManufacturer
                                                            , AppState.deviceModel
                                                            , AppState.androidVersion
                                                            , AppState.sdkVersion
                                            ));

                // prepara la Testata
                E_Testata.setText(String.format(Locale.getDefault(), "%s  App MyMeMo"
                                                            , getString(R.string.dir_statistiche)
                                            ));

                // prepara il numero di versione
                E_Versione.setText(String.format(Locale.getDefault(), "%s  %s"
                                                            , getString(R.string.stat_versione)
                                                            , AppState.appVersion
                                            ));

                // calcola lo spazio occupato dalla dirMemo
                AppState.addLog("MMM_MessageActivity scansioneCartelle");
                // inizializza
                cartelleCount = 0;
                // The counters must start at zero because the scan below only adds to them.
                fileCount = 0;
                typeMap = new TreeMap<>();

                // calcola lo spazio occupato da tutti i file dirMemo (tutte le cartelle)
                File dirApp = new File(AppState.mainFolderPath);
                // If the memo folder is missing or is not a folder, no scan runs. sizeMemo then
                // stays at its field default of 0, and the page shows zero counts.
                if (dirApp.exists() && dirApp.isDirectory()) {
                    // calcola lo spazio di memMemo in byte e l'elenco cartelle/file contenuti
                    sizeMemo = scanDirectory(dirApp);
                } else {
                    String logMessage = StringMenuUtils.newBuilderWith("MMM_MessageActivity").append(" scansioneCartelle, dirMemo errata : ").append(dirApp.getPath()).toString();
                    AppState.addLog(logMessage);
                    Log.e("MMM_MessageActivity", "scansioneCartelle, dirMemo errata : " + dirApp.getPath());
                }

                // prepara la riga n.1
                E_memallo.setText(AppState.formatFileSize(3, sizeMemo));

                // prepara la riga n.2
                E_memuso.setText(AppState.formatFileSize(3, AppState.freeSpace));

                // prepara la riga n.3
                E_memlibe.setText(AppState.formatFileSize(3, PhotoThumbnails.availableMemory));

                // prepara la riga n.4
                int classe;
                if (PhotoThumbnails.lowMemory) {
                    // memoria bassa
                    classe = R.string.stat_memo_bassa;

                } else { //  memoria ottima
                    classe = R.string.stat_memo_ottima;
                }
                E_classe.setText(getString(classe));

                // prepara le righe dalla n.5 in poi : elenco tipi file e loro numero
                E_labelFS.setText(String.format(Locale.getDefault(), "n. %s"
                                                            , getString(R.string.dir_cartelle))
                                        + String.format(Locale.getDefault(), "\nn. %s"
                                                            , getString(R.string.dir_files)
                                        ));

                // costruisce la riga n.5
                E_objectFS.setText(String.format(Locale.getDefault(), "%d"
                                                        , cartelleCount)
                                    + String.format(Locale.getDefault(), "\n%d"
                                                                            ,fileCount
                                    ));

                // costruisce la colonna 1 delle estensioni
                StringBuilder label = new StringBuilder();
                // The flag puts a newline between entries only, never before the first, so both
                // columns start on the same row.
                boolean primaEtichetta = true;
                // TreeMap keys come out in ascending order, so this loop and the count loop below
                // list the same order and each count lines up beside its extension. Example:
                // {jpg=3, mp4=1, txt=2} gives ".jpg\n.mp4\n.txt" here and "3\n1\n2" below.
                for (String estensione : typeMap.keySet()) {
                    // aggiunge la riga al contenitore
                    if (primaEtichetta) {
                        label.append(String.format(Locale.getDefault(), ".%s"
                                                            , estensione
                                                    ));
                        primaEtichetta = false;
                    } else {
                        label.append(String.format(Locale.getDefault(), "\n.%s"
                                                                , estensione
                                                        ));
                    }
                } // fine del ciclo FOR

                // stampa la colonna 1 delle estensioni
                E_labelType.setText(label);

                // costruisce la colonna 2 delle estensioni
                StringBuilder tally = new StringBuilder();
                boolean primocount = true;
                for (String estensione : typeMap.keySet()) {
                    // aggiunge la riga al contenitore
                    if (primocount) {
                        tally.append(String.format(Locale.getDefault(), "%d"
                                                            , typeMap.get(estensione)));
                        primocount = false;
                    } else {
                        tally.append(String.format(Locale.getDefault(), "\n%d"
                                                            , typeMap.get(estensione)));
                    }
                } // fine del ciclo FOR

                // stampa la colonna 2 delle estensioni
                E_objectType.setText(tally);

                // prepara l'intent di ritorno
                Intent callIntent = getIntent();
                // passa il codice intero indicato come indicatore del modo di restituire parametri
                callIntent.putExtra("REQUEST",getIntent().getExtras().getInt("REQUEST"));
                // al chiamante restituisce i parametri relativi
                setResult(RESULT_CANCELED, callIntent);

                // bottone pulsante Indietro
                Button B_indietro = findViewById(R.id.id_stat_indietro);

                // listener del button Indietro
                B_indietro.setOnClickListener(new DispatchClickListener(1,this));

                break;  // fine del blocco STATISTICS
        }  // fine del blocco switch funzione

    }  // fine del metodo onCreate
    @Override
    public final void onPause() {
        super.onPause();

        // Logs are flushed whenever the activity goes to the background.
        AppState.flushLogs(this, 512);
    }  // fine metodo onPause

    /**
     * Recursively sums the byte length of every file below parentPath, adding to cartelleCount,
     * fileCount and typeMap as it goes. The folder passed in is not itself counted. Returns 0 when
     * listFiles gives null, as for a plain file or an unreadable folder. The counters are never
     * reset here, so callers zero them first.
     */
    public final long scanDirectory(File parentPath) {
        // scorre tutte le sottocartelle facendo la somma dei file al momento della visita
        long sizeTot = 0;
        // costruisce un'enumerazione con tutti i file della cartella
        File[] children = parentPath.listFiles();
        if (children == null) return 0L;
        // scorre un altro livello di cartelle
        for (File child : children) {
            // se il contenuto rappresenta una cartella
            if (child.isDirectory()) {
                // la conta e scende nella visita alle cartelle interne
                cartelleCount++;
                // Recursion depth equals the folder nesting depth, and each level returns its own
                // subtotal.
                sizeTot += scanDirectory(child);
            } else  {
                // conta e accumula i file della cartella visitata
                fileCount++;
                // somma la dimensione
                sizeTot += child.length();

                // verifica l'estensione
                String strPathNome = child.getName();
                int indexOfExt = strPathNome.lastIndexOf('.');
                // The extension is taken from the name only, so dots in folder names do not
                // matter. A name with no dot is counted under the whole name, and a trailing dot
                // gives an empty key. Example: "IMG_01.JPG" counts under "jpg".
                String ext = strPathNome.substring(indexOfExt + 1);
                // normalizza l'estensione
                ext = ext.toLowerCase();
                // controlla se è nuovo
                Integer count = typeMap.get(ext);
                // aggiorna la frequenza
                typeMap.put(ext, (count != null) ? count + 1 : 1);
            }  // fine del blocco IF controllo cartella vs file
        }  // fine del ciclo FOR scansione children
        return sizeTot;

    }   // fine del metodo scanDirectory

}  // fine della Classe MessageActivity
