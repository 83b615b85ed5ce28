package com.zenrotia.my_memo;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.tasks.StringMenuUtils;
import app.ui.ActivityResultRouter;
import app.ui.AppState;
import app.ui.FileLongClickListener;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

public class FileActivity extends AppCompatActivity {
    /**
     * Its value 0 equals Activity.RESULT_CANCELED, so a caller cannot tell the two apart by result
     * code alone.
     */
    public static final int RESULT_NONE=0;

    public Menu                    optionsMenu;
    public EditText                editText;
    public View                    coordinatorLayout;
    public String                  filePath;
    public String                  fileText;
    public boolean                 isEmpty;
    public ActivityResultLauncher<Intent> activityLauncher;

    //*********************************************************************************************
    //*                                  1a PARTE - Inizializzazione View                         *
    //*********************************************************************************************
    public FileActivity() {
        // The launcher is registered while the Activity is being constructed, before any lifecycle
        // callback. It is ready for every menu action that starts another Activity.
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        activityLauncher = registerForActivityResult(contract, new ActivityResultRouter(1, this));
    }

    /******************************************************************************************
     * Metodo invocato automaticamente alla creazione dell'Activity
     *
     * @param savedInstanceState    Object. Collezione di dati dello stato precedente
     *****************************************************************************************/
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        coordinatorLayout = findViewById(R.id.idCoordinatorLayoutF);
        
        /*=Leggo dall'Intent iniziale i dati dell'oggetto passato nella chiamata=*/
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The caller must supply "NOME_FILE". Without extras or that key, the path lookup below
        // fails.
        filePath = extras.getString("NOME_FILE");
        /*=Leggo il nome del file ricavo da file path=*/
        int pos = filePath.lastIndexOf(File.separator);
        String fileName = filePath.substring(pos+1);
        AppState.addLog("MMM_FileActivity onCreate " + fileName);

        /*=Imposto il titolo della Activity=*/
        String title = fileName;
        // replace removes every occurrence, not only the suffix. With any other ending, including
        // ".Txt", the title is the whole file name.
        if( fileName.endsWith(".txt")) {
            title = fileName.replace(".txt", "");
        }
        if( fileName.endsWith(".TXT")) {
            title = fileName.replace(".TXT", "");
        }
        setTitle(title);   // titolo come nome file senza suffisso

        /*=Collego le variabili alle componenti della view=*/
        editText                  = (EditText)  findViewById(R.id.fullscreen_content);

        /*=Leggo le righe del file di testo=*/
        if (!loadFileContent()) {
            // finish() only asks the system to close the Activity and does not stop onCreate.
            // loadLines and the styling steps below still run on the text left by the failed read.
            finish();   // se si ha un errore nella lettura del file esce da questa Activity
        }

        /*=Carico le righe del testo nella view=*/
        loadLines();

        /*=Imposto il colore, lo stile e le dimensioni del testo, il colore di sfondo del testo
         * e lo sfondo della view=*/
        applyTextSize();
        applyTextStyle();
        AppState.addLog("MMM_FileActivity impostaColoreTesto ");
        editText.setTextColor(AppState.textColor);
        AppState.addLog("MMM_FileActivity impostaSfondoTesto ");
        editText.setBackgroundColor(AppState.textBackgroundColor);
        applyBackgroundColor();

        /*=Aggiungo il listener per il clic prolungato sulla editText=*/
        editText.setOnLongClickListener(new FileLongClickListener(this));

