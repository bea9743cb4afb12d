/*
 * Shows the comments for one item and lets a user with a stored token post a new one.
 * onViewCreated reads the item id and a color string from the arguments and wires a text watcher
 * that counts down from 100 characters and strips line breaks and double spaces. It then adds
 * pull-to-refresh and a post button, colors the header and loads the first page. GetCommentsTask
 * does the loading with an offset that loadComments resets to 0 and loadCommentsNext advances by
 * 20. Posting runs through the inner PostComment task, which sends the token and text to the
 * server and, on success, offers a reload.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.AuthenticationActivity;
import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.GetCommentsTask;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class CommentsFragment extends Fragment {
    /**
     * Item id from the arguments; it is sent to GetCommentsTask and also as the pid query
     * parameter when posting.
     */
    private int id;
    /**
     * Color string from the arguments; updateGraphics hands it to Color.parseColor, so it must be
     * in a form that method accepts, such as #RRGGBB.
     */
    private String categoryColor;
    /**
     * Paging offset sent with each GetCommentsTask: 0 after loadComments, then 20, 40 and so on
     * after each loadCommentsNext.
     */
    private int optionsOffset = 0;
    private LinearLayout commentsContainer;
    private MaterialRefreshLayout materialRefreshLayout;
    private EditText txtComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        commentsContainer = (LinearLayout) getView().findViewById(R.id.comments_container);
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle holding "id" and "categoryColor",
        // since both are read here without a check.
        id = args.getInt("id");
        categoryColor = args.getString("categoryColor");

        txtComment = (EditText) getView().findViewById(R.id.txt_comment);
        txtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {

                // For example, 104 characters give -4, shown in red; the count only changes the
                // label, and this watcher doesn't cut the text.
                int remainingCharacters = 100 - s.length();
                TextView txtCharacters = (TextView) getView().findViewById(R.id.comment_size_info);
                txtCharacters.setText(remainingCharacters + " characters remaining...");
                if (remainingCharacters <= 0) {
                    txtCharacters.setTextColor(getResources().getColor(R.color.color_light_red));
                } else if (txtCharacters.getCurrentTextColor() != getResources().getColor(R.color.color_white)) {
                    txtCharacters.setTextColor(getResources().getColor(R.color.color_white));
                }
                //Hide any line breaks in the string. Each replace fires this watcher again, which
                // can shorten the text further, so an index past its end is skipped.
                for (int i = s.length(); i > 0; i--) {
                    // The scan runs from the end, so deleting a character never shifts the
                    // positions still to be checked.
                    if (i <= s.length() && s.subSequence(i - 1, i).toString().equals("\n"))
                        s.replace(i - 1, i, "");
                }

                //Prevent two spaces after each other
                String result = s.toString().replaceAll("  ", " ");
                // replaceAll collapses non-overlapping pairs, so three spaces become two on this
                // pass; the setText below fires this watcher again, which collapses them to one,
                // and each pass shows the toast.
                if (!s.toString().equals(result)) {
                    txtComment.setText(result);
                    // setText moves the cursor to the start, so it is put back at the end of the
                    // text, which the nested passes may have shortened further.
                    txtComment.setSelection(txtComment.length());
                    Toast.makeText(getActivity(), "We do not allow two spaces after each other.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        materialRefreshLayout = (MaterialRefreshLayout) getView().findViewById(R.id.pull_to_refresh);
        materialRefreshLayout.setWaveColor(getResources().getColor(R.color.color_default_bg));
        materialRefreshLayout.setWaveShow(true);
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // execute returns at once, so the refresh indicator stops before the comments
                // arrive.
                loadComments();
                materialRefreshLayout.finishRefresh();
            }
        });
        final Button btnPostComment = (Button) getView().findViewById(R.id.btn_post_comment);
        btnPostComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPostComment();
            }
        });

        // Runs only after the arguments are read, because updateGraphics parses categoryColor.
        updateGraphics();
        loadComments();
    }

    private void updateGraphics() {
        int colActionBar = Color.parseColor(categoryColor);
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));
        // Hide comment input fields if no token has been found
        if(!PrivateLocalStorage.getInstance(getActivity()).hasToken()){
            // Without a stored token the input header and the character count are hidden;
            // doPostComment still checks the token on its own.
            TextView commentSizeInfo = (TextView) getView().findViewById(R.id.comment_size_info);
            LinearLayout commentHeader = (LinearLayout) getView().findViewById(R.id.comment_header);

            commentSizeInfo.setVisibility(View.GONE);
            commentHeader.setVisibility(View.GONE);
        }
    }

    public void loadComments() {
        // A fresh load starts from offset 0 and empties the container, so no comments from an
        // earlier load stay on screen.
        optionsOffset = 0;
        commentsContainer.removeAllViews();
        GetCommentsTask gct = new GetCommentsTask(this, getActivity(), getView(), txtComment);
        // Both parameters are passed as strings: the item id first, then the offset.
        gct.execute(new String[]{id + "", optionsOffset + ""});
    }

    public void loadCommentsNext() {
        // Unlike loadComments, the container isn't cleared here, so the views already shown stay
        // in place.
        optionsOffset += 20;
        GetCommentsTask gct = new GetCommentsTask(this, getActivity(), getView(), txtComment);
        gct.execute(new String[]{id + "", optionsOffset + ""});
    }

    public void doPostComment() {
        EditText txtComment = (EditText) getView().findViewById(R.id.txt_comment);
        String comment = txtComment.getText().toString();
        // At least 3 characters are needed, so "hi" only gets the toast below; there is no upper
        // check here.
        if (comment.length() >= 3) {
            if (PrivateLocalStorage.getInstance(getActivity()).hasToken()) {
                // Do AsyncTask for posting the comment
                PostComment pc = new PostComment();
                // Parameters in the order PostComment reads them: token, item id, comment text.
                pc.execute(new String[]{PrivateLocalStorage.getInstance(getActivity()).getToken(), id + "", comment});
            } else {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Authentication failed")
                        .setContentText("Something went wrong. You shouldn't be here. Press OK to go to the homepage.")
                        .setConfirmText("Ok")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // The token and the skipped-authentication flag are cleared first.
                                // The activity then finishes and AuthenticationActivity starts in
                                // a new task with the old task cleared, and getActivity() still
                                // works after finish() because finishing happens later.
                                sDialog.cancel();
                                // Remove token from local storage
                                PrivateLocalStorage.getInstance(getActivity()).removeToken();
                                PrivateLocalStorage.getInstance(getActivity()).setAuthenticationSkipped(false);
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        } else {
            Toast.makeText(getActivity(), "Post failed. A comment requires at least 3 characters.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts one comment off the main thread with params token, item id and text; it returns the
     * response body on HTTP 200, and otherwise null once an error dialog has been queued.
     */
    private class PostComment extends AsyncTask<String, Void, String> {
        private SweetAlertDialog progress;

        @Override
        protected void onPreExecute() {
            progress = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            // The progress bar takes the category color, or light green when none was passed.
            if (categoryColor == null) {
                progress.getProgressHelper().setBarColor(getResources().getColor(R.color.color_light_green));
            } else {
                progress.getProgressHelper().setBarColor(Color.parseColor(categoryColor));
            }
            progress.setTitleText("Loading...");
            // Not cancelable, so the user can't dismiss it; onPostExecute closes it on every
            // outcome.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... params) {
            int statusCode = 0;
            String response = null;
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                // The item id travels in the query string and the comment in the body.
                URL url = new URL(Config.API2_URL_POST_COMMENT + "?pid=" + params[1]);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Allows 5 s to connect and 10 s to read; exceeding either lands in the catch
                // below.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                // Set header for maintaining session
                conn.setRequestProperty("X-Authorization", params[0]);

                // Set comment data as POST parameter
                conn.setDoOutput(true);
                // The body is a UTF-8 JSON object with a single "comment" field.
                BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("comment", params[2]);
                wr.write(jsonParams.toString());
                wr.flush();
                wr.close();

                // getResponseCode sends the request and waits for the status line.
                statusCode = conn.getResponseCode();
                //filter status code
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        in = new BufferedInputStream(conn.getInputStream(), 8192);
                        break;
                    // Any status other than 200, other 2xx codes included, shows the server's
                    // reason phrase and returns null, while finally still disconnects.
                    default:
                        //non 200 status code
                        final String responseMessage = conn.getResponseMessage();
                        // doInBackground runs off the main thread, so dialogs are posted to the UI
                        // thread. A fragment detached meanwhile has no screen to show them on.
                        final Activity activity = getActivity();
                        if (activity != null) activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
                        return response;
                }
                //convert stream to string
                response = IOUtils.toString(in, "UTF-8");
            } catch (Exception e) {
                // Any exception, including timeouts and JSON errors, gets the same generic dialog,
                // unless the fragment has been detached meanwhile.
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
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
                return response;
            } finally {
                // Runs on every path, the early returns above included.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception e) {
                    }
                }
                if (in != null)
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
            }

            // Reached only after a 200, with the whole body read into a string.
            return response;
        }

        @Override
        protected void onPostExecute(final String response) {
            if (progress != null) {
                // The progress dialog is closed first on every outcome.
                progress.cancel();
            }
            // A null response means an error dialog was already shown, so only the progress dialog
            // is closed, as it is when the fragment has been detached meanwhile.
            if (response != null && getActivity() != null) {
                // Any non-null body counts as success, even an empty one, since its content isn't
                // checked.
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Comment submitted")
                        .setContentText("Thanks for being a part of the community. Your comment has been successfully submitted. Press OK to reload.")
                        .setConfirmText("Ok")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                                // Clearing the box fires the text watcher, which resets the label
                                // to 100 characters remaining; loadComments then empties the list
                                // and restarts from offset 0.
                                txtComment.setText("");
                                loadComments();
                            }
                        })
                        .show();
            }
        }
    }

}
