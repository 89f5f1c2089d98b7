/*
 * AsyncTask used only for its onPreExecute hook: executing it shows a loading dialog that cannot
 * be cancelled and stores it in the static dialog field. doInBackground and onPostExecute do
 * nothing, so no code here ever closes the dialog.
 */
package com.solvitix.karayab;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;

import java.util.Objects;

public class progressLoading extends AsyncTask<String, Void, String> {
    Context context;

    public progressLoading(Context context) {
        this.context = context;
    }

    /**
     * The field is static, so each execute overwrites it with the newest dialog.
     */
    public static Dialog dialog;

    @Override
    protected String doInBackground(String... strings) {
        return null;
    }

    @Override
    protected void onPreExecute() {
        dialog = new Dialog(context, R.style.TransparentProgressDialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to be called before setContentView, so the title bar is removed
        // first.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_progress_layout);
        dialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
