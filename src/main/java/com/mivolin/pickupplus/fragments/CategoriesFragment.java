/*
 * Shows the category list screen. Once its view exists it colors the shared header and the slide
 * menu aqua, then starts a GetCategoriesTask that fills the view in the background. Unless the
 * user has removed ads, it also builds a native ad sized to the screen, which joins the scrollable
 * container only after the ad has loaded. The ad view is kept in a field so that onDestroyView can
 * destroy it along with the view that holds it.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.GetCategoriesTask;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class CategoriesFragment extends Fragment {
    /**
     * Selector passed to GetCategoriesTask; FavoritesFragment runs the same task with 1 to get its
     * own list.
     */
    private static final int CATEGORIES = 0;

    /** The native ad of the current view, null when ads are removed. */
    private NativeExpressAdView nativeExpressAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is colored before the list is requested, and the ad block comes last.
        updateGraphics();
        // Load categories
        loadCategories();
        // When ads are removed the field stays null, which is what onDestroyView checks.
        if (!PrivateLocalStorage.getInstance(getActivity()).hasRemovedAds()) {
            //Scrollview content container
            final LinearLayout scrollableContainer = (LinearLayout) this.getView().findViewById(R.id.content_container);

            //Load the AdView
            nativeExpressAdView = new NativeExpressAdView(getActivity());
            LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are 5 dp left and right and 10 dp below, while -5 dp above pulls the ad up
            // by 5 dp toward whatever precedes it.
            adContainerParams.setMargins(Utils.getInstance(getActivity()).dpToPx(5), Utils.getInstance(getActivity()).dpToPx(-5), Utils.getInstance(getActivity()).dpToPx(5), Utils.getInstance(getActivity()).dpToPx(10));
            nativeExpressAdView.setLayoutParams(adContainerParams);
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Screen width in dp, truncated: 1080 px at density 3.0 gives 360 dp.
            int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            int adWidth = 309;
            // Only a portrait screen at least 350 dp wide gets the 350 dp ad. For example, 360 dp
            // portrait gives 350, 320 dp portrait gives 309, and landscape gives 309 at any width.
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (dpWidth >= 350) {
                    adWidth = 350;
                } else {
                    adWidth = 309;
                }
            } else {
                adWidth = 309;
            }
            nativeExpressAdView.setAdSize(new AdSize(adWidth, 150));
            nativeExpressAdView.setAdUnitId(getResources().getString(R.string.native_ad_unit_id));
            // A copy of the container params, so the ad keeps the same margins in a params object
            // of its own, replacing the one set above.
            LinearLayout.LayoutParams nativeExpressAdViewParams = new LinearLayout.LayoutParams(adContainerParams);
            nativeExpressAdView.setLayoutParams(nativeExpressAdViewParams);
            final NativeExpressAdView finalNativeExpressAdView = nativeExpressAdView;
            nativeExpressAdView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int i) {
                    // Nothing more is done on failure; since the ad only enters the layout in
                    // onAdLoaded, a failed ad takes no space.
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    // A view that still has a parent from an earlier load is detached first,
                    // because addView throws IllegalStateException for such a child; the ad then
                    // goes to the end of the container.
                    if (finalNativeExpressAdView.getParent() != null) {
                        LinearLayout parent = (LinearLayout) finalNativeExpressAdView.getParent();
                        parent.removeView(finalNativeExpressAdView);
                    }
                    scrollableContainer.addView(finalNativeExpressAdView);
                }
            });
            // Construct an ad request.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("E4CC81F605DCB82BAAF4E12D60F0FE47")
                    .build();

            // Load the ad!
            nativeExpressAdView.loadAd(adRequest);
        }
    }

    /**
     * The ad goes with the view that shows it, so that it stops and lets that view go.
     */
    @Override
    public void onDestroyView() {
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
        }
        super.onDestroyView();
    }

    public void updateGraphics() {
        // The header gets a darker shade first and the base aqua second, and the slide menu gets
        // the darker shade; the cast means this fragment must be hosted by MainActivity.
        int colActionBar = getResources().getColor(R.color.color_aqua);
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));
    }

    public void loadCategories() {
        // The task gets the activity and this fragment's root view and runs asynchronously, so
        // this returns before the list is filled.
        GetCategoriesTask gct = new GetCategoriesTask(getActivity(), getView());
        gct.execute(new Integer[]{CATEGORIES});
    }
}
