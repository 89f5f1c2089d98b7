/*
 * Tests the start screen's choices after it asks the server for the version. A matching version
 * leads to Login, or to Main when a session is saved. Another version raises an update dialog. A
 * stopped server shows a try-again button, and a stalled one leaves the screen waiting. Tests
 * advance 1500 ms of looper time before expecting the next screen.
 */
package com.solvitix.karayab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.solvitix.karayab.activities.Login;
import com.solvitix.karayab.activities.Main;
import com.solvitix.karayab.activities.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.time.Duration;

import server.BackendServer;

public class SplashTest extends AppTestBase {

    @Test
    public void sameVersionGoesToLoginOrToMainWithTheSavedLogin() {
        start(Splash.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(Login.class);

        // commit() writes the session before Splash starts. The test then expects Splash to load
        // the saved token and id into Constant.
        app.getSharedPreferences("kara_y_Settings", 0).edit()
                .putBoolean("login", true).putString("token", "saved").putInt("id", 7).commit();
        start(Splash.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(Main.class);
        assertEquals("saved", Constant.token);
        assertEquals(7, Constant.userId);
    }

    @Test
    public void otherVersionShowsTheUpdateDialog() {
        // A server version other than the app's own raises the update dialog. Its message must use
        // the app font kara_font.
        server.version = "2.0";
        Splash splash = start(Splash.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.do_update_q), shadowOf(dialog).getMessage().toString());
        assertEquals(Karayab.kara_font, ((TextView) dialog.findViewById(android.R.id.message)).getTypeface());

        // The positive button opens an ACTION_VIEW intent and closes Splash. The negative button
        // in the second run goes on to Login after the usual wait.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(splash.isFinishing());

        start(Splash.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(Login.class);
    }

    @Test
    public void serverDownShowsTryAgainWhichGoesOnOnceItIsBack() throws Exception {
        server.stop();
        Splash splash = start(Splash.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(app.getString(R.string.no_connection_to_server), text(splash, R.id.no_msg_tv));
        assertTrue(shown(splash, R.id.try_again_btn));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The replacement server reports the app's own version name, so pressing try again leads
        // straight to Login with no update dialog.
        server = new BackendServer(0, Constant.versionName);
        server.start();
        pointAt(server);
        click(splash, R.id.try_again_btn);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        next(Login.class);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aStalledServerLeavesTheSplashWaitingWithoutFreezing() throws Exception {
        try (ServerSocket stalled = stall()) {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
            // The no-connection message stays hidden, so a stall is not reported as a failure
            // within 1.5 s, and no screen is opened.
            assertFalse(shown(splash, R.id.no_msg_tv));
            assertEquals(null, shadowOf(app).getNextStartedActivity());
        }
    }
}
