/*
 * Tests the details screen of a pickup line opened from a feed card or the Top 20 list: what it
 * shows, like and favorite, share, report and deleting an own line. Each test starts MainActivity,
 * opens a card and acts on the fragment on top of the back stack; results are checked on screen
 * and, where it matters, through the API, storage or the started intent. Signed out, the delete
 * button stays hidden and a like asks for a sign-in.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.mivolin.pickupplus.fragments.DetailsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DetailsFragmentTest extends AppTest {

    /**
     * Posted by casanova, carl's name, so carl may delete it; its id is 16, as the share link and
     * the report show.
     */
    private static final String BANK = "Are you a bank loan? Because you have my interest.";

    @Test
    public void showsTheLineAndAsksForASignInToLike() {
        MainActivity activity = startMain();
        Fragment details = open(activity, BANK);
        assertTrue(details instanceof DetailsFragment);
        // The header shows the category and its colour; the stats join likes, favorites and
        // comments with bullets, the poster line adds the biography in quotes, and the date is
        // checked only by its pattern.
        assertEquals("Funny", shown(details, R.id.header_title));
        assertEquals(0xfff39c12, headerColor(details));
        assertEquals(BANK, shown(details, R.id.txt_details_text));
        assertEquals("80 likes \u2022 31 favorites \u2022 0 comments", shown(details, R.id.txt_details_stats));
        assertEquals("Submitted by casanova\n\"Smooth talker from the coast.\"", shown(details, R.id.txt_details_poster));
        assertTrue(shown(details, R.id.txt_details_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, details.getView().findViewById(R.id.btn_delete).getVisibility());

        click(details.getView().findViewById(R.id.btn_like));
        assertEquals("Authentication needed", sweet().getTitleText());
    }

    @Test
    public void likeAndFavoriteToggleAndCount() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        Fragment details = open(activity, BANK);
        // A first like raises 80 to 81 likes, turns the label to Unlike, shows the interstitial as
        // an "Ad" toast and stores that it was shown; the API confirms the like was saved.
        click(details.getView().findViewById(R.id.btn_like));
        assertEquals("81 likes \u2022 31 favorites \u2022 0 comments", shown(details, R.id.txt_details_stats));
        assertEquals("Unlike", shown(details, R.id.btn_like));
        assertTrue(ShadowToast.showedToast("Ad"));
        assertTrue(storage().getHasLikeInterstitialShown());
        JSONObject state = call("GET", "user/liked/and/favorited?pid=16", storage().getToken(), null).getJSONObject("content");
        assertTrue(state.getBoolean("liked"));

        // Favoriting, then tapping like again, gives 80 likes and 32 favorites; one toast in all
        // shows the interstitial is not shown twice.
        click(details.getView().findViewById(R.id.btn_favorite));
        click(details.getView().findViewById(R.id.btn_like));
        assertEquals("80 likes \u2022 32 favorites \u2022 0 comments", shown(details, R.id.txt_details_stats));
        assertEquals("Unfavorite", shown(details, R.id.btn_favorite));
        assertEquals(1, ShadowToast.shownToastCount());

        // Going back and opening the line again shows that the favorite is kept.
        activity.onBackPressed();
        settle();
        assertEquals("Unfavorite", shown(open(activity, BANK), R.id.btn_favorite));
    }

    @Test
    public void shareSendsTheTextAndThePicture() {
        MainActivity activity = startMain();
        Fragment details = open(activity, BANK);
        click(details.getView().findViewById(R.id.btn_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND intent whose text is the line, a newline and the API's
        // share address for id 16.
        assertEquals(BANK + "\n" + api.url() + "share/16.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportAsksThenRecords() throws Exception {
        MainActivity activity = startMain();
        Fragment details = open(activity, BANK);
        click(details.getView().findViewById(R.id.btn_report));
        assertEquals("Report this pickup line?", sweet().getTitleText());
        // Nothing is recorded until the question is confirmed.
        assertEquals(0, api.reports().size());
        confirm(sweet());
        assertEquals("Pickup line reported", sweet().getTitleText());
        assertEquals(16, api.reports().get(0).getInt("id"));
    }

    @Test
    public void deleteOfAnOwnLineReloadsTheFeedBeneath() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        Fragment home = top(activity);
        Fragment others = open(activity, "Do you have a map? I keep getting lost in your eyes.");
        // A line by another poster keeps delete hidden.
        assertEquals(View.GONE, others.getView().findViewById(R.id.btn_delete).getVisibility());
        activity.onBackPressed();
        settle();

        Fragment own = open(activity, BANK);
        View delete = own.getView().findViewById(R.id.btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        click(delete);
        confirm(sweet());
        // Confirming the delete returns to the home fragment, which reloads: the line no longer
        // leads, 20 cards still fill the page, and carl's own list has 8 lines left.
        assertEquals(home, top(activity));
        assertFalse(text(cards(home).get(0)).equals(BANK));
        assertEquals(20, cards(home).size());
        assertEquals(8, call("GET", "lines/user?offset=0", storage().getToken(), null).getJSONArray("content").length());
    }

    @Test
    public void top20CardsOpenTheirDetailsAndADeleteReloadsTheList() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        menu(activity, "Top 20");
        Fragment top20 = top(activity);
        click(cards(top20).get(0));
        Fragment details = top(activity);
        assertEquals("Do you have a map? I keep getting lost in your eyes.", shown(details, R.id.txt_details_text));
        // This poster has no biography argument, so the poster line is the name alone.
        assertEquals("Submitted by flirtqueen", shown(details, R.id.txt_details_poster));
        assertNull(details.getArguments().getString("posterBiography"));
        activity.onBackPressed();
        settle();

        String own = "If I could rearrange the alphabet, I would put U and I together.";
        click(cards(top20).get(1));
        assertEquals(own, shown(top(activity), R.id.txt_details_text));
        click(top(activity).getView().findViewById(R.id.btn_delete));
        confirm(sweet());
        // Deleting carl's second card returns to Top 20, which reloads with 4 cards, none of them
        // the deleted line.
        assertEquals(top20, top(activity));
        assertEquals(4, cards(top20).size());
        for (LinearLayout card : cards(top20)) {
            assertFalse(text(card).equals(own));
        }
    }
}
