/*
 * Shows the help layout and paints its header and the side menu from the light red flat color, as
 * the profile screen does.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;

/**
 * Help text, and buttons to the app's pages, bound to MainActivity's handlers in the layout.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view.
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header gets the Utils.darker shade with 0.9 and the base color; the side menu
        // background gets the same shade.
        int colActionBar = getActivity().getResources().getColor(R.color.color_light_red_flat);
        Theme.setHeaderColors(getActivity(), (RelativeLayout) view.findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));
    }
}
