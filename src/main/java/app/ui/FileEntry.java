package app.ui;

import java.io.File;
import java.util.Locale;

/**
 * Orders entries by kind first, then by name or date according to the sortMode captured when the
 * entry was built.
 */
public final class FileEntry implements Comparable {

  public static final String TAG = "MMM_" + FileEntry.class.getSimpleName();

  public final File file;
  public final char kind;
  public final String name;
  public final long lastModified;
  public int childCount;
  public final int sortMode;

  public FileEntry(char c0, String n0, File f) {

    kind = c0;
    name = n0;
    file = f;
    childCount = 0;
    lastModified = f.lastModified();
    // This is read only once, so a later change to AppState.sortOrderDir does not reorder entries
    // that already exist.
    sortMode = AppState.sortOrderDir;

    if (c0 == 'A') {

      // listFiles returns null when f is not a directory or cannot be read, and childCount then
      // stays 0.
      File[] arr = f.listFiles();
      if (arr != null) {

        childCount = arr.length;
      }
    }
  }

  //costruttore per un file semplice (tipo 'F')
  public FileEntry(String n0) {

    kind = 'F';
    file = new File(n0);

    name = file.getName();
    childCount = 0;
    lastModified = file.lastModified();
    sortMode = AppState.sortOrderDir;
  }

  @Override
  public final int compareTo(Object other) {

    FileEntry k0 = (FileEntry) other;

    if (isSameEntry(k0)) {
      return 0;
    }

    //sortMode: 0 = nome crescente, 1 = data crescente, 2 = nome decrescente, 3 = data decrescente
    boolean okCf = true;
    // The kind char is compared first, so 'A' entries come before 'F' entries in every mode. Any
    // sortMode outside 0..3 leaves okCf true, so every pair returns -1.
    if (sortMode == 0) {

      okCf = kind < k0.kind || kind == k0.kind && name.compareToIgnoreCase(k0.name) < 0;

    } else if (sortMode == 2) {

      okCf = kind < k0.kind || kind == k0.kind && name.compareToIgnoreCase(k0.name) > 0;

    } else if (sortMode == 1) {

      okCf = kind < k0.kind || kind == k0.kind && lastModified < k0.lastModified;

    } else if (sortMode == 3) {

      okCf = kind < k0.kind || kind == k0.kind && lastModified > k0.lastModified;
    }

    if (okCf) {

      return -1;
    }

    boolean okC1 = true;
    if (sortMode == 0) {

      okC1 = kind > k0.kind || kind == k0.kind && name.compareToIgnoreCase(k0.name) > 0;

    } else if (sortMode == 2) {

      okC1 = kind > k0.kind || kind == k0.kind && name.compareToIgnoreCase(k0.name) < 0;

    } else if (sortMode == 1) {

      okC1 = kind > k0.kind || kind == k0.kind && lastModified > k0.lastModified;

    } else if (sortMode == 3) {

      okC1 = kind > k0.kind || kind == k0.kind && lastModified < k0.lastModified;
    }

    if (okC1) {

      return 1;
    }

    // Reached only when neither ordering holds. The pair is logged and treated as equal.
    int res = 0;

    AppState.addLog(TAG + " compareTo, ERRORE : nessun confronto valido!");
    AppState.addLog(String.format(Locale.getDefault(), "%s compareTo,  this %s - %s - %,d",
      TAG, kind, name, lastModified));
    AppState.addLog(String.format(Locale.getDefault(), "%s compareTo, Altro %s - %s - %,d",
      TAG, k0.kind, k0.name, k0.lastModified));

    return res;
  }

  public final boolean isSameEntry(FileEntry k0) {

    boolean flg = true;

    // Equality follows the sort key. In name modes, names equal ignoring case match, e.g. "Foto"
    // and "foto". In date modes, equal kind and lastModified are enough, whatever the names.
    if (sortMode == 0 || sortMode == 2) {

      if (kind != k0.kind || name.compareToIgnoreCase(k0.name) != 0) {

        flg = false;
      }
    } else {

      if (kind != k0.kind || lastModified != k0.lastModified) {

        flg = false;
      }
    }
    return flg;
  }

}
