/*
 * Sends one log entry, made of a type, a trigger and a message, to a remote endpoint as a JSON
 * POST on a background thread, and reports the outcome in dialogs on the owning Activity. Each
 * call to log starts a new task. onPreExecute shows a progress dialog, doInBackground sends the
 * request and reads the reply, and onPostExecute closes the progress dialog and shows a success
 * dialog only when a response body was read. Failures show an error dialog from the worker thread
 * through runOnUiThread.
 */
package com.mivolin.pickupplus;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.utils.Config;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class DBLogger {

    /**
     * Every task uses this Activity to build its dialogs, look up resources and post work to the
     * UI thread.
     */
    private Activity parentActivity;

    public DBLogger(Activity parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * The arguments reach doInBackground as params[0], params[1] and params[2] in this order,
     * matching the JSON keys type, trigger and message. A new task is created on each call because
     * an AsyncTask instance can be executed only once.
     */
    public void log(String type, String trigger, String message) {
        DBLogTask dblTask = new DBLogTask();
        dblTask.execute(type, trigger, message);
    }

    /**
     * A value callers can pass as the type argument of log.
     */
    public static final String APP_ERROR = "APP_ERROR";

    /**
     * The task returns the raw response body on HTTP 200, or null for any other status or any
     * exception. onPostExecute relies on that null to decide whether to report success.
     */
    private class DBLogTask extends AsyncTask<String, Void, String> {

        private LinearLayout container;
        private SweetAlertDialog progress;

        @Override
        protected void onPreExecute() {
            // This runs on the UI thread before doInBackground. Because the dialog is not
            // cancelable, it stays up until onPostExecute cancels it.
            progress = new SweetAlertDialog(parentActivity, SweetAlertDialog.PROGRESS_TYPE);
            progress.getProgressHelper().setBarColor(parentActivity.getResources().getColor(R.color.color_light_red));
            progress.setTitleText("Reporting error...");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {

            HttpURLConnection con = null;
            InputStream is = null;
            String res = null;

            try {

                try {
                    // Defined URL  where to send data
                    URL url = new URL(Config.API2_URL_SAVE_LOG);

                    // Send POST data request
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    // A connect time over 5 seconds or a read time over 10 seconds throws, and the
                    // catch block below handles it.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(10000);
                    con.setRequestProperty("X-Authorization", "YOUR_API_KEY");

                    //  Sending data
                    con.setDoOutput(true);
                    // setDoOutput(true) has to be set before getOutputStream is called, and this
                    // call opens the connection.
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream ());
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("type", params[0]);
                    jsonParams.put("trigger", params[1]);
                    jsonParams.put("message", params[2]);
                    // The body is UTF-8 JSON such as
                    // {"type":"APP_ERROR","trigger":"...","message":"..."}.
                    wr.write(jsonParams.toString().getBytes("UTF-8"));
                    wr.flush();
                    wr.close();

                    // Only status 200 opens the response stream. Any other code, such as 201 or
                    // 500, leaves is null, so res stays null and no success dialog appears.
                    switch (con.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            is = new BufferedInputStream(con.getInputStream(), 8192);
                            break;
                        default:
                            // The message is read here on the worker thread and captured as final
                            // so the Runnable can use it.
                            final String responseMessage = con.getResponseMessage();
                            // Dialogs have to be created on the UI thread, so the error dialog is
                            // posted there from this background thread.
                            parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new SweetAlertDialog(parentActivity, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Error report failed")
                                            .setContentText(responseMessage)
                                            .setConfirmText("Ok")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.cancel();
                                                }
                                            })
                                            .show();
                                }
                            });
                            break;
                    }

                    if (is != null) {
                        // The whole body is read into one string. An empty body gives "", which is
                        // not null, so it still counts as success.
                        res = IOUtils.toString(is, "UTF-8");
                    }
                }
                catch (Exception e) {
                    // Any failure in the block above, whether a bad URL, a JSON error, a timeout
                    // or an I/O error, ends up here with res still null.
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new SweetAlertDialog(parentActivity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
            }
            finally {
                // Each cleanup call sits in its own try. A null con or is, left that way by an
                // early exception, throws only there and is ignored, and the other close still
                // runs.
                try { con.disconnect(); } catch (Exception e) {}
                try { is.close(); } catch (Exception e) {}
            }

            return res;
        }




        @Override
        protected void onPostExecute(String result) {

            // This runs on the UI thread whatever the outcome, so the progress dialog is always
            // closed.
            if (progress != null) {
                progress.cancel();
            }

            // A non-null result means the HTTP 200 body was read successfully.
            if (result != null) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(parentActivity, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText("Error report sent")
                                .setContentText("We have received your error report. We will look into it as soon as possible. Thanks for your support!")
                                .setConfirmText("Ok")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }
}
