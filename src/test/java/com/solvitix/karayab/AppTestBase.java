package com.solvitix.karayab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.solvitix.karayab.services.client_register_POST;
import com.solvitix.karayab.services.login_POST;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import server.BackendServer;

/**
 * Runs the app under Robolectric against the stand-in server, started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Application app;
    /** This test's background tasks that have not finished yet. */
    static AtomicInteger running;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, which pointAt then reads.
        server = new BackendServer(0, Constant.versionName);
        server.start();
        // Must come before any activity starts, since the URLs are static and the screens read
        // them.
        pointAt(server);
        // Statics outlive a test, so each test starts signed out.
        Constant.token = "";
        // Clears Dexter's static instance field so that nothing from an earlier test's activity
        // carries into this one.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // One thread, in order, as AsyncTask's own serial executor runs them, but counted.
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A new counter for each test. The lambda keeps its own reference, so a task left over
        // from an earlier test changes only that test's count.
        AtomicInteger tasks = running = new AtomicInteger();
        // The count rises before the task is queued, so settle never sees 0 while a task is still
        // waiting.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    // This sits in finally so that a task that throws still lowers the count.
                    // Otherwise settle would wait its full 10 s.
                    tasks.decrementAndGet();
                }
            });
        });
    }

    @After
    public void stopServer() {
        server.stop();
        // The next test's Application then registers the SVG decoder on a fresh Glide.
        Glide.tearDown();
    }

    protected static void pointAt(BackendServer server) {
        Constant.baseUrl = "http://localhost:" + server.port() + "/";
        Constant.baseMediaUrl = Constant.baseUrl + "media/";
        Constant.mapUrl = Constant.baseUrl;
    }

    /** Registers and signs in a user through the app's services, as Login leaves the session. */
    protected void signIn(String mobile) throws Exception {
        // get() blocks until the background task ends. No Answer is given, so onPostExecute does
        // nothing.
        new client_register_POST("Sara", "Ahmadi", mobile, "female").execute().get();
        // The login code is read from the server's own record of the user.
        JSONObject user = new JSONObject(new login_POST(mobile, server.users.get(mobile).code, "fcm").execute().get());
        Constant.token = user.getString("token");
        Constant.userId = user.getInt("id");
        // commit writes at once, so the flag is in place before a screen reads it.
        app.getSharedPreferences("kara_y_Settings", 0).edit().putBoolean("login", true).commit();
    }

    /** Points the app at a server that takes calls and never answers, as on a stalled network. */
    protected static ServerSocket stall() throws IOException {
        // The socket queues connections but never reads or replies. Only baseUrl is changed;
        // baseMediaUrl and mapUrl still point at the server.
        ServerSocket stalled = new ServerSocket(0);
        Constant.baseUrl = "http://localhost:" + stalled.getLocalPort() + "/";
        return stalled;
    }

    /** Runs the main looper until the server calls that the app made are answered and handled. */
    protected static void settle() {
        // Capped at 10 s, so settle returns even while a stalled call waits out its 15 s timeout.
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            while (running.get() > 0 && System.nanoTime() < end) LockSupport.parkNanos(5_000_000);
            shadowOf(getMainLooper()).idle();
        } while (running.get() > 0 && System.nanoTime() < end);
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start and resume, so the calls made in onCreate are already queued
        // when settle runs.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen that the app started, checked to be the expected one. */
    protected Intent next(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // A missing intent fails the assertion with null instead of throwing NullPointerException.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until done holds: background tasks and Glide answer on it. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. waitFor never fails by itself, so callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Clicks often start server calls, so their answers are handled before returning.
        settle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Draws the screen while its drawer slides in (Robolectric animates only what is drawn). */
    protected static boolean drawerOpens(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // The drawer must already be laid out, since createBitmap throws on zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888);
        // At most 20 frames 50 ms apart, about 1 s of animation.
        for (int i = 0; i < 20 && !drawer.isDrawerOpen(Gravity.RIGHT); i++) {
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return drawer.isDrawerOpen(Gravity.RIGHT);
    }

    /** True once Glide has put the server's SVG icon into the view (behind its crossfade). */
    protected static boolean svgShown(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Layer 1 of the crossfade is the newly loaded drawable.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        return drawable instanceof PictureDrawable;
    }

    protected String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
