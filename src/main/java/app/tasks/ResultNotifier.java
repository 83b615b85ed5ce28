package app.tasks;

import java.io.Serializable;

public final class ResultNotifier implements Runnable {
    /**
     * Note the order: the last parameter becomes kind and picks the branch in run.
     */
    public ResultNotifier(Object target, int result, Serializable error, int levelThreshold) {
        this.kind = levelThreshold;
        this.target = target;
        this.index = result;
        this.argument = error;
    }

    @Override
    public final void run() {
        // Any kind other than 0 casts target as c_3, so a target of another type throws
        // ClassCastException.
        switch (this.kind) {
            case 0:
                androidx.profileinstaller.b_2 installer = (androidx.profileinstaller.b_2) this.target;
                int i = this.index;
                Object obj = this.argument;
                installer.c.b(i, obj);
                return;
            default:
                androidx.profileinstaller.c_2.c_3 callback = (androidx.profileinstaller.c_2.c_3) this.target;
                callback.b(this.index, this.argument);
                return;
        }
    }

    public final int index;
    public final Object argument;
    public final Object target;
    public final int kind;

}
