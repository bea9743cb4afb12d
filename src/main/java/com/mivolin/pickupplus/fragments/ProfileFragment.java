/*
 * Shows the signed-in user's profile and lets them save a new biography. onViewCreated paints the
 * header and side menu and wires the save button. With a stored token it loads the profile into
 * the views; without one it shows the sign-in offer from DetailsFragment. Saving also checks for a
 * token first and then POSTs the field's text. Both requests run through ApiRequestTask, which
 * shows the progress and error dialogs.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.ApiRequestTask;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;

import org.json.JSONObject;

/**
 * The signed-in user's details, with the biography to edit and save.
 */
public class ProfileFragment extends Fragment {

    /**
     * Kept as a field because both the profile request's answer and the save button read or write
     * it.
     */
    private EditText txtBiography;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same header and side menu coloring as the help screen; the requests below use the
        // plain light red for their progress bars.
        int colActionBar = getActivity().getResources().getColor(R.color.color_light_red_flat);
        Theme.setHeaderColors(getActivity(), (RelativeLayout) view.findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));

        txtBiography = (EditText) view.findViewById(R.id.txt_profile_biography);
        view.findViewById(R.id.btn_save_biography).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBiography();
            }
        });

        // Without a token nothing is loaded, and the profile views keep their layout text.
        if (PrivateLocalStorage.getInstance(getActivity()).hasToken()) {
            loadProfile();
        } else {
            DetailsFragment.showAuthenticationNeeded(getActivity(), "see your profile");
        }
    }

    private void loadProfile() {
        // A GET with no body; the user comes from the token that ApiRequestTask sends, not from
        // any id here.
        new ApiRequestTask(getActivity(), "GET", Config.API2_URL_USER, null, "Could not load profile",
                getResources().getColor(R.color.color_light_red)) {
            @Override
            protected void onSuccess(JSONObject answer) throws Exception {
                // Every field read here is required: a missing key throws, and ApiRequestTask then
                // shows its unexpected-error dialog.
                JSONObject user = answer.getJSONObject("content");
                View view = getView();
                ((TextView) view.findViewById(R.id.txt_profile_nickname)).setText(user.getString("nickname"));
                ((TextView) view.findViewById(R.id.txt_profile_name)).setText(user.getString("firstname") + " " + user.getString("lastname"));
                ((TextView) view.findViewById(R.id.txt_profile_email)).setText(user.getString("email"));
                ((TextView) view.findViewById(R.id.txt_profile_dob)).setText("Born " + user.getString("dob"));
                ((TextView) view.findViewById(R.id.txt_profile_lines)).setText(user.getInt("lines") + " pickup lines posted");
                // The biography field is filled only from this answer, so a save made before the
                // answer arrives sends whatever the field held.
                txtBiography.setText(user.getString("biography"));
            }
        }.execute();
    }

    private void saveBiography() {
        // Checked again on save so a user without a token is offered sign-in rather than sent into
        // a refused request.
        if (!PrivateLocalStorage.getInstance(getActivity()).hasToken()) {
            DetailsFragment.showAuthenticationNeeded(getActivity(), "save your biography");
            return;
        }
        // The body is {"biography": text}, with an empty field sent as an empty string; if
        // building it fails, the save quietly stops.
        JSONObject body = new JSONObject();
        try {
            body.put("biography", txtBiography.getText().toString());
        } catch (Exception e) {
            return;
        }
        // On success only a confirmation dialog shows; the field keeps the text just saved.
        new ApiRequestTask(getActivity(), "POST", Config.API2_URL_SAVE_BIO, body, "Could not save biography",
                getResources().getColor(R.color.color_light_red)) {
            @Override
            protected void onSuccess(JSONObject answer) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Biography saved")
                        .setContentText("Your biography now shows with your pickup lines.")
                        .setConfirmText("Ok")
                        .show();
            }
        }.execute();
    }
}
