/*
 * Decodes a file made of a bit-level header, a table of prefix codes and a Huffman-coded body, and
 * writes the recovered content to outputFile. decode returns 0 on success, -1 on a format or I/O
 * error, and -2 when the password does not match. decode runs in a fixed order. It reads raw bits
 * through estraiBit to parse a count header and one table entry per code, then checks the password
 * characters carried in the entries and builds a binary tree from the codes. It then reads decoded
 * bytes through estraiByte for two text headers, the body copied by writeOriginalFile, and a
 * closing marker. Both extractors keep circular buffers in instance fields, and estraiByte walks
 * the tree in nodoRoot, so the tree must exist before the first estraiByte call.
 */
package app.ui;

import android.util.Log;

import app.tasks.StringMenuUtils;


import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps all state of one decode run in public fields. decode sets lastError only on failure and
 * never clears it, and later steps treat any non-null lastError as a failure, so each run needs a
 * new instance.
 */
public final class DecodeOperation {

    public static final String TAG = "MMM_" + DecodeOperation.class.getSimpleName();

    /**
     * Null until the first error, then the text of the most recent one. writeOriginalFile and the
     * password-field step in decode test it to tell a failure apart from a byte that happens to
     * equal -1.
     */
    public String lastError;

    /**
     * inputFile is opened by decode. outputFile is created or overwritten by writeOriginalFile
     * only after both text headers have passed their checks.
     */
    public final File inputFile, outputFile;
    /**
     * Compared twice: once, reversed and cyclically, against the characters stored in the code
     * table, and once exactly against the password field in the first decoded header.
     */
    public final String password;
    /**
     * Used only in the text of error and progress messages. It has no effect on decoding.
     */
    public int threadId;

    // Buffer circolare input
    public final int DIM_BUFFER;
    /**
     * Holds one raw read of up to 1024 bytes. 1024 bytes expand to exactly 8192 bit characters,
     * the size of cambusaInput.
     */
    public final byte[] buffInputByte;
    /**
     * Circular queue of bit characters, each '0' or '1', filled most significant bit first from
     * buffInputByte and drained one bit at a time by estraiBit.
     */
    public final char[] cambusaInput;
    /**
     * testaInput is the next slot to read and codaInput the next slot to write, both taken modulo
     * DIM_BUFFER. estraiBit treats them as equal to mean the queue is empty when it is called.
     */
    public int testaInput, codaInput;

    /**
     * Set only when a read returns no bytes. estraiByte checks it to tell end of input from a read
     * error, since estraiBit returns 'Z' in both cases.
     */
    public boolean inputFileFinito = false;
    /**
     * Result of the last read. A value of 0 or below marks end of input.
     */
    public int bytesLetti;
    /**
     * Opened by decode before the first estraiBit call. estraiBit depends on it being non-null.
     */
    public FileInputStream inStream;

    // Buffer circolare output
    public final byte[] cambusaOutput;
    /**
     * Circular indexes over the 1024-byte cambusaOutput. One slot always stays free, so "full"
     * means testaOutput equals codaOutput plus one, modulo 1024, and "empty" means they are equal.
     */
    public int testaOutput, codaOutput;

    /**
     * Decimal length parsed from the second decoded header. writeOriginalFile copies exactly this
     * many decoded bytes.
     */
    public int fileLength;

    /**
     * Root of the decoding tree built in decode. Internal nodes carry key -1 and leaves carry the
     * symbol value from 0 to 255.
     */
    public Node nodoRoot;
    /**
     * Cursor shared by the tree-building loop in decode and the bit walk in estraiByte.
     */
    public Node node;

    /**
     * Only stores arguments and allocates buffers. No file is touched until decode runs.
     */
    public DecodeOperation(File inputFile, String password, File outputFile, int threadId) {
        super();
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.password = password;
        this.threadId = threadId;
        // Buffer circolare input
        DIM_BUFFER = 8192;
        // 1024 bytes times 8 bits equals 8192, so one full read exactly fills cambusaInput.
        buffInputByte = new byte[1024];
        cambusaInput = new char[8192];
        testaInput = 0;
        codaInput = 0;
        // Buffer circolare output
        cambusaOutput = new byte[1024];
        testaOutput = 0;
        codaOutput = 0;
    }

