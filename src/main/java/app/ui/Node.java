/*
 * Holds an int key and priority plus left and right child links.
 */
package app.ui;

public final class Node {
  public int key, priority;
  public Node left, right;
  public Node(int key, int priority) {
    this.key = key;
    this.priority = priority;
    left = null;
    right = null;
  }
}
