package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Classe per la costruzione delle Bitmap delle foto e delle loro miniature.
 */
public final class PhotoThumbnails
{
    public static final String tag = "MMM_" + PhotoThumbnails.class.getSimpleName();
    /**
     * These are the window bounds used by getBitmap. They must be set before any photo is decoded.
     */
    public static int maxWidth, maxHeight;
    public static int photoCount = 0, scrollPos = 0;
    public static int nextSlot = 0, lastIndex = 0;
    public static int gridColumnWidth = 0, nextPhotoIndex = 0;
    public static int bitmapIndex = 0;
    public static boolean lowMemory = false;
    /**
     * This value is in bytes and is compared with 300,000,000 in hasEnoughMemory.
     */
    public static long availableMemory;
    public static Bitmap fixedBitmap;
    public static String photoDir, cacheDir;
    public static HashMap<String, Bitmap> frameBitmaps = new HashMap<>(18);
    public static boolean miniatureChanged = false;
    public static boolean videoSupported = false;
    /**
     * This maps the shortened photo path (see shortenPath) to the thumbnail file name inside
     * cacheDir.
     */
    public static final HashMap<String, String> miniatureIndex = new HashMap<>();
    /**
     * Five slots, filled in rotation by setSlotBitmap. loadScrollBitmaps must size the list first.
     */
    public static final ArrayList<Bitmap> slotBitmaps = new ArrayList<>(5);
    public static final ArrayList<String> photoPaths = new ArrayList<>();
    public static ArrayList<FileEntry> photoList;
    public static boolean busy = false;

    /**
     * Rende un certo path parziale, togliendo la parte iniziale fino alla sottocartella /MY_MEMO.
     *
     * @param path path completo
     * @return path parziale dopo /MY_MEMO, oppure null se /MY_MEMO/ non e' presente
     */
    public static String shortenPath(@NonNull String path) {
        String shortPath = "";
        // The match must start after index 0, so a path that begins with "/MY_MEMO/" also yields
        // null. For "/storage/x/MY_MEMO/a/b.jpg" the result is "/a/b.jpg", and the leading slash
        // is kept.
        int start = path.indexOf("/MY_MEMO/");

        if (start > 0) {
            start += "/MY_MEMO".length();
            shortPath = path.substring(start);
        } else {
            AppState.addLog(tag + " accorciaPath, ERRORE posizTaglio = " + start);
            AppState.addLog(tag + " accorciaPath, ERRORE    sul path = " + path);
            shortPath = null;
        }
        return shortPath;
    }

    /**
     * Carica la Bitmap relativa alla foto fissa.
     * Carica il Bitmap della foto fissa con quella memorizzata nel suo apposito path.
     *
     * @return true o false
     */
    public static boolean loadFixedBitmap() {
        AppState.addLog(tag + " caricaBitmapFotoFissa");
        fixedBitmap = getBitmap(AppState.audioPathPhotoFixed);
        return fixedBitmap != null;
    }

    /**
     * Carica i Bitmap relativi alle foto scorrevoli.
     * Inizializza il vettore dei Bitmap, a valori nulli.
     * Calcola il numero di foto da caricare.
     * In base ad esso, fissa gli indici iniziali delle foto.
     * Setta il Bitmap di ognuna delle prime foto, al massimo 5.
     */
    public static void loadScrollBitmaps() {
        AppState.addLog(tag + " caricaBitmapFotoScorrevoli");

        /* inizializzo oggetti */
        AppState.addLog(tag + " inizializzaVettoreBitmap");
        // The list is refilled with five nulls so that set(0..4) in setSlotBitmap has valid
        // indexes. Without this, set throws IndexOutOfBoundsException.
        slotBitmaps.clear();
        for (int i = 0; i < 5; i++) {
            slotBitmaps.add(null);
        }
        photoCount = 0;
        scrollPos = 0;
        nextSlot = 0;
        lastIndex = 0;
        nextPhotoIndex = 0;

        /* costruzione */
        photoCount = photoPaths.size();
        // lastIndex is the index of the last preloaded photo: 7 photos give 4, 3 give 2, and 0
        // give -1.
        lastIndex = photoCount > 4 ? 4 : photoCount - 1;
        int photoSlots = photoCount > 5 ? 5 : photoCount;

        // A photo that fails to load does not advance the slot, so the following bitmaps fill the
        // earlier slots and the trailing slots stay null.
        for (int i = 0; i < photoSlots; i++) {
            setSlotBitmap(getBitmap(photoPaths.get(i)));
        }
    }

