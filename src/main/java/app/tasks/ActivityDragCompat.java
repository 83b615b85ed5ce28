/*
 * Forwards a drag event to the activity so it requests drag-and-drop permissions.
 */
package app.tasks;

import android.app.Activity;
import android.view.DragEvent;

public final class ActivityDragCompat {
    public static void requestDragPermissions(Activity activity, DragEvent event) {
        activity.requestDragAndDropPermissions(event);
    }
}