        /*=Inizializzazione dell'Intent da ritornare alla Activity di partenza=*/
        //Imposto il codice richiesta come nell'Intent ricevuto al ritorno alla Activity
        //di partenza e il codice risultato ad RESULT_NONE (qui non si cambia la view)
        Intent resultIntent = getIntent();
        // getIntent returns the same Intent this Activity was started with, so the request code is
        // echoed back on it. Setting the result here means any exit returns RESULT_NONE unless a
        // later setResult replaces it.
        resultIntent.putExtra("REQUEST",getIntent().getExtras().getInt("REQUEST"));
        setResult(RESULT_NONE,resultIntent);
    }

    //*********************************************************************************************
    //*                                   2a PARTE - Menu opzioni                                 *
    //*********************************************************************************************
    /******************************************************************************************
     * Metodo per creare il menu delle opzioni nell'Action Bar
     *
     * @param menu  Menu. Menu delle opzioni da completare
     * @return      Boolean. Esito creazione menu
     *****************************************************************************************/
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu. This adds items to the action bar if it is present
        AppState.addLog("MMM_FileActivity onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_file, menu);
        optionsMenu = menu;  // salvataggio del menu delle opzioni

        // isEmpty comes from the read in onCreate. For an empty file every listed group is hidden,
        // and any item not listed keeps its visibility.
        if( isEmpty ) {
            //se il file è vuoto si nascondono tutte le voci e si ritorna
            menu.findItem(R.id.mrf_dimens_char).setVisible(false);
            menu.findItem(R.id.mrf_stile).setVisible(false);
            menu.findItem(R.id.mrf_colori).setVisible(false);
            menu.findItem(R.id.mrf_visualizza).setVisible(false);
            menu.findItem(R.id.mrf_separa_righe).setVisible(false);
            menu.findItem(R.id.mrf_ritorno).setVisible(false);
            menu.findItem(R.id.mrf_ripristino).setVisible(false);
            return true;
        }

        // All three style items are cleared before one is ticked, so exactly one shows as checked.
        // An unknown stile ticks normale and is logged.
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_stile_normale, false, R.id.mrf_stile_corsivo, false);
        menu.findItem(R.id.mrf_stile_grassetto).setChecked(false);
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
                AppState.addLog("MMM_FileActivity" + " onCreateOptionsMenu, " +
                        "ERRORE Opzioni.getStile() = " + AppState.style);
                break;
        }
        /*=Carico le modifiche nelle opzioni Dimensione del Testo=*/
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_12, false, R.id.mrf_dimens_char_14, false);  //R.id.mrf_dimens_char_[12,14]
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_16, false, R.id.mrf_dimens_char_18, false);  //R.id.mrf_dimens_char_[16,18]
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_20, false, R.id.mrf_dimens_char_22, false);  //R.id.mrf_dimens_char_[20,22]
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_24, false, R.id.mrf_dimens_char_26, false);  //R.id.mrf_dimens_char_[24,26]
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_28, false, R.id.mrf_dimens_char_30, false);  //R.id.mrf_dimens_char_[28,30]
        StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_dimens_char_32, false, R.id.mrf_dimens_char_34, false);  //R.id.mrf_dimens_char_[32,34]
        // A size outside 12..34 in steps of 2 ticks the 24 item and logs an error. applyTextSize
        // still uses the stored value, so the tick and the shown size can differ.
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
                AppState.addLog("MMM_FileActivity" + " onCreateOptionsMenu, " +
                        "ERRORE Opzioni.getDimensTesto() = " + AppState.textDimension);
                break;
        }

        // The title offers the opposite of the current setting: separaRighe 0 shows the "si"
        // string, and any other value shows "no".
        if( AppState.spacedRows == 0) { //imposto la voce da mettere nel menu
            menu.findItem(R.id.mrf_separa_righe).setTitle(R.string.mrf_separa_righe_si);
        }
        else {
            menu.findItem(R.id.mrf_separa_righe).setTitle(R.string.mrf_separa_righe_no);
        }

        /*=Aggiorno le voci Ritorno del menu=*/
        if( AppState.returnToFile == 0 ) {
            StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_ritorno_no, true, R.id.mrf_ritorno_si, false);
        }
        else {
            StringMenuUtils.setMenuItemsChecked(menu, R.id.mrf_ritorno_no, false, R.id.mrf_ritorno_si, true);
        }
        return true;
    }

    /******************************************************************************************
     * Metodo richiamato quando si seleziona una voce di menu delle opzioni
     *
     * @param item  MenuItem. Elemento nel menu delle opzioni selezionato
     * @return      Boolean. Esito della selezione
     *****************************************************************************************/
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AppState.addLog("MMM_FileActivity onOptionsItemSelected ");
        int id = item.getItemId();
        switch(id) {
            case R.id.mrf_dimens_char_12:
                AppState.setTextSize(12);
                // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so the
                // check marks follow the new value in AppState.
                invalidateOptionsMenu();       // richiama onCreateOptionsMenu
                applyTextSize();              // nella view imposto la NUOVA DIMENSIONE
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
            case R.id.mrf_modifica:     // Modifica del file aperto //
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: Modifica");
                /*=Preparo la chiamata alla Activity ModifyActivity=*/
                intent = new Intent(this, ModifyActivity.class);
                intent.putExtra("NOME_FILE", filePath);
                // Request codes 147 to 151 identify which child was started. The child receives
                // the code under "REQUEST", and this Activity echoes its own code back the same
                // way.
                intent.putExtra("REQUEST",150);
                activityLauncher.launch(intent);
                return true;
            case R.id.mrf_colore_sfondo:    // imposta colore di sfondo //
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: colore sfondo");
                intent = new Intent(this, ColorActivity.class);
                // OGGETTO selects which color the child edits: 3 view background, 2 text
                // background, 1 text, matching the three menu cases.
                intent.putExtra("OGGETTO", 3);             // oggetto colore da impostare
                intent.putExtra("REQUEST",149);      // chiavi di identificazione
                activityLauncher.launch(intent);
                return true;
            case R.id.mrf_colore_sfondo_testo:  // impostare il colore di sfondo del testo //
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: colore sfondo testo");
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 2);       // oggetto colore da impostare
                intent.putExtra("REQUEST",148);      // chiavi di identificazione
                activityLauncher.launch(intent);
                return true;
            case R.id.mrf_colore_testo:     // imposta colore di testo //
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: colore testo");
                intent = new Intent(this, ColorActivity.class);
                intent.putExtra("OGGETTO", 1);      // oggetto colore da impostare
                intent.putExtra("REQUEST",147);     // chiavi di identificazione
                activityLauncher.launch(intent);
                return true;
            case R.id.mrf_separa_righe: // Selezione spaziatura riga //
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: Separa Righe");
                // Line spacing is built into fileText when the file is read. Toggling it must
                // therefore reread the file instead of only restyling the view. The title is set
                // on the item directly without rebuilding the menu.
                int titolo;
                if (AppState.spacedRows == 0) {
                    AppState.setSpacedRows(1);
                    titolo = R.string.mrf_separa_righe_no;
                } else {
                    AppState.setSpacedRows(0);
                    titolo = R.string.mrf_separa_righe_si;
                }
                item.setTitle(titolo);
                /*=Rileggo il file di testo=*/
                if (!loadFileContent()) {
                    finish();   // se si ha un errore nella lettura del file esce da questa Activity
                }
                /*=Carico le righe del testo nella view=*/
                loadLines();
                return true;
            case R.id.mrf_ripristino: // Ripristino iniziale //
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: ripristino");
                // After the reset every visual property is applied again and the menu is rebuilt,
                // so the view and the check marks match the restored values.
                AppState.setDefaultText();
                AppState.addLog("MMM_FileActivity impostaColoreTesto ");
                editText.setTextColor(AppState.textColor);
                AppState.addLog("MMM_FileActivity impostaSfondoTesto ");
                editText.setBackgroundColor(AppState.textBackgroundColor);
                applyBackgroundColor();
                applyTextSize();
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_ritorno_no:
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: non ritornare più sul file aperto");
                // The setting is changed and the menu rebuilt only when the value actually
                // differs. Choosing the already selected item does nothing.
                if( AppState.returnToFile == 1 ) {
                    AppState.setReturnToFile(0);
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.mrf_ritorno_si:
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: ritorna sempre sul file aperto");
                if( AppState.returnToFile == 0 ) {
                    AppState.setReturnToFile(1);
                    invalidateOptionsMenu();
                }
                return true;
            case R.id.mrf_stile_corsivo:
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle(2);
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_grassetto:
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle(3);
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_stile_normale:
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: mrf_stile_normale");
                AppState.setStyle(1);
                applyTextStyle();
                invalidateOptionsMenu();
                return true;
            case R.id.mrf_visualizza:
                AppState.addLog("MMM_FileActivity onOptionsItemSelected: Visualizza Riga");
                /*=Preparo la chiamata alla Activity RigaActivity=*/
                intent = new Intent(this,RigaActivity.class);
                intent.putExtra("NOME_FILE", filePath);
                intent.putExtra("REQUEST",151);
                activityLauncher.launch(intent);
                return true;
        }
        // Ids not handled above go to the base class, for example the Up button.
        return super.onOptionsItemSelected(item);
    }

    /******************************************************************************************
     * Metodo per caricare il nuovo colore di sfondo della view
     *****************************************************************************************/
    public final void applyBackgroundColor() {
        AppState.addLog("MMM_FileActivity impostaColoreBackground");
        // Looks the layout up again by the same id as the coordinatorLayout field. The local
        // variable hides that field.
        CoordinatorLayout coordinatorLayout = findViewById(R.id.idCoordinatorLayoutF);
        coordinatorLayout.setBackgroundColor(AppState.backgroundColor);
    }

    /******************************************************************************************
     * Metodo per caricare le nuove dimensioni del testo nella view
     *****************************************************************************************/
    public final void applyTextSize() {
        // setTextSize with one argument takes scaled pixels, so dimensTesto 24 gives 24sp text.
        AppState.addLog("MMM_FileActivity impostaDimensioneTesto ");
        /*=Imposto le dimensioni del testo=*/
        editText.setTextSize(AppState.textDimension);
    }

    /******************************************************************************************
     * Metodo per caricare il nuovo stile del testo nella view
     *****************************************************************************************/
    public final void applyTextStyle() {
        AppState.addLog("MMM_FileActivity impostaStileTesto");
        // A null typeface keeps the default family with only the style changed. The codes match
        // the menu: 1 normal, 2 italic, 3 bold. Any other value falls back to normal and is
        // logged.
        switch (AppState.style) {
            case 1:
                editText.setTypeface(null, Typeface.NORMAL);
                break;
            case 2:
                editText.setTypeface(null, Typeface.ITALIC);
                break;
            case 3:
                editText.setTypeface(null, Typeface.BOLD);
                break;
            default:
                editText.setTypeface(null, Typeface.NORMAL);
                AppState.addLog("MMM_FileActivity" + " ERRORE in impostaStileTesto : "
                        + AppState.style);
                break;
        }
    }

    /**********************************************************************************************
     * Metodo per leggere le righe di un file di testo
     * @return    Boolean. False errore lettura, true lettura avvenuta
     *********************************************************************************************/
    public final boolean loadFileContent() {
        // Must run after editText is assigned, because an empty file sets its hint. It rebuilds
        // fileText and isEmpty from disk on every call and returns false after showing a toast
        // when reading fails or the file is not text.
        AppState.addLog("MMM_FileActivity leggeFileDomande");
        // Reset on each call so a reread replaces the text instead of appending to it.
        fileText ="";
        // Read once, so the whole file uses one spacing even if the setting changes during the
        // read.
        int spaziaRighe = AppState.spacedRows;
        File file = new File(filePath);
        BufferedReader br = null;
        try {
            // InputStreamReader without a charset uses the platform default charset.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            // readLine drops each line terminator, and the loop adds "\n" or "\n\n" back. So
            // "a\nb" becomes "a\nb\n", or "a\n\nb\n\n" with separate lines, even when the file has
            // no final newline.
            while((line = br.readLine()) != null) {
                for( int i=0; i < line.length(); i++) {
                    // Any character below tab (codes 0 to 8, such as a NUL byte) makes the whole
                    // file count as non-text, and the read stops at once with false. Tab and every
                    // higher code pass.
                    if( line.charAt(i) < '\t' ) {   //controllo che sia un file di testo
                        String message = getString(R.string.file_not_txt);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        AppState.addLog("MMM_FileActivity leggeFileDomande, " + message );
                        return false;
                    }
                }
                if( spaziaRighe == 0 ) {
                    fileText = fileText + line + "\n";
                }
                else {
                    fileText = fileText + line + "\n\n";
                }
            }
            br.close();
        } catch (IOException e) {
            AppState.addLog("MMM_FileActivity leggeFileDomande, IOException");
            Log.e("MMM_FileActivity", "FILE leggeFileDomande, IOException : " + e.getMessage());
            String message = getString(R.string.mrf_errore_lettura);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            AppState.addLog("MMM_FileActivity" + " leggeFileDomande, " + message);
            return false;
        }
        catch (Exception e) {
            AppState.addLog("MMM_FileActivity leggeFileDomande, Exception");
            Log.e("MMM_FileActivity", "FILE leggeFileDomande, Exception : " + e.getMessage());
            String message = getString(R.string.mrf_errore_lettura);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            AppState.addLog("MMM_FileActivity" + " leggeFileDomande, " + message);
            return false;
        }
        finally {
            // A read that stops early, on a control character or an error, still closes the file.
            try { if (br != null) br.close(); } catch (IOException e) { }
        }
        // Empty only when the file has no lines at all. A file holding a single newline yields
        // "\n" and counts as non-empty.
        if( Objects.equals(fileText, "") ) {    //se il file è vuoto lo segnalo con un flag
            isEmpty = true;
            editText.setHint(R.string.file_scrivi_qui);
        }
        else {
            isEmpty = false;
        }
        return true;
    }

    //*********************************************************************************************
    //*                                    3a PARTE - Altri Metodi                                *
    //*********************************************************************************************
    /****************************************************************************************
     * Metodo per fare il flush dei log al passaggio da questa Activity. Solitamente il
     * clic sul tasto Home, una telefonata in arrivo durante l'uso dell'app, la notifica di
     * sistema, la selezione della App Recents.. fanno chiamare l'onPause della Activty corrente
     *****************************************************************************************/
    @Override
    public final void onPause() {
        super.onPause();
        // Logs are flushed on every pause, since Home, an incoming call or Recents may be followed
        // by the process being killed.
        AppState.flushLogs(this,506);
    }

    /**********************************************************************************************
     * Metodo invocato alla pressione del tasto Indietro
     *********************************************************************************************/
    @Override
    public final void onBackPressed() {
        AppState.addLog("MMM_FileActivity onBackPressed");
        /*=Resto sulla Activity chiamante=*/
        Intent intent = getIntent();
        // Same echo of the request code as in onCreate, set again just before the default back
        // handling finishes the Activity.
        intent.putExtra("REQUEST",getIntent().getExtras().getInt("REQUEST"));
        setResult(RESULT_NONE,intent);
        super.onBackPressed();
    }

    /******************************************************************************************
     * Metodo per caricare nella view il testo letto dal file
     *****************************************************************************************/
    public final void loadLines() {
        AppState.addLog("MMM_FileActivity caricaRighe");
        // The movement method lets the EditText scroll text longer than the screen. It is set on
        // every load together with the new text.
        editText.setMovementMethod(new ScrollingMovementMethod());
        editText.setText(fileText);
    }
}
