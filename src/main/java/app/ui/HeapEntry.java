package app.ui;

/**
 * Huffman heap entry: a symbol key and its weight; node stays null until set from outside.
 */
public final class HeapEntry {

    public int key;
    public int priority;
    public Node node;

    public HeapEntry(int entryKey, int entryPriority) {
        key = entryKey;
        priority = entryPriority;
        node = null;
    }
}
