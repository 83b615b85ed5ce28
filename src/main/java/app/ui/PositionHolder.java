package app.ui;

/**
 * Holds two ints; owner stays null until set from outside.
 */
public final class PositionHolder {

    public int first;
    public int second;
    public Node owner;

    public PositionHolder(int a, int b) {
        first = a;
        second = b;
        owner = null;
    }
}
