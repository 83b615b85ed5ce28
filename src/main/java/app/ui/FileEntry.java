/*
 * Wraps a File as a list entry with a kind char, name, modification time and, for 'A' entries, the
 * number of children, and orders entries for sorting. compareTo puts lower kind chars first, then
 * orders by name ignoring case or by modification time, ascending or descending, according to the
 * sort mode captured when the entry was built. isSameEntry decides when two entries tie under that
 * mode.
 */
package app.ui;

import java.io.File;
import java.util.Locale;

public final class FileEntry implements Comparable {

  public static final String TAG = "MMM_" + FileEntry.class.getSimpleName();

  public final File file;
  public final char kind;
  public final String name;
  public final long lastModified;
  public int childCount;
  /**
   * Copied from AppState.sortOrderDir at construction, so entries must be rebuilt for a changed
   * setting to affect their order.
   */
  public final int sortMode;

  public FileEntry(char entryKind, String entryName, File entryFile) {

    kind = entryKind;
    name = entryName;
    file = entryFile;
    childCount = 0;
    lastModified = entryFile.lastModified();
    sortMode = AppState.sortOrderDir;

    if (entryKind == 'A') {

      // listFiles returns null when entryFile is not a directory or cannot be read, and childCount then
      // stays 0.
      File[] children = entryFile.listFiles();
      if (children != null) {

        childCount = children.length;
      }
    }
  }

  //costruttore per un file semplice (tipo 'F')
  public FileEntry(String path) {

    kind = 'F';
    file = new File(path);

    name = file.getName();
    childCount = 0;
    lastModified = file.lastModified();
    sortMode = AppState.sortOrderDir;
  }

  @Override
  public final int compareTo(Object object) {

    // Only this entry's sortMode is used, not the other's, and the cast throws ClassCastException
    // for any other type. E.g. in mode 0 an 'A' entry named "zeta" precedes an 'F' entry named
    // "alpha", because 'A' is less than 'F'.
    FileEntry other = (FileEntry) object;

    if (isSameEntry(other)) {
      return 0;
    }

    //sortMode: 0 = nome crescente, 1 = data crescente, 2 = nome decrescente, 3 = data decrescente
    boolean precedes = true;
    // The kind char is compared first, so 'A' entries come before 'F' entries in every mode. Any
    // sortMode outside 0..3 leaves precedes true, so every pair returns -1.
    if (sortMode == 0) {

      precedes = kind < other.kind || kind == other.kind && name.compareToIgnoreCase(other.name) < 0;

    } else if (sortMode == 2) {

      precedes = kind < other.kind || kind == other.kind && name.compareToIgnoreCase(other.name) > 0;

    } else if (sortMode == 1) {

      precedes = kind < other.kind || kind == other.kind && lastModified < other.lastModified;

    } else if (sortMode == 3) {

      precedes = kind < other.kind || kind == other.kind && lastModified > other.lastModified;
    }

    if (precedes) {

      return -1;
    }

    // Reached only when precedes is false; each test here mirrors the one above with its
    // comparisons reversed.
    boolean follows = true;
    if (sortMode == 0) {

      follows = kind > other.kind || kind == other.kind && name.compareToIgnoreCase(other.name) > 0;

    } else if (sortMode == 2) {

      follows = kind > other.kind || kind == other.kind && name.compareToIgnoreCase(other.name) < 0;

    } else if (sortMode == 1) {

      follows = kind > other.kind || kind == other.kind && lastModified > other.lastModified;

    } else if (sortMode == 3) {

      follows = kind > other.kind || kind == other.kind && lastModified < other.lastModified;
    }

    if (follows) {

      return 1;
    }

    // Logs both entries and reports them equal when neither test holds.
    AppState.addLog(TAG + " compareTo, ERRORE : nessun confronto valido!");
    AppState.addLog(String.format(Locale.getDefault(), "%s compareTo,  this %s - %s - %,d",
      TAG, kind, name, lastModified));
    AppState.addLog(String.format(Locale.getDefault(), "%s compareTo, Altro %s - %s - %,d",
      TAG, other.kind, other.name, other.lastModified));

    return 0;
  }

  /**
   * In name modes entries match on kind and case-insensitive name; in any other mode on kind and
   * modification time, so two files of the same kind changed in the same millisecond compare as
   * equal even with different names.
   */
  public final boolean isSameEntry(FileEntry other) {

    boolean same = true;

    if (sortMode == 0 || sortMode == 2) {

      if (kind != other.kind || name.compareToIgnoreCase(other.name) != 0) {

        same = false;
      }
    } else {

      if (kind != other.kind || lastModified != other.lastModified) {

        same = false;
      }
    }
    return same;
  }

}
