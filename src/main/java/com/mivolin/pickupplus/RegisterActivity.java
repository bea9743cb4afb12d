/*
 * Collects sign-up details from a form, validates them on the UI thread, and posts them as a JSON
 * body to a registration endpoint from a background AsyncTask. registerAccount reads the fields in
 * a fixed order and passes them to RegisterAccount.execute, whose doInBackground maps each
 * position to a JSON key, so the two orders must stay aligned. The date picker writes the
 * birthdate into a display TextView using the shared dateFormatter, which onCreate must set before
 * showDatePicker is used. Validation, HTTP and parsing failures are each reported in a
 * SweetAlertDialog. A response that parses as JSON clears the stored token, records the email as a
 * registration and ends the activity.
 */
package com.mivolin.pickupplus;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.exceptions.CustomException;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;
import com.mivolin.pickupplus.utils.Validator;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * The button handlers registerAccount, btnBack and showDatePicker each take a single View, which
 * is the signature Android needs for handlers named in a layout's onClick attribute.
 */
public class RegisterActivity extends Activity {

    /**
     * Each call to showDatePicker builds a new picker and stores it here, replacing the previous
     * one.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Produces the yyyy-MM-dd text shown in the birthdate display, which is also the exact text
     * sent as dob. The fixed US locale keeps that output independent of the device's language
     * settings.
     */
    private SimpleDateFormat dateFormatter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Check for an active internet connection
        if(!PrivateLocalStorage.getInstance(this).isOnline()){
            // The warning does not stop onCreate: the rest of the setup below still runs, and the
            // activity only ends when the user taps Exit.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Network error")
                    .setContentText("This app requires an active network connection in order to operate.")
                    .setConfirmText("Exit")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();

                            // Finish this activity
                            RegisterActivity.this.finish();
                            // After finish, System.exit(0) terminates the whole process rather
                            // than only this screen.
                            System.exit(0);
                        }
                    })
                    .show();
        }

        // Check whether this device may still register accounts
        if(!PrivateLocalStorage.getInstance(this).canRegister()){
            // This check runs whatever the network check decided, so with no connection and no
            // registrations left both dialogs are shown. The limit is decided inside canRegister;
            // this code only reacts to its result.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Restricted access")
                    .setContentText("You have reached the registration limit (max. 3 accounts per device). In order to prevent spam we only allow three registrations per device.")
                    .setConfirmText("Ok")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();

                            // Finish this activity
                            RegisterActivity.this.finish();
                        }
                    })
                    .show();
        }

        // Set custom color fields
        int colActionBar = getResources().getColor(R.color.color_light_red_flat);

        // Set action bar color and status bar color
        Theme.setHeaderColors(this, Utils.getInstance(this).darker(colActionBar, 0.8f), colActionBar);

        // Set Locale to widely-used locale: US english
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    /**
     * Checks the form in a fixed order and stops at the first rule that fails, because each rule
     * throws a CustomException whose message goes straight into the warning dialog. A
     * RegisterAccount task starts only when every check passes. For example, an empty lastname is
     * reported even when the email is also invalid, because the lastname check runs first.
     */
    public void registerAccount(View v){
        // Get UI elements
        EditText txtFirstname = (EditText) findViewById(R.id.txtFirstname),
                txtLastname = (EditText) findViewById(R.id.txtLastname),
                txtNickname = (EditText) findViewById(R.id.txtNickname),
                txtEmail = (EditText) findViewById(R.id.txtEmail),
                txtPassword = (EditText) findViewById(R.id.txtPassword),
                txtPasswordConfirmation = (EditText) findViewById(R.id.txtPasswordConfirmation),
                txtBiography = (EditText) findViewById(R.id.txtBiography);

        // In this code the birthdate display is written only by the date picker, and the check
        // below treats its text as unset while it reads "-".
        TextView txtBirthdate = (TextView) findViewById(R.id.txtBirthdateDisplay);

        // CustomException carries a message meant for the user. Any other exception, such as a
        // NullPointerException from a view that findViewById did not find, falls through to the
        // generic message below.
        try {
            // Check firstname
            if(txtFirstname.getText().toString().equals(""))
                throw new CustomException("The firstname field may not be left empty!");
            // Check lastname
            if(txtLastname.getText().toString().equals(""))
                throw new CustomException("The lastname field may not be left empty!");
            // Check nickname
            if(txtNickname.getText().toString().equals(""))
                throw new CustomException("The nickname field may not be left empty!");
            // Counts the raw characters without trimming, so "abc" (3) fails and "abcd" (4)
            // passes. The empty check above runs first so that an empty nickname gets its own
            // message.
            if(txtNickname.getText().toString().length() < 4)
                throw new CustomException("A nickname requires a minimum of 4 characters!");

            // Check email
            if(txtEmail.getText().toString().equals(""))
                throw new CustomException("The email field may not be left empty!");
            // What counts as a valid address is decided by Validator.isValidEmail. The empty check
            // above only gives an empty field its own message.
            if(!Validator.isValidEmail(txtEmail.getText().toString()))
                throw new CustomException("Email is not valid!");

            // Check password vs. password confirmation
            if(txtPassword.getText().toString().equals(""))
                throw new CustomException("The password field may not be left empty!");
            // Validator.isValidPassword decides the rule, and this message describes it to the
            // user as a six-character minimum.
            if(!Validator.isValidPassword(txtPassword.getText().toString()))
                throw new CustomException("The password requires a minimum of 6 characters.");
            if(!Validator.isValidPassword(txtPasswordConfirmation.getText().toString()))
                throw new CustomException("The confirmed password does not match the actual password!");
            // equals makes the match exact and case-sensitive.
            if(!txtPassword.getText().toString().equals(txtPasswordConfirmation.getText().toString()))
                throw new CustomException("The confirmed password does not match the actual password!");

            // Check birthdate existence
            if(txtBirthdate.getText().toString().equals("-"))
                throw new CustomException("Please select your birthdate!");

            // Create a new register thread
            RegisterAccount ra = new RegisterAccount();
            // The argument order is the contract with doInBackground, which reads params[0] to
            // params[6] by position: firstname, lastname, birthdate, email, password, nickname,
            // biography. Reordering these arguments without changing the JSON mapping would send
            // values under the wrong keys. The biography is not validated and may be empty.
            ra.execute(txtFirstname.getText().toString(),
                    txtLastname.getText().toString(),
                    txtBirthdate.getText().toString(),
                    txtEmail.getText().toString(),
                    txtPassword.getText().toString(),
                    txtNickname.getText().toString(),
                    txtBiography.getText().toString());
        } catch (CustomException ex){
            // Shows the validation message unchanged. The form keeps its contents, so the user
            // only has to correct the reported field.
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Registration failed")
                    .setContentText(ex.getMessage())
                    .setConfirmText("Recover")
                    .show();
        } catch (Exception ex){
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Registration failed")
                    .setContentText("An unexpected error occurred. Please check the required fields and try again.")
                    .setConfirmText("Recover")
                    .show();
        }
    }

    /**
     * Leaves the screen, and nothing typed into the form is kept.
     */
    public void btnBack(View v){
        finish();
    }

    /**
     * Opens a picker that starts on today's date. Each confirmation overwrites the birthdate
     * display, so choosing a date again replaces the earlier choice.
     */
    public void showDatePicker(View v){
        // Retrieve calendar instance of current date
        Calendar newCalendar = Calendar.getInstance();

        // Create new date picker dialog with light theme
        datePickerDialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based, as Calendar expects, so picking 5 January 2000
                // arrives as (2000, 0, 5) and is formatted below as 2000-01-05.
                newDate.set(year, monthOfYear, dayOfMonth);
                TextView txtBirthdate = (TextView) findViewById(R.id.txtBirthdateDisplay);
                // This text is exactly what registerAccount later sends as dob, and once it is set
                // the display no longer reads the "-" that the birthdate check rejects.
                txtBirthdate.setText(dateFormatter.format(newDate.getTime()));
            }
        },newCalendar.get(Calendar.YEAR),newCalendar.get(Calendar.MONTH),newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set custom title for date picker
        datePickerDialog.setTitle("Please select your date of birth");

        // Show date picker
        datePickerDialog.show();
    }

    // AsyncTask to register a new account
    private class RegisterAccount extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute and cancelled in onPostExecute. It is not cancelable, so the
         * user cannot dismiss it while the request runs.
         */
        private SweetAlertDialog progress;

        /**
         * Runs on the UI thread before doInBackground starts, so the progress dialog stays visible
         * for the whole request.
         */
        @Override
        protected void onPreExecute(){
            progress = new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            progress.getProgressHelper().setBarColor(getResources().getColor(R.color.color_light_red));
            progress.setTitleText("Registering account...");
            progress.setCancelable(false);
            progress.show();
        }

        /**
         * Runs off the UI thread, so every dialog shown here is posted through runOnUiThread. It
         * returns the response body only when the status is 200 and the body is read in full. A
         * non-200 status or any exception returns null, and in those cases the error dialog has
         * already been posted, leaving onPostExecute only to hide the progress dialog.
         */
        @Override
        protected String doInBackground(String... params){
            HttpURLConnection conn = null;
            InputStream in = null;
            String responseString = null;

            try {
                // Initialize the URL, connection and post data type
                URL url = new URL(Config.API2_URL_REGISTER);
                // openConnection does not contact the server yet; the connection is made when the
                // output stream is requested below.
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Waits at most 5000 ms to connect and 10000 ms between reads. Exceeding either
                // limit throws into the catch block below, which shows the server-load dialog.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                // Write JSON
                conn.setDoOutput(true);
                // setDoOutput must come before getOutputStream so that the request carries a body.
                // The body is written as UTF-8, so non-ASCII names and biographies keep their
                // characters.
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

                // Create new JSON Object
                JSONObject jsonParams = new JSONObject();
                // Keys and positions must match the execute call in registerAccount. For example,
                // params[2] holds the yyyy-MM-dd birthdate and is sent as dob.
                jsonParams.put("firstname", params[0]);
                jsonParams.put("lastname", params[1]);
                jsonParams.put("dob", params[2]);
                jsonParams.put("email", params[3]);
                jsonParams.put("password", params[4]);
                jsonParams.put("nickname", params[5]);
                jsonParams.put("biography", params[6]);

                // Write JSONObject to data stream
                wr.write(jsonParams.toString());

                // Close the writer
                wr.flush();
                // The body must be complete before getResponseCode, which finishes the request and
                // blocks until the server replies.
                wr.close();

                // From here on response is retrieved
                switch (conn.getResponseCode()) {
                    // Only 200 counts as success. Any other status, including other 2xx codes such
                    // as 201, takes the default branch.
                    case HttpURLConnection.HTTP_OK:
                        break;
                    default:
                        // Retrieve error message and write to UI thread
                        final String responseMessage = conn.getResponseMessage();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Registration failed")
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

                        // Abort without a response
                        return responseString;
                }

                // Open an afferent data input stream from server
                in = new BufferedInputStream(conn.getInputStream(), 8192);

                // Convert the input stream to a string
                responseString = IOUtils.toString(in, "UTF-8");
            } catch(final Exception ex){
                // Connection or read failure: inform the user on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("Oops...")
                                .setContentText("It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
                                .setConfirmText("Ok")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();

                                        // Return to the previous activity
                                        RegisterActivity.this.finish();
                                    }
                                })
                                .show();
                    }
                });
            } finally {
                // disconnect from server
                if(conn != null) try { conn.disconnect(); } catch (Exception ex){}
                // Each cleanup step catches its own exception, so a failing disconnect cannot skip
                // closing the stream or change the value about to be returned.
                if(in != null) try { in.close(); } catch (Exception ex){}
            }

            return responseString;
        }

        /**
         * Runs on the UI thread with the value returned by doInBackground. A null value means an
         * error dialog was already posted, so nothing beyond hiding the progress dialog happens. A
         * non-null body only has to parse as a JSON object to count as success, and its contents
         * are not read. For example, a 200 reply of {} is treated as success, while a 200 reply of
         * plain text fails parsing and shows the generic error.
         */
        @Override
        protected void onPostExecute(String json){
            // Hide progress bar
            if(progress != null){
                progress.cancel();
            }

            // Data arrival. If we cast everything to JSONObject we have done the trick
            if(json != null)
                try {
                    // Cast response to JSONObject. The purpose is not to retrieve the value
                    // but to assert that this is a valid JSON object. Otherwise a fatal
                    // error has occurred and we have to abort here.
                    JSONObject response = new JSONObject(json);

                    // Destroy the stored token
                    PrivateLocalStorage.getInstance(RegisterActivity.this).removeToken();

                    // Write to private storage
                    EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
                    // The email is read from the form again rather than passed through the task.
                    // It is stored in the same PrivateLocalStorage whose canRegister result is
                    // checked in onCreate.
                    PrivateLocalStorage.getInstance(RegisterActivity.this).addRegistration(txtEmail.getText().toString());

                    // Confirm registration and advise user to proceed with logging in
                    new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText("Account registered")
                            .setContentText("Thanks for registering. You can now proceed to login. Press OK to go to the authentication page.")
                            .setConfirmText("OK")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();

                                    // End self
                                    RegisterActivity.this.finish();
                                }
                            })
                            .show();
                } catch(Exception ex){
                    // Reached when the body is not a JSON object or a later step throws.
                    // Confirming this dialog ends the activity, just as confirming the success
                    // dialog does.
                    new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Registration failed")
                            .setContentText("An unexpected error occurred. Please try again later.")
                            .setConfirmText("Ok")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();

                                    // Return to the previous activity
                                    RegisterActivity.this.finish();
                                }
                            })
                            .show();
                }
        }
    }
}
