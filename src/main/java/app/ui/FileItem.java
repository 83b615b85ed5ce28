/*
 * Wraps one document of a tree as a sortable item that carries its kind, name, modification time
 * and, for kind 'A', a child count. compareTo orders items by kind and then by name or date, in
 * the direction picked by the sortMode captured when the item was built; isSameFile decides which
 * pairs count as equal. When no ordering test holds, it logs both items and treats them as equal.
 */
package app.ui;

import java.util.Locale;

import app.tasks.StringMenuUtils;
import androidx.documentfile.provider.DocumentFile;

public final class FileItem implements Comparable {
    public static final String logTag = StringMenuUtils.newBuilderWith("MMM_").append(FileItem.class.getSimpleName()).toString();
    public int childCount;
    public final String name;
    public final char kind;
    public final DocumentFile source;
    public final long lastModified;
    /**
     * Copied from AppState.sortOrderImport in the constructor, so a later change to that setting
     * does not reach items already built; compareTo and isSameFile read only the receiver's copy,
     * never the other item's.
     */
    public final int sortMode;

    /**
     * document is a document of the tree. For kind 'A', childCount is the number of
     * children; for every other kind it stays 0.
     */
    public FileItem(char itemKind, String itemName, DocumentFile document) {
        kind = itemKind;
        name = itemName;
        source = document;
        childCount = 0;
        // Read once here, so a later change to the document is not reflected in sorting.
        lastModified = document.lastModified();
        sortMode = AppState.sortOrderImport;
        if (itemKind == 'A') {
            childCount = document.listFiles().length;
        }
    }

    /**
     * Modes 0 and 2 match on kind plus a case-insensitive name. Every other mode matches on kind
     * plus timestamp, so two differently named files of the same kind with equal lastModified
     * count as the same and compare as 0.
     */
    public final boolean isSameFile(FileItem altro) {
        if (sortMode == 0 || sortMode == 2) {
            return kind == altro.kind && name.compareToIgnoreCase(altro.name) == 0;
        } else {
            return kind == altro.kind && lastModified == altro.lastModified;
        }
    }

    @Override
    public final int compareTo(Object o) {
        FileItem altro = (FileItem) o;
        // Kind is compared as a char before the second key, so kind 'A' (65) sorts ahead of 'F'
        // (70) whatever the names or dates.
        if (sortMode == 0 || sortMode == 1) {
            if (isSameFile(altro)) {
                return 0;
            }
            boolean maggiore = false;
            if (sortMode == 0) {
                maggiore = kind < altro.kind || (kind == altro.kind && name.compareToIgnoreCase(altro.name) < 0);
            } else if (sortMode == 1) {
                maggiore = kind < altro.kind || (kind == altro.kind && lastModified < altro.lastModified);
            }
            if (maggiore) {
                return -1;
            }
            maggiore = false;
            if (sortMode == 0) {
                maggiore = kind > altro.kind || (kind == altro.kind && name.compareToIgnoreCase(altro.name) > 0);
            } else if (sortMode == 1) {
                maggiore = kind > altro.kind || (kind == altro.kind && lastModified > altro.lastModified);
            }
            if (maggiore) {
                return 1;
            }
        } else {
            if (isSameFile(altro)) {
                return 0;
            }
            // Ordinamenti sconosciuti precedono sempre
            boolean minore = true;
            // Only the second key is reversed here: kind still sorts upward. In mode 3, 'A'
            // against 'F' gives kind < altro.kind, so the result is -1 and 'A' items stay first.
            if (sortMode == 2) {
                minore = kind < altro.kind || (kind == altro.kind && name.compareToIgnoreCase(altro.name) > 0);
            } else if (sortMode == 3) {
                minore = kind < altro.kind || (kind == altro.kind && lastModified > altro.lastModified);
            }
            if (minore) {
                return -1;
            }
            minore = false;
            if (sortMode == 2) {
                minore = kind > altro.kind || (kind == altro.kind && name.compareToIgnoreCase(altro.name) < 0);
            } else if (sortMode == 3) {
                minore = kind > altro.kind || (kind == altro.kind && lastModified < altro.lastModified);
            }
            if (minore) {
                return 1;
            }
        }
        // Reached only when neither ordering test returned; the item is logged and treated as
        // equal.
        AppState.addLog(logTag + " compareTo, ERRORE : nessun confronto valido!");
        AppState.addLog(String.format(Locale.getDefault(), "%s compareTo,  this %s - %s - %,d", logTag, kind, name, lastModified));
        AppState.addLog(String.format(Locale.getDefault(), "%s compareTo, Altro %s - %s - %,d", logTag, altro.kind, altro.name, altro.lastModified));
        return 0;
    }
}
