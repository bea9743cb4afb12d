/*
 * Drives the app's entry screen: it checks connectivity, makes the user accept a bundled EULA
 * once, then either validates a stored token, repeats an earlier skip, or waits on the sign-in
 * form. All lasting state lives in PrivateLocalStorage (EULA flag, token, skipped flag, last
 * signed-in email), so each path reads and writes that store rather than fields of this class. Two
 * AsyncTasks do the network work off the UI thread: ValidateToken posts the stored token and
 * ValidateLogin posts the typed credentials, each in an X-Authorization header. Both block the
 * screen with a progress dialog, report failures through dialogs posted with runOnUiThread, and on
 * success open MainActivity and finish this activity.
 */
package com.mivolin.pickupplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Validator;
import com.cengalabs.flatui.FlatUI;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The Activity handling the EULA, sign in and token validation.
 */

public class AuthenticationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authentication);
        FlatUI.initDefaultValues(this);
        Theme.setStatusBarColor(this, getResources().getColor(R.color.color_dark_red));

        TextView txtAppName = (TextView) findViewById(R.id.txt_app_name);
        // The font file must be present under assets with exactly this name, since createFromAsset
        // loads it by that path.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "Flaemische Kanzleischrift.ttf");
        txtAppName.setTypeface(tf);

        // When isOnline returns false nothing else in onCreate runs. The EULA, stored token and
        // skip flag are not consulted, and the only way on is the Exit button.
        if (!PrivateLocalStorage.getInstance(this).isOnline()) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Network error")
                    .setContentText("This app requires an active network connection in order to operate.")
                    .setConfirmText("Exit")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            AuthenticationActivity.this.finish();
                            // finish alone only closes this activity; System.exit(0) also ends the
                            // process, so the app cannot keep running offline.
                            System.exit(0);
                        }
                    })
                    .show();
        } else {

            // Prefills the email field from the last successful sign-in so a returning user only
            // types the password; onResume repeats this every time the screen comes back.
            if (PrivateLocalStorage.getInstance(this).getLastAuthEmail() != null) {
                EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
                String lastEmail = PrivateLocalStorage.getInstance(this).getLastAuthEmail();
                txtEmail.setText(lastEmail);
            }

            Theme.setStatusBarColor(this, getResources().getColor(R.color.color_dark_red));

            // The EULA gate comes first. Only after acceptance is a stored token validated or a
            // previous skip repeated. With an accepted EULA, no token and no skip flag, the
            // sign-in form simply stays on screen.
            if (PrivateLocalStorage.getInstance(this).isEulaAccepted()) {
                if (PrivateLocalStorage.getInstance(this).hasToken()) {
                    ValidateToken vt = new ValidateToken();
                    vt.execute(PrivateLocalStorage.getInstance(this).getToken());
                } else {
                    if (PrivateLocalStorage.getInstance(this).isAuthenticationSkipped()) {
                        // The View argument is unused by skipAuthentication, so null is passed
                        // when the skip is replayed automatically.
                        skipAuthentication(null);
                    }
                }
            } else {
                // onCreate already runs on the UI thread, so runOnUiThread executes this Runnable
                // at once rather than queueing it. Dialogs must be built on that thread either
                // way.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        InputStream is = null;
                        String eulaText = null;
                        try {
                            is = getAssets().open("EULA.txt");
                            if (is != null) {
                                // The buffer is sized from available() and filled by a single read
                                // call; the bytes become the dialog text using the platform
                                // default charset.
                                int size = is.available();
                                byte[] buffer = new byte[size];
                                is.read(buffer);
                                eulaText = new String(buffer);
                            }
                        } catch (Exception e) {
                            // If the asset cannot be opened or read, eulaText stays null, so the
                            // EULA dialog below is skipped and this warning is the only way out:
                            // Ok finishes the activity.
                            new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("An unexpected error occurred. Press Ok to exit.")
                                    .setConfirmText("Ok")
                                    .showCancelButton(false)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                            AuthenticationActivity.this.finish();
                                        }
                                    })
                                    .show();
                        } finally {
                            // The stream is closed whether the read ends or throws.
                            if (is != null) {
                                // A failure while closing is ignored so it cannot replace the
                                // outcome of the read.
                                try {
                                    is.close();
                                } catch (Exception e) { }
                            }
                        }

                        // Only a successfully read text produces the EULA dialog; the null case
                        // was already handled by the warning above.
                        if (eulaText != null) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(AuthenticationActivity.this);
                            dialogBuilder.setTitle("EULA");
                            dialogBuilder.setMessage(eulaText);
                            dialogBuilder.setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Acceptance is stored at once, so later launches go straight
                                    // past the EULA.
                                    PrivateLocalStorage.getInstance(AuthenticationActivity.this).setEulaAccepted(true);

                                    // After agreeing, a stored token is validated right away.
                                    // Unlike the startup path, the skipped flag is not checked
                                    // here, so without a token the user stays on the sign-in form.
                                    if (PrivateLocalStorage.getInstance(AuthenticationActivity.this).hasToken()) {
                                        ValidateToken vt = new ValidateToken();
                                        vt.execute(PrivateLocalStorage.getInstance(AuthenticationActivity.this).getToken());
                                    }
                                }
                            });
                            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Declining stores false and closes the activity, so the EULA
                                    // is shown again on the next launch.
                                    PrivateLocalStorage.getInstance(AuthenticationActivity.this).setEulaAccepted(false);
                                    AuthenticationActivity.this.finish();
                                }
                            });
                            // Dismissing the dialog with Back or an outside touch counts as
                            // declining and has the same effect as Cancel.
                            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    PrivateLocalStorage.getInstance(AuthenticationActivity.this).setEulaAccepted(false);
                                    AuthenticationActivity.this.finish();
                                }
                            });
                            AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen, for example coming back from
        // RegisterActivity or from MainActivity after a skip, refreshing the field from the stored
        // email.
        if (PrivateLocalStorage.getInstance(AuthenticationActivity.this).getLastAuthEmail() != null) {
            EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
            String lastEmail = PrivateLocalStorage.getInstance(AuthenticationActivity.this).getLastAuthEmail();
            txtEmail.setText(lastEmail);
        }
    }

    /**
     * Called when pressed Sign in button. Checks if username and password entered are valid
     * and if so checks for API authentication for those entries credentials using
     * ValidateLogin AsyncTask instance
     *
     * @param view
     */
    public void signIn(View view) {
        EditText email = (EditText) findViewById(R.id.txtEmail);
        EditText password = (EditText) findViewById(R.id.txtPassword);
        // Both fields must pass Validator before any request is made. Failing input gets the same
        // message as a server-side mismatch, and no network call happens.
        if (Validator.isValidEmail(email.getText().toString()) && Validator.isValidPassword(password.getText().toString())) {
            String loginInfo = email.getText() + ":" + password.getText();
            ValidateLogin vl = new ValidateLogin();
            vl.execute(loginInfo);
        } else {
            new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Authentication failed")
                    .setContentText("Email and password combination does not match!")
                    .show();
        }
    }

    /**
     * Called when pressed Forgot password button.
     *
     * @param view
     */
    public void forgotPassword(View view) {
        // Only shows information; nothing is sent and no stored state changes.
        new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("Forgot Password?")
                .setContentText("Due to maintenance we currently do not support changing passwords. However, you could send us a mail at support@mail.example with a new password, so we can change it for you.\n\nWARNING: Please make sure that you use a password that you don't use anywhere else.")
                .show();
    }

    /**
     * Continues to the main activity without actually logging in the user.
     *
     * @param view
     */
    public void skipAuthentication(View view) {
        // The flag is persisted, so the next launch with an accepted EULA and no token skips
        // sign-in automatically. This activity is not finished, so Back from MainActivity returns
        // here.
        PrivateLocalStorage.getInstance(this).setAuthenticationSkipped(true);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Redirects to the registration page.
     *
     * @param view
     */
    public void createAccount(View view) {
        // This activity stays on the back stack, and onResume refreshes the email field when the
        // user returns.
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Checks if the stored token is valid for use against the API.
     * If it is not, the token is removed from local storage.
     */
    private class ValidateToken extends AsyncTask<String, Void, String> {
        /**
         * Set in onPreExecute and dismissed in onPostExecute; the null check there covers an
         * onPostExecute that runs without the dialog having been created.
         */
        private SweetAlertDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            progress.getProgressHelper().setBarColor(getResources().getColor(R.color.color_light_red));
            progress.setTitleText("Authenticating...");
            // Not cancelable, so the user cannot reach the form or start a second request while
            // the token check is running.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... token) {
            HttpURLConnection conn = null;
            InputStream is = null;
            String json = null;
            try {
                // Sends a POST with no body; the stored token travels only in the X-Authorization
                // header.
                URL url = new URL(Config.API2_URL_TOKEN_AUTH);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Connect timeout is 5000 ms and read timeout 10000 ms, so an unreachable server
                // fails within seconds and falls into the catch below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("X-Authorization", token[0]);
                // Only HTTP 200 yields a body to parse. Every other status removes the token and
                // shows the server's reason phrase.
                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        is = new BufferedInputStream(conn.getInputStream(), 8192);
                        try {
                            // The whole response body is read as UTF-8 text. If reading fails,
                            // json stays null, the token is dropped and the user sees the
                            // logged-out warning.
                            json = IOUtils.toString(is, "UTF-8");
                        } catch (Exception e) {
                            PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                            // Dialogs cannot be created on the background thread, so each failure
                            // message is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
                                            .setTitleText("You have been logged out")
                                            .setContentText("It seems like our server is currently under heavy load and did not receive your authentication token. For security reasons, you will unfortunately have to login again.")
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
                        break;
                    default:
                        // A rejected token is deleted, so the next launch shows the sign-in form
                        // instead of retrying the same token.
                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                        // Read here on the background thread and copied into a final local so the
                        // UI Runnable can use it.
                        final String responseMessage = conn.getResponseMessage();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Authentication failed")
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
            } catch (Exception e) {
                // Any exception, including a timeout, bad URL or failed connection, also deletes
                // the token, so a network failure forces a fresh sign-in.
                PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText("You have been logged out")
                                .setContentText("It seems like our server is currently under heavy load and did not receive your authentication token. For security reasons, you will unfortunately have to login again.")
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
            } finally {
                // The connection and the stream are released on every path; errors while releasing
                // are swallowed so they cannot mask the result.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            // Non-null only when the server answered 200 and the body was read completely; every
            // other path returns null after a dialog has already been queued.
            return json;
        }

        @Override
        protected void onPostExecute(String json) {

            if (progress != null) {
                progress.cancel();
            }

            boolean error = false;
            // A null result needs no action here because the background step has already removed
            // the token and queued its own dialog.
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    // A 200 HTTP response is not enough: the JSON body must also contain a numeric
                    // status equal to 200. Missing or non-numeric status throws and is treated as
                    // an error.
                    if (obj.getInt("status") == HttpURLConnection.HTTP_OK) {
                        // Clearing the skip flag keeps a later launch from bypassing the token
                        // check.
                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).setAuthenticationSkipped(false);
                        Intent intent = new Intent(AuthenticationActivity.this, MainActivity.class);
                        startActivity(intent);
                        AuthenticationActivity.this.finish();
                    } else {
                        error = true;
                    }
                } catch (Exception e) {
                    error = true;
                }
                // A bad body or a status other than 200 removes the token. Confirming the dialog
                // closes the activity, so the user must relaunch to reach the sign-in form.
                if (error) {
                    PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                    new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Authentication failed")
                            .setContentText("Your authentication token is not valid or has expired. Please re-authenticate in order to generate a new token.")
                            .setConfirmText("Ok")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    AuthenticationActivity.this.finish();
                                }
                            })
                            .show();

                }
            }
        }
    }

    /**
     * A class containing the AsyncTask used to make a call to the API login resource which validates any user credentials
     * provided against the ones present in the API system.
     */
    private class ValidateLogin extends AsyncTask<String, Void, String> {
        /**
         * Same role as in ValidateToken: it blocks input while the login request is running and is
         * dismissed when the result arrives.
         */
        private SweetAlertDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            progress.getProgressHelper().setBarColor(getResources().getColor(R.color.color_light_red));
            progress.setTitleText("Authenticating...");
            progress.setCancelable(false);
            progress.show();
        }

        @Override

        protected String doInBackground(String... credentials) {
            HttpURLConnection conn = null;
            InputStream is = null;
            String json = null;
            try {
                // POSTs to the login endpoint with the same timeouts and buffering as the token
                // check.
                URL url = new URL(Config.API2_URL_LOGIN);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                // The raw email:password string from signIn is the only credential sent; the
                // request has no body.
                conn.setRequestProperty("X-Authorization", credentials[0]);
                switch (conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        is = new BufferedInputStream(conn.getInputStream(), 8192);
                        try {
                            // A failed body read leaves json null; the posted dialog then removes
                            // any stored token and finishes the activity once confirmed.
                            json = IOUtils.toString(is, "UTF-8");
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText("Oops...")
                                            .setContentText("It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
                                            .setConfirmText("Ok")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.cancel();
                                                    PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                                                    AuthenticationActivity.this.finish();
                                                }
                                            })
                                            .show();
                                }
                            });
                        }
                        break;
                    default:
                        // For a non-200 answer, the server's reason phrase becomes the dialog
                        // text. Confirming removes any stored token but keeps the activity open,
                        // so the user can try again.
                        final String responseMessage = conn.getResponseMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Authentication failed")
                                        .setContentText(responseMessage)
                                        .setConfirmText("Ok")
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.cancel();
                                                PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                                            }
                                        })
                                        .show();
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                // Network or I/O failures end in a dialog whose confirmation removes the token and
                // closes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
                                .setConfirmText("Ok")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                                        AuthenticationActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                });
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }

            // Non-null only after a 200 response whose body was fully read; otherwise a dialog is
            // already on its way.
            return json;
        }

        @Override
        protected void onPostExecute(String json) {

            if (progress != null) {
                progress.cancel();
            }

            String content = null;
            boolean error = false;
            if (json != null) {
                try {
                    // The token must be a string under the key content. getString throws when the
                    // key is absent, which the catch turns into the generic error; an empty string
                    // is rejected explicitly.
                    JSONObject obj = new JSONObject(json);
                    content = obj.getString("content");
                    if (content == null || content.equals("")) {
                        error = true;
                    } else {
                        // Any old token is removed before the new one is saved, so exactly the
                        // freshly issued token remains stored.
                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).removeToken();
                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).saveToken(content);
                        EditText email = (EditText) AuthenticationActivity.this.findViewById(R.id.txtEmail);
                        // The email is read from the field at this moment, so whatever is in the
                        // box when the response arrives becomes the prefill for the next launch.
                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).setLastAuthEmail(email.getText().toString());
                        // Clearing the skip flag makes later launches validate the saved token
                        // instead of skipping.
                        PrivateLocalStorage.getInstance(AuthenticationActivity.this).setAuthenticationSkipped(false);
                        Intent intent = new Intent(AuthenticationActivity.this, MainActivity.class);
                        startActivity(intent);
                        AuthenticationActivity.this.finish();
                    }
                } catch (Exception e) {
                    error = true;
                }
                // A malformed or empty response shows a generic error but leaves the activity open
                // and the stored state unchanged, so the user can simply press Sign in again.
                if (error) {
                    new SweetAlertDialog(AuthenticationActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Authentication failed")
                            .setContentText("An unexpected error occurred. Please try again later.")
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();
                }
            }
        }
    }
}
