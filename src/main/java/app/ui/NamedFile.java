package app.ui;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Classe che associa un file ad un nome per il file.
 */
public final class NamedFile implements Comparable
{
    public final String name;
    public final File file;

    /**
     * Costruttore dotato dei due campi.
     * @param file il file
     * @param name il nome
     */
    public NamedFile(File file, String name)
    {
        this.name = name;
        this.file = file;
    }

    /**
     * Implementa un comparatore in base al nome del file.
     * @param object oggetto da comparare
     * @return int con 0, o minore di 0, o maggiore di 0
     */
    @Override
    public int compareTo(@NonNull Object object)
    {
        // Any object that is not a NamedFile throws ClassCastException. Ordering uses the name
        // only, with case-sensitive String order normalised to -1, 0 or 1. Two different files
        // with equal names compare as equal.
        NamedFile namedFile = (NamedFile) object;
        boolean sameName = name.compareTo(namedFile.name) == 0;
        int resultInt = 0;

        if(!sameName)
        {
            if(name.compareTo(namedFile.name) < 0) { resultInt = -1; }
            else if(name.compareTo(namedFile.name) > 0) { resultInt = 1; }
        }
        return resultInt;
    }
}
