/*
 * Decides the first screen after launch. onCreate starts checkVersion, which runs version_GET in
 * the background. Its callback hands the reply to updateAvailable, which either reports a
 * differing server version or shows the no-connection message and try-again button. If an update
 * is offered, the user either opens the download page or declines and goes on to loginValidate.
 * loginValidate reads the saved login flag and, after a short pause, opens Main or Login and
 * closes the splash. serverResult and serverDisconnected are written by each check and read by the
 * callback.
 */
package com.solvitix.karayab.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvitix.karayab.Constant;
import com.solvitix.karayab.Karayab;
import com.solvitix.karayab.R;
import com.solvitix.karayab.services.version_GET;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    /**
     * Filled from preferences in loginValidate just before the delayed navigation reads it.
     */
    boolean login;
    TextView no_msg_tv;
    Button try_again_btn;
    SharedPreferences localData;
    /**
     * Raw body of the latest version reply; updateAvailable parses it as a JSON object.
     */
    String serverResult;
    AlertDialog dialog;
    /**
     * Set by updateAvailable on every check. While true, the callback navigates nowhere, so only
     * the try-again button moves on.
     */
    boolean serverDisconnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        no_msg_tv = findViewById(R.id.no_msg_tv);
        try_again_btn = findViewById(R.id.try_again_btn);

        // The same preferences file holds the login flag, token and user id that loginValidate
        // reads.
        localData = getSharedPreferences("kara_y_Settings", MODE_PRIVATE);

        checkVersion();
        // Retrying goes on as the first check does: the update dialog, or Login or Main.
        try_again_btn.setOnClickListener(view -> checkVersion());
    }

    private void checkVersion() {
        // The version check runs in the background before any navigation; if the server is
        // unreachable, navigation waits for the try-again button.
        new version_GET().execute(result -> {
            // A user who left the splash while waiting gets no dialog and no next screen.
            if (isFinishing()) {
                return;
            }
            serverResult = result;
            // updateAvailable also updates the error views and serverDisconnected, so it must run
            // before those are checked.
            if (updateAvailable()) {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.do_update_t))
                        .setMessage(getString(R.string.do_update_q))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.yes_btn), (dialogInterface, i) -> {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app-download/")));
                            finish(); })
                        .setNegativeButton(getString(R.string.no_btn), (dialogInterface, i) ->
                                loginValidate()).show();
                // The message view is looked up after show(), because the dialog's views exist
                // only once it is shown.
                TextView messageText = dialog.findViewById(android.R.id.message);
                messageText.setTypeface(Karayab.kara_font);
            } else if (!serverDisconnected) {
                loginValidate();
            }
        });
    }

    /**
     * The 1500 ms delay keeps the splash on screen even when the check answers at once. A saved
     * login copies the token (default "") and user id (default 0) into Constant before Main
     * starts.
     */
    private void loginValidate() {
        login = localData.getBoolean("login", false);
        new Handler().postDelayed(() -> {
            if (login) {
                Constant.token = localData.getString("token", "");
                Constant.userId = localData.getInt("id", 0);
                startActivity(new Intent(this, Main.class));
            } else
                startActivity(new Intent(this, Login.class));
            // Finishing the splash in both branches keeps Back from returning to it.
            finish();
        }, 1500);
    }

    /**
     * Gives true only for a successful status with a parsable body whose "karayab" value differs
     * from Constant.versionName. A failed status, an empty body or unparsable JSON each show the
     * retry views, set serverDisconnected and give false.
     */
    private boolean updateAvailable() {
        String latestVersion = "";
        // Constant.responseCode is a shared static that is compared with Constant.success before
        // the body is read.
        if (Constant.responseCode == Constant.success) {
            if (serverResult.length() != 0) {
                try {
                    JSONObject jsonObject = new JSONObject(serverResult);
                    latestVersion = jsonObject.getString("karayab");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a readable version counts as no answer, not as an update.
                    no_msg_tv.setText(getString(R.string.no_connection_to_server));
                    no_msg_tv.setVisibility(View.VISIBLE);
                    try_again_btn.setVisibility(View.VISIBLE);
                    serverDisconnected = true;
                    return false;
                }
                serverDisconnected = false;
                // Plain string inequality, not an ordering: local "1.2" against server "1.3" gives
                // true, and so would "1.3" against "1.2".
                return !Constant.versionName.equals(latestVersion);
            } else {
                no_msg_tv.setText(getString(R.string.no_connection_to_server));
                no_msg_tv.setVisibility(View.VISIBLE);
                try_again_btn.setVisibility(View.VISIBLE);
                serverDisconnected = true;
                return false;
            }
        } else {
            no_msg_tv.setText(getString(R.string.no_connection_to_server));
            no_msg_tv.setVisibility(View.VISIBLE);
            try_again_btn.setVisibility(View.VISIBLE);
            serverDisconnected = true;
            return false;
        }
    }
}
