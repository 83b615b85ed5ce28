package app.ui;

/**
 * Per-file answers sheet, kept in AppState.answerSheets under the file's path: answers holds one
 * answer char per line ('1' known, '0' unknown), answersSaved is true once answers are saved, rowOrder is the
 * row order (1 natural, 2 reversed, 3 random), visibleRowFile the view (0 RigaActivity, 1 FileActivity)
 * and spacedRows the spaced rows (0/1). The defaults are the ones loadFileOptions uses.
 */
public class AnswerSheet {

    public char[] answers;
    public boolean answersSaved;
    public int rowOrder = 1;
    public int visibleRowFile = 1;
    public int spacedRows = 0;
}