    /**
     * Every failure returns at once with lastError set. -2 is returned only by the two password
     * comparisons. After the bit-level table, all reads go through estraiByte, so the text
     * headers, the body and the closing marker are all Huffman-coded.
     */
    public final int decode() {
        int stato;

        HashMap<Integer, String> tabella;
        String marcatore, stringaCharPsw = "";
        StringBuilder stringaAscii;
        StringBuilder recuperoString;

        int posizione;

        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" eseguiDecodifica "), threadId);

        String nameFile = inputFile.getName();
        try {
            // Must succeed before any estraiBit call, because estraiBit reads from inStream.
            inStream = new FileInputStream(inputFile);
        } catch (Exception e) {
            AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
            lastError = "eseguiDecodifica, ERRORE open file input, Exception :" + e;
            StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            return -1;
        }

        StringMenuUtils.logAndResetBuilder(StringMenuUtils.newBuilderWith(TAG).append(" recuperoNumeroCodici "), threadId);
        // Recupero numero codici
        marcatore = "";
        String parteIniziale = "", parteNumero = "", parteFinale = "";
        int codiciInseriti = 0;

        // The first 28 bits form the count header. Bits 0 to 9 are a fixed prefix, bits 10 to 18
        // are a 9-bit count, and bits 19 to 27 are a fixed suffix. A non-bit character from
        // estraiBit stops the loop and marks the count as -1.
        for (int c = 0; c < 28; c++) {
            char x = estraiBit();
            if ((x == '0') || (x == '1')) {
                if (c < 10) {
                    parteIniziale += x;
                }
                if ((c > 9) && (c < 19)) {
                    parteNumero += x;
                }
                if (c > 18) {
                    parteFinale += x;
                }

            } else {
                lastError = String.format(Locale.getDefault(), "recuperoNumeroCodici, ERRORE estrazione bit fallito, testa = %d - coda = %d", testaInput, codaInput);
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoNumeroCodici ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                codiciInseriti = -1;
                break;
            }
        } // c

        // -1 segnala un errore gia' registrato durante l'estrazione dei bit
        if (codiciInseriti == 0) {
            // Checked before the suffix, so a stream with both fields wrong reports only the
            // prefix.
            if (parteIniziale.compareTo("0101001101") != 0) {
                lastError = "recuperoNumeroCodici, ERRORE prefisso errato : " + parteIniziale;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoNumeroCodici ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                codiciInseriti = -1;
            } else if (parteFinale.compareTo("001101110") != 0) {
                lastError = "recuperoNumeroCodici, ERRORE suffisso errato : " + parteFinale;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoNumeroCodici ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                codiciInseriti = -1;
            } else if (parteNumero.compareTo("100000000") == 0) {
                codiciInseriti = 256;
            } else {
                // Every other count drops its first bit and converts the remaining 8. For example,
                // 000001010 becomes 00001010, which gives 10.
                parteNumero = parteNumero.substring(1);
                codiciInseriti = conversioneBit(parteNumero);
            }
        }

        // A count of 0 is rejected as well as -1, so the table always has at least one entry.
        if (codiciInseriti <= 0) {
            AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
            lastError = "eseguiDecodifica, ERRORE recupero numero codici : " + nameFile;
            StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            return -1;
        }


        // Recupero char Password
        StringBuilder builderDaControllare = new StringBuilder();
        // Maps each symbol value (0 to 255) to its code as a string of '0' and '1' characters.
        tabella = new HashMap<>(codiciInseriti);

        // posizione only tracks the bit offset used in loop bounds and error messages. The actual
        // reading is sequential through estraiBit, whatever this value is.
        posizione = 28;   // posizione sequenziale

        // Each entry takes 31 + L + 6 bits, where L is its code length. For example, an entry with
        // a 5-bit code uses 11 + 10 + 10 + 5 + 6 = 42 bits.
        for (int i = 0; i < codiciInseriti; i++) {    // ripeto N volte max 256 volte

            int offset, carattereNellaPsw;

            // This field is 11 bits long. The first 3 bits are a marker and the last 8 bits are
            // one password character.
            offset = posizione + 11;
            stringaCharPsw = "";
            marcatore = "";
            carattereNellaPsw = 0;

            for (int c = posizione; c < offset; c++) {
                char x = estraiBit();
                if ((x == '0') || (x == '1')) {
                    if (c < posizione + 3) {
                        marcatore += x;
                    }
                    if (c > posizione + 2) {
                        stringaCharPsw += x;
                    }
                } else {
                    lastError = String.format(Locale.getDefault(), "recuperoCharPsw, ERRORE estrazione bit fallito, testa = %d - coda = %d", testaInput, codaInput);
                    StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    carattereNellaPsw = -1;
                    break;
                }
            } // c

            if (carattereNellaPsw != -1) {
                if (marcatore.compareTo("101") != 0) {
                    lastError = "recuperoCharPsw, ERRORE prefisso errato : " + marcatore;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCharPsw ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    carattereNellaPsw = -1;
                } else {
                    // Gives a value from 0 to 255. A value of 0 is treated as an error a few lines
                    // below, so a stored password character cannot be NUL.
                    carattereNellaPsw = conversioneBit(stringaCharPsw);
                }
            }

            // 0 e -1 (errore gia' registrato) interrompono la decodifica
            if (carattereNellaPsw <= 0) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero charPsw in posizione : " + posizione;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }
            // Collects one password character per table entry, in entry order, for the check that
            // follows the loop.
            builderDaControllare.append((char) carattereNellaPsw);

            posizione = offset;


            // Recupero stringa ascii
            offset = posizione + 10;
            marcatore = "";
            stringaAscii = new StringBuilder();
            int indice = 0;

            for (int c = posizione; c < offset; c++) {
                char x = estraiBit();
                if ((x == '0') || (x == '1')) {
                    if (c < (posizione + 8)) {
                        stringaAscii.append(x);
                    }
                    if (c > posizione + 7) {
                        marcatore += x;
                    }
                } else {
                    lastError = String.format(Locale.getDefault(), "recuperoAscii, ERRORE estrazione bit fallito, testa = %d - coda = %d", testaInput, codaInput);
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoAscii ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    indice = -1;
                    break;
                }
            } // c

            if (indice != -1) {
                if (marcatore.compareTo("10") != 0) {
                    lastError = "recuperoAscii, ERRORE suffisso errato : " + marcatore;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoAscii ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    indice = -1;
                } else {
                    // conversioneBit can only return -1 here if the bit count is wrong. A symbol
                    // value of 0 is valid, unlike the password character.
                    indice = conversioneBit(stringaAscii.toString());
                }
            }

            if (indice == -1) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero ascii in posizione : " + posizione;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }

            posizione = offset;


            // Recupero CodiceLength
            offset = posizione + 10;
            marcatore = "";
            int lunghezzaCodice = 0;
            StringBuilder numeroBit = new StringBuilder();

            for (int c = posizione; c < offset; c++) {
                char x = estraiBit();
                if ((x == '0') || (x == '1')) {
                    if (c < (posizione + 8)) {
                        numeroBit.append(x);
                    }
                    if (c > posizione + 7) {
                        marcatore += x;
                    }
                } else {
                    lastError = String.format(Locale.getDefault(), "recuperoCodiceLength, ERRORE estrazione bit fallito, testa = %d - coda = %d", testaInput, codaInput);
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCodiceLength ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    lunghezzaCodice = -1;
                    break;
                }
            } // c

            if (lunghezzaCodice != -1) {
                if (marcatore.compareTo("11") != 0) {
                    lastError = "recuperoCodiceLength, ERRORE suffisso errato : " + marcatore;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCodiceLength ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    lunghezzaCodice = -1;
                } else {
                    // Gives a code length from 0 to 255. It sets how many code bits the next field
                    // reads.
                    lunghezzaCodice = conversioneBit(numeroBit.toString());
                }
            }

            if (lunghezzaCodice == -1) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero codiceLength in posizione : " + posizione;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }

            posizione = offset;

            // Recupero stringa Codice
            offset = posizione + lunghezzaCodice + 6;
            numeroBit = new StringBuilder();
            marcatore = "";
            // recuperoString points at numeroBit while reading succeeds. Setting it to null is the
            // failure signal tested below.
            recuperoString = numeroBit;

            for (int c = posizione; c < offset; c++) {
                char x = estraiBit();
                if ((x == '0') || (x == '1')) {
                    if (c < (offset - 6)) {
                        numeroBit.append(x);
                    }
                    if (c > offset - 7) {
                        marcatore += x;
                    }
                } else {
                    lastError = String.format(Locale.getDefault(), "recuperoCodice, ERRORE estrazione bit fallito, testa = %d - coda = %d", testaInput, codaInput);
                    StringBuilder builder = StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCodice ERRORE sul Thread : "), threadId).append(TAG).append(" ");
                    builder.append(lastError);
                    AppState.addLog(builder.toString());
                    Log.e(TAG, lastError);
                    recuperoString = null;
                    break;
                }
            } // c

            if (recuperoString != null) {
                if (marcatore.compareTo("111011") != 0) {
                    lastError = "recuperoCodice, ERRORE suffisso errato : " + marcatore;
                    AppState.addLog(TAG + " " + lastError);
                    AppState.addLog(new StringBuilder().append(TAG).append(" recuperoCodice ERRORE sul Thread : ").append(threadId).toString());
                    Log.e(TAG, lastError);
                    recuperoString = null;
                }
            }
            if (recuperoString == null) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero stringaCodice in posizione : " + posizione;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }

            posizione = offset;

            // A symbol that appears in more than one entry keeps only its last code, but each
            // entry still adds its character to builderDaControllare.
            tabella.put(indice, recuperoString.toString());
            stringaCharPsw = "";          // resetto

        } // for


        // CONTROLLO PASSWORD

        int posInputPsw, posDaControllare, lunghezzaDaControllare;
        // Each stored character must match the password read backwards, wrapping around when the
        // start is reached. For example, with password "abcdefgh" and 10 entries, the expected
        // sequence is h g f e d c b a h g.
        posInputPsw = password.length() - 1;
        posDaControllare = 0;

        lunghezzaDaControllare = builderDaControllare.length();

        while (posDaControllare < lunghezzaDaControllare) {
            if (builderDaControllare.charAt(posDaControllare) != password.charAt(posInputPsw)) {
                lastError = String.format(Locale.getDefault(), "eseguiDecodifica, ERRORE confronto password verticale, password %s , stringaCharPsw %s", "****", "****");

                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" eseguiDecodifica ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);

                Log.e(TAG, lastError);
                // -2, rather than -1, lets the caller tell a wrong password from a damaged file.
                return -2;
            }
            if (--posInputPsw < 0) {
                posInputPsw = password.length() - 1;
            }
            ++posDaControllare;
        } // while

        // FINE CONTROLLO PASSWORD


        // Creo ABR di Huffman
        nodoRoot = new Node(-1, 0);
        Set<Integer> tastiTabella = tabella.keySet();
        // all keys in tabella
        for (Integer intTastoTabella : tastiTabella) {
            String valore = tabella.get(intTastoTabella);
            node = nodoRoot;
            char bit;                          // carattere alberoBit
            for (int k = 0; k < valore.length(); k++) {
                bit = valore.charAt(k);
                if (bit == '1') {
                    if (node.left == null) {
                        node.left = new Node(-1, 0);
                    }
                    node = node.left;
                } else {
                    if (node.right == null) {
                        node.right = new Node(-1, 0);
                    }
                    node = node.right;
                }
            }       // k
            // estraiByte stops at the first node whose key is 0 or more. If one code is a prefix
            // of another, the longer code can never be reached, so the codes must be prefix-free.
            node.key = intTastoTabella;
        } // for HashMap2


        AppState.addLog(TAG + " recuperoStringaIniziale1");
        // recupero stringa iniziale File1
        parteIniziale = "";
        parteNumero = "";
        String parteIntermedia = "";
        final int lunghezzaMaxPassword = 40;
        int lunghezzaCampo = 0;
        StringBuilder builderCampo = new StringBuilder();
        parteFinale = "";
        stato = 0;

        // The first decoded header is laid out as a 9-byte marker, a 2-character length, a 12-byte
        // marker, the password field of that length, and an 11-byte marker. Each field is checked
        // only if the previous one passed.
        for (int i = 0; i < 9; i++) {
            parteIniziale += (char) estraiByte();               //awDeG67uj
        }
        if (parteIniziale.compareTo("awDeG67uj") != 0) {
            lastError = "recuperoStringaIniziale1, ERRORE prefisso errato : " + parteIniziale;
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            stato = -1;
        } else {
            for (int i = 0; i < 2; i++) {
                parteNumero += (char) estraiByte();           // Numero destro
            }
            // Integer.parseInt rejects a leading space, so a one-digit length written as " 9" is
            // cut down to "9" first.
            if (parteNumero.charAt(0) == ' ') {
                parteNumero = parteNumero.substring(1);
            }
            try {
                lunghezzaCampo = Integer.parseInt(parteNumero);
            } catch (NumberFormatException e) {
                lastError = "recuperoStringaIniziale1, ERRORE lunghezza Password : " + parteNumero;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }
            // Accepts password field lengths from 8 to 40 inclusive. This is tested only when
            // parsing succeeded, so a NumberFormatException is not reported twice.
            if ((stato == 0) && ((lunghezzaCampo < 8) || (lunghezzaCampo > lunghezzaMaxPassword))) {
                lastError = "recuperoStringaIniziale1, ERRORE lunghezza Password : " + parteNumero;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }
            if (stato == 0) {
                for (int i = 0; i < 12; i++) {
                    parteIntermedia += (char) estraiByte();           //tY9olpHRjkmN centrale
                }
                if (parteIntermedia.compareTo("tY9olpHRjkmN") != 0) {
                    lastError = "recuperoStringaIniziale1, ERRORE intermedio errato : " + parteIntermedia;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < (lunghezzaCampo); i++) {
                    builderCampo.append((char) estraiByte());           // Password
                }
                if (lastError != null) {        // errore di lettura gia' registrato, non password errata
                    stato = -1;
                } else if (builderCampo.toString().compareTo(password) != 0) {
                    lastError = String.format(Locale.getDefault(), "recuperoStringaIniziale1, ERRORE Psw1 %s - Psw2 %s", "****", "****");
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    // This exact comparison is the second password check, and it also returns -2
                    // on a mismatch.
                    stato = -2;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < 11; i++) {
                    parteFinale += (char) estraiByte();               //FGr4evCsLO9
                }
                if (parteFinale.compareTo("FGr4evCsLO9") != 0) {
                    lastError = "recuperoStringaIniziale1, ERRORE suffisso errato : " + parteFinale;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
        }

        // Passes on either -1 or -2 from the first header, so a password mismatch keeps its own
        // code.
        if (stato != 0) {
            return stato;
        }


        // recupero stringa iniziale File2
        // i byte letti vengono accodati al testo restituito da appendInt
        parteIniziale = StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 "), threadId).toString();

        parteNumero = "";
        parteIntermedia = "";
        builderCampo = new StringBuilder();
        parteFinale = "";

        // The second header has the same marker layout as the first. Its variable field holds the
        // decimal length of the body, and its 2-character field gives how many digits that length
        // has.
        for (int i = 0; i < 9; i++) {
            parteIniziale += (char) estraiByte();               //awDeG67uj
        }
        if (parteIniziale.compareTo("awDeG67uj") != 0) {
            lastError = "recuperoStringaIniziale2, ERRORE prefisso errato : " + parteIniziale;
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            stato = -1;
        } else {
            for (int i = 0; i < 2; i++) {
                parteNumero += (char) estraiByte();           // Numero destro
            }
            if (parteNumero.charAt(0) == ' ') {
                parteNumero = parteNumero.substring(1);
            }
            try {
                lunghezzaCampo = Integer.parseInt(parteNumero);
            } catch (NumberFormatException e) {
                lastError = "recuperoStringaIniziale2, ERRORE NumberFormatException : " + parteNumero;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }
            if (stato == 0) {
                for (int i = 0; i < 12; i++) {
                    parteIntermedia += (char) estraiByte();           //tY9olpHRjkmN centrale
                }
                if (parteIntermedia.compareTo("tY9olpHRjkmN") != 0) {
                    lastError = "recuperoStringaIniziale2, ERRORE intermedio errato : " + parteIntermedia;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < (lunghezzaCampo); i++) {
                    // For example, a 2500-byte body is stored as the field " 4" followed by the
                    // digits "2500".
                    builderCampo.append((char) estraiByte());           // lunghezza file originale
                }
                try {
                    // Fails with -1 on non-digits or on a value outside the int range. fileLength
                    // keeps its last value when this fails.
                    fileLength = Integer.parseInt(builderCampo.toString());
                } catch (NumberFormatException e) {
                    lastError = "recuperoStringaIniziale2, ERRORE lunghezza Password : " + builderCampo;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < 11; i++) {
                    parteFinale += (char) estraiByte();               //FGr4evCsLO9
                }
                if (parteFinale.compareTo("FGr4evCsLO9") != 0) {
                    lastError = "recuperoStringaIniziale2, ERRORE suffisso errato : " + parteFinale;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
        }

        if (stato != 0) {
            return stato;
        }


        // recupero file originale
        if (writeOriginalFile() != 0) {
            // writeOriginalFile has already recorded the reason in lastError.
            return -1;
        }


        // recupero stringa finale
        marcatore = "";
        // The 34-byte closing marker is read right after exactly fileLength body bytes, so a body
        // with too many or too few bytes shows up here as a mismatch.
        for (int i = 0; i < 34; i++) {
            marcatore += (char) estraiByte();
        }
        if (marcatore.compareTo("}}}]]]]>>>>>FINE.TESTO<<<<<[[[[{{{") != 0) {
            stato = -1;
            lastError = "recuperoStringaFinale, ERRORE stringaFinale : " + marcatore;
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaFinale ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
        } else {
            stato = 0;
            StringMenuUtils.appendTwoAndLog(new StringBuilder(), TAG, " recuperoStringaFinale. FINE DECODIFICA OK");
        }

        // 0 only when the closing marker matched exactly.
        return stato;
    }// eseguiDecodifica


    // metodo estraiBit - preleva 1 bit al volo
    public final char estraiBit() {
        // Returns the next bit as '0' or '1', or 'Z' on end of input or on any failure. A 'Z' from
        // a failure can be told apart from end of input only through inputFileFinito and
        // lastError.
        int stato, x, lun;

        // A refill happens only when the queue is empty at entry. After a full 1024-byte read,
        // codaInput wraps back onto testaInput, so the queue looks empty while holding 8192 bits.
        // This still works because the code falls straight through to read slot testaInput, and
        // the next empty test comes only after testaInput has gone all the way round.
        if ((testaInput == codaInput)) {

            stato = 0;
            try {
                // Reads up to 1024 bytes. A shorter read, such as the last one of a file, leaves
                // codaInput part of the way round the queue.
                bytesLetti = inStream.read(buffInputByte);
            } catch (Exception e) {
                lastError = "letturaInputStream, ERRORE lettura file input, Exception " + e;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" letturaInputStream ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }

            if (stato != 0) {
                lastError = "estraiBit1, ERRORE letturaInputStream != 0";
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" estraiBit1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return 'Z';
            }

            // End of input sets the flag before returning 'Z', so estraiByte can tell it apart
            // from a read error by checking inputFileFinito.
            if (bytesLetti <= 0) {
                inputFileFinito = true;
                return 'Z';         // nessun bit rimasto: i bit in cambusa sono gia' stati letti
            }

            // trasformoInput
            if (bytesLetti > 0) {
                lun = bytesLetti;
                int maschera;
                char ch;  // carattere in binario su cambusa ricevuta
                trasforma:
                for (int j = 0; j < lun; j++) {

                    // Java bytes are signed, so negative values are moved into the 0 to 255 range.
                    // For example, -96 becomes 160.
                    int h = buffInputByte[j];
                    int k;
                    if (h < 0) {
                        k = 256 + h;
                    } else {
                        k = h;
                    }
                    // The mask runs 128, 64, ... 1, so bits are queued most significant first. For
                    // example, 160 queues 1 0 1 0 0 0 0 0.
                    maschera = 128;
                    while (maschera > 0) {
                        x = k & maschera;
                        if (x > 0) {
                            ch = '1';
                        } else {
                            ch = '0';
                        }
                        cambusaInput[codaInput] = ch;
                        codaInput = (codaInput + 1) % DIM_BUFFER;
                        // Flags the write that leaves codaInput one slot behind testaInput. The
                        // pair testaInput 0 and codaInput DIM_BUFFER - 1 is excluded, which is the
                        // state a full read starting at slot 0 passes through on its 8191st bit.
                        if ((testaInput == (codaInput + 1) % DIM_BUFFER) && !((testaInput == 0) && (codaInput == DIM_BUFFER - 1))) {
                            lastError = String.format(Locale.getDefault(), "trasformaInputStream, ERRORE accodamento fallito in posizione x = %d, testa = %d - coda = %d", j, testaInput, codaInput);
                            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" trasformaInputStream ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                            Log.e(TAG, lastError);
                            stato = -1;
                            break trasforma;
                        }
                        maschera = maschera / 2;
                    } // while bit
                }    // for
            }


            if (stato != 0) {
                lastError = "estraiBit1, ERRORE trasformaInputStream() != 0";
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" estraiBit1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return 'Z';
            }


        } // if


        // Reached both after a refill and when bits were already queued.
        char y = cambusaInput[testaInput];
        testaInput = (testaInput + 1) % DIM_BUFFER;
        return y;
    } // estraiBit

    // metodo conversioneBit
    public final int conversioneBit(String stringa8bit) {
        // Reads an 8-character string as a binary number, most significant bit first. Any
        // character other than '1' counts as 0. For example, "00001010" gives 8 + 2 = 10. Any
        // other length returns -1 and sets lastError.
        int esito = 0;
        char ch;
        if (stringa8bit.length() == 8) {
            for (int j = 0; j < 8; j++) {
                ch = stringa8bit.charAt(j);
                if (ch == '1') {
                    // Adds 2 to the power (7 - j). For example, j = 0 adds 128 and j = 7 adds 1.
                    esito = esito + (potenzaIntera(7 - j));
                }
            }
        } else {
            AppState.addLog(TAG + " conversioneBit ERRORE sul Thread : " + threadId);
            lastError = "conversioneBit, stringa8bit errata: " + stringa8bit;
            StringMenuUtils.appendAndLog(StringMenuUtils.newBuilderWith(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            esito = -1;
        }
        return esito;
    }  // conversioneBit

    // metodo estraiByte - riempie 1 byte
    public final byte estraiByte() {
        // Returns the next decoded byte. When the output queue is empty, it first decodes bits
        // from estraiBit through the tree until the queue is full or input ends. It returns -1
        // with lastError set on failure.
        if ((testaOutput == codaOutput)) {     // coda vuota
            // While the queue is empty, the "full" alternative cannot hold, so decoding starts
            // unless input has already ended.
            if (!((testaOutput == (codaOutput + 1) % 1024) || (inputFileFinito))) {
                // Restarting from the root is consistent, because the loop below can only end on a
                // full queue right after a leaf is written, when the cursor is already back at the
                // root.
                node = nodoRoot;
                int esito = 0;
                char n;                                   // bit estratto da albero
                do {
                    n = estraiBit();
                    // A 'Z' received while inputFileFinito is still false can only come from a
                    // read or buffer failure.
                    if (!(inputFileFinito)) {     // causa input finito oppure errore
                        if (n == 'Z') {
                            lastError = "riempiCoda2, coda1 vuota, return Z";
                            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" riempiCoda2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                            Log.e(TAG, lastError);
                            esito = -1; // errore grave
                            break;
                        }

                        // Uses the same direction rule as the tree build: '1' goes left and '0'
                        // goes right.
                        if (n == '1') {
                            node = node.left;
                        } else {
                            node = node.right;
                        }

                        if (node != null) {
                            // Only leaves have a key of 0 or more. The byte cast keeps the low 8
                            // bits of the symbol value.
                            if (node.key >= 0) {      // è una foglia, salvo il carattere
                                int k = node.key;
                                cambusaOutput[codaOutput] = (byte) k;
                                codaOutput = (codaOutput + 1) % 1024;
                                node = nodoRoot;        // riparto dalla root
                            }
                        } else {
                            // A missing child means the bit sequence matches no code in the table.
                            lastError = "riempiCoda2, ERRORE recupero carattere da Albero Huffman";
                            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" riempiCoda2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                            Log.e(TAG, lastError);
                            esito = -1;
                            break;          // errore grave
                        }
                    } else {
                        break;        // fine input
                    }

                } while (!((testaOutput == (codaOutput + 1) % 1024)));

                if (esito != 0) {
                    lastError = "estraiByte2, ERRORE riempiCoda2 fallito";
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" estraiByte2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    // -1 is also a valid decoded byte, so callers must check lastError rather than
                    // the return value.
                    return -1;
                }
            }
            // Input ended before any byte was decoded for this call.
            if (testaOutput == codaOutput) {       // input finito a coda vuota
                lastError = "estraiByte2, ERRORE input finito";
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" estraiByte2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }
        }       // if coda vuota
        byte b = cambusaOutput[testaOutput];
        testaOutput = (testaOutput + 1) % 1024;
        return b;
    } // estraiByte

    // metodo writeOriginalFile
    public final int writeOriginalFile() {
        // Copies exactly fileLength decoded bytes to outputFile in 1024-byte chunks. It returns 0
        // on success and -1 on a decoding or file error. It is called after the second header has
        // set fileLength, and it leaves the stream positioned at the closing marker.
        FileOutputStream outStream = null;
        byte[] buff = new byte[1024];
        byte b;
        int byteScritti = 0, posBuffer = 0;

        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoFileOriginale "), threadId);
        try {
            outStream = new FileOutputStream(outputFile);

            // For example, a fileLength of 2500 gives two full 1024-byte writes followed by one
            // write of 452 bytes.
            while (byteScritti < fileLength) {
                b = estraiByte();
                if (lastError != null) {        // -1 di errore e' anche un byte valido
                    outStream.close();
                    return -1;
                }
                buff[posBuffer] = b;
                ++byteScritti;
                ++posBuffer;
                // A full chunk is written and the buffer index starts again at 0.
                if (posBuffer == 1024) {
                    outStream.write(buff);
                    posBuffer = 0;
                }
            }
            // Writes only the filled part of the buffer, so no stale bytes from an earlier chunk
            // reach the file.
            if (posBuffer > 0) {
                outStream.write(buff, 0, posBuffer);
            }
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            lastError = "recuperoFileOriginale, File Not Found Exception";
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoFileOriginale ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            lastError = "recuperoFileOriginale, I O Exception";
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoFileOriginale ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            e.printStackTrace();
            try {
                if (outStream != null) outStream.close();
            } catch (IOException ignored) {
            }
            return -1;
        }
        // Reached only after the loop has copied fileLength bytes, so the two counts in this
        // message are always equal.
        AppState.addLog(TAG + String.format(Locale.getDefault(), " recuperoFileOriginale, scritty %,d byte per file originale lungo %,d byte", byteScritti, fileLength));

        return 0;
    } // writeOriginalFile

    // metodo potenza intera
    public static int potenzaIntera(int n) {
        // Recursive power of two. For example, n = 3 gives 2 · 2 · 2 · 1 = 8. Any n of 0 or below
        // returns 1.
        return n > 0 ? 2 * potenzaIntera(n - 1) : 1;
    }

} // class DecodeOperation
