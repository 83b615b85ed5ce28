package com.zenrotia.my_memo;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.GridView;

import app.ui.AppState;
import app.ui.FileGridAdapter;
import app.ui.GridSelectionCallback;
import app.ui.ImageExtensions;
import app.ui.NamedFile;
import app.ui.PhotoThumbnails;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Shows the images of one folder in a three-column grid with multiple selection. The "CHIAMANTE"
 * extra (332 to 335) picks which field holds the "PATH_DIR" folder, the title and the subtitle.
 */
public class GridViewActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    public GridView gridView;
    public ArrayList<NamedFile> fileItems;
    public ArrayList<String> selectedPaths;

    public String videoPath;               // path dei filmati
    public String scrollPhotoPath;         // path delle foto scorrevoli
    public String fixedPhotoPath;          // path delle foto fisse
    public int callerCode;                 // funzione da cui è stato chiamato

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        String dirTitle = "", dirMessage = "";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_view);

        // recupera dall'intent la funzione da cui si è arrivati
        callerCode = getIntent().getExtras().getInt("CHIAMANTE");

        // determina cosa segnalare nella barra dell'ActionBar finestra
        switch (callerCode) {
            case 332 :                  // "Foto fissa"
                fixedPhotoPath = getIntent().getExtras().getString("PATH_DIR");
                dirTitle = getString(R.string.grid_foto_fissa);
                dirMessage = getString(R.string.grid_scelta_1_foto);
                break;

            case 333 :                  // "Foto scorrevoli"
                scrollPhotoPath = getIntent().getExtras().getString("PATH_DIR");
                dirTitle = getString(R.string.grid_foto_scorrevoli);
                dirMessage = getString(R.string.grid_scelta_n_foto);
                break;

            case 334 :                  // "Miniatura" del filmato
                videoPath = getIntent().getExtras().getString("PATH_DIR");
                dirTitle = getString(R.string.video_cambia_miniatura);
                dirMessage = getString(R.string.grid_scelta_1_foto);
                break;

            case 335 :                  // "Estrai fotogrammi" del filmato
                videoPath = getIntent().getExtras().getString("PATH_DIR");
                dirTitle = getString(R.string.grid_estrazione_fotogrammi);
                dirMessage = getString(R.string.grid_scelta_n_foto);
                break;

            default : //                                         Funzioni di default
                break;
        }

        // imposta titolo e sottotitolo
        getSupportActionBar().setTitle(dirTitle);
        getSupportActionBar().setSubtitle(dirMessage);

        // predispone le strutture dati e parametri per la catena della GridView
        fileItems = new ArrayList<NamedFile>();
        selectedPaths = new ArrayList<String>();
        gridView = findViewById(R.id.id_grid_view);
        // The same pixel gap is used for the padding and both spacings below, and the column width
        // formula relies on that.
        float pixelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5
                                                    , getResources().getDisplayMetrics());          // margine = 5dp
        // Column width in pixels is the usable width minus four 5dp gaps (left and right padding
        // plus two spacings between three columns), divided by three and truncated. Example:
        // maxWidth 1080 px and a gap of 15 px at density 3.0 give (1080 - 60) / 3 = 340 px.
        PhotoThumbnails.gridColumnWidth = (int) ((PhotoThumbnails.maxWidth - pixelGap * 4) / 3);       // max 3 foto per riga con margini 5dp
        // predispone i parametri della griglia
        final int numCols = 3;                     // numero di colonne
        gridView.setNumColumns(numCols);
        gridView.setColumnWidth(PhotoThumbnails.gridColumnWidth);         // larghezza fissa di ogni colonna
        // With stretching, the grid would widen columns to fill leftover pixels, and they would no
        // longer match the computed thumbnail width.
        gridView.setStretchMode(GridView.NO_STRETCH);       // non fare stretch
        gridView.setPadding((int) pixelGap, (int) pixelGap, (int) pixelGap, (int) pixelGap );       // margini di 5 dp
        gridView.setHorizontalSpacing((int) pixelGap);
        gridView.setVerticalSpacing((int) pixelGap);

        // carica l'elenco dei path dei file in base alla FUNZIONE
        AppState.addLog("MMM_GridViewActivity caricaElencoPathDirFissa");
        // Only codes 332 to 335 set a folder here, so callers must send one of them because
        // exists() is called on it next.
        File dirPath = null;
        switch (callerCode) {
            case 332 :             // carica i path delle foto fisse
                dirPath = new File(fixedPhotoPath);
                break;

            case 333 :             // carica i path delle foto scorrevoli
                dirPath = new File(scrollPhotoPath);
                break;

            case 334 :             // carica il path dei filmati per "Cambia miniatura"
            case 335 :             // carica il path dei filmati per "Estrai fotogrammi"
                dirPath = new File(videoPath);
                break;

            default : //                                         Funzioni di default
                break;
        }
        // se la cartella NON esiste
        if (!dirPath.exists()) {
            // torna al chiamante
            Intent outIntent = getIntent();
            // The caller's "REQUEST" value is echoed back so it can match this result to its
            // request. The same echo and RESULT_OK are used for a missing folder, a folder with no
            // images and Back.
            outIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
            setResult(RESULT_OK, outIntent);
            finish();
            return;
        } // fine del blocco se la cartella NON esiste

        // recupera lista file ed estensioni
        File[] fileList = dirPath.listFiles();
        // A file or an unreadable folder lists nothing, like a folder with no images.
        if (fileList == null) {
            fileList = new File[0];
        }
        // scorre la lista dei file
        for (File file : fileList) {
            // ricava path e tipo file
            String filePath = file.getPath();
            // recupera '.ext' memorizzata in extIndex
            int extIndex = filePath.lastIndexOf('.');
            // A name with no dot gives lastIndexOf -1 and substring(0), so the whole path is
            // tested as an extension. Example: "/x/IMG.JPG" gives "JPG", then "jpg".
            String ext = filePath.substring(extIndex + 1);
            // normalizza l'estensione
            ext = ext.toLowerCase(Locale.getDefault());
            // se è il file è una foto, ricava l'elenco dei fileItems
            if (ImageExtensions.imageExtensions.contains(ext)) {
                fileItems.add(new NamedFile(file, filePath));
            } // fine del blocco se è il file è una foto
        } // fine del ciclo for scorrro dei file

        // se la dimensione della lista è > 1 allora ordina
        if (fileItems.size() > 1) {
            // ordina l'elenco
            Collections.sort(fileItems);
        }
        // se la dimensione della lista è > 0 allora crea un adapter
        if (fileItems.size() > 0) {
            // crea un adapter
            FileGridAdapter photoGridAdapter = new FileGridAdapter(this, fileItems);
            gridView.setAdapter(photoGridAdapter);                      // Assegna l'adapter alla griglia.
            // Multiple modal choice starts a contextual action mode on long press, and
            // GridSelectionCallback handles the selection and its actions.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);             // Imposta la modalità di scelta per consentire la selezione multipla.
            GridSelectionCallback gridViewActionBarCallback = new GridSelectionCallback(this);    // Crea un'istanza del gestore di azioni
            gridView.setMultiChoiceModeListener(gridViewActionBarCallback);          // Imposta il listener per la modalità di selezione

        } else {
            // nessuna foto: torna al chiamante
            Intent outIntent = getIntent();
            outIntent.putExtra("REQUEST", getIntent().getExtras().getInt("REQUEST"));
            setResult(RESULT_OK, outIntent);
            finish();
        }  // fine del blocco per attivare l'ActionBar contestuale

    }  // fine del metodo onCreate

    /**
     * The result must be set before super.onBackPressed(), which finishes the activity.
     */
    @Override
    public final void onBackPressed() {

        AppState.addLog("MMM_GridViewActivity onBackPressed");

        // prepara l'intent di ritorno
        Intent outIntent = getIntent();
        // passa il codice intero indicato come indicatore del modo di restituire parametri
        outIntent.putExtra("REQUEST",getIntent().getExtras().getInt("REQUEST"));
        // al chiamante restituisce i parametri relativi
        setResult(RESULT_OK, outIntent);

        super.onBackPressed();

    } // fine del metodo onBackPressed

    @Override
    public final void onPause() {
        super.onPause();
        // Logs are flushed whenever the activity goes to the background.
        AppState.flushLogs(this, 509);
    }  // fine metodo onPause

}  // fine class GridViewActivity
