package com.alvetix.dukiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.alvetix.dukiplayer.core.util.CacheUtils;
import com.alvetix.dukiplayer.local.LocalFragment;
import com.alvetix.dukiplayer.srvcs.FilesScannerLocal;
import com.alvetix.dukiplayer.util.JsonArrayStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Does the host's part for the launcher and the tests: storage, permissions, services, server. */
public final class TestHost {
    /**
     * The server process is kept for the whole JVM; startServer starts a new one only when none is
     * running or the last one has died.
     */
    private static Process server;
    private static int serverPort;

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what survives between tests in one JVM (the cached arrays and the cache files, whose
     * folder CacheUtils fixed when it was first loaded) and points the app at the stand-in server.
     */
    public static void reset() throws Exception {
        // These static caches outlive any one activity or application, so a test would otherwise
        // start with the previous test's lists.
        JsonArrayStore.cachedData = null;
        JsonArrayStore.cachedRecent = null;
        JsonArrayStore.cachedLiked = null;
        // The folder is read from CacheUtils itself because it is fixed once when the class loads,
        // not once per test.
        Field dir = CacheUtils.class.getDeclaredField("cacheDir");
        dir.setAccessible(true);
        File[] cached = new File((String) dir.get(null)).listFiles();
        // listFiles returns null when the folder does not exist yet, which counts as nothing to
        // delete.
        for (int i = 0; cached != null && i < cached.length; i++) cached[i].delete();
        startServer();
    }

    /** Runs the main looper until the condition holds, letting background threads finish. */
    public static void idleUntil(BooleanSupplier condition) {
        // Gives up after 20 s. idle() runs only main-looper work, so the 25 ms sleep gives worker
        // threads time to progress between passes.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Idle before testing so that results posted back by workers are applied before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches HomeActivity and, once the local tab's first load has settled (as it has on a device
     * long before a scan ends), runs the scan it asked for.
     */
    public static HomeActivity launchHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View local = home.findViewById(R.id.drawer_layout_local);
        idleUntil(() -> (local.findViewById(R.id.imgEmpty).getVisibility() == View.VISIBLE
                || ((ViewGroup) local.findViewById(R.id.recycler_view)).getChildCount() > 0)
                && !running(LocalFragment.class));
        // Robolectric only queues the services asked for during setup, so no scan runs before this
        // call.
        runStartedServices();
        return home;
    }

    /** Whether a worker thread still runs code of the given class (its folder and list loads). */
    static boolean running(Class<?> type) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // Matches only nested and anonymous classes (Name$...), so frames of the
                // fragment's own methods on the main thread do not count.
                if (frame.getClassName().startsWith(type.getName() + "$")) return true;
            }
        }
        return false;
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET",
                "android.permission.WAKE_LOCK", "android.permission.USE_FINGERPRINT");
    }

    /** Writes a video file into the emulated storage and gives the stand-in decoder its length. */
    public static File putVideo(String folder, String name, int durationMs) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, which the player panel shows as "2.00 Kb".
            out.write(new byte[2048]);
        }
        // Registers the duration the shadow player reports for this path; for example, 61000 ms is
        // listed as "1:01".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /** A few folders of sample videos, one dot folder and one file of another extension. */
    public static void putSampleVideos() throws IOException {
        putVideo("Movies", "Sunset beach.mp4", 125000);
        putVideo("Movies", "City lights.mp4", 61000);
        putVideo("Camera", "Birthday.3gp", 30000);
        putVideo(".hidden", "Secret.mp4", 5000);
        // This file must never show up as a video; the dot folder's file does, but its folder
        // stays out of the drawer.
        putVideo("Documents", "Notes.txt", 0);
    }

    /**
     * Runs the scans the app asked the host to start, as the host would: one running service, which
     * gets every start asked for at launch before any scan ends.
     */
    public static void runStartedServices() {
        Intent intent;
        // One instance receives every queued start, as a single running service would, rather than
        // one service per intent.
        FilesScannerLocal scanner = null;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Queued starts of other services are drained and dropped.
            if (FilesScannerLocal.class.getName().equals(intent.getComponent().getClassName())) {
                if (scanner == null) scanner = Robolectric.buildService(FilesScannerLocal.class, intent).create().get();
                scanner.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Starts the stand-in server of stubs/server once and points the app's settings at it. */
    public static int startServer() throws Exception {
        if (server == null || !server.isAlive()) {
            // Port 0 lets the system pick a free port. The socket is closed so that the child
            // process can bind to the same port.
            try (ServerSocket socket = new ServerSocket(0)) {
                serverPort = socket.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The path is relative to the working directory. LiveLeakTest reads the requests back
            // from this log.
            server = new ProcessBuilder(java, "stubs/server/StandInServer.java", "" + serverPort)
                    .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.log")).start();
            // Destroys the child process at JVM exit so it does not outlive the test run.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls until the server accepts a connection: up to 302 tries 100 ms apart, about 30
            // s, then rethrows the last failure.
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", serverPort)) {
                    break;
                } catch (IOException e) {
                    if (i > 300) throw e;
                    Thread.sleep(100);
                }
            }
        }
        // Rewritten on every call because each test gets fresh preferences. commit() writes
        // synchronously, so the values are set before an activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_youtube_url", "http://127.0.0.1:" + serverPort + "/")
                .putString("pref_liveleak_url", "http://127.0.0.1:" + serverPort)
                .commit();
        return serverPort;
    }
}
