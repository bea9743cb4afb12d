/*
 * Tests the home feed: a first page of 20 hot cards with one native ad, load more, the new sort,
 * pull to refresh, copy, the category label, the what's new dialog and house ad, search, the
 * interstitial after paging, and removed ads. nativeAds() counts rows whose first child is a
 * NativeExpressAdView; cards() leaves those rows out, as their first child is no RelativeLayout.
 * The counts follow from the seed: 26 lines, shown 20 at a time.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.mivolin.pickupplus.fragments.HomeFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends AppTest {

    /**
     * Counts the container rows that hold a native ad as their first child.
     */
    private static int nativeAds(Fragment fragment) {
        ViewGroup container = fragment.getView().findViewById(R.id.content_container);
        int ads = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0
                    && ((ViewGroup) row).getChildAt(0) instanceof NativeExpressAdView) {
                ads++;
            }
        }
        return ads;
    }

    @Test
    public void feedShowsHotCardsAPageAtATimeAndNewOnRequest() {
        MainActivity activity = startMain();
        Fragment home = top(activity);
        List<LinearLayout> cards = cards(home);
        assertEquals(20, cards.size());
        assertEquals("Are you a bank loan? Because you have my interest.", text(cards.get(0)));
        // Below the text, the second child joins the stats and the poster, and the third names the
        // category.
        assertEquals("80 likes \u2022 31 favorites \u2022 0 comments\nSubmitted by casanova",
                ((TextView) cards.get(0).getChildAt(1)).getText().toString());
        assertEquals("Funny", ((TextView) cards.get(0).getChildAt(2)).getText().toString());
        assertEquals(1, nativeAds(home));
        // The last child of the container is the Load more button.
        assertEquals("Load more", loadMore(home, R.id.content_container).getText().toString());

        click(loadMore(home, R.id.content_container));
        // The second page adds the remaining 6 seeded lines from index 20, giving 26; a third tap
        // finds none and shows the toast.
        assertEquals(26, cards(home).size());
        assertEquals("Is this seat taken, or may I sit next to the best view in town?", text(cards(home).get(20)));
        click(loadMore(home, R.id.content_container));
        assertEquals("No more pick up lines to show. Why don't you post some?", ShadowToast.getTextOfLatestToast());

        // Sorting by new reloads a first page of 20, newest line first.
        click(home.getView().findViewById(R.id.btn_sort_new));
        assertEquals(20, cards(home).size());
        assertEquals("Are you a parking ticket? Because you have fine written all over you.", text(cards(home).get(0)));
    }

    @Test
    public void pullingTheListDownReloadsIt() {
        Fragment home = top(startMain());
        click(loadMore(home, R.id.content_container));
        assertEquals(26, cards(home).size());

        // Pulling replaces the 26 loaded cards with a new first page of 20.
        pull(home);
        assertEquals(20, cards(home).size());
    }

    @Test
    public void copyPutsTheLineOnTheClipboard() {
        MainActivity activity = startMain();
        LinearLayout card = cards(top(activity)).get(1);
        // The copy button is the second child of the card's RelativeLayout, next to the text.
        click(((RelativeLayout) card.getChildAt(0)).getChildAt(1));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(card), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Pickup line copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryLabelOpensThatCategoryAndBackRestoresTheFeed() {
        MainActivity activity = startMain();
        Fragment home = top(activity);
        // The category label opens that category's list, with a "Funny Lines" header, its 6 lines
        // and the category colour; back restores the home fragment and the side menu's red
        // background.
        click(cards(home).get(0).getChildAt(2));
        Fragment funny = top(activity);
        assertNotEquals(home, funny);
        assertEquals("Funny Lines", ((TextView) funny.getView().findViewById(R.id.header_title)).getText().toString());
        assertEquals(6, cards(funny).size());
        assertEquals(0xfff39c12, headerColor(funny));

        activity.onBackPressed();
        settle();
        assertEquals(home, top(activity));
        assertEquals(activity.getResources().getColor(R.color.color_red_pp),
                ((android.graphics.drawable.ColorDrawable) activity.getResideMenu().getBackground()).getColor());
    }

    @Test
    public void whatsNewShowsOnceAndTheHouseAdOpensTheGame() {
        MainActivity activity = startMain();
        // The what's new dialog shows on the first start; the house ad has been laid out with a
        // height and opens a market link.
        assertEquals("We've released a new game!", sweet().getTitleText());
        View houseAd = top(activity).getView().findViewById(R.id.custom_ad_container);
        assertTrue(houseAd.getHeight() > 0);
        click(houseAd);
        assertEquals("market://details?id=com.mivolin.heroesvsskeletons", shadowOf(activity).getNextStartedActivity().getDataString());
        // Starting the main screen again adds no second dialog, so counting over every showing
        // dialog gives 1.
        startMain();
        int shown = 0;
        for (cn.pedant.SweetAlert.SweetAlertDialog dialog : sweetDialogs()) {
            shown += "We've released a new game!".equals(dialog.getTitleText()) ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void searchOpensFoundLines() {
        MainActivity activity = startMain();
        HomeFragment home = (HomeFragment) top(activity);
        View btnSearch = home.getView().findViewById(R.id.btn_show_search);
        EditText keywords = home.getView().findViewById(R.id.txt_search_keywords);
        click(btnSearch);
        assertEquals(View.VISIBLE, keywords.getVisibility());
        // Three spaces are cut to one as they are typed, with a toast; the second tap of the
        // search button runs the search.
        keywords.setText("Casanova   bank");
        assertEquals("Casanova bank", keywords.getText().toString());
        assertEquals("We do not allow two spaces after each other.", ShadowToast.getTextOfLatestToast());
        click(btnSearch);

        Fragment found = top(activity);
        assertEquals("Found Lines", ((TextView) found.getView().findViewById(R.id.header_title)).getText().toString());
        // Exactly one card is found, the bank line, and the home fragment leaves its search mode.
        assertEquals(1, cards(found).size());
        assertEquals("Are you a bank loan? Because you have my interest.", text(cards(found).get(0)));
        assertFalse(home.isSearching());
    }

    @Test
    public void emptySearchFails() {
        HomeFragment home = (HomeFragment) top(startMain());
        // Two taps with no keywords end in a failure dialog, and search mode stays open.
        click(home.getView().findViewById(R.id.btn_show_search));
        click(home.getView().findViewById(R.id.btn_show_search));
        assertEquals("Search failed", sweet().getTitleText());
        assertTrue(home.isSearching());
    }

    @Test
    public void loadMorePastAMultipleOfThirtyAsksForAnInterstitial() throws Exception {
        signInCarl();
        // The 40 extra lines let paging go further: three pages bring 20, then 40, then 66 cards
        // without the ad toast, and only the fourth tap shows it.
        for (int i = 0; i < 40; i++) {
            call("POST", "lines/submit", storage().getToken(), "{\"category\":\"2\",\"text\":\"Generated line " + i + " for paging\"}");
        }
        Fragment home = top(startMain());
        for (int page = 1; page <= 3; page++) {
            click(loadMore(home, R.id.content_container));
        }
        assertEquals(66, cards(home).size());
        assertFalse(ShadowToast.showedToast("Ad"));
        click(loadMore(home, R.id.content_container));
        assertTrue(ShadowToast.showedToast("Ad"));
    }

    @Test
    public void removedAdsLeaveOutTheStartAdTheNativeAdsAndTheBanner() {
        // With ads removed, the start menu goes straight to authentication; the main screen then
        // shows no ad toast, 20 cards with no native ad rows, and no banner view.
        storage().setRemovedAds(true);
        StartMenuActivity start = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        start.proceedToApp(null);
        assertEquals(AuthenticationActivity.class.getName(), next(start));
        MainActivity activity = startMain();
        assertFalse(ShadowToast.showedToast("Ad"));
        assertEquals(20, cards(top(activity)).size());
        assertEquals(0, nativeAds(top(activity)));
        assertTrue(activity.findViewById(R.id.adView) == null);
    }
}
