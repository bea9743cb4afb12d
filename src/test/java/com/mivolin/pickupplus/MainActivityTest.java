/*
 * Checks the main activity's frame: side menu navigation, the prompt before closing, the ad
 * banner, restoring or buying the no-ads purchase, and the rate prompt on a later launch. The
 * billing tests register an object with Robolectric's shadow application for the billing bind
 * intent. The activity's bindService call then reaches that object, which can report owned items.
 */
package com.mivolin.pickupplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.mivolin.pickupplus.fragments.CategoriesFragment;
import com.mivolin.pickupplus.fragments.FavoritesFragment;
import com.mivolin.pickupplus.fragments.ForumFragment;
import com.mivolin.pickupplus.fragments.HelpFragment;
import com.mivolin.pickupplus.fragments.HomeFragment;
import com.mivolin.pickupplus.fragments.ProfileFragment;
import com.mivolin.pickupplus.fragments.Top20Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void eachSideMenuItemOpensItsScreen() throws Exception {
        signInCarl();
        MainActivity activity = startMain();
        click(top(activity).getView().findViewById(R.id.btn_show_menu));
        assertEquals(View.VISIBLE, activity.getResideMenu().getVisibility());
        // The two arrays pair up by index. Home is last, so the loop also checks going back to
        // Home from another screen.
        String[] items = {"Categories", "Favorites", "Top 20", "Forum", "Profile", "Help", "Home"};
        Class<?>[] screens = {CategoriesFragment.class, FavoritesFragment.class, Top20Fragment.class,
                ForumFragment.class, ProfileFragment.class, HelpFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            menu(activity, items[i]);
            assertEquals(items[i], screens[i], top(activity).getClass());
            // Each menu pick leaves exactly one back-stack entry, so navigating replaces the
            // screen instead of stacking it, and the menu is hidden afterwards.
            assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
            assertEquals(View.GONE, activity.getResideMenu().getVisibility());
        }
    }

    @Test
    public void backOnTheLastScreenAsksBeforeClosing() {
        MainActivity activity = startMain();
        // Back on the first screen does not finish the activity at once. It shows a confirmation,
        // and the activity finishes once that is confirmed.
        activity.onBackPressed();
        settle();
        assertEquals("Are you sure?", sweet().getTitleText());
        assertFalse(activity.isFinishing());
        confirm(sweet());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBannerShowsThePlaceholderAd() {
        MainActivity activity = startMain();
        ViewGroup banner = activity.findViewById(R.id.adView);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    private static BillingServiceStandIn bindBilling() {
        BillingServiceStandIn billing = new BillingServiceStandIn();
        // The shadow matches this registration against the intent the activity binds with, so
        // action and package must equal the ones the activity uses.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }

    @Test
    public void anOwnedNoAdsPurchaseIsRestored() {
        // An owned "noads" item found at start is recorded in local storage and announced with a
        // dialog.
        bindBilling().addOwnedItem("noads");
        startMain();
        assertEquals("Purchase Restored", sweet().getTitleText());
        assertTrue(storage().hasRemovedAds());
    }

    @Test
    public void anUnpaidUserKeepsTheAds() {
        bindBilling();
        MainActivity activity = startMain();
        assertFalse(storage().hasRemovedAds());
        // With no owned item, the stored flag stays off and the banner view stays in the layout.
        assertTrue(activity.findViewById(R.id.adView) != null);
    }

    @Test
    public void aPurchaseResultRemovesTheAds() {
        MainActivity activity = startMain();
        // A cancelled result leaves the ads. RESULT_OK with an Intent removes them once settle()
        // has run, and shows a dialog.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertFalse(storage().hasRemovedAds());
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent());
        settle();
        assertTrue(storage().hasRemovedAds());
        assertEquals("Purchase Successful", sweet().getTitleText());
    }

    @Test
    public void theRateDialogComesFromTheSecondLaunch() {
        startMain();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // The first launch shows no rate dialog and the second launch does, so the launch count
        // outlives the activity instance.
        assertNull(first);
        startMain();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Pickup+", shadowOf(rate).getTitle().toString());
        assertTrue(rate.isShowing());
    }
}
