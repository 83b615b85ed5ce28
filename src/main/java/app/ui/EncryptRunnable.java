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

    public final CriptoActivity activity;
    public final File sourceFile;
    public final String fileName;
    public final File transformedOutputFile;
    public final int type;
    public final long startTime;

    public EncryptRunnable(CriptoActivity activity, File sourceFile, String fileName,
                           File transformedOutputFile, int type, long startTime) {
        this.activity = activity;
        this.sourceFile = sourceFile;
        this.fileName = fileName;
        this.transformedOutputFile = transformedOutputFile;
        this.type = type;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        HuffmanEncoder gHCripto = new HuffmanEncoder(sourceFile, fileName, transformedOutputFile, type);

        int esito = eseguiCrittografia(gHCripto);

        if (esito == 0) {
            synchronized (activity) {
                activity.completedFiles++;
            }

            long now = System.currentTimeMillis();
            long duration = now - startTime;
            int speed = (int) ((sourceFile.length() * 1000)/Math.max(duration, 1));
            AppState.cryptoMeanSpeed = (int) (((long) AppState.cryptoMeanSpeed * AppState.cryptoMeanSamples + speed) / (AppState.cryptoMeanSamples + 1));
            AppState.cryptoMeanSamples++;
            AppState.prefsEditor.putInt("key_criptoVelocitaMedia", AppState.cryptoMeanSpeed);
            AppState.prefsEditor.putInt("key_criptoElementiMedia", AppState.cryptoMeanSamples);
            AppState.prefsEditor.apply();

            boolean cancellare = sourceFile.delete();
            if (!cancellare) {
                activity.errorMessage = StringMenuUtils.newBuilderWith("criptoForeGround, ERRORE delete fallita fileDaCrittografare : ")
                        .append(sourceFile.getName()).toString();
                StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_CriptoActivity").append(" "), activity.errorMessage);
                Log.e("MMM_CriptoActivity", activity.errorMessage);
            }
        } else {
            activity.errorMessage = StringMenuUtils.newBuilderWith("criptoForeGround, ERRORE: risultato != 0 per ")
                    .append(sourceFile.getName()).toString();
            StringMenuUtils.appendAndLog(new StringBuilder().append("MMM_CriptoActivity").append(" "), activity.errorMessage);
            Log.e("MMM_CriptoActivity", activity.errorMessage);
        }

        // The files' threads finish side by side: each is counted once, and only the last reports.
        boolean last;
        synchronized (activity) {
            last = ++activity.failedFiles == activity.totalFiles;
        }
        if (last) {
            String mMsg;
            Object[] mMsgParams;
            if (activity.totalFiles == 1) {
                // totalFiles == 1: single file selected
                if (activity.completedFiles != 1) {
                    mMsg = "%s : %s";
                    mMsgParams = new Object[]{ activity.getString(R.string.cri_cripto_ko_uno), (sourceFile.getName()) };
                    activity.setResult(202, activity.requestIntent);
                } else {
                    mMsg = "%s : %s";
                    mMsgParams = new Object[]{ activity.getString(R.string.cri_cripto_ok_uno), (transformedOutputFile.getName()) };
                    activity.setResult(201, activity.requestIntent);
                }
            } else {
                // More than one file selected
                if (activity.completedFiles != activity.totalFiles) {
                    mMsg = "%s : %d/%d";
                    mMsgParams = new Object[]{ activity.getString(R.string.cri_cripto_ko_piu), (activity.totalFiles - activity.completedFiles), activity.totalFiles };
                    activity.setResult(202, activity.requestIntent);
                } else {
                    mMsg = "%s : %d/%d";
                    mMsgParams = new Object[]{ activity.getString(R.string.cri_cripto_ok_piu), activity.completedFiles, activity.totalFiles };
                    activity.setResult(201, activity.requestIntent);
                }
            }
            activity.requestIntent.putExtra("RISULTATO", String.format(Locale.getDefault(), mMsg, mMsgParams));

            activity.isUpToDate = false;
            activity.progressDialog.dismiss();
            activity.finish();
        }
    }

    /** Runs all encryption steps; returns 0 on success, -1 on error. */
    private int eseguiCrittografia(HuffmanEncoder gHCripto) {
        String tag = HuffmanEncoder.TAG;
        AppState.addLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag).append(" eseguiCrittografia "), gHCripto.threadNum).append(tag).append(
                " getVettoreFrequenze ").append(gHCripto.threadNum).toString());
        String errore;
        if (!getVettoreFrequenze(gHCripto)) {
            errore = "eseguiCrittografia, ERRORE da getVettoreFrequenza ";
        } else if (!getCodiceHuffman(gHCripto)) {
            errore = "eseguiCrittografia, ERRORE da getCodiceHuffman ";
        } else if (!openFileCrittografato(gHCripto)) {
            errore = "eseguiCrittografia, ERRORE da openFileCrittografato ";
        } else if (!trasformaCodiceHuffman(gHCripto)) {
            closeFileCrittografato(gHCripto);
            gHCripto.outputFile.delete();
            errore = "eseguiCrittografia, ERRORE da trasformaCodiceHuffman ";
        } else if (!trasformaFile(gHCripto)) {
            closeFileCrittografato(gHCripto);
            gHCripto.outputFile.delete();
            errore = "eseguiCrittografia, ERRORE da trasformaFile ";
        } else {
            closeFileCrittografato(gHCripto);
            if (gHCripto.bytesWritten != 0) {
                return 0;
            }
            errore = "eseguiCrittografia, ERRORE scrittura file crittografato ";
        }
        String messaggio = errore + gHCripto.threadNum;
        AppState.addLog(messaggio);
        Log.e(HuffmanEncoder.TAG, messaggio);
        return -1;
    }

    /** Counts the occurrences of every byte of header, file and trailer. */
    private boolean getVettoreFrequenze(HuffmanEncoder gHCripto) {
        long fileLength = sourceFile.length();
        HashMap<Byte, Integer> occurrences = new HashMap<>();
        String keyText = String.format(Locale.ROOT, "awDeG67uj%2dtY9olpHRjkmN%sFGr4evCsLO9",
                Integer.valueOf(fileName.length()), fileName);
        String lengthText = String.format(Locale.ROOT, "%d", Long.valueOf(fileLength));
        gHCripto.header = StringMenuUtils.concat2(keyText,
                String.format(Locale.ROOT, "awDeG67uj%2dtY9olpHRjkmN%sFGr4evCsLO9",
                Integer.valueOf(lengthText.length()), lengthText));
        gHCripto.trailer = String.format(Locale.ROOT, "}}}]]]]>>>>>FINE.TESTO<<<<<[[[[{{{ %d",
                Long.valueOf(System.currentTimeMillis()));
        long totalLength = gHCripto.header.length() + fileLength + gHCripto.trailer.length();
        for (int i = 0; i < gHCripto.header.length(); i++) {
            byte b = (byte) gHCripto.header.charAt(i);
            Integer count = occurrences.get(b);
            occurrences.put(b, count == null ? 1 : count + 1);
        }
        for (int i = 0; i < gHCripto.trailer.length(); i++) {
            byte b = (byte) gHCripto.trailer.charAt(i);
            Integer count = occurrences.get(b);
            occurrences.put(b, count == null ? 1 : count + 1);
        }
        try (InputStream stream = new FileInputStream(gHCripto.inputFile)) {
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
            AppState.addLog(tag + " getVettoreFrequenze, ERRORE Exception " + gHCripto.threadNum + " : " + e);
            Log.e(tag, "getVettoreFrequenze, ERRORE Exception" + gHCripto.threadNum + " : " + e);
        }
        gHCripto.pairs = new int[occurrences.size()][2];
        int sum = 0;
        int index = 0;
        for (Byte b : occurrences.keySet()) {
            int count = occurrences.get(b);
            if (b.byteValue() >= 0) {
                gHCripto.pairs[index][0] = b.byteValue();
            } else {
                gHCripto.pairs[index][0] = b.byteValue() & 0xff;
            }
            gHCripto.pairs[index][1] = count;
            sum += count;
            index++;
        }
        if (sum != totalLength) {
            String tag = HuffmanEncoder.TAG;
            Log.e(tag, StringMenuUtils.newBuilderWith("getVettoreFrequenze, File da Crittografare : ")
                    .append(gHCripto.inputFile.getName()).toString());
            Log.e(tag, "getVettoreFrequenze, ERRORE scorrimento byte !");
            Log.e(tag, "getVettoreFrequenze, sommaOccorrenze = " + sum);
            Log.e(tag, "getVettoreFrequenze, lunghezzaTotale  = " + totalLength);
            AppState.addLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag)
                    .append(" getVettoreFrequenze, ERRORE sul Thread : "), gHCripto.threadNum).append(tag).append(
                    " getVettoreFrequenze, File da Crittografare : ").append(gHCripto.inputFile.getName()).toString());
            AppState.addLog(tag + " getVettoreFrequenze, ERRORE scorrimento byte !");
            AppState.addLog(tag + " getVettoreFrequenze, sommaOccorrenze = " + sum);
            AppState.addLog(tag + " getVettoreFrequenze, lunghezzaTotale  = " + totalLength);
            return false;
        }
        gHCripto.sortPairs(0, gHCripto.pairs.length - 1);
        return true;
    }

    /** Builds the Huffman tree from the frequencies and derives the codes. */
    private boolean getCodiceHuffman(HuffmanEncoder gHCripto) {
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(HuffmanEncoder.TAG).append(" getCodiceHuffman "), gHCripto.threadNum);
        int nodeCount = gHCripto.pairs.length;
        HeapEntry[] nodes = new HeapEntry[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            int[] frequency = gHCripto.pairs[i];
            nodes[i] = new HeapEntry(frequency[0], frequency[1]);
        }
        for (int i = nodeCount / 2 - 1; i >= 0; i--) {
            HuffmanEncoder.siftDown(nodes, i, nodeCount);
        }
        Node root = HuffmanEncoder.buildTree(nodes, nodeCount);
        gHCripto.depth = -1;
        for (int i = 0; i < 1000; i++) {
            gHCripto.bits[i] = ' ';
        }
        gHCripto.codes = new HashMap<>(nodeCount);
        return gHCripto.assignCodes(root);
    }

    private boolean openFileCrittografato(HuffmanEncoder gHCripto) {
        String tag = HuffmanEncoder.TAG;
        StringMenuUtils.appendTwoAndLog(new StringBuilder(), tag, " openFileCrittografato");
        String path = gHCripto.outputFile.getPath();
        try {
            if (!gHCripto.outputFile.createNewFile()) {
                AppState.addLog(tag + " openFileCrittografato, ERRORE sul Thread : " + gHCripto.threadNum);
                AppState.addLog(tag + " openFileCrittografato, ERRORE return create file : " + path);
                Log.e(tag, "openFileCrittografato, ERRORE return create file : " + path);
                return false;
            }
        } catch (IOException e) {
            AppState.addLog(tag + " openFileCrittografato, ERRORE sul Thread : " + gHCripto.threadNum);
            AppState.addLog(tag + " openFileCrittografato, ERRORE create file : " + path);
            Log.e(tag, "openFileCrittografato, ERRORE create file : " + path);
            e.printStackTrace();
            return false;
        }
        try {
            gHCripto.output = new FileOutputStream(gHCripto.outputFile);
            gHCripto.bytesWritten = 0;
            return true;
        } catch (FileNotFoundException e) {
            AppState.addLog(tag + " openFileCrittografato, ERRORE sul Thread : " + gHCripto.threadNum);
            AppState.addLog(tag + " openFileCrittografato, ERRORE FileNotFoundException : " + path);
            Log.e(tag, "openFileCrittografato, ERRORE FileNotFoundException : " + path);
            e.printStackTrace();
            return false;
        }
    }

    /** Writes the code table, each entry masked with a character of the key. */
    private boolean trasformaCodiceHuffman(HuffmanEncoder gHCripto) {
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(HuffmanEncoder.TAG).append(" trasformaCodiceHuffman "), gHCripto.threadNum);
        int keyLength = gHCripto.name.length();
        gHCripto.bitQueue = new char[257];
        gHCripto.writePos = 0;
        gHCripto.readPos = 0;
        String codeCount = HuffmanEncoder.toBinary(gHCripto.codes.size());
        // '1' when all 256 byte values have a code
        char fullTable = gHCripto.codes.size() == 256 ? '1' : '0';
        if (gHCripto.writeBits("0101001101" + fullTable + codeCount + "001101110")) {
            return false;
        }
        Iterator<Integer> iterator = gHCripto.codes.keySet().iterator();
        int keyIndex = keyLength;
        while (iterator.hasNext()) {
            Integer value = iterator.next();
            keyIndex--;
            String keyBits = HuffmanEncoder.toBinary(gHCripto.name.charAt(keyIndex));
            String valueBits = HuffmanEncoder.toBinary(value);
            String code = gHCripto.codes.get(value);
            String record = "101" + keyBits + valueBits + "10" + HuffmanEncoder.toBinary(code.length()) + "11" + code + "111011";
            if (keyIndex == 0) {
                keyIndex = keyLength;
            }
            if (gHCripto.writeBits(record)) {
                return false;
            }
        }
        return true;
    }

    /** Writes the encoded header, file content and trailer. */
    private boolean trasformaFile(HuffmanEncoder gHCripto) {
        String tag = HuffmanEncoder.TAG;
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag).append(" trasformaFile "), gHCripto.threadNum);
        for (int i = 0; i < gHCripto.header.length(); i++) {
            char charAt = gHCripto.header.charAt(i);
            String code = gHCripto.codes.get((int) charAt);
            if (code == null) {
                AppState.addLog(String.format(Locale.getDefault(),
                        "trasformaFile 1, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                Log.e(tag, String.format(Locale.getDefault(),
                        "trasformaFile 1, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                return false;
            }
            if (gHCripto.writeBits(code)) {
                return false;
            }
        }
        try (InputStream stream = new FileInputStream(gHCripto.inputFile)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = stream.read(buffer);
                if (read <= 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    int value = buffer[i];
                    if (value < 0) {
                        value &= 0xff;
                    }
                    String code = gHCripto.codes.get(value);
                    if (code == null) {
                        AppState.addLog(tag + " trasformaFile, ERRORE sul Thread : " + gHCripto.threadNum);
                        AppState.addLog(String.format(Locale.getDefault(),
                                "trasformaFile 2, cCodificato = NULL, carattere assente nel Vettore H : %d",
                                Integer.valueOf(value)));
                        Log.e(tag, String.format(Locale.getDefault(),
                                "trasformaFile 2, cCodificato = NULL, carattere assente nel Vettore H : %d",
                                Integer.valueOf(value)));
                        return false;
                    }
                    if (gHCripto.writeBits(code)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            AppState.addLog(tag + " trasformaFile, ERRORE sul Thread : " + gHCripto.threadNum);
            AppState.addLog(tag + " trasformaFile, ERRORE Exception" + e);
            Log.e(tag, "trasformaFile, ERRORE Exception" + e);
            return false;
        }
        for (int i = 0; i < gHCripto.trailer.length(); i++) {
            char charAt = gHCripto.trailer.charAt(i);
            String code = gHCripto.codes.get((int) charAt);
            if (code == null) {
                AppState.addLog(tag + " trasformaFile, ERRORE sul Thread : " + gHCripto.threadNum);
                AppState.addLog(String.format(Locale.getDefault(),
                        "trasformaFile 3, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                Log.e(tag, String.format(Locale.getDefault(),
                        "trasformaFile 3, cCodificato = NULL, carattere assente nel Vettore H : %d",
                        Integer.valueOf(charAt)));
                return false;
            }
            if (gHCripto.writeBits(code)) {
                return false;
            }
        }
        if (gHCripto.writePos != gHCripto.readPos) {
            gHCripto.svuotaBuffer();
        }
        if (gHCripto.bufferLen > 0) {
            if (gHCripto.writeBuffer()) {
                return false;
            }
            gHCripto.bufferLen = 0;
        }
        return true;
    }

    private void closeFileCrittografato(HuffmanEncoder gHCripto) {
        String tag = HuffmanEncoder.TAG;
        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(tag).append(" closeFileCrittografato "), gHCripto.threadNum);
        try {
            gHCripto.output.flush();
            gHCripto.output.close();
        } catch (FileNotFoundException e) {
            AppState.addLog(tag + " closeFileCrittografato, ERRORE sul Thread : " + gHCripto.threadNum);
            AppState.addLog(tag + " closeFileCrittografato, File Not Found Exception");
            Log.e(tag, "closeFileCrittografato, File Not Found Exception");
            e.printStackTrace();
        } catch (IOException e) {
            AppState.addLog(tag + " closeFileCrittografato, ERRORE sul Thread : " + gHCripto.threadNum);
            AppState.addLog(tag + " closeFileCrittografato, I O Exception");
            Log.e(tag, "closeFileCrittografato, I O Exception");
            e.printStackTrace();
        }
    }
}
