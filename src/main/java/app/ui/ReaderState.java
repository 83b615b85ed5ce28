package app.ui;

/**
 * Per-file answers sheet, kept in AppState.answerSheets under the file's path: buffer holds one
 * answer char per line ('1' known, '0' unknown), eof is true once answers are saved, level is the
 * row order (1 natural, 2 reversed, 3 random), offset the view (0 RigaActivity, 1 FileActivity)
 * and count the spaced rows (0/1). The defaults are the ones loadFileOptions uses.
 */
public class ReaderState {

    public char[] buffer;
    public boolean eof;
    public int level = 1;
    public int offset = 1;
    public int count = 0;
}
