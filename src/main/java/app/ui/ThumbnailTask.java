/*
 * Runs one media job per instance; the constructor picks the job through mode. Mode 336 makes a
 * 140×140 thumbnail, decoded directly from an image file for kind 'F' and taken from a video frame
 * for any other kind, and hands it to PhotoThumbnails.writeMiniature. Mode 337 grabs the video
 * frame nearest a given millisecond, saves it as a PNG under PhotoThumbnails.photoDir and caches
 * the bitmap in PhotoThumbnails.frameBitmaps. A frame that cannot be read sets
 * PhotoThumbnails.videoSupported to false. Errors are logged, not thrown.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import app.tasks.StringMenuUtils;

public final class ThumbnailTask implements Runnable {

    public static final String logTag = StringMenuUtils.newBuilderWith("MMM_").append(ThumbnailTask.class.getSimpleName()).toString();
    public String fileName;
    public String path;
    public long timeMs;
    public int mode;
    public char kind;
    /**
     * Set when the task is built, not when run starts, so the elapsed time logged in mode 336
     * includes any wait before run.
     */
    public long startTime = System.currentTimeMillis();
    /**
     * Becomes the two-digit suffix of the saved frame's file name in mode 337.
     */
    public int index;

    public ThumbnailTask(char fileKind, File file) {
        kind = fileKind;
        fileName = file.getName();
        path = file.getPath();
        mode = 336;
    }

    public ThumbnailTask(String path, String fileName, long timeMs, int index) {

        kind = ' ';
        this.fileName = fileName;
        this.path = path;
        this.timeMs = timeMs;
        this.index = index;
        // Kind is set blank because mode 337 never reads it.
        mode = 337;

    }

    @Override
    public final void run() { /* lancia questo task per una singola immagine */

        if (mode == 336) {

            Bitmap bitmap = null;
            // Only 'F' is decoded as an image; every other kind goes through
            // MediaMetadataRetriever as a video.
            if (kind == 'F') {
                bitmap = BitmapFactory.decodeFile(path);

            } else {
                // Miniatura embedded video
                AppState.addLog(logTag + " getVideoFrame");
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    bitmap = retriever.getFrameAtTime();
                } catch (IllegalArgumentException e) {
                    AppState.addLog(logTag + "getVideoFrame: IllegalArgumentException");
                    Log.e(logTag, "getVideoFrame: IllegalArgumentException");
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    AppState.addLog(logTag + "getVideoFrame: RuntimeException");
                    Log.e(logTag, "getVideoFrame: RuntimeException");
                    e.printStackTrace();
                } finally {
                    try {
                        // Release sits in finally so the retriever is freed on success and after a
                        // caught exception alike. IOException is caught because release declares
                        // it, and this catch keeps a release failure from leaving run.
                        retriever.release();
                    } catch (RuntimeException e) {
                        AppState.addLog(logTag + "getVideoFrame: RuntimeException finally");
                        Log.e(logTag, "getVideoFrame: RuntimeException finally");
                    } catch (IOException e) {
                        AppState.addLog(logTag + "getVideoFrame: IOException finally");
                        Log.e(logTag, "getVideoFrame: IOException finally");
                    }
                }
            }
            if (bitmap != null) {
                // Scales and center-crops to a fixed 140×140 whatever the source size; null from
                // decoding skips this and only logs.
                Bitmap ridotta = ThumbnailUtils.extractThumbnail(bitmap, 140, 140);
                PhotoThumbnails.writeMiniature(path, ridotta);
                AppState.addLog(logTag + " run, assegnazione Miniatura OK per : " + fileName);
            } else {
                AppState.addLog(logTag + " run, assegnazione Miniatura KO per : " + fileName);
            }
            AppState.addLog(logTag + " run, tempo impiegato in ms : " + (System.currentTimeMillis() - startTime));
        } else if (mode == 337) {

            Bitmap frame = null;
            AppState.addLog(logTag + " getVideoFrameAt");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // getFrameAtTime takes microseconds, so 2500 ms becomes 2,500,000 µs.
                // OPTION_CLOSEST asks for the frame nearest that time, not just a nearby key
                // frame.
                frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            } catch (IllegalArgumentException e) {
                AppState.addLog(logTag + " getVideoFrameAt: IllegalArgumentException sul path : " + path);
                Log.e(logTag, " getVideoFrameAt: IllegalArgumentException sul path : " + path);
                e.printStackTrace();
            } catch (RuntimeException e) {
                AppState.addLog(logTag + " getVideoFrameAt: RuntimeException sul path : " + path);
                Log.e(logTag, " getVideoFrameAt: RuntimeException sul path : " + path);
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (RuntimeException e) {
                    AppState.addLog(logTag + " getVideoFrameAt: RuntimeException finally");
                    Log.e(logTag, " getVideoFrameAt: RuntimeException finally");
                } catch (IOException e) {
                    AppState.addLog(logTag + "getVideoFrameAt: IOException finally");
                    Log.e(logTag, "getVideoFrameAt: IOException finally");
                }
            }

            if (frame == null) {
                AppState.addLog(logTag + " rilevaFotogramma, ERRORE: Bitmap bm = null");
                Log.e(logTag, " rilevaFotogramma, ERRORE: Bitmap bm = null");
                // A static flag shared through PhotoThumbnails, so one failed frame marks video as
                // unsupported for any code that reads it.
                PhotoThumbnails.videoSupported = false;
            } else {
                ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                frame.compress(Bitmap.CompressFormat.PNG, 100, streamOut);
                /* Bitmap in byte */
                byte[] dataImgByte = streamOut.toByteArray(); /* immagine in formato byte */
                // fileName must contain a dot; otherwise lastIndexOf gives -1 and substring
                // throws. For "clip.mp4" with index 3, the result is "clip_03.png"; an index of
                // 100 or more prints all its digits.
                String stringaSenzaEstensione = fileName.substring(0, fileName.lastIndexOf('.'));
                String fotogramma = String.format(Locale.getDefault(), "%s_%02d.png", stringaSenzaEstensione, index);
                String pathFotogramma = StringMenuUtils.appendTwoAndGet(new StringBuilder().append(PhotoThumbnails.photoDir), File.separator, fotogramma);
                FileOutputStream fileOut = null;
                try {
                    fileOut = new FileOutputStream(pathFotogramma);
                    fileOut.write(dataImgByte);
                    fileOut.close();
                    // The bitmap is cached, keyed by the written path, only after the write and
                    // close succeed. finally then closes the stream only if the write failed
                    // first.
                    PhotoThumbnails.frameBitmaps.put(pathFotogramma, frame);
                    AppState.addLog(logTag + " rilevaFotogramma, Fotogramma scritto");
                } catch (Exception e) {
                    AppState.addLog(logTag + " rilevaFotogramma, Exception");
                    Log.e(logTag, " rilevaFotogramma, Exception : " + e);
                } finally {
                    try {
                        if (fileOut != null) fileOut.close();
                    } catch (IOException ignored) { }
                }
            }
        }
    }
}
