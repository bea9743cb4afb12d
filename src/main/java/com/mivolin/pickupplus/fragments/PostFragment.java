/*
 * Lets a user with a stored token write a pickup line and submit it for one category, which the
 * caller passes in as arguments. The view setup first reads the category id, color and name into
 * fields. It then styles the header and button with that color and wires a watcher that counts
 * down from 250 characters, strips newlines and collapses double spaces while typing. A submit tap
 * checks the token, a 15-character minimum and the id, then starts a background task that posts
 * token, id and text as JSON and shows a progress, error or success dialog.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PostFragment extends Fragment{

    private Button btnSubmit;

    /**
     * Parsed with Color.parseColor for the header, button and progress bar, so it must be a color
     * string that method accepts.
     */
    private String categoryColor;
    private String categoryName;

    /**
     * Sent to the server as the category; submitPost sends nothing for any value of -1 or below,
     * and getInt yields 0 when the key is missing.
     */
    private int categoryId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The reads below need a non-null arguments Bundle from whoever creates this fragment.
        Bundle args = getArguments();

        //Get arguments
        categoryId = args.getInt("categoryId");
        categoryColor = args.getString("categoryColor");
        categoryName = args.getString("categoryName");

        //Prepare button listener
        btnSubmit = (Button) getView().findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });

        // Declared final so the watcher below can call setText and setSelection on it.
        final EditText txtPickupLine = (EditText) getView().findViewById(R.id.txt_pickup_line);

        //Add text change listener
        txtPickupLine.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counted in chars of the current text, so 240 chars show 10 and 262 chars show
                // -12; nothing here stops typing past 250.
                int remainingCharacters = 250 - s.length();

                TextView txtCharacters = (TextView) getView().findViewById(R.id.txt_characters);
                TextView txtCharactersDescription = (TextView) getView().findViewById(R.id.txt_characters_description);

                // Joining with "" turns the int into text; passing the int alone would make
                // setText look it up as a string resource id.
                txtCharacters.setText("" + remainingCharacters);

                // Zero counts as the limit reached, so at exactly 250 chars both labels already
                // turn light red.
                if(remainingCharacters <= 0) {
                    txtCharacters.setTextColor(getResources().getColor(R.color.color_light_red));
                    txtCharactersDescription.setTextColor(getResources().getColor(R.color.color_light_red));
                }else{

                    // Checking the current color first means the gray is only reapplied when
                    // coming back from red, not on each keystroke.
                    if(txtCharacters.getCurrentTextColor() != getResources().getColor(R.color.color_light_gray)) {
                        txtCharacters.setTextColor(getResources().getColor(R.color.color_light_gray));
                        txtCharactersDescription.setTextColor(getResources().getColor(R.color.color_light_gray));
                    }
                }

                // Walks backwards so that removing a newline never shifts a character that is
                // still to be checked. Each replace fires this watcher again, and that settles
                // once no newline is left. The nested pass can shorten the text further, so an
                // index past its end is skipped.
                for(int i = s.length(); i > 0; i--){
                    if(i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")){
                        s.replace(i-1, i, "");
                    }
                }

                // replaceAll replaces non-overlapping pairs in one pass, so three spaces become
                // two; the setText below fires this watcher again, which reduces them to one.
                String result = s.toString().replaceAll("  ", " ");
                // Text is only set back when it changed, since each setText fires this watcher
                // again and an unconditional call would never stop.
                if (!s.toString().equals(result)) {
                    txtPickupLine.setText(result);
                    // setText moves the cursor to the start, so it is put back at the end of the
                    // text, which the nested passes may have shortened further.
                    txtPickupLine.setSelection(txtPickupLine.length());

                    // Each nested pass that still finds a pair shows this toast again, so one edit
                    // can show it more than once.
                    Toast.makeText(getActivity(), "We do not allow two spaces after each other.", Toast.LENGTH_SHORT).show();
                 }
            }
        });

        //Apply category styling
        updateGraphics();

        //Show warning
        new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                .setTitleText("Rules")
                .setContentText("Please make sure that your pickup line is written in properly formatted English and contains no typos. Also make sure that you do not submit pickup lines that could offend other people.\n\nIf your pickup line does not meet these requirements, it will probably be deleted by our mods.")
                .setConfirmText("Ok")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Passes the header layout, a shade darkened by Utils with factor 0.9 and the category color
     * itself to Theme.setHeaderColors, then sets the title and button color. It reads btnSubmit
     * and the category fields, so it must run after onViewCreated has set them.
     */
    public void updateGraphics(){
        //Set header title and color
        int col = Color.parseColor(categoryColor);

        //Update status/nav bar
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(col, 0.9f), col);

        ((TextView) getView().findViewById(R.id.header_title)).setText("New " + categoryName + " Line");

        //Set button color
        btnSubmit.setBackgroundColor(Color.parseColor(categoryColor));
    }

    /**
     * Does nothing at all when no token is stored. The length is read after the watcher's cleanup,
     * so removed newlines and collapsed spaces do not count toward 15; a text of 14 chars gets the
     * error dialog, which has no confirm listener.
     */
    public void submitPost(){
        EditText pickupLine = (EditText) getView().findViewById(R.id.txt_pickup_line);

        if(PrivateLocalStorage.getInstance(getActivity()).hasToken()){
            if(pickupLine.getText().toString().length() >= 15) {
                try{
                    // Throwing routes a negative id to the generic warning in the catch below,
                    // which also takes any exception from reading the token or starting the task.
                    if(categoryId <= -1) throw new Exception();

                    // A fresh task per tap, because an AsyncTask instance can only be executed
                    // once. The order token, id as a string, text matches the indexes
                    // doInBackground reads.
                    PostPickupLine ppl = new PostPickupLine();
                    ppl.execute(PrivateLocalStorage.getInstance(getActivity()).getToken(), "" + categoryId, pickupLine.getText().toString());
                }catch(Exception e){
                    //Alert
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("An unexpected error occurred. Please try again later.")
                            .setConfirmText("Ok")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();
                }
            }else{ //Less than 15 characters
                //Alert
                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Characters below minimum")
                        .setContentText("A pickup line requires a minimum of 15 characters. Please check your pickup line before submitting again.")
                        .show();
            }
        }
    }


    /**
     * Inner class, so it reads categoryColor and the fragment's getActivity directly.
     * doInBackground returns the response body only on HTTP 200 and null otherwise, and
     * onPostExecute picks the success dialog from that.
     */
    private class PostPickupLine extends AsyncTask<String, Void, String> {

        private SweetAlertDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);

            //Colour
            if(categoryColor == null){
                // Light red is the fallback when no category color arrived in the arguments.
                progress.getProgressHelper().setBarColor(getResources().getColor(R.color.color_light_red));
            }else{
                progress.getProgressHelper().setBarColor(Color.parseColor(categoryColor));
            }

            //Rest (download time may vary)
            progress.setTitleText("Loading...");
            // Not cancelable by the user, so it stays up until onPostExecute closes it.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // in is declared outside the try so the finally block can close it, while wr is closed
            // inside the try.
            HttpURLConnection conn = null;
            BufferedWriter wr;
            InputStream in = null;

            try {
                URL url = new URL(Config.API2_URL_SUBMIT_LINE);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Limits of 5 seconds to connect and 10 to read; going over either throws and ends
                // in the catch.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                // params[0] is the token, sent as a header, not in the JSON body.
                conn.setRequestProperty("X-Authorization", params[0]);

                //Create the JSON data
                conn.setDoOutput(true);
                // setDoOutput(true) has to come before getOutputStream, which otherwise refuses to
                // give a request body.
                wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

                // The body looks like {"category":"3","text":"..."}; the id goes as a string
                // because all params are strings.
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("category", params[1]);
                jsonParams.put("text", params[2]);

                wr.write(jsonParams.toString());

                wr.flush();
                // The body must be written and closed before getResponseCode, which completes the
                // request and waits for the status line.
                wr.close();

                // Only 200 counts as success; any other code, other 2xx ones included, shows the
                // server's reason phrase and falls out of the switch to return null.
                switch(conn.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        in = new BufferedInputStream(conn.getInputStream(), 8192);

                        //Get JSON string
                        String response = IOUtils.toString(in, "UTF-8");

                        // Returned unparsed, since onPostExecute only checks it against null.
                        return response;

                    default:
                        // Read here on the worker thread, before the Runnable runs later on the UI
                        // thread; it can be null when the server sends no reason phrase.
                        final String responseMessage = conn.getResponseMessage();

                        // doInBackground runs off the UI thread, so dialogs have to be posted to
                        // it. A fragment detached meanwhile has no screen to show them on.
                        final Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            public void run() {
                                //Alert
                                new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText("Post failed")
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
                }
            } catch (Exception e) {
                // Every failure here shows the same message and ends in a null result. That covers
                // URL, timeout, JSON and stream errors. A detached fragment shows nothing.
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        //Alert
                        new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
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
            } finally {
                // Runs on every path, including after the 200 case has read the whole body into a
                // String.
                if(conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) { }
                }

                if(in != null) {
                    try {
                        in.close();
                    } catch(Exception e) { }
                }
            }

            // Reached after the default case of the switch or after the catch.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the loading dialog in every outcome, before any success dialog is shown.
            if(progress != null)
                progress.cancel();

            // A null result adds nothing here, because the failure alert came from doInBackground.
            // Nor does a fragment that was detached meanwhile, as on a rotation.
            if(result != null && getActivity() != null){
                //Posted
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Pickup line submitted")
                        .setContentText("Thanks for being a part of the community. Your pickup line has been successfully submitted.")
                        .setConfirmText("Ok")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Then calls showMyLines on the host activity, which must be a
                                // MainActivity for this cast to hold.
                                sDialog.cancel();
                                ((MainActivity) getActivity()).showMyLines();
                            }
                        })
                        .show();
            }
        }
    }

}
