/*
 * Tests the comments screen reached through a feed card's details: the list with load more and
 * pull to refresh, posting with a reply prefix and a length check, deleting an own comment,
 * reporting, and a post that fails after the activity was recreated. comments() goes from the card
 * to its details and taps the comments button; rows() and comment() read comments_container, where
 * each row holds the text first and the author line second. Changes such as a new comment or a bad
 * token are made through the API or storage, and the screen is then made to act on them.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.fragments.CommentsFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends AppTest {

    /**
     * The feed line whose two seeded comments these tests read.
     */
    private static final String MAP = "Do you have a map? I keep getting lost in your eyes.";

    /** Opens the comments of the feed's card with that text, through its details. */
    private static Fragment comments(MainActivity activity, String text) {
        click(open(activity, text).getView().findViewById(R.id.btn_comments));
        return top(activity);
    }

    /**
     * Only LinearLayout children count as rows, so anything else in the container, such as a
     * load-more button, is left out.
     */
    private static List<LinearLayout> rows(Fragment fragment) {
        LinearLayout container = fragment.getView().findViewById(R.id.comments_container);
        List<LinearLayout> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LinearLayout) {
                rows.add((LinearLayout) container.getChildAt(i));
            }
        }
        return rows;
    }

    private static String comment(LinearLayout row) {
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    @Test
    public void listsWithLoadMoreAndRefresh() throws Exception {
        MainActivity activity = startMain();
        Fragment comments = comments(activity, MAP);
        assertTrue(comments instanceof CommentsFragment);
        // The first row is casanova's "Works every time!", with an author line that begins with
        // the name and a bullet.
        assertEquals(2, rows(comments).size());
        assertEquals("Works every time!", comment(rows(comments).get(0)));
        assertTrue(((TextView) rows(comments).get(0).getChildAt(1)).getText().toString().startsWith("casanova \u2022 "));
        assertEquals(View.GONE, comments.getView().findViewById(R.id.comment_header).getVisibility());

        // With nothing left to load, the tap shows a toast and the button goes, so loadMore then
        // finds none.
        click(loadMore(comments, R.id.comments_container));
        assertEquals("No more comments to show.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, loadMore(comments, R.id.comments_container));

        // A third comment is posted from outside the app; pulling the list reloads it and shows
        // the new one last.
        signInCarl();
        call("POST", "comment?pid=2", storage().getToken(), "{\"comment\":\"A third one\"}");
        pull(comments);
        assertEquals(3, rows(comments).size());
        assertEquals("A third one", comment(rows(comments).get(2)));
    }

    @Test
    public void postReplyAndDeleteAnOwnComment() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        Fragment comments = comments(activity, MAP);
        EditText field = comments.getView().findViewById(R.id.txt_comment);

        // Tapping punmaster's row fills the field with an at sign, the name and a space, ready for
        // a reply.
        click(rows(comments).get(1));
        assertEquals("@punmaster ", field.getText().toString());

        // Two characters are turned down with a toast before anything is sent.
        field.setText("ab");
        click(comments.getView().findViewById(R.id.btn_post_comment));
        assertEquals("Post failed. A comment requires at least 3 characters.", ShadowToast.getTextOfLatestToast());

        // Runs of spaces collapse and trailing newlines are trimmed, so "@punmaster   agreed\n\n"
        // is listed as "@punmaster agreed"; after the success dialog is confirmed the field is
        // empty.
        field.setText("@punmaster   agreed\n\n");
        click(comments.getView().findViewById(R.id.btn_post_comment));
        assertEquals("Comment submitted", sweet().getTitleText());
        confirm(sweet());
        assertEquals(3, rows(comments).size());
        assertEquals("@punmaster agreed", comment(rows(comments).get(2)));
        assertEquals("", field.getText().toString());

        LinearLayout own = rows(comments).get(2);
        // carl posts as casanova, so his first row offers Delete while punmaster's does not.
        assertEquals(1, withText(rows(comments).get(0), "Delete").size());
        assertEquals(0, withText(rows(comments).get(1), "Delete").size());
        click(withText(own, "Delete").get(0));
        confirm(sweet());
        assertEquals(2, rows(comments).size());
        assertEquals("Comment deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPostThatFailsAfterTheScreenTurnedShowsNothing() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        Fragment comments = comments(activity, MAP);
        ((EditText) comments.getView().findViewById(R.id.txt_comment)).setText("Still here?");
        // The token is spoiled after the screen loaded so the post fails; turnDuringRequest
        // recreates the activity while the request is out, and no "Post failed" dialog may show
        // from the old screen.
        storage().saveToken("expired");
        turnDuringRequest(activity, comments.getView().findViewById(R.id.btn_post_comment));
        for (SweetAlertDialog dialog : sweetDialogs()) {
            assertNotEquals("Post failed", dialog.getTitleText());
        }
    }

    @Test
    public void reportAComment() throws Exception {
        MainActivity activity = startMain();
        Fragment comments = comments(activity, MAP);
        // Signed out, no row offers Delete; reporting the second row and confirming records a
        // report of type comment with id 2.
        assertEquals(0, withText(comments.getView(), "Delete").size());
        click(withText(rows(comments).get(1), "Report").get(0));
        assertEquals("Report this comment?", sweet().getTitleText());
        confirm(sweet());
        assertEquals("comment", api.reports().get(0).getString("type"));
        assertEquals(2, api.reports().get(0).getInt("id"));
    }
}
