/*
 * Huffman helpers share one encoder's state. buildTree merges a min-heap of weighted entries into
 * a tree, and assignCodes turns leaf paths into bit strings in codes. writeBits pushes bits
 * through a circular queue that svuotaBuffer packs into bytes and writeBuffer sends to output.
 * bitQueue, codes and output are not set by the constructor and must exist before these calls.
 * writeBits and writeBuffer return true on failure, while assignCodes and svuotaBuffer return true
 * on success.
 */
package app.ui;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public final class HuffmanEncoder {
    public static final String TAG = "MMM_" + HuffmanEncoder.class.getSimpleName();

    /**
     * Path marks for assignCodes, indexed by depth.
     */
    public final char[] bits = new char[1000];

    // Bit Queue
    public char[] bitQueue;
    /**
     * The queue is empty when readPos equals writePos and full when readPos is one slot past
     * writePos. It therefore holds at most 256 bits, and bitQueue needs at least 257 slots.
     */
    public int writePos, readPos;

    public final File inputFile;
    public final String password;
    public String header, trailer;
    public File outputFile;
    public int depth;
    public int threadNum;
    public int[][] frequencies;
    public HashMap<Integer, String> codes;
    public FileOutputStream output;
    public final byte[] buffer;
    public int bufferLen;
    public int bytesWritten;

    public HuffmanEncoder(File inputFile, String password, File outputFile, int threadNumber) {
        this.inputFile = inputFile;
        this.password = password;
        this.outputFile = outputFile;
        threadNum = threadNumber;
        buffer = new byte[1024];
        bufferLen = 0;
    }
    /**
     * Gives the eight bits of val, most significant first, for val from 0 to 255: 5 yields
     * 00000101.
     */
    public static String toBinary(int val) {

        StringBuilder binario = new StringBuilder();
        int i = 128, n = val;

        while (i > 0) {
            if ((n / i) == 1) {
                binario.append('1');
                n -= i;
            } else {
                binario.append('0');
            }
            i /= 2;
        }
        return binario.toString();
    }
    /**
     * Returns 2 to the power n by recursion, and 1 when n is 0 or less: powerOfTwo(3) is 8.
     */
    public static int powerOfTwo(int n) {

        if (n > 0)
            return 2 * powerOfTwo(n - 1);
        else
            return 1;
    }
    /**
     * Needs at least 2 live entries in heap[0..n-1]. Each call pops the two lightest entries and
     * links them under a parent that weighs their sum. It places the parent in slot n-2 and
     * recurses on n-1 entries, and when only two were left that parent is the root. Priorities 3
     * and 5 give a parent of 8.
     */
    public static Node buildTree(HeapEntry[] heap, int n) {

        HeapEntry temp;
        int key1, key2, priority1, priority2;
        Node first = null, second = null;

        key1 = heap[0].key;
        priority1 = heap[0].priority;
        first = heap[0].node;
        temp = heap[n - 1];
        heap[n - 1] = heap[0];
        heap[0] = temp;
        siftDown(heap, 0, n - 1);
        key2 = heap[0].key;
        priority2 = heap[0].priority;
        second = heap[0].node;
        temp = heap[n - 2];
        heap[n - 2] = heap[0];
        heap[0] = temp;
        siftDown(heap, 0, n - 2);
        Node newNode = new Node(-1, priority1 + priority2);
        // A key above -1 becomes a fresh leaf; -1 means node already holds a merged subtree.
        if (key1 > -1)
            newNode.left = new Node(key1, priority1);
        else
            newNode.left = first;
        if (key2 > -1)
            newNode.right = new Node(key2, priority2);
        else
            newNode.right = second;
        if ((n - 2) > 0) {
            int i;
            // Sift-up by copying: heavier parents move down into slot i field by field, with no
            // entry swaps.
            for (i = n - 2; i > 1 && heap[(i - 1) / 2].priority > newNode.priority; i = (i - 1) / 2) {
                heap[i].key = heap[(i - 1) / 2].key;
                heap[i].priority = heap[(i - 1) / 2].priority;
                heap[i].node = heap[(i - 1) / 2].node;
            }
            heap[i].key = newNode.key;
            heap[i].priority = newNode.priority;
            heap[i].node = newNode;
            return buildTree(heap, n - 1);
        } else
            return newNode;
    }
    /**
     * Min-heap on priority, restored from i downward, looking only at the first size entries.
     */
    public static void siftDown(HeapEntry[] heap, int i, int size) {

        int left = 2 * i + 1, right = 2 * i + 2, minIndex = i;

        if (left < size && heap[left].priority < heap[minIndex].priority)
            minIndex = left;
        if (right < size && heap[right].priority < heap[minIndex].priority)
            minIndex = right;
        if (minIndex != i) {
            HeapEntry temp = heap[minIndex];
            heap[minIndex] = heap[i];
            heap[i] = temp;
            siftDown(heap, minIndex, size);
        }
    }

    /* Walks the tree assigning a bit-string code to every leaf;
     * returns false if the tree is deeper than 1000 levels */
    public final boolean assignCodes(Node entry) {
        depth++;
        if (depth > 1000) {
            AppState.addLog(TAG + " getCodiceHuffman, ERRORE: più di 1000 livelli nell' Albero di Huffman " + threadNum);
            Log.e(TAG, "getCodiceHuffman, ERRORE: più di 1000 livelli nell' Albero di Huffman " + threadNum);
            return false;
        }
        if (entry != null) {
            // Going left marks '1' at this depth and going right marks '0'. A leaf at depth d
            // takes bits[0] to bits[d-1], the marks its ancestors left, so its own slot is not in
            // its code.
            bits[depth] = '1';
            if (!assignCodes(entry.left)) return false;
            if (entry.key > -1) {
                StringBuilder newCode = new StringBuilder();
                for (int i = 0; i < depth; i++)
                    newCode.append(bits[i]);
                // A repeated key replaces its earlier code.
                codes.put(entry.key, newCode.toString());
            }
            bits[depth] = '0';
            if (!assignCodes(entry.right)) return false;
        }
        depth--;
        return true;
    }
    // Writes given bit string to output file
    public final boolean writeBits(String string) {

        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == '0' || string.charAt(i) == '1') {
                bitQueue[writePos] = string.charAt(i);
                // With readPos at 0, the 256th bit moves writePos to 256, and (256 + 1) % 257 is
                // 0, which triggers the flush.
                writePos = (writePos + 1) % 257;
                // Queue full: flush it to the output
                if (readPos == (writePos + 1) % 257) {
                    if (!svuotaBuffer()) {
                        AppState.addLog(TAG + " scaricaStringa, ERRORE sul Thread : " + threadNum);
                        AppState.addLog(TAG + " scaricaStringa, ERRORE, svuota : " + string);
                        Log.e(TAG, "scaricaStringa, ERRORE, svuota : " + string);
                        // Failure ends the write early, and bits already queued stay queued.
                        return true;
                    }
                }
            } else {
                AppState.addLog(TAG + " scaricaStringa, ERRORE sul Thread : " + threadNum);
                AppState.addLog(TAG + " scaricaStringa, ERRORE, valore diverso da 0 o 1 : " + string);
                Log.e(TAG, "scaricaStringa, ERRORE, valore diverso da 0 o 1 : " + string);
                return true;
            }
        }
        return false;
    }
    /**
     * Drains the queue at eight bits per byte, most significant bit first, writing buffer out each
     * time it reaches 1024 bytes. If the queue runs dry mid-byte, the rest of that byte stays zero
     * and the buffer is written at once: leftover bits 101 become 128 + 32 = 160. If it runs dry
     * on a byte boundary, nothing is written and bytes stay pending in buffer. A full-queue flush
     * drains 256 bits, exactly 32 bytes, so it never pads.
     */
    public final boolean svuotaBuffer() {
        final int LENGTH = 8;
        int i;
        byte b;
        int n;
        while (true) {
            n = 0;
            i = LENGTH - 1;
            while (true) {
                int val = (readPos == writePos) ? -1 : (bitQueue[readPos++] == '1') ? 1 : 0;
                readPos %= 257;
                if (val >= 0) {
                    if (val == 1)
                        n += powerOfTwo(i);
                    i--;
                    if (i < 0) {
                        b = (byte) n;
                        buffer[bufferLen++] = b;
                        if (bufferLen == 1024) {
                            if (writeBuffer()) return false;
                            bufferLen = 0;
                        }
                        break;
                    }
                } else {
                    if (i < (LENGTH - 1)) {
                        buffer[bufferLen++] = (byte) n;
                        if (writeBuffer()) return false;
                        bufferLen = 0;
                    }
                    return true;
                }
            }
        }
    }
    /**
     * Writes buffer[0..bufferLen-1] and adds bufferLen to bytesWritten; the caller resets
     * bufferLen.
     */
    public final boolean writeBuffer() {
        try {

            output.write(buffer, 0, bufferLen);
            bytesWritten += bufferLen;
        } catch (FileNotFoundException fnfEx) {
            AppState.addLog(TAG + " scritturaFileCrittografato, ERRORE sul Thread : " + threadNum);
            AppState.addLog(TAG + " scritturaFileCrittografato, File Not Found Exception");
            Log.e(TAG, "scritturaFileCrittografato, File Not Found Exception");
            fnfEx.printStackTrace();
            return true;
        } catch (IOException ioEx) {
            AppState.addLog(TAG + " scritturaFileCrittografato, ERRORE sul Thread : " + threadNum);
            AppState.addLog(TAG + " scritturaFileCrittografato, I O Exception");
            Log.e(TAG, "scritturaFileCrittografato, I O Exception");
            ioEx.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * In-place quicksort of frequencies rows by column 1, ascending, over start..end inclusive; the
     * middle row is the pivot and is moved to start first.
     */
    public final void sortFrequencies(int start, int end) {

        int i = start, j;
        if (start >= end) return;

        // Once the pivot sits at start, rows with a smaller column-1 value gather in start+1..i,
        // and then the pivot is swapped into slot i.
        int pivot = (start + end) / 2;
        swapRows(pivot, start);

        for (j = start + 1; j <= end; j++) {
            if (frequencies[j][1] < frequencies[start][1]) {
                i++;
                swapRows(j, i);
            }
        }

        swapRows(start, i);


        sortFrequencies(start, i);
        sortFrequencies(i + 1, end);
    }

    /**
     * Swaps the row references, leaving the arrays' contents untouched.
     */
    public final void swapRows(int i, int j) {

        int[] temp = frequencies[j];

        frequencies[j] = frequencies[i];
        frequencies[i] = temp;
    }
}
