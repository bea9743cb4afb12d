/*
 * Fetches one page of comments for a line and builds a card per comment inside the comments
 * container. execute takes the line's id and the offset as strings, and link() turns them into the
 * query while keeping the offset. On a non-empty page, each comment gets a row with Report and,
 * for the user's own comments, Delete. Both run a confirmed request that reloads the list through
 * CommentsFragment. A load-more button is added after the rows and asks the fragment for the next
 * page.
 */
package com.mivolin.pickupplus.tasks;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.fragments.CommentsFragment;
import com.mivolin.pickupplus.fragments.DetailsFragment;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a line's comments and adds one row per comment to comments_container, with
 * a load-more button after a non-empty page. params[0] is the line's id, params[1] the offset.
 * The token, when stored, marks the user's own comments.
 */
public class GetCommentsTask extends ApiRequestTask {

    /**
     * The fragment is called back to load the next page or to reload after a report or delete.
     */
    private CommentsFragment commentsFragment;
    private LinearLayout container;
    /**
     * The comment field that a tap on a row prefills with a reply.
     */
    private EditText txtComment;
    /**
     * Set in link() on the background thread and read in onSuccess to choose the empty-page
     * message.
     */
    private int offset;

    public GetCommentsTask(CommentsFragment commentsFragment, Activity activity, View view, EditText txtComment) {
        // The link is null here because link() builds it from the execute parameters.
        super(activity, "GET", null, null, "Could not load comments", activity.getResources().getColor(R.color.color_light_red));
        this.commentsFragment = commentsFragment;
        this.txtComment = txtComment;
        container = (LinearLayout) view.findViewById(R.id.comments_container);
    }

    @Override
    protected String link(String... params) {
        // A non-number offset throws inside doInBackground's try and ends in the heavy-load
        // message. Parameters "12" and "20" give the comments URL followed by "?pid=12&offset=20".
        offset = Integer.parseInt(params[1]);
        return Config.API2_URL_COMMENTS + "?pid=" + params[0] + "&offset=" + offset;
    }

    @Override
    protected void onSuccess(JSONObject answer) throws Exception {
        JSONArray list = answer.getJSONArray("content");
        // An empty page adds no load-more button, so the list ends there; offset 0 means the line
        // has no comments at all.
        if (list.length() == 0) {
            Toast.makeText(activity, offset == 0 ? "No comments yet. Be the first to comment!" : "No more comments to show.", Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < list.length(); i++) {
            container.addView(buildRow(list.getJSONObject(i)));
        }
        // Added after each non-empty page, so a full list may end with one more tap that finds
        // nothing.
        Button btnLoadMore = new Button(activity);
        btnLoadMore.setText(activity.getResources().getString(R.string.txt_load_more));
        btnLoadMore.setBackgroundResource(R.drawable.btn_load_more);
        btnLoadMore.setTextColor(activity.getResources().getColor(R.color.color_white));
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button removes itself after asking for the next page, so at most one
                // load-more button sits at the bottom.
                commentsFragment.loadCommentsNext();
                container.removeView(v);
            }
        });
        container.addView(btnLoadMore);
    }

    private LinearLayout buildRow(JSONObject obj) throws Exception {
        final int commentId = obj.getInt("id");
        final String nickname = obj.getString("poster_nickname");
        // The 5 dp margin gives the card 10 dp padding on the left, top and right and 5 dp at the
        // bottom, with 5 dp outer margins on the sides and below.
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
        // Every comment gets Report; it POSTs {"cid": id} once the confirmation is accepted.
        actions.addView(actionButton("Report", new Runnable() {
            @Override
            public void run() {
                request("POST", Config.API2_URL_REPORT_COMMENT, cidBody(commentId), "Report failed", "Comment reported");
            }
        }));
        // Delete is added only when the server marks the comment "own", which relies on the token
        // sent with the request.
        if (obj.getBoolean("own")) {
            actions.addView(actionButton("Delete", new Runnable() {
                @Override
                public void run() {
                    // The delete sends the comment id in the query with the DELETE method and no
                    // body.
                    request("DELETE", Config.API2_URL_DELETE_COMMENT + "?cid=" + commentId, null, "Delete failed", "Comment deleted");
                }
            }));
        }
        row.addView(actions);

        // A tap on a signed-in user's row starts a reply to its poster.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a token the tap does nothing; with one, any draft is replaced by
                // "@nickname " and the cursor moves to the end.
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
                // The confirmation title is built from the label, for example "Report this
                // comment?".
                DetailsFragment.confirm(activity, label + " this comment?", "Please confirm.", action);
            }
        });
        return button;
    }

    private static JSONObject cidBody(int commentId) {
        // The result is always {"cid": commentId}, used only for the report request.
        JSONObject body = new JSONObject();
        try {
            body.put("cid", commentId);
        } catch (Exception e) {
            // Putting a number can't fail.
        }
        return body;
    }

    /**
     * Reports or deletes a comment, then reloads the list.
     */
    private void request(String method, String link, JSONObject body, String errorTitle, final String done) {
        // Uses the same light red bar as the list request; the toast shows the done text, such as
        // "Comment deleted".
        new ApiRequestTask(activity, method, link, body, errorTitle, activity.getResources().getColor(R.color.color_light_red)) {
            @Override
            protected void onSuccess(JSONObject answer) {
                Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
                commentsFragment.loadComments();
            }
        }.execute();
    }
}
