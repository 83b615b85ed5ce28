/*
 * Small helpers that build strings and StringBuilder logs, push finished log text to AppState,
 * toggle two menu items, show a long snackbar, and map small integer codes to values or names. The
 * log helpers change the builder they are given. logAndResetBuilder instead returns a fresh empty
 * builder, so logging can start again from scratch.
 */
package app.tasks;

import android.view.Menu;
import android.view.View;

import com.zenrotia.my_memo.DirActivity;
import com.google.android.material.snackbar.Snackbar;

import app.ui.AppState;

public final class StringMenuUtils {
    public static String concatMixed4(String str1, int number, String str2, int number2) {
        return str1 + number + str2 + number2;
    }

    public static String concat2(String str1, String str2) {
        return str1 + str2;
    }

    public static String concat3(String str1, String str2, String str3) {
        return str1 + str2 + str3;
    }

    /**
     * Returns the whole accumulated builder text, not only the parts appended here.
     */
    public static String appendIntAndGet(StringBuilder log, int number, String name) {
        log.append(number); log.append(name); return log.toString();
    }

    public static String appendTwoAndGet(StringBuilder log, String str1, String str2) {
        log.append(str1); log.append(str2); return log.toString();
    }

    public static StringBuilder newBuilderWith(String str) {
        StringBuilder log = new StringBuilder();
        log.append(str);
        return log;
    }

    /**
     * The old builder keeps the logged text; the returned builder starts empty.
     */
    public static StringBuilder logAndResetBuilder(StringBuilder log, int number) {
        log.append(number);
        AppState.addLog(log.toString());
        return new StringBuilder();
    }

    public static void setMenuItemsChecked(Menu menu, int id1, boolean checked1, int id2, boolean checked2) {
        menu.findItem(id1).setChecked(checked1);
        menu.findItem(id2).setChecked(checked2);
    }

    public static void showSnackbar(DirActivity activity, int messageRes, View view) {
        Snackbar.make(view, activity.getString(messageRes), Snackbar.LENGTH_LONG).show();
    }

    
    public static void appendAndLog(StringBuilder log, String str) {
        log.append(str);
        AppState.addLog(log.toString());
    }

    public static void appendTwoAndLog(StringBuilder log, String str1, String str2) {
        log.append(str1); log.append(str2);
        AppState.addLog(log.toString());
    }

    /**
     * Shifts levels 1 to 5 down by one, so level 3 gives 2L; any other level reaches throw null,
     * which raises a NullPointerException.
     */
    public static long mapLevelToValue(int level) {
        if (level == 1) return 0L;
        if (level == 2) return 1L;
        if (level == 3) return 2L;
        if (level == 4) return 3L;
        if (level == 5) return 4L;
        throw null;
    }

    /**
     * Non-null input fails with ClassCastException; null returns quietly.
     */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    /**
     * Codes outside 1 to 3 give the literal text "null", not a null reference.
     */
    public static String stateName(int state) {
        if (state == 1) return "NONE";
        if (state == 2) return "ADDING";
        if (state == 3) return "REMOVING";
        return "null";
    }

    public static String strategyName(int strategy) {
        if (strategy == 1) return "SUSPEND";
        if (strategy == 2) return "DROP_OLDEST";
        if (strategy == 3) return "DROP_LATEST";
        return "null";
    }
}
