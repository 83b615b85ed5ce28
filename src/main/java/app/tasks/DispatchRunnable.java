package app.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.k_2;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import java.util.Random;
import java.util.concurrent.Future;

import concurrent.AsyncFuture;

import futures.BaseFuture;
import futures.ResultFuture;

import jobs.JobRunner;

import logs.LogTags;

import results.NoValue;

public final class DispatchRunnable implements Runnable {
    /**
     * index selects the branch in run; owner and argument must have that branch's types or the
     * casts throw.
     */
    public DispatchRunnable(Object target, int index, Object managerState) {
        this.kind = index;
        this.owner = target;
        this.argument = managerState;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ProfileInstallerInitializer init = (ProfileInstallerInitializer)this.owner;
                Context context = (Context)this.argument;
                Handler handler;
                // API 28 and later get the handler from b_2.a; older versions use a plain
                // main-looper Handler.
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = ProfileInstallerInitializer.b_2.a(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // nextInt(1000) gives 0 to 999, so the task runs 5000 to 5999 ms later.
                int delay = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new k_2(4, context), delay + 5000);
                return;
            case 1:
                JobRunner owner = (JobRunner) this.owner;
                AsyncFuture future = (AsyncFuture) this.argument;
                // Cancels the given future, with interruption, only when the owner's future is
                // already cancelled.
                if (owner.future.value instanceof BaseFuture.Cancelled) {
                    ((Future)future).cancel(true);
                }
                return;
            default:
                ConstraintTrackingWorker worker = (ConstraintTrackingWorker)this.owner;
                AsyncFuture work = (AsyncFuture) this.argument;
                Object lock = worker.h;
                // i is read and j completed while holding h, so the check and the completion stay
                // together.
                synchronized (lock) {
                    // When i is set, j gets a new b_2 result instead of following work.
                    if (worker.i) {
                        ResultFuture<androidx.work.d_2.a_2> result = worker.j;
                        String tag = LogTags.TAG;
                        result.set(new androidx.work.d_2.a_2.b_2());
                    } else {
                        worker.j.setFrom(work);
                    }
                    Object unit = NoValue.INSTANCE;
                }
                return;
        }
    }

    public final Object argument;
    public final Object owner;
    public final int kind;

}
