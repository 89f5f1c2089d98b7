package com.solvitix.karayab.services;

import android.os.AsyncTask;

import com.solvitix.karayab.Constant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One call to the server, shared by every service: sends the form fields given as name, value
 * pairs, sets Constant.responseCode to the HTTP status and returns the body, the error body too,
 * or "" when the server can't be reached.
 */
public class serverRequest extends AsyncTask<String, Void, String> {
    String method, path;
    Object[] form;
    /**
     * This call's own status, so onPostExecute can restore it after other calls overwrite the
     * shared Constant.responseCode.
     */
    int code;
    /**
     * Null after a plain execute(). Then onPostExecute leaves Constant.responseCode as it is.
     */
    Answer answer;

    /** What a screen does with the body, on the UI thread. */
    public interface Answer {
        void got(String serverResult);
    }

    public serverRequest(String method, String path, Object... form) {
        this.method = method;
        this.path = path;
        this.form = form;
    }

    /**
     * Runs the call in the background, then hands the body to answer on the UI thread, with
     * Constant.responseCode set back to this call's status, which a later call may have changed.
     */
    public void execute(Answer answer) {
        this.answer = answer;
        // An AsyncTask runs only once, and a second execute throws IllegalStateException, so each
        // call needs a new instance.
        execute();
    }

    @Override
    protected void onPostExecute(String result) {
        if (answer != null) {
            Constant.responseCode = code;
            answer.got(result);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // path is appended as is, so baseUrl must end with "/" and path must not start with
            // one.
            HttpURLConnection connection = (HttpURLConnection) new URL(Constant.baseUrl + path).openConnection();
            // A server that accepts the connection and never answers ends in status 0 and "" after
            // the 15 s read timeout.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            if (Constant.token != null && !Constant.token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + Constant.token);
            }
            if (form.length != 0) {
                StringBuilder body = new StringBuilder();
                // The form alternates names and values. An odd length throws here and ends as
                // status 0. For example, the value "a b&c" is sent as "a+b%26c".
                for (int i = 0; i < form.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(form[i + 1]), "UTF-8"));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above return the server's error body, for example a 400 with
            // code 805. The error stream can be null when there is no body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    result.write(buffer, 0, n);
                }
                in.close();
            }
            Constant.responseCode = code = status;
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure looks the same to callers: no connection, a timeout or a bad URL all
            // give status 0 and "".
            Constant.responseCode = code = 0;
            return "";
        }
    }
}
