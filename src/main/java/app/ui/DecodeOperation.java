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

public final class DecodeOperation {

    public static final String TAG = "MMM_" + DecodeOperation.class.getSimpleName();

    public String lastError;

    public final File inputFile, outputFile;
    public final String password;
    public int threadId;

    // Buffer circolare input
    public final int DIM_BUFFER;
    public final byte[] buffInputByte;
    public final char[] cambusaInput;
    public int testaInput, codaInput;

    public boolean inputFileFinito = false;
    public int bytesLetti;
    public FileInputStream inStream;

    // Buffer circolare output
    public final byte[] CODE;
    public int testaCoda1, codaCoda;

    public int fileLength;

    public Node nodoRoot;
    public Node node;

    public DecodeOperation(File inFile, String psw, File outputFile, int threadId) {
        super();
        this.inputFile = inFile;
        this.outputFile = outputFile;
        this.password = psw;
        this.threadId = threadId;
        // Buffer circolare input
        DIM_BUFFER = 8192;
        buffInputByte = new byte[1024];
        cambusaInput = new char[8192];
        testaInput = 0;
        codaInput = 0;
        // Buffer circolare output
        CODE = new byte[1024];
        testaCoda1 = 0;
        codaCoda = 0;
    }

    public final int decode() {
        int stato;

        HashMap<Integer, String> tabella;
        String stringa2, stringaCharPsw = "";
        StringBuilder stringaAscii;
        StringBuilder recuperoString;

        int counter1;

        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" eseguiDecodifica "), threadId);

        String nameFile = inputFile.getName();
        try {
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
        stringa2 = "";
        String parteIniziale = "", parteNumero = "", parteFinale = "";
        int codiciInseriti = 0;

        for (int c = 0; c < 28; c++) {
            char x = estraiBit2();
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
                parteNumero = parteNumero.substring(1);
                codiciInseriti = conversioneBit(parteNumero);
            }
        }

        if (codiciInseriti <= 0) {
            AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
            lastError = "eseguiDecodifica, ERRORE recupero numero codici : " + nameFile;
            StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            return -1;
        }


        // Recupero char Password
        StringBuilder builderDaControllare = new StringBuilder();
        tabella = new HashMap<>(codiciInseriti);

        counter1 = 28;   // posizione sequenziale

        for (int i = 0; i < codiciInseriti; i++) {    // ripeto N volte max 256 volte

            int offset, carattereNellaPsw;

            offset = counter1 + 11;
            stringaCharPsw = "";
            stringa2 = "";
            carattereNellaPsw = 0;

            for (int c = counter1; c < offset; c++) {
                char x = estraiBit2();
                if ((x == '0') || (x == '1')) {
                    if (c < counter1 + 3) {
                        stringa2 += x;
                    }
                    if (c > counter1 + 2) {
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
                if (stringa2.compareTo("101") != 0) {
                    lastError = "recuperoCharPsw, ERRORE prefisso errato : " + stringa2;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCharPsw ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    carattereNellaPsw = -1;
                } else {
                    carattereNellaPsw = conversioneBit(stringaCharPsw);
                }
            }

            // 0 e -1 (errore gia' registrato) interrompono la decodifica
            if (carattereNellaPsw <= 0) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero charPsw in posizione : " + counter1;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }
            builderDaControllare.append((char) carattereNellaPsw);

            counter1 = offset;


            // Recupero stringa ascii
            offset = counter1 + 10;
            stringa2 = "";
            stringaAscii = new StringBuilder();
            int indice = 0;

            for (int c = counter1; c < offset; c++) {
                char x = estraiBit2();
                if ((x == '0') || (x == '1')) {
                    if (c < (counter1 + 8)) {
                        stringaAscii.append(x);
                    }
                    if (c > counter1 + 7) {
                        stringa2 += x;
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
                if (stringa2.compareTo("10") != 0) {
                    lastError = "recuperoAscii, ERRORE suffisso errato : " + stringa2;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoAscii ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    indice = -1;
                } else {
                    indice = conversioneBit(stringaAscii.toString());
                }
            }

            if (indice == -1) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero ascii in posizione : " + counter1;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }

            counter1 = offset;


            // Recupero CodiceLength
            offset = counter1 + 10;
            stringa2 = "";
            int conversione = 0;
            StringBuilder numeroBit = new StringBuilder();

            for (int c = counter1; c < offset; c++) {
                char x = estraiBit2();
                if ((x == '0') || (x == '1')) {
                    if (c < (counter1 + 8)) {
                        numeroBit.append(x);
                    }
                    if (c > counter1 + 7) {
                        stringa2 += x;
                    }
                } else {
                    lastError = String.format(Locale.getDefault(), "recuperoCodiceLength, ERRORE estrazione bit fallito, testa = %d - coda = %d", testaInput, codaInput);
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCodiceLength ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    conversione = -1;
                    break;
                }
            } // c

            if (conversione != -1) {
                if (stringa2.compareTo("11") != 0) {
                    lastError = "recuperoCodiceLength, ERRORE suffisso errato : " + stringa2;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoCodiceLength ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    conversione = -1;
                } else {
                    conversione = conversioneBit(numeroBit.toString());
                }
            }

            if (conversione == -1) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero codiceLength in posizione : " + counter1;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }

            counter1 = offset;

            // Recupero stringa Codice
            offset = counter1 + conversione + 6;
            numeroBit = new StringBuilder();
            stringa2 = "";
            recuperoString = numeroBit;

            for (int c = counter1; c < offset; c++) {
                char x = estraiBit2();
                if ((x == '0') || (x == '1')) {
                    if (c < (offset - 6)) {
                        numeroBit.append(x);
                    }
                    if (c > offset - 7) {
                        stringa2 += x;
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
                if (stringa2.compareTo("111011") != 0) {
                    lastError = "recuperoCodice, ERRORE suffisso errato : " + stringa2;
                    AppState.addLog(TAG + " " + lastError);
                    AppState.addLog(new StringBuilder().append(TAG).append(" recuperoCodice ERRORE sul Thread : ").append(threadId).toString());
                    Log.e(TAG, lastError);
                    recuperoString = null;
                }
            }
            if (recuperoString == null) {
                AppState.addLog(TAG + " eseguiDecodifica ERRORE sul Thread : " + threadId);
                lastError = "eseguiDecodifica, ERRORE recupero stringaCodice in posizione : " + counter1;
                StringMenuUtils.appendAndLog(new StringBuilder().append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }

            counter1 = offset;

            tabella.put(indice, recuperoString.toString());
            stringaCharPsw = "";          // resetto

        } // for


        // CONTROLLO PASSWORD

        int posInputPsw, posDaControllare, nL;
        posInputPsw = password.length() - 1;
        posDaControllare = 0;

        nL = builderDaControllare.length();

        while (posDaControllare < nL) {
            if (builderDaControllare.charAt(posDaControllare) != password.charAt(posInputPsw)) {
                lastError = String.format(Locale.getDefault(), "eseguiDecodifica, ERRORE confronto password verticale, password %s , stringaCharPsw %s", "****", "****");

                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" eseguiDecodifica ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);

                Log.e(TAG, lastError);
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
            char car1;                          // carattere alberoBit
            for (int k = 0; k < valore.length(); k++) {
                car1 = valore.charAt(k);
                if (car1 == '1') {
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
            node.key = intTastoTabella;
        } // for HashMap2


        AppState.addLog(TAG + " recuperoStringaIniziale1");
        // recupero stringa iniziale File1
        parteIniziale = "";
        parteNumero = "";
        String parteIntermedia = "";
        final int numero = 40;
        int lunghezza_password_originale = 0;
        StringBuilder builderPassword = new StringBuilder();
        parteFinale = "";
        stato = 0;

        for (int i = 0; i < 9; i++) {
            parteIniziale += (char) estraiByte8();               //awDeG67uj
        }
        if (parteIniziale.compareTo("awDeG67uj") != 0) {
            lastError = "recuperoStringaIniziale1, ERRORE prefisso errato : " + parteIniziale;
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            stato = -1;
        } else {
            for (int i = 0; i < 2; i++) {
                parteNumero += (char) estraiByte8();           // Numero destro
            }
            if (parteNumero.charAt(0) == ' ') {
                parteNumero = parteNumero.substring(1);
            }
            try {
                lunghezza_password_originale = Integer.parseInt(parteNumero);
            } catch (NumberFormatException e) {
                lastError = "recuperoStringaIniziale1, ERRORE lunghezza Password : " + parteNumero;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }
            if ((stato == 0) && ((lunghezza_password_originale < 8) || (lunghezza_password_originale > numero))) {
                lastError = "recuperoStringaIniziale1, ERRORE lunghezza Password : " + parteNumero;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }
            if (stato == 0) {
                for (int i = 0; i < 12; i++) {
                    parteIntermedia += (char) estraiByte8();           //tY9olpHRjkmN centrale
                }
                if (parteIntermedia.compareTo("tY9olpHRjkmN") != 0) {
                    lastError = "recuperoStringaIniziale1, ERRORE intermedio errato : " + parteIntermedia;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < (lunghezza_password_originale); i++) {
                    builderPassword.append((char) estraiByte8());           // Password
                }
                if (lastError != null) {        // errore di lettura gia' registrato, non password errata
                    stato = -1;
                } else if (builderPassword.toString().compareTo(password) != 0) {
                    lastError = String.format(Locale.getDefault(), "recuperoStringaIniziale1, ERRORE Psw1 %s - Psw2 %s", "****", "****");
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -2;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < 11; i++) {
                    parteFinale += (char) estraiByte8();               //FGr4evCsLO9
                }
                if (parteFinale.compareTo("FGr4evCsLO9") != 0) {
                    lastError = "recuperoStringaIniziale1, ERRORE suffisso errato : " + parteFinale;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale1 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
        }

        if (stato != 0) {
            return stato;
        }


        // recupero stringa iniziale File2
        // i byte letti vengono accodati al testo restituito da appendInt
        parteIniziale = StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 "), threadId).toString();

        parteNumero = "";
        parteIntermedia = "";
        builderPassword = new StringBuilder();
        parteFinale = "";

        for (int i = 0; i < 9; i++) {
            parteIniziale += (char) estraiByte8();               //awDeG67uj
        }
        if (parteIniziale.compareTo("awDeG67uj") != 0) {
            lastError = "recuperoStringaIniziale2, ERRORE prefisso errato : " + parteIniziale;
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
            stato = -1;
        } else {
            for (int i = 0; i < 2; i++) {
                parteNumero += (char) estraiByte8();           // Numero destro
            }
            if (parteNumero.charAt(0) == ' ') {
                parteNumero = parteNumero.substring(1);
            }
            try {
                lunghezza_password_originale = Integer.parseInt(parteNumero);
            } catch (NumberFormatException e) {
                lastError = "recuperoStringaIniziale2, ERRORE NumberFormatException : " + parteNumero;
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                stato = -1;
            }
            if (stato == 0) {
                for (int i = 0; i < 12; i++) {
                    parteIntermedia += (char) estraiByte8();           //tY9olpHRjkmN centrale
                }
                if (parteIntermedia.compareTo("tY9olpHRjkmN") != 0) {
                    lastError = "recuperoStringaIniziale2, ERRORE intermedio errato : " + parteIntermedia;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < (lunghezza_password_originale); i++) {
                    builderPassword.append((char) estraiByte8());           // lunghezza file originale
                }
                try {
                    fileLength = Integer.parseInt(builderPassword.toString());
                } catch (NumberFormatException e) {
                    lastError = "recuperoStringaIniziale2, ERRORE lunghezza Password : " + builderPassword;
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaIniziale2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    stato = -1;
                }
            }
            if (stato == 0) {
                for (int i = 0; i < 11; i++) {
                    parteFinale += (char) estraiByte8();               //FGr4evCsLO9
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
            return -1;
        }


        // recupero stringa finale
        stringa2 = "";
        for (int i = 0; i < 34; i++) {
            stringa2 += (char) estraiByte8();
        }
        if (stringa2.compareTo("}}}]]]]>>>>>FINE.TESTO<<<<<[[[[{{{") != 0) {
            stato = -1;
            lastError = "recuperoStringaFinale, ERRORE stringaFinale : " + stringa2;
            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoStringaFinale ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
            Log.e(TAG, lastError);
        } else {
            stato = 0;
            StringMenuUtils.appendTwoAndLog(new StringBuilder(), TAG, " recuperoStringaFinale. FINE DECODIFICA OK");
        }

        return stato;
    }// eseguiDecodifica


    // metodo estraiBit2 - preleva 1 bit al volo
    public final char estraiBit2() {
        int stato, x, lun;

        if ((testaInput == codaInput)) {

            stato = 0;
            try {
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

            if (bytesLetti <= 0) {
                inputFileFinito = true;
                return 'Z';         // nessun bit rimasto: i bit in cambusa sono gia' stati letti
            }

            // trasformoInput
            if (bytesLetti > 0) {
                lun = bytesLetti;
                int x2;
                char ch;  // carattere in binario su cambusa ricevuta
                trasforma:
                for (int j = 0; j < lun; j++) {

                    int h = buffInputByte[j];
                    int k;
                    if (h < 0) {
                        k = 256 + h;
                    } else {
                        k = h;
                    }
                    x2 = 128;
                    while (x2 > 0) {
                        x = k & x2;
                        if (x > 0) {
                            ch = '1';
                        } else {
                            ch = '0';
                        }
                        cambusaInput[codaInput] = ch;
                        codaInput = (codaInput + 1) % DIM_BUFFER;
                        if ((testaInput == (codaInput + 1) % DIM_BUFFER) && !((testaInput == 0) && (codaInput == DIM_BUFFER - 1))) {
                            lastError = String.format(Locale.getDefault(), "trasformaInputStream, ERRORE accodamento fallito in posizione x = %d, testa = %d - coda = %d", j, testaInput, codaInput);
                            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" trasformaInputStream ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                            Log.e(TAG, lastError);
                            stato = -1;
                            break trasforma;
                        }
                        x2 = x2 / 2;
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


        char y = cambusaInput[testaInput];
        testaInput = (testaInput + 1) % DIM_BUFFER;
        return y;
    } // estraiBit2

    // metodo conversioneBit
    public final int conversioneBit(String stringa8bit) {
        int esito = 0;
        char ch;
        if (stringa8bit.length() == 8) {
            for (int j = 0; j < 8; j++) {
                ch = stringa8bit.charAt(j);
                if (ch == '1') {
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

    // metodo estraiByte8 - riempie 1 byte
    public final byte estraiByte8() {
        if ((testaCoda1 == codaCoda)) {     // coda vuota
            if (!((testaCoda1 == (codaCoda + 1) % 1024) || (inputFileFinito))) {
                node = nodoRoot;
                int esito = 0;
                char n;                                   // bit estratto da albero
                do {
                    n = estraiBit2();
                    if (!(inputFileFinito)) {     // causa input finito oppure errore
                        if (n == 'Z') {
                            lastError = "riempiCoda2, coda1 vuota, return Z";
                            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" riempiCoda2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                            Log.e(TAG, lastError);
                            esito = -1; // errore grave
                            break;
                        }

                        if (n == '1') {
                            node = node.left;
                        } else {
                            node = node.right;
                        }

                        if (node != null) {
                            if (node.key >= 0) {      // è una foglia, salvo il carattere
                                int k = node.key;
                                CODE[codaCoda] = (byte) k;
                                codaCoda = (codaCoda + 1) % 1024;
                                node = nodoRoot;        // riparto dalla root
                            }
                        } else {
                            lastError = "riempiCoda2, ERRORE recupero carattere da Albero Huffman";
                            StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" riempiCoda2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                            Log.e(TAG, lastError);
                            esito = -1;
                            break;          // errore grave
                        }
                    } else {
                        break;        // fine input
                    }

                } while (!((testaCoda1 == (codaCoda + 1) % 1024)));

                if (esito != 0) {
                    lastError = "estraiByte2, ERRORE riempiCoda2 fallito";
                    StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" estraiByte2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                    Log.e(TAG, lastError);
                    return -1;
                }
            }
            if (testaCoda1 == codaCoda) {       // input finito a coda vuota
                lastError = "estraiByte2, ERRORE input finito";
                StringMenuUtils.appendAndLog(StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" estraiByte2 ERRORE sul Thread : "), threadId).append(TAG).append(" "), lastError);
                Log.e(TAG, lastError);
                return -1;
            }
        }       // if coda vuota
        byte b = CODE[testaCoda1];
        testaCoda1 = (testaCoda1 + 1) % 1024;
        return b;
    } // estraiByte8

    // metodo writeOriginalFile
    public final int writeOriginalFile() {
        FileOutputStream outStream = null;
        byte[] buff = new byte[1024];
        byte b;
        int h = 0, k = 0;

        StringMenuUtils.logAndResetBuilder(new StringBuilder().append(TAG).append(" recuperoFileOriginale "), threadId);
        try {
            outStream = new FileOutputStream(outputFile);

            while (h < fileLength) {
                b = estraiByte8();
                if (lastError != null) {        // -1 di errore e' anche un byte valido
                    outStream.close();
                    return -1;
                }
                buff[k] = b;
                ++h;
                ++k;
                if (k == 1024) {
                    outStream.write(buff);
                    k = 0;
                }
            }
            if (k > 0) {
                outStream.write(buff, 0, k);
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
        AppState.addLog(TAG + String.format(Locale.getDefault(), " recuperoFileOriginale, scritty %,d byte per file originale lungo %,d byte", h, fileLength));

        return 0;
    } // writeOriginalFile

    // metodo potenza intera
    public static int potenzaIntera(int n) {
        return n > 0 ? 2 * potenzaIntera(n - 1) : 1;
    }

} // class DecodeOperation
