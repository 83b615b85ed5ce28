package com.zenrotia.my_memo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.view.ViewGroup;
import android.view.View;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.ui.AppState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part under Robolectric: what the system does around the app (providers, grants, starts). */
final class AppHost {

    private AppHost() {}

    /** The providers a device creates from the manifest, and the permissions a user grants. */
    static Application boot() {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zenrotia.my_memo.androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperatorName("Rete Test");
        shadowOf(phone).setSimOperatorName("SIM Test");
        return app;
    }

    /**
     * Each test is a new process on a device, where androidx.startup and WorkManager start afresh
     * on the new Application; in one JVM their singletons would keep the first test's. So would
     * Material's snackbar queue: the last test's snackbar, its timeout gone with that test's looper,
     * would stay current, and a new one, held only weakly behind it, could be lost before its turn.
     */
    private static void freshProcess() {
        try {
            for (Field field : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The data network comes up, validated, as on a device online: WorkManager's "network
     * connected" constraint is then met and the work it holds runs on its own threads.
     */
    static void connect() {
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = net.getActiveNetwork();
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(net).setNetworkCapabilities(network, online);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(net).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, online);
        }
        settle();
    }

    /** Waits (running the main looper) until every work request of the worker class has finished. */
    static List<WorkInfo> finishWork(Class<?> worker) {
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                settle();
                List<WorkInfo> infos = work.getWorkInfosByTag(worker.getName()).get();
                boolean finished = true;
                for (WorkInfo info : infos) {
                    finished &= info.getState().isFinished();
                }
                if (finished || System.currentTimeMillis() > end) {
                    return infos;
                }
                TimeUnit.MILLISECONDS.sleep(50);
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return main;
    }

    /** Runs the main looper and waits for the app's background pool until both are quiet. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AppState.executor;
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the folder scan that a folder screen started on its own thread, and lets time pass
     * for the scan timer's next tick, which shows the list.
     */
    static void scanned() {
        settle();
        long end = System.currentTimeMillis() + 20000;
        while (!AppState.scanFinished && System.currentTimeMillis() < end) {
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Starts the activity that {@code from} asked for, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
            if (type == DirActivity.class) {
                scanned();
            } else {
                settle();
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the last snackbar on the screen, or null. */
    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView[] found = new TextView[1];
        find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text, found);
        return found[0] == null ? null : found[0].getText().toString();
    }

    private static void find(View view, int id, TextView[] found) {
        if (view.getId() == id && view instanceof TextView) {
            found[0] = (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
