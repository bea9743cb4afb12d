/*
 * Covers the launch screen: its buttons, the loading dialog when Start is pressed before the ad
 * has answered, and the hand-off of a received ad to the main screen. AdMemory is the state the
 * two activities share. The start screen marks an ad as received, and the main screen shows it
 * once and clears the mark.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.mivolin.pickupplus.fragments.ForumFragment;
import com.mivolin.pickupplus.utils.AdMemory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

public class StartMenuActivityTest extends AppTest {

    @Test
    public void startOpensSignInAfterTheAdAnswered() {
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        settle();
        // Once settle() has run, the ad answer has arrived and AdMemory records it.
        assertTrue(AdMemory.getInstance(activity).hasAdReceived());
        TextView title = activity.findViewById(R.id.txtAppName);
        ShadowLegacyTypeface font = Shadow.extract(title.getTypeface());
        // Robolectric's legacy typeface shadow exposes the name of the font file the title was
        // given.
        assertEquals("Flaemische Kanzleischrift.ttf", font.getFontDescription().getFamilyName());

        click(withText(activity.getWindow().getDecorView(), "Start").get(0));
        assertEquals(AuthenticationActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        // The main screen shows the interstitial that the start screen received, once.
        assertFalse(ShadowToast.showedToast("Ad"));
        // The main screen shows the ad as a toast and clears the received mark, so a later main
        // screen would not show it again.
        startMain();
        assertTrue(ShadowToast.showedToast("Ad"));
        assertFalse(AdMemory.getInstance(activity).hasAdReceived());
    }

    @Test
    public void startBeforeTheAdAnswerWaitsForIt() {
        // The activity is created without setup(), so the ad has not answered when
        // proceedToApp(null) runs the Start action directly.
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).create().get();
        assertFalse(AdMemory.getInstance(activity).hasAdReceived());
        activity.proceedToApp(null);
        assertEquals("Loading...", sweet().getTitleText());
        // Nothing is started while "Loading..." shows. settle() delivers the ad answer, and the
        // screen then moves on and finishes.
        assertNull(next(activity));
        settle();
        assertEquals(AuthenticationActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forumOpensTheMainScreenOnTheForum() {
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        click(withText(activity.getWindow().getDecorView(), "Forum").get(0));
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());

        MainActivity main = startMain();
        assertTrue(top(main) instanceof ForumFragment);
        WebView forum = main.findViewById(R.id.webviewForum);
        // The Forum button leaves a flag that the main screen reads: the main screen opens on the
        // forum, loads its URL with JavaScript on and clears the flag.
        assertEquals("https://community.example/", shadowOf(forum).getLastLoadedUrl());
        assertTrue(forum.getSettings().getJavaScriptEnabled());
        assertFalse(storage().isForumRequested());
    }

    @Test
    public void exitCloses() {
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        click(withText(activity.getWindow().getDecorView(), "Exit").get(0));
        assertTrue(activity.isFinishing());
        assertNull(next(activity));
    }
}
