/*
 * Hosts one fragment container and drives navigation between the app's screens, a left side menu,
 * banner and interstitial ads, ad-removal purchase state, and links out to social pages and the
 * store. onCreate sets the layout, builds the banner and the ResideMenu through buildGraphics,
 * picks the first screen from a stored one-shot forum flag, and binds the billing service, whose
 * connect callback checks owned purchases. Screen changes made here go through showFragment or
 * showMyLines, which empty the back stack and push one entry whose back-stack name equals its
 * fragment tag. onBackPressed and reloadPickupLinesAfterDelete look fragments up by that name, so
 * the two must stay equal. Ad removal is stored in PrivateLocalStorage and read only when the
 * banner is built, which is why both purchase dialogs ask for a restart.
 */
package com.mivolin.pickupplus;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.mivolin.pickupplus.fragments.CategoriesFragment;
import com.mivolin.pickupplus.fragments.FavoritesFragment;
import com.mivolin.pickupplus.fragments.ForumFragment;
import com.mivolin.pickupplus.fragments.HelpFragment;
import com.mivolin.pickupplus.fragments.HomeFragment;
import com.mivolin.pickupplus.fragments.ProfileFragment;
import com.mivolin.pickupplus.fragments.Top20Fragment;
import com.mivolin.pickupplus.utils.AdMemory;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Fragments
     */
    private static final String FRAGMENT_HOME = "home";
    /**
     * Keys for showFragment's switch; they differ from the tag strings such as "FRAGMENT_HOME"
     * that the transactions register, and only those tags are found by findFragmentByTag.
     */
    private static final String FRAGMENT_CATEGORIES = "categories";
    private static final String FRAGMENT_TOP20 = "top20";
    private static final String FRAGMENT_FORUM = "forum";
    private static final String FRAGMENT_FAVORITES = "favorites";
    private static final String FRAGMENT_PROFILE = "profile";
    private static final String FRAGMENT_HELP = "help";

    /**
     * Values passed to HomeFragment under "optionsDisplay"; this class sends only DISPLAY_DEFAULT,
     * from showFragment, and DISPLAY_MY_LINES, from showMyLines.
     */
    private static final int DISPLAY_DEFAULT = 0;
    private static final int DISPLAY_FAVORITES = 1;
    private static final int DISPLAY_MY_LINES = 2;
    private static final int DISPLAY_SEARCH = 3;

    /**
     * Sent as "optionsCategory" so the home list starts with no category filter.
     */
    private static final int CATEGORY_NONE = 0;

    /**
     * Sent as "optionsSortBy"; both home entry points here start sorted by SORT_BY_HOT.
     */
    private static final int SORT_BY_HOT = 0;
    private static final int SORT_BY_NEW = 1;

    /**
     * Created in onCreate but only loaded by requestNewInterstitial; its listener shows it as soon
     * as a load succeeds.
     */
    private InterstitialAd mInterstitialAd;

    private TextView headerTitle;

    /**
     * Assigned in buildMenu, which buildGraphics calls from onCreate; onBackPressed and
     * getResideMenu expect it set by then.
     */
    private ResideMenu resideMenu;

    /**
     * Filled and emptied through addAd and clearAds by other classes; nothing in this class reads
     * it.
     */
    private List<NativeExpressAdView> adsList = new ArrayList<>();

    /**
     * Null until the billing connection completes and again after a disconnect; onDestroy uses
     * that null to decide whether to unbind.
     */
    private IInAppBillingService mService;

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Purchase checking starts only here, because mService is not usable before the
            // connection is made.
            mService = IInAppBillingService.Stub.asInterface(service);
            validateInAppPurchases();
        }
    };

    /**
     * Asks the billing service for owned one-time ("inapp") items using API version 3 and a null
     * continuation token, so only the first page of results is examined.
     */
    private void validateInAppPurchases() {
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            // A response code of 0 means the query succeeded; any other code leaves the stored
            // ad-removal state untouched.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The SKU list and the purchase-data list are read as parallel lists, so index i
                // in one is assumed to match index i in the other.
                if (purchaseDataList.size() > 0) {
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = null;
                        if (ownedSkus.get(i) != null) {
                            sku = ownedSkus.get(i);
                        }

                        // Only the "noads" item matters; comparing with the literal first keeps a
                        // null SKU from throwing.
                        if ("noads".equals(sku)) {
                            // The restore dialog appears only when the flag was still false, so
                            // later launches with the flag already set show nothing.
                            if (!PrivateLocalStorage.getInstance(MainActivity.this).hasRemovedAds()) {
                                PrivateLocalStorage.getInstance(MainActivity.this).setRemovedAds(true);
                                new SweetAlertDialog(MainActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText("Purchase Restored")
                                        .setContentText("We've restored your in-app purchase which removes ads. " +
                                                "Please restart the app to see the changes. Thank you for your support!")
                                        .setConfirmText("OK")
                                        .showCancelButton(true)
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sDialog) {
                                                sDialog.cancel();
                                                // Closing the activity on confirm goes with the
                                                // dialog's request to restart the app so the banner
                                                // is built again without ads.
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            //Do nothing
        } catch (Exception e) {
            //Do nothing
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 has to match the request code used by whatever call starts the purchase flow; other
        // request codes are ignored.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // Any RESULT_OK sets the ad-removal flag without reading the returned data.
                PrivateLocalStorage.getInstance(this).setRemovedAds(true);
                new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Purchase Successful")
                        .setContentText("Thank you very much for your support! We've removed " +
                                "the ads from the app. Please restart the app to see the changes.")
                        .setConfirmText("OK")
                        .showCancelButton(true)
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The stored language is cleared on every creation of this activity.
        PrivateLocalStorage.getInstance(this).removeLanguage();

        headerTitle = (TextView) findViewById(R.id.header_title);

        buildGraphics();

        // The forum flag is a one-shot request: it is reset before the forum is shown, so the next
        // launch opens Home again.
        if (PrivateLocalStorage.getInstance(this).isForumRequested()) {
            PrivateLocalStorage.getInstance(this).setForumRequested(false);
            showFragment(FRAGMENT_FORUM);
        } else {
            showFragment(FRAGMENT_HOME);
        }

        // With 0 install days, 2 launches and a 2-day remind interval, monitor() counts this
        // launch, and the dialog can first appear on the second launch.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(2)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setTitle("Rate Pickup+")
                .setMessage("Thank you for using Pickup+ and being a part of the community! " +
                        "It seems like you like this app, would you like to take a moment and rate us?")
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();

        // Shows the rate dialog only when the conditions set just above are met; otherwise nothing
        // is shown.
        AppRate.showRateDialogIfMeetsConditions(this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // A failed load immediately requests another one, and a successful load is shown right
        // away, so an interstitial appears whenever requestNewInterstitial eventually succeeds.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                requestNewInterstitial();
            }

            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }
        });

        // Since Android 5.0, binding a service needs an explicit intent, so the package is set
        // here to the Play Store app that hosts the billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        // Shows an interstitial stored in AdMemory, then clears the flag so the same ad is shown
        // only once.
        if (AdMemory.getInstance(this).hasAdReceived()) {
            AdMemory.getInstance(this).getMInterstitialAd().show();
            AdMemory.getInstance(this).setAdReceived(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only while a connection is live; mService stays null until onServiceConnected
        // runs.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    /**
     * Starts a new interstitial load; the listener set in onCreate shows it when loaded or retries
     * when the load fails.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // The visible fragment is found by the top back-stack entry's name, which works because
        // showFragment and showMyLines give each entry the same name as its fragment tag.
        int count = getFragmentManager().getBackStackEntryCount();
        Fragment currentFragment = getFragmentManager()
                .findFragmentByTag(
                        getFragmentManager()
                                .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName()
                );

        // An open search in the home screen is closed first, and the back press goes no further.
        if (currentFragment instanceof HomeFragment && ((HomeFragment) currentFragment).isSearching()) {
            ((HomeFragment) currentFragment).hideSearch();
        } else if (count <= 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Are you sure?")
                            .setContentText("You are about to close the app. Are you sure that you wanna leave us?")
                            .setCancelText("No")
                            .setConfirmText("Yes")
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    finish();
                                }
                            })
                            .show();
                }
            });
        } else {
            // popBackStack only queues the pop, so the count still includes the popped entry;
            // count - 2 is the entry that becomes visible. For example, with entries [A, B], count
            // is 2 and entry 0, A, is restyled.
            getFragmentManager().popBackStack();
            FragmentManager.BackStackEntry backEntry = getFragmentManager()
                    .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2);
            String tag = backEntry.getName();
            Fragment fragment = getFragmentManager().findFragmentByTag(tag);
            RelativeLayout header = (RelativeLayout) fragment.getView().findViewById(R.id.header);
            // Assumes the header background is a plain ColorDrawable; the cast fails for any other
            // drawable.
            int headerColor = ((ColorDrawable) header.getBackground()).getColor();
            // A white header, as Home uses, gets the red accent colour, and the side menu
            // background is set to match.
            if (headerColor == getResources().getColor(R.color.color_white)) {
                Theme.setHeaderColors(this, header, getResources().getColor(R.color.color_red_pp),
                        ((ColorDrawable) header.getBackground()).getColor());
                resideMenu.setBackgroundColor(getResources().getColor(R.color.color_red_pp));
            } else {
                // Any other header colour is darkened with factor 0.9, and the side menu gets the
                // same darker shade.
                Theme.setHeaderColors(this, header, Utils.getInstance(this)
                        .darker(((ColorDrawable) header.getBackground()).getColor(), 0.9f),
                        ((ColorDrawable) header.getBackground()).getColor());
                resideMenu.setBackgroundColor(Utils.getInstance(this)
                        .darker(((ColorDrawable) header.getBackground()).getColor(), 0.9f));
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up the banner view and buildMenu attaches to
     * the inflated activity.
     */
    public void buildGraphics() {
        /**
         * Ads
         */
        AdView mAdView = (AdView) findViewById(R.id.adView);

        // The banner loads a request only while ads have not been removed; otherwise it is
        // detached, and its parent must be a RelativeLayout for the cast to hold.
        if (!PrivateLocalStorage.getInstance(getApplicationContext()).hasRemovedAds()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        } else {
            RelativeLayout parent = (RelativeLayout) mAdView.getParent();
            parent.removeView(mAdView);
        }

        /**
         * Side menu
         */
        buildMenu();
    }

    /**
     * Each case first pops every back-stack entry, so a newly shown screen is always the single
     * entry and back on it leads to the exit dialog. A key with no matching case does nothing, and
     * a null key throws NullPointerException from the String switch.
     */
    public void showFragment(String fragment) {
        FragmentTransaction ft;

        switch (fragment) {
            case FRAGMENT_HOME:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                HomeFragment homeFragment = new HomeFragment();
                // These arguments make Home show the default list, with no category, sorted hot,
                // from offset 0, with no search text and a white header titled with the app name.
                Bundle args = new Bundle();
                args.putInt("optionsDisplay", DISPLAY_DEFAULT);
                args.putInt("optionsCategory", CATEGORY_NONE);
                args.putInt("optionsSortBy", SORT_BY_HOT);
                args.putInt("optionsOffset", 0);
                args.putString("optionsSearchKeywords", "");
                args.putString("extrasHeaderColor", "#ffffff");
                args.putString("extrasHeaderTitle", "Pickup+");
                homeFragment.setArguments(args);
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, homeFragment, "FRAGMENT_HOME");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // The back-stack name must equal the tag given to replace, because back handling
                // uses the name to find the fragment.
                ft.addToBackStack("FRAGMENT_HOME");
                ft.commit();
                break;
            case FRAGMENT_CATEGORIES:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                CategoriesFragment categoriesFragment = new CategoriesFragment();
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, categoriesFragment, "FRAGMENT_CATEGORIES");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_CATEGORIES");
                ft.commit();
                break;
            case FRAGMENT_FAVORITES:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, favoritesFragment, "FRAGMENT_FAVORITES");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_FAVORITES");
                ft.commit();
                break;
            case FRAGMENT_TOP20:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Top20Fragment top20Fragment = new Top20Fragment();
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, top20Fragment, "FRAGMENT_TOP20");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_TOP20");
                ft.commit();
                break;
            case FRAGMENT_FORUM:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ForumFragment forumFragment = new ForumFragment();
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, forumFragment, "FRAGMENT_FORUM");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_FORUM");
                ft.commit();
                break;
            case FRAGMENT_PROFILE:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ProfileFragment profileFragment = new ProfileFragment();
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, profileFragment, "FRAGMENT_PROFILE");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_PROFILE");
                ft.commit();
                break;
            case FRAGMENT_HELP:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                HelpFragment helpFragment = new HelpFragment();
                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, helpFragment, "FRAGMENT_HELP");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_HELP");
                ft.commit();
                break;
        }
    }

    /**
     * Reuses HomeFragment with DISPLAY_MY_LINES and a red header, registered under the same
     * "FRAGMENT_HOME" tag, so back handling and search treat it like Home.
     */
    public void showMyLines() {
        if (PrivateLocalStorage.getInstance(this).hasToken()) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            HomeFragment homeFragment = new HomeFragment();
            Bundle args = new Bundle();
            args.putInt("optionsDisplay", DISPLAY_MY_LINES);
            args.putInt("optionsCategory", CATEGORY_NONE);
            args.putInt("optionsSortBy", SORT_BY_HOT);
            args.putInt("optionsOffset", 0);
            args.putString("optionsSearchKeywords", "");
            args.putString("extrasHeaderColor", "#e74c3c");
            args.putString("extrasHeaderTitle", "My Lines");
            homeFragment.setArguments(args);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, homeFragment, "FRAGMENT_HOME");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack("FRAGMENT_HOME");
            ft.commit();
        } else {
            // Without a stored token the user's own lines can't be shown, so the default Home
            // screen opens instead.
            showFragment(FRAGMENT_HOME);
        }
    }

    public void btnShowMenu(View view) {
        // Swiping is disabled in buildMenu, so calling this is the only way the menu opens.
        resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
    }

    public void btnShowFacebook(View v) {
        // startActivity throws ActivityNotFoundException when no installed app handles the fb
        // scheme; the catch then opens the page in a browser.
        try {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/1000000000000000"));
            startActivity(facebookIntent);
        } catch (Exception e) {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/exampleapp"));
            startActivity(facebookIntent);
        }
    }

    public void btnShowTwitter(View v) {
        // Same fallback as btnShowFacebook: try the app's scheme first, and open the web profile
        // if launching throws.
        try {
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?user_id=1000000000000000001"));
            startActivity(twitterIntent);
        } catch (Exception e) {
            Intent twitterIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://twitter.com/exampleapp"));
            startActivity(twitterIntent);
        }
    }

    public void btnShowInstagram(View view) {
        Uri uri = Uri.parse("http://instagram.com/_u/exampleapp");
        Intent instagramIntent = new Intent(Intent.ACTION_VIEW,uri);
        // Restricting the intent to the Instagram package lets isIntentAvailable report whether
        // the app is installed, and the plain web address is used when it is not.
        instagramIntent.setPackage("com.instagram.android");

        if (isIntentAvailable(getApplicationContext(), instagramIntent)) {
            startActivity(instagramIntent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://instagram.com/exampleapp")));
        }
    }

    private boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT, the ones
        // startActivity can reach with an implicit intent, so a non-empty list means launching
        // should succeed.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public void btnBack(View view) {
        onBackPressed();
    }

    /**
     * Expects at least two back-stack entries with a HomeFragment below the top one; the cast and
     * reload act on the entry that becomes visible.
     */
    public void reloadPickupLinesAfterDelete() {
        onBackPressed();
        // As in onBackPressed, the queued pop has not run yet, so count - 2 points at the entry
        // being returned to.
        FragmentManager.BackStackEntry backEntry = getFragmentManager()
                .getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 2);
        String tag = backEntry.getName();
        HomeFragment fragment = (HomeFragment) getFragmentManager().findFragmentByTag(tag);
        fragment.loadPickupLines();
    }

    private void buildMenu() {
        // Needs the activity's content already set, because attachToActivity wraps the activity's
        // existing view.
        resideMenu = new ResideMenu(this);
        resideMenu.setBackgroundColor(getResources().getColor(R.color.color_light_red_flat));
        resideMenu.setShadowVisible(false);
        resideMenu.attachToActivity(this);
        // Both swipe directions are turned off, so only btnShowMenu opens the menu.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);

        // titles and icon are parallel arrays, and the loop index also selects the switch case, so
        // all three must stay in the same order.
        String titles[] = { "Home", "Categories", "Favorites", "Top 20", "Forum", "Profile", "Help" };
        int icon[] = { R.drawable.img_menu_home, R.drawable.img_menu_categories,
                R.drawable.img_menu_favorites, R.drawable.img_trophy_white, R.drawable.img_menu_help,
                R.drawable.img_menu_profile, R.drawable.img_menu_help };

        for (int i = 0; i < titles.length; i++) {
            ResideMenuItem item = new ResideMenuItem(this, icon[i], titles[i]);

            switch (i) {
                //
                // Home
                //
                case 0:
                    item.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            resideMenu.closeMenu();
                            showFragment(FRAGMENT_HOME);
                        }
                    });
                    break;
                //
                // Categories
                //
                case 1:
                    item.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            resideMenu.closeMenu();
                            showFragment(FRAGMENT_CATEGORIES);
                        }
                    });
                    break;
                //
                // Favorites
                //
                case 2:
                    item.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Favorites needs a stored token; without one a dialog offers to go to
                            // login or stay.
                            if (PrivateLocalStorage.getInstance(MainActivity.this).hasToken()) {
                                resideMenu.closeMenu();
                                showFragment(FRAGMENT_FAVORITES);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new SweetAlertDialog(MainActivity.this, SweetAlertDialog.NORMAL_TYPE)
                                                .setTitleText("Authentication needed")
                                                .setContentText("You will have to be authenticated in order to access your " +
                                                        "favorite pickup lines. Press \"Login\" to go to the authentication page " +
                                                        "or press \"Stay\" to stay.")
                                                .setCancelText("Stay")
                                                .setConfirmText("Login")
                                                .showCancelButton(true)
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.cancel();
                                                        // Clears the token and the skipped-authentication
                                                        // flag so the login screen does not let the user
                                                        // straight through again.
                                                        PrivateLocalStorage.getInstance(MainActivity.this).removeToken();
                                                        PrivateLocalStorage.getInstance(MainActivity.this).setAuthenticationSkipped(false);
                                                        finish();
                                                        Intent intent = new Intent(MainActivity.this, AuthenticationActivity.class);
                                                        // NEW_TASK together with CLEAR_TASK removes this
                                                        // activity's task, so back from the login screen
                                                        // cannot return here.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        startActivity(intent);
                                                    }
                                                })
                                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.cancel();
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }
                        }
                    });
                    break;
                //
                // Top 20
                //
                case 3:
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resideMenu.closeMenu();
                            showFragment(FRAGMENT_TOP20);
                        }
                    });
                    break;
                //
                // Forum
                //
                case 4:
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resideMenu.closeMenu();
                            showFragment(FRAGMENT_FORUM);
                        }
                    });
                    break;
                //
                // Profile
                //
                case 5:
                    item.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            resideMenu.closeMenu();
                            showFragment(FRAGMENT_PROFILE);
                        }
                    });
                    break;
                //
                // Help
                //
                case 6:
                    item.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            resideMenu.closeMenu();
                            showFragment(FRAGMENT_HELP);
                        }
                    });
                    break;
            }

            // Each item goes on the left side, the only direction btnShowMenu opens.
            resideMenu.addMenuItem(item, ResideMenu.DIRECTION_LEFT);
        }
    }

    public void btnShowPlayStore(View view) {
        final String appPackageName = getPackageName();
        try {
            // The market scheme opens the store app; if no activity handles it,
            // ActivityNotFoundException switches to the store's web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Returns null if called before buildMenu has run.
     */
    public ResideMenu getResideMenu() {
        return resideMenu;
    }

    /**
     * Holds references to native ads so callers can collect them, and clearAds drops them all at
     * once.
     */
    public void addAd(NativeExpressAdView ad) {
        adsList.add(ad);
    }

    public void clearAds() {
        adsList.clear();
    }
}
