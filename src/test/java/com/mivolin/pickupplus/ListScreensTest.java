/*
 * Drives the main screen's list screens through the side menu and the post button, and checks what
 * each one shows: the category tiles, the feed a tile opens, favorites per category, the three Top
 * 20 periods and posting a line. Each test starts the main activity fresh, sometimes after a
 * sign-in, then clicks views and reads the fragment on top. Several tests first change server
 * state with direct API calls, such as favoriting or submitting a line. The screens must therefore
 * read that state when they load or refresh.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolin.pickupplus.fragments.CategoriesFragment;
import com.mivolin.pickupplus.fragments.HomeFragment;
import com.mivolin.pickupplus.fragments.PostFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListScreensTest extends AppTest {

    /** The tiles of a categories screen, as their texts. */
    private static List<String> tiles(Fragment fragment) {
        // Direct TextView children of the content container are kept in layout order, and any
        // other child is skipped. The list therefore matches the tiles as they appear on screen.
        LinearLayout container = fragment.getView().findViewById(R.id.content_container);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextView) {
                tiles.add(((TextView) container.getChildAt(i)).getText().toString());
            }
        }
        return tiles;
    }

    /**
     * The header title is how these tests tell which list a tile opened. For example, the NERDY
     * tile gives "Nerdy Lines".
     */
    private static String title(Fragment fragment) {
        return shown(fragment, R.id.header_title);
    }

    @Test
    public void categoriesOpenTheirFeeds() {
        MainActivity activity = startMain();
        menu(activity, "Categories");
        Fragment categories = top(activity);
        assertTrue(categories instanceof CategoriesFragment);
        // The whole list is compared, so without a sign-in there is no "My Lines" tile. The
        // signed-in test below expects it as the first tile instead.
        assertEquals(List.of("FUNNY", "CHEESY", "NERDY", "ROMANTIC", "FOOD"), tiles(categories));

        // Tile texts are upper case, while the header of the opened feed uses title case.
        click(withText(categories.getView(), "NERDY").get(0));
        Fragment nerdy = top(activity);
        assertEquals("Nerdy Lines", title(nerdy));
        // The count and the first text depend on the lines held by the server, so changing that
        // data means updating these expectations.
        assertEquals(5, cards(nerdy).size());
        assertEquals("You must be a loop, because I keep coming back to you.", text(cards(nerdy).get(0)));
    }

    @Test
    public void signedInCategoriesStartWithMyLines() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        menu(activity, "Categories");
        assertEquals("My Lines", tiles(top(activity)).get(0));
        click(withText(top(activity).getView(), "My Lines").get(0));
        Fragment mine = top(activity);
        assertEquals("My Lines", title(mine));
        // Nine lines belong to this account before anything is posted. The posting tests below
        // expect ten after one submission.
        assertEquals(9, cards(mine).size());
        assertEquals("Are you a parking ticket? Because you have fine written all over you.", text(cards(mine).get(0)));
    }

    @Test
    public void favoritesNeedASignIn() {
        MainActivity activity = startMain();
        menu(activity, "Favorites");
        // Without a token, the Favorites item raises the authentication dialog and Home stays on
        // top instead of navigating.
        assertEquals("Authentication needed", sweet().getTitleText());
        assertTrue(top(activity) instanceof HomeFragment);
    }

    @Test
    public void favoritesListAllAndPerCategory() throws Exception {
        signInCarl();
        // These requests go straight to the API with the stored token before the main screen
        // starts, so the Favorites screen has to fetch them when it loads.
        call("POST", "user/like/or/favorite", storage().getToken(), "{\"pid\":2,\"type\":\"favorite\"}");
        call("POST", "user/like/or/favorite", storage().getToken(), "{\"pid\":3,\"type\":\"favorite\"}");
        MainActivity activity = startMain();
        menu(activity, "Favorites");
        // Signed in, the favorites screen adds an "All" tile ahead of the same five categories.
        assertEquals(List.of("All", "FUNNY", "CHEESY", "NERDY", "ROMANTIC", "FOOD"), tiles(top(activity)));

        click(withText(top(activity).getView(), "All").get(0));
        assertEquals("All Favorites", title(top(activity)));
        // The two cards match the two requests above. NERDY shows one, so exactly one of the two
        // favorited lines is in that category.
        assertEquals(2, cards(top(activity)).size());
        // settle() follows the back step so the tile list is back on top before it is searched
        // again.
        activity.onBackPressed();
        settle();
        click(withText(top(activity).getView(), "NERDY").get(0));
        assertEquals("Nerdy Favorites", title(top(activity)));
        assertEquals(1, cards(top(activity)).size());
        assertEquals("Are you made of copper and tellurium? Because you are CuTe.", text(cards(top(activity)).get(0)));
    }

    @Test
    public void top20ListsEachPeriodAndRefreshes() throws Exception {
        MainActivity activity = startMain();
        menu(activity, "Top 20");
        Fragment top20 = top(activity);
        assertEquals("Top 20 Pickup Lines", title(top20));
        // The week view is the default with 5 lines. Month gives 15 and overall 20, and each
        // period puts a different line first.
        assertEquals(5, cards(top20).size());
        assertEquals("Do you have a map? I keep getting lost in your eyes.", text(cards(top20).get(0)));

        click(top20.getView().findViewById(R.id.btnMonth));
        assertEquals(15, cards(top20).size());
        assertEquals("Are you a camera? Every time I look at you, I smile.", text(cards(top20).get(0)));

        click(top20.getView().findViewById(R.id.btnOverall));
        assertEquals(20, cards(top20).size());
        assertEquals("Are you a bank loan? Because you have my interest.", text(cards(top20).get(0)));

        // The test switches back to the week view before posting, so the new line falls in the
        // period being shown. The sign-in comes after startMain and supplies the token for the
        // direct API call.
        click(top20.getView().findViewById(R.id.btnWeek));
        signInCarl();
        call("POST", "lines/submit", storage().getToken(), "{\"category\":\"1\",\"text\":\"A brand new line of this week\"}");
        // After the refresh the new line is sixth and last (index 5), not first, so this list is
        // not ordered newest first.
        pull(top20);
        assertEquals(6, cards(top20).size());
        assertEquals("A brand new line of this week", text(cards(top20).get(5)));
    }

    @Test
    public void postingNeedsASignIn() {
        MainActivity activity = startMain();
        click(top(activity).getView().findViewById(R.id.post_line));
        assertEquals("Authentication needed", sweet().getTitleText());
    }

    @Test
    public void postALineThenSeeItInMyLines() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        click(top(activity).getView().findViewById(R.id.post_line));
        assertEquals(List.of("FUNNY", "CHEESY", "NERDY", "ROMANTIC", "FOOD"), tiles(top(activity)));
        click(withText(top(activity).getView(), "CHEESY").get(0));
        Fragment post = top(activity);
        assertTrue(post instanceof PostFragment);
        assertEquals("New Cheesy Line", title(post));
        assertEquals("Rules", sweet().getTitleText());
        confirm(sweet());

        EditText line = post.getView().findViewById(R.id.txt_pickup_line);
        TextView counter = post.getView().findViewById(R.id.txt_characters);
        line.setText("x".repeat(251));
        // 251 characters give -1, so the counter shows 250 minus the length and is light red once
        // it goes below zero.
        assertEquals("-1", counter.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.color_light_red), counter.getCurrentTextColor());
        // Runs of spaces are collapsed and trailing newlines dropped as the text is set. "Too
        // short\n\n" becomes "Too short", 9 characters, and 250 - 9 = 241.
        line.setText("Too   short\n\n");
        assertEquals("Too short", line.getText().toString());
        assertEquals("241", counter.getText().toString());
        click(post.getView().findViewById(R.id.btn_submit));
        // The counter accepts a short line; the minimum is enforced on submit, with a dialog.
        assertEquals("Characters below minimum", sweet().getTitleText());

        line.setText("Are you a charger? Because I am dying without you.");
        click(post.getView().findViewById(R.id.btn_submit));
        assertEquals("Pickup line submitted", sweet().getTitleText());
        confirm(sweet());
        Fragment mine = top(activity);
        assertEquals("My Lines", title(mine));
        assertEquals("Are you a charger? Because I am dying without you.", text(cards(mine).get(0)));
        // Ten cards are the nine lines held before plus the new one, which is listed first.
        assertEquals(10, cards(mine).size());
    }

    @Test
    public void aLineSentAsTheScreenTurnsIsStillPosted() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        click(top(activity).getView().findViewById(R.id.post_line));
        click(withText(top(activity).getView(), "CHEESY").get(0));
        confirm(sweet());
        Fragment post = top(activity);
        ((EditText) post.getView().findViewById(R.id.txt_pickup_line)).setText("Are you a charger? Because I am dying without you.");
        // The screen is turned while the submit request is out. The check then asks the API for
        // the account's line count instead of reading the rebuilt screen: 9 existing lines plus
        // this one gives 10.
        turnDuringRequest(activity, post.getView().findViewById(R.id.btn_submit));
        assertEquals(10, call("GET", "user/details", storage().getToken(), null).getJSONObject("content").getInt("lines"));
    }
}
