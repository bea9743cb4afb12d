/*
 * Shows the user's favorites list, using the same GetCategoriesTask as the category screen but
 * with its own selector. When ads aren't removed, it first sets up a native ad whose width follows
 * the screen's dp width and orientation and which is appended to the scrollable container once
 * loaded. It then colors the header and slide menu aqua and requests the list. The ad view lives
 * in a field so onDestroyView can destroy it with its view.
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

public class FavoritesFragment extends Fragment {
    /**
     * Selector for GetCategoriesTask; CategoriesFragment passes 0 to the same task for the full
     * category list.
     */
    private static final int FAVORITES = 1;

    /** The native ad of the current view, null when ads are removed. */
    private NativeExpressAdView nativeExpressAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorites, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With ads removed this block is skipped and the field stays null, which onDestroyView
        // relies on.
        if (!PrivateLocalStorage.getInstance(getActivity()).hasRemovedAds()) {
            //Scrollview content container
            final LinearLayout scrollableContainer = (LinearLayout) this.getView().findViewById(R.id.content_container);

            //Load the AdView
            nativeExpressAdView = new NativeExpressAdView(getActivity());
            LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins: 5 dp on each side, 10 dp below, and -5 dp on top, which moves the ad 5 dp
            // up toward the content before it.
            adContainerParams.setMargins(Utils.getInstance(getActivity()).dpToPx(5), Utils.getInstance(getActivity()).dpToPx(-5), Utils.getInstance(getActivity()).dpToPx(5),Utils.getInstance(getActivity()).dpToPx(10));
            nativeExpressAdView.setLayoutParams(adContainerParams);
            DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
            // Width in dp, truncated: 720 px at density 2.0 gives 360 dp.
            int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            int adWidth = 309;
            // Portrait and at least 350 dp wide gives 350; 340 dp portrait gives 309, and
            // landscape gives 309 at any width, always 150 dp high.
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
            // The ad receives its own copy of the container params, same margins, in place of the
            // params set just above.
            LinearLayout.LayoutParams nativeExpressAdViewParams = new LinearLayout.LayoutParams(adContainerParams);
            nativeExpressAdView.setLayoutParams(nativeExpressAdViewParams);
            final NativeExpressAdView finalNativeExpressAdView = nativeExpressAdView;
            nativeExpressAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    // Failure adds nothing, and as the ad enters the layout only in onAdLoaded, no
                    // empty slot is left.
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    // An earlier load may have attached the view already, and addView throws
                    // IllegalStateException for a child with a parent, so it is detached first and
                    // then appended at the end.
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
        // Unlike CategoriesFragment, coloring and loading follow the ad setup here.
        updateGraphics();
        // Load favorites
        loadCategories();
    }

    /**
     * The ad goes with the view that shows it, so that it stops and lets that view go.
     */
    @Override
    public void onDestroyView() {
        // Stays null when ads are removed.
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
        }
        super.onDestroyView();
    }

    public void updateGraphics() {
        int colActionBar = getResources().getColor(R.color.color_aqua);
        // The darker shade goes first and the base aqua second, and the slide menu takes the
        // darker shade; the cast requires MainActivity as host.
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));
    }
    public void loadCategories(){
        // Runs asynchronously with the activity and this fragment's root view, so this returns
        // before the favorites appear.
        GetCategoriesTask gct = new GetCategoriesTask(getActivity(), getView());
        gct.execute(new Integer[]{FAVORITES});
    }
}
