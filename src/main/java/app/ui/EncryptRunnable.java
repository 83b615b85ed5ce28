/*
 * Encrypts one source file by Huffman-coding a header that carries the password, the file's bytes
 * and a timestamped trailer into the output file, then reports to a CriptoActivity that other
 * instances share. run calls eseguiCrittografia, which counts frequencies, builds the tree and
 * codes, opens the output, writes the masked code table and writes the encoded stream, stopping at
 * the first step that fails. The steps hand state to one another through fields of the
 * HuffmanEncoder: header, trailer, frequencies, codes, output stream and bit queue. The activity's
 * counters change under the activity's lock, and the instance whose count reaches the total sets
 * the result and finishes the activity.
 */
package app.ui;

import android.util.Log;


import app.tasks.StringMenuUtils;
import com.zenrotia.my_memo.CriptoActivity;
import com.zenrotia.my_memo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Encrypts one file with a Huffman encoding, updates the CriptoActivity
 * counters and, after the last file, closes the activity with the result.
 */
public final class EncryptRunnable implements Runnable {

    /**
     * Shared by every file's runnable; its counters, error message, result intent and progress
     * dialog are written from here.
     */
    public final CriptoActivity activity;
    public final File sourceFile;
    /**
     * Embedded in the header and used as the mask key for the code table, which indexes its
     * characters from the last one, so it needs at least one character once any code exists.
     */
    public final String password;
    public final File outputFile;
    /**
     * Passed to the encoder and appended to log lines so concurrent runs can be told apart.
     */
    public final int threadNum;
    /**
     * Wall-clock milliseconds, used only to compute this file's throughput after a successful run.
     */
    public final long startTime;

    public EncryptRunnable(CriptoActivity activity, File sourceFile, String password,
                           File outputFile, int threadNum, long startTime) {
        this.activity = activity;
        this.sourceFile = sourceFile;
        this.password = password;
        this.outputFile = outputFile;
        this.threadNum = threadNum;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        // A new encoder for each run keeps the per-file state in its fields local to this thread.
        HuffmanEncoder encoder = new HuffmanEncoder(sourceFile, password, outputFile, threadNum);

        int esito = eseguiCrittografia(encoder);

        // Only a successful encryption counts as completed, feeds the speed average and deletes
        // the source.
        if (esito == 0) {
            synchronized (activity) {
                activity.completedFiles++;
            }

            long now = System.currentTimeMillis();
            long duration = now - startTime;
            // Bytes per second; e.g. 2,000,000 bytes in 500 ms gives 2,000,000*1000/500 =
            // 4,000,000. Math.max turns a 0 ms duration into 1. The length must be read here,
            // before the source is deleted below.
            int speed = (int) ((sourceFile.length() * 1000)/Math.max(duration, 1));
            // Running mean updated in place; e.g. a mean of 100 over 3 samples plus a new 200
            // gives (300+200)/4 = 125. The cast to long keeps mean*samples from overflowing int.
            AppState.cryptoMeanSpeed = (int) (((long) AppState.cryptoMeanSpeed * AppState.cryptoMeanSamples + speed) / (AppState.cryptoMeanSamples + 1));
            AppState.cryptoMeanSamples++;
            // Persists the mean and sample count so they survive restarts; apply writes
            // asynchronously.
            AppState.prefsEditor.putInt("key_criptoVelocitaMedia", AppState.cryptoMeanSpeed);
            AppState.prefsEditor.putInt("key_criptoElementiMedia", AppState.cryptoMeanSamples);
            AppState.prefsEditor.apply();

            // The source is removed only after a successful encryption; a failed delete is logged
            // but the file still counts as completed.
            boolean cancellare = sourceFile.delete();
            if (!cancellare) {
                activity.errorMessage = StringMenuUtils.newBuilderWith("criptoForeGround, ERRORE delete fallita fileDaCrittografare : ")
                        .append(sourceFile.getName()).toString();
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_CriptoActivity").append(" "), activity.errorMessage);
                Log.e("MMM_CriptoActivity", activity.errorMessage);
            }
        } else {
            // A failed encryption leaves the source in place and records the error on the
            // activity, where a later failure overwrites it.
            activity.errorMessage = StringMenuUtils.newBuilderWith("criptoForeGround, ERRORE: risultato != 0 per ")
                    .append(sourceFile.getName()).toString();
            StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_CriptoActivity").append(" "), activity.errorMessage);
            Log.e("MMM_CriptoActivity", activity.errorMessage);
        }

        // The files' threads finish side by side: each is counted once, and only the last reports.
        boolean last;
        synchronized (activity) {
            // finishedFiles counts failures as well as successes, so completedFiles can fall short
            // of it; the increment and the comparison share one lock, so exactly one runnable sees
            // equality.
            last = ++activity.finishedFiles == activity.totalFiles;
        }
        if (last) {
            String message;
            Object[] messageParams;
            // With a single file the message names the failed source or the produced output; 202
            // marks failure and 201 success.
            if (activity.totalFiles == 1) {
                // totalFiles == 1: single file selected
                if (activity.completedFiles != 1) {
                    message = "%s : %s";
                    messageParams = new Object[]{ activity.getString(R.string.cri_cripto_ko_uno), (sourceFile.getName()) };
                    activity.setResult(202, activity.requestIntent);
                } else {
                    message = "%s : %s";
                    messageParams = new Object[]{ activity.getString(R.string.cri_cripto_ok_uno), (outputFile.getName()) };
                    activity.setResult(201, activity.requestIntent);
                }
            } else {
                // More than one file selected
                if (activity.completedFiles != activity.totalFiles) {
                    message = "%s : %d/%d";
                    messageParams = new Object[]{ activity.getString(R.string.cri_cripto_ko_piu), (activity.totalFiles - activity.completedFiles), activity.totalFiles };
                    activity.setResult(202, activity.requestIntent);
                } else {
                    message = "%s : %d/%d";
                    messageParams = new Object[]{ activity.getString(R.string.cri_cripto_ok_piu), activity.completedFiles, activity.totalFiles };
                    activity.setResult(201, activity.requestIntent);
                }
            }
            // The text is formatted with the device locale and returned to the caller in the
            // request intent under RISULTATO.
            activity.requestIntent.putExtra("RISULTATO", String.format(Locale.getDefault(), message, messageParams));

            // Runs in whichever thread executes this run() last, after the result has been set.
            activity.determinateProgress = false;
            activity.progressDialog.dismiss();
            activity.finish();
        }
    }