    /**
     * Ricostruisce il Bitmap partendo dal path di una foto.
     * Controlla l'orientamento della foto, lo recupera e lo fornisce a loadBitmap.
     *
     * @param path path completo della foto
     * @return il Bitmap costruito
     */
    public static Bitmap getBitmap(@NonNull String path) {
        AppState.addLog(tag + " getBitmap");

        try
        {

            /* calcola orientamento prima di istanziare il Bitmap */

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int orientation = -1;
            int rotation = 0;

            ExifInterface exifReader = new ExifInterface(path);
            String exifTag = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (exifTag != null)
            {
                // A non-numeric orientation leaves orientation at -1, and the photo is loaded without
                // rotation.
                try { orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                } catch (NumberFormatException ignored) { }
            }
            /* valori exif dell'orientamento: 6 = 90 gradi, 3 = 180 gradi, 8 = 270 gradi */
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { rotation = 90; }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) { rotation = 180; }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) { rotation = 270; }

            // Any failure, including an unreadable file, ends in the catch below and yields null.
            return loadBitmap(rotation, maxWidth, maxHeight, path);

        } catch (Exception e) {
            AppState.addLog(tag + " getBitmap, ERRORE, Exception : " + e.getMessage());
            Log.e(tag, "getBitmap, ERRORE Exception : " + e.getMessage());
        }
        return null;
    }

    /**
     * Costruisce un Bitmap di dimensioni ridotte di un elemento del file system.
     * Se per una foto e' gia' stata costruita una miniatura, la recupera, altrimenti la crea.
     *
     * @param elementType tipo dell'elemento, 'F' per i file
     * @param file        file relativo all'elemento
     * @return il Bitmap costruito
     */
    public static Bitmap getThumbnail(char elementType, @NonNull File file) {
        // A cached PNG is tried first. A listed entry whose file is missing or unreadable falls
        // through to rebuilding the thumbnail, and only type 'F' can be rebuilt; other types
        // return null.
        String path = file.getPath();
        String shortPath = shortenPath(path);
        if (miniatureIndex.containsKey(shortPath)) {
            String miniatureName = miniatureIndex.get(shortenPath(path));
            String filePath = cacheDir + File.separator + miniatureName;
            File finalFile = new File(filePath);
            if (finalFile.exists()) {
                Bitmap bitmap = null;
                // The buffer is sized from the file length cast to int.
                byte[] pngBytes = new byte[(int) (finalFile.length())];
                try {
                    FileInputStream fis = new FileInputStream(finalFile);
                    fis.read(pngBytes);
                    fis.close();
                    // A PNG that does not decode returns null here and is not rebuilt.
                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(pngBytes));
                    return bitmap;
                } catch (IOException ioException) {
                    AppState.addLog(tag + " getMiniatura, IOException");
                    Log.e(tag, "getMiniatura, IOException : " + ioException.getMessage());
                } catch (Exception e) {
                    AppState.addLog(tag + " getMiniatura, Exception");
                    Log.e(tag, "getMiniatura, Exception : " + e.getMessage());
                }
            } else {
                AppState.addLog(tag + "getMiniatura, miniatura in elenco ma File ASSENTE : " + miniatureName);
            }
        }

        Bitmap bitmap = null;
        if (elementType == 'F') {
            /* la miniatura non e' stata trovata nell'elenco, quindi va costruita */
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            AppState.addLog(tag + " getMiniatura, Bitmap NULL per : " + file.getName());
            return null;
        } else {
            // The thumbnail is centre-cropped and scaled to 140x140. Writing it gives it a new
            // numbered name that replaces the old index entry.
            Bitmap bitmapExtract = ThumbnailUtils.extractThumbnail(bitmap, 140, 140);
            writeMiniature(path, bitmapExtract);
            return bitmapExtract;
        }
    }

    /**
     * Ritorna il numero di foto.
     *
     * @return numero di foto
     */
    public static int getPhotoCount() {
        AppState.addLog(tag + " getNumFoto");
        // This counts photoList, which is separate from photoPaths, and photoList must already be
        // assigned.
        return photoList.size();
    }

    /**
     * Carica in memoria le Bitmap di una foto alla volta, in base al consumo di RAM.
     *
     * @param rot       rotazione della foto in gradi
     * @param maxWidth  larghezza finestra contenitore
     * @param maxHeight altezza finestra contenitore
     * @param path      path completo del file con la foto
     * @return Bitmap
     */
    public static Bitmap loadBitmap(int rot, int maxWidth, int maxHeight, @NonNull String path) {
        AppState.addLog(tag + " loadBitmap");

        try
        {
            /* individua il rapporto di scalatura */

            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth/outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            final int imageHeight, imageWidth;
            // For 90 and 270 degrees the sides are swapped, so the checks use the size the photo
            // will have after rotation.
            if (rot == 90 || rot == 270)
            {
                imageHeight = options.outWidth;
                imageWidth = options.outHeight;
            } else {
                imageHeight = options.outHeight;
                imageWidth = options.outWidth;
            }
            int scaleFactor, scaleDefault = 4;

            /* nel caso di schermo Full-HD (1920x1080) e di foto da 4000x3000, si ha scalatura = 3 */

            Bitmap bitmap = null;
            // Even a photo that fits is sampled down by 4 when memory is low.
            if (imageWidth <= maxWidth && imageHeight <= maxHeight) {
                if (hasEnoughMemory()) {
                    bitmap = BitmapFactory.decodeFile(path);
                } else {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scaleDefault;
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
            } else {
                // For example, 4000/1920 ≈ 2.08 and 3000/1080 ≈ 2.78, so the factor rounds to 3.
                // BitmapFactory lowers inSampleSize to a power of two, so 3 decodes as 2. Rounding
                // down, such as 1.4 to 1, can leave the bitmap larger than the window.
                scaleFactor = Math.round(Math.max(imageWidth / (float) maxWidth, imageHeight / (float) maxHeight));
                if (!hasEnoughMemory()) {
                    scaleFactor = Math.max(scaleFactor, scaleDefault);
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = scaleFactor;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            // If the decode returned null, getWidth throws, and the catch turns that into a null
            // result.
            if (rot > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rot);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return bitmap;
        } catch (OutOfMemoryError e) {
            AppState.addLog(tag + " loadBitmap, ERRORE, OutOfMemoryError : " + path);
            Log.e(tag, "loadBitmap, ERRORE, OutOfMemoryError : " + path);
        } catch (Exception e) {
            AppState.addLog(tag + " loadBitmap, ERRORE, Exception : " + e);
            Log.e(tag, "loadBitmap, ERRORE, Exception : " + e);
        }
        return null;
    }

    /**
     * Ritorna true se la memoria disponibile e' maggiore di 300 MB.
     *
     * @return true o false
     */
    public static boolean hasEnoughMemory() {
        // The threshold is 300,000,000 bytes in decimal, about 286 MiB.
        boolean value = availableMemory > 300000000L;
        if (!value) { AppState.addLog(tag + " memoriaSufficiente <= 300 MB"); }
        return value;
    }

    /**
     * Genera un nome univoco per una miniatura, salvando il progressivo nelle preferenze.
     * Converte Bitmap in un vettore di bytes.
     * Scrive il file PNG nella cartella cacheDir.
     * Memorizza il nome della miniatura nell'elenco globale.
     * Segnala che l'elenco delle miniature e' cambiato.
     * The thumbnail tasks of one paste run side by side on the pool, so each takes its number in turn.
     */
    public static synchronized void writeMiniature(@NonNull String pathFoto, @NonNull Bitmap bitmap) {
        AppState.addLog(tag + " scritturaMiniatura");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // The counter is raised and saved before the file is written, so names are not reused
        // across runs even when a write fails. A counter of 41 becomes "0000042.PNG".
        AppState.thumbnailCounter++;
        AppState.prefsEditor.putInt("key_progressivoMiniatura", AppState.thumbnailCounter);
        AppState.prefsEditor.apply();
        String miniatureName = String.format(Locale.getDefault(), "%07d", AppState.thumbnailCounter) + ".PNG";
        String miniaturePath = cacheDir + File.separator + miniatureName;

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(miniaturePath);
            fos.write(byteArray);
            fos.close();
            AppState.addLog(tag + " scritturaMiniatura, miniatura scritta : " + miniatureName);
        } catch (Exception e) {
            AppState.addLog(tag + " scritturaMiniatura, Exception");
            Log.e(tag, "scritturaMiniatura, Exception : " + e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) { }
        }

        /* aggiunge la nuova miniatura all'indice delle miniature */

        String shortPath = shortenPath(pathFoto);
        // A path outside MY_MEMO has no key to be filed under. Its PNG is left to the cache
        // cleanup at the end of the session.
        if (shortPath == null) return;
        // The index is updated even if the write failed. getThumbnail then finds the entry without
        // its file and rebuilds the thumbnail.
        miniatureIndex.put(shortPath, miniatureName);
        miniatureChanged = true;
    }

    /**
     * Memorizza la foto alla posizione corrente, aggiornando gli indici necessari.
     *
     * @param bitmap Bitmap della foto
     */
    public static void setSlotBitmap(Bitmap bitmap) {
        AppState.addLog(tag + " setBitmapFotoAudio");
        // The slot wraps before writing, so slots cycle 0..4, and nextPhotoIndex wraps at
        // photoPaths.size(). A null bitmap changes neither index.
        if (nextSlot > 4) { nextSlot = 0; }
        if (bitmap != null) {
            slotBitmaps.set(nextSlot++, bitmap);
            nextPhotoIndex++;
            if (nextPhotoIndex >= photoPaths.size()) { nextPhotoIndex = 0; }
        } else {
            Log.e(tag, "setBitmapFotoAudio, ERRORE Bitmap NULL");
        }
    }

    /**
     * Ritorna il numero di miniature.
     *
     * @return numero di miniature
     */
    public static int getMiniatureCount() {
        return miniatureIndex.size();
    }
}
