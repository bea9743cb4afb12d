package com.mivolin.pickupplus.tasks;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.fragments.CommentsFragment;
import com.mivolin.pickupplus.fragments.DetailsFragment;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a line's comments and adds one row per comment to comments_container, with
 * a load-more button after a non-empty page. params[0] is the line's id, params[1] the offset.
 */
public class GetCommentsTask extends AsyncTask<String, Void, String> {

    private CommentsFragment commentsFragment;
    private Activity activity;
    private LinearLayout container;
    private EditText txtComment;
    private SweetAlertDialog progress;
    private int offset;

    public GetCommentsTask(CommentsFragment commentsFragment, Activity activity, View view, EditText txtComment) {
        this.commentsFragment = commentsFragment;
        this.activity = activity;
        this.txtComment = txtComment;
        container = (LinearLayout) view.findViewById(R.id.comments_container);
    }

    @Override
    protected void onPreExecute() {
        progress = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        progress.getProgressHelper().setBarColor(activity.getResources().getColor(R.color.color_light_red));
        progress.setTitleText("Loading comments...");
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected String doInBackground(String... params) {
        offset = Integer.parseInt(params[1]);
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(Config.API2_URL_COMMENTS + "?pid=" + params[0] + "&offset=" + offset);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // The token is optional here: with it, the server marks the user's own comments.
            if (PrivateLocalStorage.getInstance(activity).hasToken()) {
                conn.setRequestProperty("X-Authorization", PrivateLocalStorage.getInstance(activity).getToken());
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = new BufferedInputStream(conn.getInputStream(), 8192);
                return IOUtils.toString(in, "UTF-8");
            }
            final String responseMessage = conn.getResponseMessage();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText("Could not load comments")
                            .setContentText(responseMessage)
                            .setConfirmText("Ok")
                            .show();
                }
            });
        } catch (Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
                            .setConfirmText("Ok")
                            .show();
                }
            });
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
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (progress != null) progress.cancel();
        if (result == null) return;
        try {
            JSONArray list = new JSONObject(result).getJSONArray("content");
            if (list.length() == 0) {
                Toast.makeText(activity, offset == 0 ? "No comments yet. Be the first to comment!" : "No more comments to show.", Toast.LENGTH_SHORT).show();
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                container.addView(buildRow(list.getJSONObject(i)));
            }
            Button btnLoadMore = new Button(activity);
            btnLoadMore.setText(activity.getResources().getString(R.string.txt_load_more));
            btnLoadMore.setBackgroundResource(R.drawable.btn_load_more);
            btnLoadMore.setTextColor(activity.getResources().getColor(R.color.color_white));
            btnLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentsFragment.loadCommentsNext();
                    container.removeView(v);
                }
            });
            container.addView(btnLoadMore);
        } catch (Exception e) {
            new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Could not load comments")
                    .setContentText("An unexpected error occurred while loading the comments. Please try again later.")
                    .setConfirmText("OK")
                    .show();
        }
    }

    private LinearLayout buildRow(JSONObject obj) throws Exception {
        final int commentId = obj.getInt("id");
        final String nickname = obj.getString("poster_nickname");
        int margin = Utils.getInstance(activity).dpToPx(5);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.card_layout);
        row.setPadding(margin * 2, margin * 2, margin * 2, margin);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(margin, 0, margin, margin);
        row.setLayoutParams(rowParams);

        TextView txtText = new TextView(activity);
        txtText.setText(obj.getString("comment"));
        txtText.setTextColor(activity.getResources().getColor(R.color.color_dark_gray));
        txtText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        row.addView(txtText);

        TextView txtPoster = new TextView(activity);
        txtPoster.setText(nickname + " \u2022 " + obj.getString("submit_date"));
        txtPoster.setTextColor(activity.getResources().getColor(R.color.color_light_gray));
        row.addView(txtPoster);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.addView(actionButton("Report", new Runnable() {
            @Override
            public void run() {
                request("POST", Config.API2_URL_REPORT_COMMENT, commentId, "Report failed", "Comment reported");
            }
        }));
        if (obj.getBoolean("own")) {
            actions.addView(actionButton("Delete", new Runnable() {
                @Override
                public void run() {
                    request("DELETE", Config.API2_URL_DELETE_COMMENT + "?cid=" + commentId, -1, "Delete failed", "Comment deleted");
                }
            }));
        }
        row.addView(actions);

        // A tap on a signed-in user's row starts a reply to its poster.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivateLocalStorage.getInstance(activity).hasToken()) {
                    txtComment.setText("@" + nickname + " ");
                    txtComment.setSelection(txtComment.getText().length());
                }
            }
        });
        return row;
    }

    private Button actionButton(final String label, final Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailsFragment.confirm(activity, label + " this comment?", "Please confirm.", action);
            }
        });
        return button;
    }

    /**
     * Reports (cid in the body) or deletes (cid in the query, bodyCid -1) a comment, then reloads
     * the list.
     */
    private void request(String method, String link, int bodyCid, String errorTitle, final String done) {
        JSONObject body = null;
        if (bodyCid >= 0) {
            body = new JSONObject();
            try {
                body.put("cid", bodyCid);
            } catch (Exception e) {
                return;
            }
        }
        new ApiRequestTask(activity, method, link, body, errorTitle, activity.getResources().getColor(R.color.color_light_red)) {
            @Override
            protected void onSuccess(JSONObject answer) {
                Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
                commentsFragment.loadComments();
            }
        }.execute();
    }
}
