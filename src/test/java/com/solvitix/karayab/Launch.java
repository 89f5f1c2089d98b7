/*
 * Starts the app the way the launcher would and shows where it lands. It resolves the activity
 * that answers this package's launcher intent and builds it through Robolectric. The main looper
 * then runs in 100 ms steps until that screen finishes. If the screen started another activity,
 * that one is built in its place. The test prints the visible texts of the showing dialog, or else
 * of the activity, and draws that view tree into a PNG. NATIVE graphics mode is what lets draw
 * produce real pixels.
 */
package com.solvitix.karayab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens the launcher activity as the launcher does, runs the main looper until the next
 * screen is up, prints that screen's texts and saves its picture as target/launch.png. Needs the
 * stand-in server (README). Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match, and it throws if no activity in this package answers the
        // launcher intent.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        // asSubclass throws ClassCastException if the resolved class is not an Activity. setup()
        // drives the activity through create, start and resume so it is visible.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        // At most 30 rounds of 100 ms, which is 3 s of looper time. The loop stops early once the
        // first screen has called finish.
        for (int i = 0; i < 30 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // This takes the first intent that was started; null means nothing was started, and the
        // launcher screen is kept.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            // The started intent must name its component, since its class name is read straight
            // from getComponent().
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // idle() only runs tasks that are already due and does not move the clock. The real 100 ms
        // sleeps, about 2 s in all, give other threads time to post their results to the looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The latest dialog may already be dismissed, so it is used only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (root == screen.getWindow().getDecorView() ? "" : " (dialog)"));
        print(root);

        // createBitmap throws if the root has zero width or height, so the root must already be
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The second draw paints over the first after a second of looper time. The saved picture
        // therefore shows the view after the work due in that second has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/launch.png");
    }

    /**
     * Walks the tree depth first and skips any view that is not shown, which also skips hidden
     * subtrees. A TextView, including buttons and edit fields, prints its text, or its hint when
     * the text is empty, and is not descended into. A view where both are empty prints nothing.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
