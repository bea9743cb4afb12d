/*
 * Runs one HTTP request off the UI thread and hands a 200 answer, parsed as JSON, to the
 * subclass's onSuccess. onPreExecute shows a progress dialog that can't be dismissed.
 * doInBackground builds the address with link(params), adds the stored token and any body, and
 * reads the answer. Any non-200 code or exception shows an error dialog instead and returns null.
 * onPostExecute closes the progress dialog and calls onSuccess only for a non-null answer; an
 * exception thrown there becomes a generic error dialog.
 */
package com.mivolin.pickupplus.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.utils.PrivateLocalStorage;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * One request of the details, comments and profile screens, made like the other tasks: a progress
 * dialog, the stored token in X-Authorization, the JSON body if any, the server's reason phrase
 * on a refusal and the heavy-load message on an exception. onSuccess gets the answer of a 200.
 */
public abstract class ApiRequestTask extends AsyncTask<String, Void, JSONObject> {

    /**
     * Protected so that subclasses and their callbacks can build views and dialogs on it.
     */
    protected Activity activity;
    private String method;
    private String link;
    private JSONObject body;
    private String errorTitle;
    private int barColor;
    private SweetAlertDialog progress;

    /**
     * A null body means nothing is written and only the method and address are sent; a null link
     * must be supplied by an override of link().
     */
    public ApiRequestTask(Activity activity, String method, String link, JSONObject body, String errorTitle, int barColor) {
        this.activity = activity;
        this.method = method;
        this.link = link;
        this.body = body;
        this.errorTitle = errorTitle;
        this.barColor = barColor;
    }

    /**
     * Runs on the UI thread from onPostExecute, so it may touch views; anything it throws is
     * caught there.
     */
    protected abstract void onSuccess(JSONObject answer) throws Exception;

    /**
     * The address to ask; a task that builds it from its parameters overrides this.
     */
    protected String link(String... params) {
        return link;
    }

    @Override
    protected void onPreExecute() {
        // Not cancelable, so the dialog stays until onPostExecute closes it.
        progress = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        progress.getProgressHelper().setBarColor(barColor);
        progress.setTitleText("Loading...");
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // link(params) runs inside the try, so a bad address or parameter also ends in the
            // heavy-load message.
            conn = (HttpURLConnection) new URL(link(params)).openConnection();
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            // A connect past 5 seconds or a read past 10 throws, and that too ends in the
            // heavy-load message.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // The header is sent only when a token is stored; without one the server sees an
            // anonymous request.
            if (PrivateLocalStorage.getInstance(activity).hasToken()) {
                conn.setRequestProperty("X-Authorization", PrivateLocalStorage.getInstance(activity).getToken());
            }
            // The body must be written and closed before getResponseCode, which sends the request
            // and waits for the answer.
            if (body != null) {
                conn.setDoOutput(true);
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                wr.write(body.toString());
                wr.flush();
                wr.close();
            }
            // Only 200 counts as success; for example, a 201 or 204 goes to the error dialog with
            // its reason phrase.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(conn.getInputStream(), 8192);
                return new JSONObject(IOUtils.toString(in, "UTF-8"));
            }
            // showError posts its dialog to the UI thread because this runs on the background
            // thread.
            showError(errorTitle, conn.getResponseMessage());
        } catch (Exception e) {
            showError("Oops...", "It seems like our server is under heavy load. Please try again later and thank you for your understanding.");
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) { }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) { }
            }
        }
        // Reached after any error dialog; the null answer keeps onPostExecute from calling
        // onSuccess.
        return null;
    }

    private void showError(final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText(title)
                        .setContentText(message)
                        .setConfirmText("Ok")
                        .show();
            }
        });
    }

    @Override
    protected void onPostExecute(JSONObject answer) {
        // The progress dialog closes on every outcome, before any success handling.
        if (progress != null) {
            progress.cancel();
        }
        if (answer != null) {
            try {
                onSuccess(answer);
            } catch (Exception e) {
                // Covers missing keys or wrong types while onSuccess reads the answer, under the
                // task's own error title.
                showError(errorTitle, "An unexpected error occurred. Please try again later.");
            }
        }
    }
}