    /** Runs all encryption steps; returns 0 on success, -1 on error. */
    private int eseguiCrittografia(HuffmanEncoder encoder) {
        String tag = HuffmanEncoder.TAG;
        AppState.addLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag).append(" eseguiCrittografia "), encoder.threadNum).append(tag).append(
                " getVettoreFrequenze ").append(encoder.threadNum).toString());
        String errore;
        // The steps run in a fixed order, each relying on encoder state left by the one before,
        // and the chain stops at the first false.
        if (!getVettoreFrequenze(encoder)) {
            errore = "eseguiCrittografia, ERRORE da getVettoreFrequenza ";
        } else if (!getCodiceHuffman(encoder)) {
            errore = "eseguiCrittografia, ERRORE da getCodiceHuffman ";
        } else if (!openFileCrittografato(encoder)) {
            errore = "eseguiCrittografia, ERRORE da openFileCrittografato ";
        } else if (!trasformaCodiceHuffman(encoder)) {
            // Once the output stream is open, a failure closes it and deletes the partial output
            // file.
            closeFileCrittografato(encoder);
            encoder.outputFile.delete();
            errore = "eseguiCrittografia, ERRORE da trasformaCodiceHuffman ";
        } else if (!trasformaFile(encoder)) {
            closeFileCrittografato(encoder);
            encoder.outputFile.delete();
            errore = "eseguiCrittografia, ERRORE da trasformaFile ";
        } else {
            closeFileCrittografato(encoder);
            // A closed output with zero bytes written counts as failure even though every step
            // returned true.
            if (encoder.bytesWritten != 0) {
                return 0;
            }
            errore = "eseguiCrittografia, ERRORE scrittura file crittografato ";
        }
        // The thread number is appended so that log lines from parallel files can be told apart.
        String messaggio = errore + encoder.threadNum;
        AppState.addLog(messaggio);
        Log.e(HuffmanEncoder.TAG, messaggio);
        return -1;
    }

    /** Counts the occurrences of every byte of header, file and trailer. */
    private boolean getVettoreFrequenze(HuffmanEncoder encoder) {
        // The length is read once; the header records it and the final count check compares
        // against it.
        long fileLength = sourceFile.length();
        HashMap<Byte, Integer> occurrences = new HashMap<>();
        // The password and, below, the file's decimal length each go into the same fixed template,
        // preceded by their length padded to width 2; e.g. a 3-character password gives " 3".
        String passwordText = String.format(Locale.ROOT, "awDeG67uj%2dtY9olpHRjkmN%sFGr4evCsLO9",
                Integer.valueOf(password.length()), password);
        String lengthText = String.format(Locale.ROOT, "%d", Long.valueOf(fileLength));
        encoder.header = StringMenuUtils.concat2(passwordText,
                String.format(Locale.ROOT, "awDeG67uj%2dtY9olpHRjkmN%sFGr4evCsLO9",
                Integer.valueOf(lengthText.length()), lengthText));
        // The trailer ends with the current time in milliseconds, so two encryptions of the same
        // file differ.
        encoder.trailer = String.format(Locale.ROOT, "}}}]]]]>>>>>FINE.TESTO<<<<<[[[[{{{ %d",
                Long.valueOf(System.currentTimeMillis()));
        // Header and trailer characters are counted as one byte each, matching the narrowing cast
        // below.
        long totalLength = encoder.header.length() + fileLength + encoder.trailer.length();
        for (int i = 0; i < encoder.header.length(); i++) {
            // Each char is narrowed to a byte, so header and trailer symbols share the frequency
            // table with file bytes.
            byte b = (byte) encoder.header.charAt(i);
            Integer count = occurrences.get(b);
            occurrences.put(b, count == null ? 1 : count + 1);
        }
        for (int i = 0; i < encoder.trailer.length(); i++) {
            byte b = (byte) encoder.trailer.charAt(i);
            Integer count = occurrences.get(b);
            occurrences.put(b, count == null ? 1 : count + 1);
        }
        // The file is read again later in trasformaFile. A read failure here is only logged, and
        // the resulting shortfall makes the sum check below fail.
        try (InputStream stream = new FileInputStream(encoder.inputFile)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    byte b = buffer[i];
                    Integer count = occurrences.get(b);
                    occurrences.put(b, count == null ? 1 : count + 1);
                }
            }
        } catch (Exception e) {
            String tag = HuffmanEncoder.TAG;
            AppState.addLog(tag + " getVettoreFrequenze, ERRORE Exception " + encoder.threadNum + " : " + e);
            Log.e(tag, "getVettoreFrequenze, ERRORE Exception" + encoder.threadNum + " : " + e);
        }
        // The rows are [unsigned value 0..255, count], one per distinct byte; negative bytes are
        // mapped with & 0xff, so (byte)-1 becomes 255.
        encoder.frequencies = new int[occurrences.size()][2];
        int sum = 0;
        int index = 0;
        for (Byte b : occurrences.keySet()) {
            int count = occurrences.get(b);
            if (b.byteValue() >= 0) {
                encoder.frequencies[index][0] = b.byteValue();
            } else {
                encoder.frequencies[index][0] = b.byteValue() & 0xff;
            }
            encoder.frequencies[index][1] = count;
            sum += count;
            index++;
        }
        // A mismatch means bytes were missed or the file's length changed while it was read, so
        // the step fails before any output exists.
        if (sum != totalLength) {
            String tag = HuffmanEncoder.TAG;
            Log.e(tag, StringMenuUtils.newBuilderWith("getVettoreFrequenze, File da Crittografare : ")
                    .append(encoder.inputFile.getName()).toString());
            Log.e(tag, "getVettoreFrequenze, ERRORE scorrimento byte !");
            Log.e(tag, "getVettoreFrequenze, sommaOccorrenze = " + sum);
            Log.e(tag, "getVettoreFrequenze, lunghezzaTotale  = " + totalLength);
            AppState.addLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag)
                    .append(" getVettoreFrequenze, ERRORE sul Thread : "), encoder.threadNum).append(tag).append(
                    " getVettoreFrequenze, File da Crittografare : ").append(encoder.inputFile.getName()).toString());
            AppState.addLog(tag + " getVettoreFrequenze, ERRORE scorrimento byte !");
            AppState.addLog(tag + " getVettoreFrequenze, sommaOccorrenze = " + sum);
            AppState.addLog(tag + " getVettoreFrequenze, lunghezzaTotale  = " + totalLength);
            return false;
        }
        // Sorts the whole table in place, from index 0 to the last row, before getCodiceHuffman
        // reads it.
        encoder.sortFrequencies(0, encoder.frequencies.length - 1);
        return true;
    }

    /** Builds the Huffman tree from the frequencies and derives the codes. */
    private boolean getCodiceHuffman(HuffmanEncoder encoder) {
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(HuffmanEncoder.TAG).append(" getCodiceHuffman "), encoder.threadNum);
        // One leaf per distinct symbol, made from the sorted frequency rows.
        int nodeCount = encoder.frequencies.length;
        HeapEntry[] nodes = new HeapEntry[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            int[] frequency = encoder.frequencies[i];
            nodes[i] = new HeapEntry(frequency[0], frequency[1]);
        }
        // Bottom-up heapify that sifts down from the last parent to the root; e.g. 7 nodes start
        // at index 2, then 1, then 0.
        for (int i = nodeCount / 2 - 1; i >= 0; i--) {
            HuffmanEncoder.siftDown(nodes, i, nodeCount);
        }
        // buildTree takes the heap as it now stands and returns the root for assignCodes.
        Node root = HuffmanEncoder.buildTree(nodes, nodeCount);
        // depth and the first 1000 positions of bits are reset, so assignCodes starts from a blank
        // path.
        encoder.depth = -1;
        for (int i = 0; i < 1000; i++) {
            encoder.bits[i] = ' ';
        }
        // Sized for one code per symbol, keyed by the unsigned byte value.
        encoder.codes = new HashMap<>(nodeCount);
        return encoder.assignCodes(root);
    }

    private boolean openFileCrittografato(HuffmanEncoder encoder) {
        String tag = HuffmanEncoder.TAG;
        StringMenuUtils.appendTwoAndLog(new StringBuilder(), tag, " openFileCrittografato");
        String path = encoder.outputFile.getPath();
        try {
            // createNewFile returns false when the path already exists, so an existing output file
            // is never overwritten.
            if (!encoder.outputFile.createNewFile()) {
                AppState.addLog(tag + " openFileCrittografato, ERRORE sul Thread : " + encoder.threadNum);
                AppState.addLog(tag + " openFileCrittografato, ERRORE return create file : " + path);
                Log.e(tag, "openFileCrittografato, ERRORE return create file : " + path);
                return false;
            }
        } catch (IOException e) {
            AppState.addLog(tag + " openFileCrittografato, ERRORE sul Thread : " + encoder.threadNum);
            AppState.addLog(tag + " openFileCrittografato, ERRORE create file : " + path);
            Log.e(tag, "openFileCrittografato, ERRORE create file : " + path);
            e.printStackTrace();
            return false;
        }
        try {
            // The bytesWritten reset here is what eseguiCrittografia later checks to reject an
            // empty result.
            encoder.output = new FileOutputStream(encoder.outputFile);
            encoder.bytesWritten = 0;
            return true;
        } catch (FileNotFoundException e) {
            AppState.addLog(tag + " openFileCrittografato, ERRORE sul Thread : " + encoder.threadNum);
            AppState.addLog(tag + " openFileCrittografato, ERRORE FileNotFoundException : " + path);
            Log.e(tag, "openFileCrittografato, ERRORE FileNotFoundException : " + path);
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the code table, each entry masked with a character of the key. */
    private boolean trasformaCodiceHuffman(HuffmanEncoder encoder) {
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(HuffmanEncoder.TAG).append(" trasformaCodiceHuffman "), encoder.threadNum);
        int keyLength = encoder.password.length();
        // A bit queue of 257 chars with separate write and read positions, both reset before the
        // first write.
        encoder.bitQueue = new char[257];
        encoder.writePos = 0;
        encoder.readPos = 0;
        String codeCount = HuffmanEncoder.toBinary(encoder.codes.size());
        // '1' when all 256 byte values have a code
        char fullTable = encoder.codes.size() == 256 ? '1' : '0';
        // The table opens with a fixed bit prefix, the full-table flag, the code count in binary
        // and a fixed suffix. A true result from writeBits is treated as failure here and in every
        // call below.
        if (encoder.writeBits("0101001101" + fullTable + codeCount + "001101110")) {
            return false;
        }
        // Records follow the HashMap's iteration order, not the numeric order of the symbols.
        Iterator<Integer> iterator = encoder.codes.keySet().iterator();
        // Key characters are taken from the password's last toward its first, wrapping to the end
        // after index 0; e.g. a 3-character key masks the records with indices 2, 1, 0, 2, 1, and
        // so on.
        int keyIndex = keyLength;
        while (iterator.hasNext()) {
            Integer value = iterator.next();
            keyIndex--;
            String keyBits = HuffmanEncoder.toBinary(encoder.password.charAt(keyIndex));
            String valueBits = HuffmanEncoder.toBinary(value);
            String code = encoder.codes.get(value);
            // Each record holds a marker, the key character's bits, the symbol's bits, a marker,
            // the code's length, a marker, the code itself and a closing marker.
            String record = "101" + keyBits + valueBits + "10" + HuffmanEncoder.toBinary(code.length()) + "11" + code + "111011";
            if (keyIndex == 0) {
                keyIndex = keyLength;
            }
            if (encoder.writeBits(record)) {
                return false;
            }
        }
        return true;
    }

    /** Writes the encoded header, file content and trailer. */
    private boolean trasformaFile(HuffmanEncoder encoder) {
        String tag = HuffmanEncoder.TAG;
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag).append(" trasformaFile "), encoder.threadNum);
        // Header characters are looked up by their int value; a missing code aborts the step
        // before any file content is written.
        for (int i = 0; i < encoder.header.length(); i++) {
            char charAt = encoder.header.charAt(i);
            String code = encoder.codes.get((int) charAt);
            if (code == null) {
                AppState.addLog(String.format(Locale.getDefault(),
                        "trasformaFile 1, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                Log.e(tag, String.format(Locale.getDefault(),
                        "trasformaFile 1, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                return false;
            }
            if (encoder.writeBits(code)) {
                return false;
            }
        }
        try (InputStream stream = new FileInputStream(encoder.inputFile)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    // Bytes are widened to unsigned 0..255 to match the keys built from the
                    // frequency table.
                    int value = buffer[i];
                    if (value < 0) {
                        value &= 0xff;
                    }
                    String code = encoder.codes.get(value);
                    if (code == null) {
                        AppState.addLog(tag + " trasformaFile, ERRORE sul Thread : " + encoder.threadNum);
                        AppState.addLog(String.format(Locale.getDefault(),
                                "trasformaFile 2, cCodificato = NULL, carattere assente nel Vettore H : %d",
                                Integer.valueOf(value)));
                        Log.e(tag, String.format(Locale.getDefault(),
                                "trasformaFile 2, cCodificato = NULL, carattere assente nel Vettore H : %d",
                                Integer.valueOf(value)));
                        return false;
                    }
                    if (encoder.writeBits(code)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            AppState.addLog(tag + " trasformaFile, ERRORE sul Thread : " + encoder.threadNum);
            AppState.addLog(tag + " trasformaFile, ERRORE Exception" + e);
            Log.e(tag, "trasformaFile, ERRORE Exception" + e);
            return false;
        }
        // The trailer is encoded like the header, and any missing code aborts the step.
        for (int i = 0; i < encoder.trailer.length(); i++) {
            char charAt = encoder.trailer.charAt(i);
            String code = encoder.codes.get((int) charAt);
            if (code == null) {
                AppState.addLog(tag + " trasformaFile, ERRORE sul Thread : " + encoder.threadNum);
                AppState.addLog(String.format(Locale.getDefault(),
                        "trasformaFile 3, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                Log.e(tag, String.format(Locale.getDefault(),
                        "trasformaFile 3, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                return false;
            }
            if (encoder.writeBits(code)) {
                return false;
            }
        }
        // Bits still queued between the read and write positions are drained first, then a
        // non-empty output buffer is written and its length reset.
        if (encoder.writePos != encoder.readPos) {
            encoder.svuotaBuffer();
        }
        if (encoder.bufferLen > 0) {
            if (encoder.writeBuffer()) {
                return false;
            }
            encoder.bufferLen = 0;
        }
        return true;
    }

    private void closeFileCrittografato(HuffmanEncoder encoder) {
        String tag = HuffmanEncoder.TAG;
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag).append(" closeFileCrittografato "), encoder.threadNum);
        try {
            // Flush comes before close. Errors are only logged and not returned, so the
            // bytesWritten check in eseguiCrittografia is the remaining test of success.
            encoder.output.flush();
            encoder.output.close();
        } catch (FileNotFoundException e) {
            AppState.addLog(tag + " closeFileCrittografato, ERRORE sul Thread : " + encoder.threadNum);
            AppState.addLog(tag + " closeFileCrittografato, File Not Found Exception");
            Log.e(tag, "closeFileCrittografato, File Not Found Exception");
            e.printStackTrace();
        } catch (IOException e) {
            AppState.addLog(tag + " closeFileCrittografato, ERRORE sul Thread : " + encoder.threadNum);
            AppState.addLog(tag + " closeFileCrittografato, I O Exception");
            Log.e(tag, "closeFileCrittografato, I O Exception");
            e.printStackTrace();
        }
    }
}
