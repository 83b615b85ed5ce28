package app.ui;

import android.widget.ListView;

/**
 * Select-all of the Import list: every row that is not a folder goes into selectedImportItems and its
 * position into selectedIds, selectedFileCount counts them and selectedTotalSize sums their sizes when sizes
 * are shown. scanFinished ends ImportActivity's 326 poll, which then checks the rows.
 */
public final class ImportSelectAllTask implements Runnable {

    public final ListView listView;

    public ImportSelectAllTask(ListView listView) {
        this.listView = listView;
    }

    @Override
    public void run() {
        AppState.selectedIds.clear();
        AppState.selectedImportItems.clear();
        AppState.selectedFileCount = 0;
        AppState.selectedTotalSize = 0L;
        int count = listView.getCount();
        for (int position = 0; position < count; position++) {
            FileItem item = (FileItem) listView.getItemAtPosition(position);
            if (item.kind == 'A') {
                continue;
            }
            AppState.selectedImportItems.add(item);
            AppState.selectedIds.add(position);
            AppState.selectedFileCount++;
            if (AppState.showFileSizes == 1) {
                AppState.selectedTotalSize += item.source.length();
            }
        }
        AppState.scanFinished = true;
    }
}
