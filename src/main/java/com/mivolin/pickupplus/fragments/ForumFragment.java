/*
 * Shows an external community page in a WebView, after coloring the shared header and the slide
 * menu a flat light red like the other screens.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;

public class ForumFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forum, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int colActionBar = getActivity().getResources().getColor(R.color.color_light_red_flat);
        // As elsewhere, the header gets a darker shade first and the base color second, and the
        // MainActivity slide menu gets the darker shade.
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));

        // The WebView is looked up through the activity's view hierarchy rather than this
        // fragment's view, and scripts are enabled so the loaded page can run them.
        WebView wvForum = (WebView) getActivity().findViewById(R.id.webviewForum);
        wvForum.getSettings().setJavaScriptEnabled(true);
        wvForum.loadUrl("https://community.example/");
    }
}
