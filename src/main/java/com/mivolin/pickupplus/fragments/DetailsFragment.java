/*
 * Shows one pickup line from the values in its arguments and runs the line's actions through
 * ApiRequestTask, each request's progress bar tinted with the line's category color. onViewCreated
 * copies the arguments into fields, wires the buttons and paints the header. When a token is
 * stored, it then asks the server whether the user has liked or favorited the line. The answers to
 * that request and to a like or favorite rewrite the fields, and updateStats copies them to the
 * stats text and button labels. The static confirm and showAuthenticationNeeded dialogs are also
 * called from the profile screen and from comment rows.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.AuthenticationActivity;
import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.ApiRequestTask;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;

import org.json.JSONObject;

/**
 * One pickup line with its stats and poster, opened from a card of a list. Like and favorite need
 * a token; delete shows only on the user's own line.
 */
public class DetailsFragment extends Fragment {

    /**
     * The line's id, sent as "pid" in the query of the like and favorite lookup and in the body of
     * every POST this screen makes.
     */
    private int id;
    /**
     * Compared with the "user_id" the server returns to decide whether the delete button shows.
     */
    private int posterId;
    /**
     * The counts shown by updateStats; likes and favorites are replaced by the server's counts
     * after a like or favorite, while comments keeps the value it was opened with.
     */
    private int likes;
    private int comments;
    private int favorites;
    private String text;
    /**
     * A color string that Color.parseColor must accept; it tints the header, the side menu and
     * each request's progress bar, and parseColor throws IllegalArgumentException on a string it
     * can't read.
     */
    private String categoryColor;
    private String shareImg;

    /**
     * Both start false, so the labels read "Like" and "Favorite" until the server answers, and
     * stay so when no token is stored.
     */
    private boolean liked;
    private boolean favorited;

    /**
     * Kept as fields because the request callbacks update these views after onViewCreated has
     * returned.
     */
    private TextView txtStats;
    private Button btnLike;
    private Button btnFavorite;
    private Button btnDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The opener must set the arguments; a missing int key reads as 0 and a missing string as
        // null.
        Bundle args = getArguments();
        id = args.getInt("id");
        posterId = args.getInt("posterId");
        likes = args.getInt("likes");
        comments = args.getInt("comments");
        favorites = args.getInt("favorites");
        text = args.getString("text");
        categoryColor = args.getString("categoryColor");
        shareImg = args.getString("shareImg");
        String posterBiography = args.getString("posterBiography");

        ((TextView) view.findViewById(R.id.header_title)).setText(args.getString("catName"));
        ((TextView) view.findViewById(R.id.txt_details_text)).setText(text);
        // With a nickname of "nick" and a biography of "hi", the text becomes "Submitted by nick",
        // a line break, then "hi" in quotes.
        String poster = "Submitted by " + args.getString("posterNickname");
        // A null or empty biography adds no second line.
        if (posterBiography != null && !posterBiography.equals("")) {
            poster += "\n\"" + posterBiography + "\"";
        }
        ((TextView) view.findViewById(R.id.txt_details_poster)).setText(poster);
        ((TextView) view.findViewById(R.id.txt_details_date)).setText(args.getString("submitTimestamp"));
        txtStats = (TextView) view.findViewById(R.id.txt_details_stats);
        btnLike = (Button) view.findViewById(R.id.btn_like);
        btnFavorite = (Button) view.findViewById(R.id.btn_favorite);
        btnDelete = (Button) view.findViewById(R.id.btn_delete);

        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeOrFavorite("like");
            }
        });
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeOrFavorite("favorite");
            }
        });
        view.findViewById(R.id.btn_comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showComments();
            }
        });
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The shared text is the line, then the share image link on the next line.
                share.putExtra(Intent.EXTRA_TEXT, text + "\n" + shareImg);
                startActivity(Intent.createChooser(share, "Share pickup line"));
            }
        });
        view.findViewById(R.id.btn_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report request is sent only after Yes in the warning dialog.
                confirm(getActivity(), "Report this pickup line?", "Our mods will look into it.", new Runnable() {
                    @Override
                    public void run() {
                        report();
                    }
                });
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm(getActivity(), "Delete this pickup line?", "Your pickup line and its comments will be gone for good.", new Runnable() {
                    @Override
                    public void run() {
                        delete();
                    }
                });
            }
        });

        // updateStats writes the labels from the opening values at once, before any answer
        // arrives.
        updateGraphics();
        updateStats();
        // Without a token no lookup is sent, and the delete button keeps the visibility its layout
        // gives it.
        if (PrivateLocalStorage.getInstance(getActivity()).hasToken()) {
            loadLikedAndFavorited();
        }
    }

    private void updateGraphics() {
        // The header and the side menu both get the shade that Utils.darker derives from the
        // category color with 0.9.
        int colActionBar = Color.parseColor(categoryColor);
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(colActionBar, 0.9f), colActionBar);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(colActionBar, 0.9f));
    }

    private void updateStats() {
        txtStats.setText(likes + " likes \u2022 " + favorites + " favorites \u2022 " + comments + " comments");
        btnLike.setText(liked ? "Unlike" : "Like");
        btnFavorite.setText(favorited ? "Unfavorite" : "Favorite");
    }

    private void loadLikedAndFavorited() {
        // A GET with the id in the query; ApiRequestTask adds the stored token as a header.
        new ApiRequestTask(getActivity(), "GET", Config.API2_URL_USER_LF + "?pid=" + id, null,
                "Could not load pickup line", Color.parseColor(categoryColor)) {
            @Override
            protected void onSuccess(JSONObject answer) throws Exception {
                JSONObject content = answer.getJSONObject("content");
                liked = content.getBoolean("liked");
                favorited = content.getBoolean("favorited");
                // The delete button shows only when the id the server gives for the user equals
                // the poster's id from the arguments.
                btnDelete.setVisibility(content.getInt("user_id") == posterId ? View.VISIBLE : View.GONE);
                updateStats();
            }
        }.execute();
    }

    /**
     * type is "like" or "favorite" and is sent as "type"; the answer, not the tap, sets the new
     * state and counts, so the labels follow whatever the server reports.
     */
    private void likeOrFavorite(final String type) {
        // Checked before any request so that a user without a token gets the sign-in offer instead
        // of a refused call.
        if (!PrivateLocalStorage.getInstance(getActivity()).hasToken()) {
            showAuthenticationNeeded(getActivity(), "like and favorite pickup lines");
            return;
        }
        new ApiRequestTask(getActivity(), "POST", Config.API2_URL_USER_DO_LF, body(type),
                "Could not save your choice", Color.parseColor(categoryColor)) {
            @Override
            protected void onSuccess(JSONObject answer) throws Exception {
                JSONObject content = answer.getJSONObject("content");
                liked = content.getBoolean("liked");
                favorited = content.getBoolean("favorited");
                likes = content.getInt("likes");
                favorites = content.getInt("favorites");
                updateStats();
                // The first like ever shows an interstitial, once.
                PrivateLocalStorage storage = PrivateLocalStorage.getInstance(getActivity());
                // The flag is set before the interstitial is requested, so later likes find it set
                // and ask for none.
                if (type.equals("like") && liked && !storage.getHasLikeInterstitialShown() && !storage.hasRemovedAds()) {
                    storage.setHasLikeInterstitialShown(true);
                    ((MainActivity) getActivity()).requestNewInterstitial();
                }
            }
        }.execute();
    }

    /**
     * The line's id as "pid", with the type of a like or favorite when given.
     */
    private JSONObject body(String type) {
        // body(null) gives just {"pid": id} for report and delete; body("like") adds "type":
        // "like".
        JSONObject body = new JSONObject();
        try {
            body.put("pid", id);
            if (type != null) {
                body.put("type", type);
            }
        } catch (Exception e) {
            // Putting a number and a string can't fail.
        }
        return body;
    }

    private void showComments() {
        // The comments screen gets the line's id and its category color for its own requests.
        CommentsFragment commentsFragment = new CommentsFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("categoryColor", categoryColor);
        commentsFragment.setArguments(args);
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Added rather than replaced, so the details screen stays beneath; the back stack entry
        // lets Back return to it.
        ft.add(R.id.fragment_container, commentsFragment, "FRAGMENT_COMMENTS");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack("FRAGMENT_COMMENTS");
        ft.commit();
    }

    /**
     * A POST of {"pid": id}; the success dialog is only a thank-you and changes nothing on screen.
     */
    private void report() {
        new ApiRequestTask(getActivity(), "POST", Config.API2_URL_REPORT, body(null),
                "Report failed", Color.parseColor(categoryColor)) {
            @Override
            protected void onSuccess(JSONObject answer) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                        .setTitleText("Pickup line reported")
                        .setContentText("Thank you. Our mods will look into it as soon as possible.")
                        .setConfirmText("Ok")
                        .show();
            }
        }.execute();
    }

    /**
     * After a successful delete, this picks what to refresh by looking at the fragment under the
     * details screen.
     */
    private void delete() {
        new ApiRequestTask(getActivity(), "POST", Config.API2_URL_DELETE_LINE, body(null),
                "Delete failed", Color.parseColor(categoryColor)) {
            @Override
            protected void onSuccess(JSONObject answer) {
                MainActivity activity = (MainActivity) getActivity();
                FragmentManager fm = activity.getFragmentManager();
                int count = fm.getBackStackEntryCount();
                // The screen beneath is looked up by the name of the second-to-last back stack
                // entry used as a tag, so it is found only when that fragment was added with its
                // tag as its back stack name. With fewer than 2 entries, beneath is null.
                Fragment beneath = count < 2 ? null : fm.findFragmentByTag(fm.getBackStackEntryAt(count - 2).getName());
                // When the home list is beneath, the reload is left to MainActivity's
                // reloadPickupLinesAfterDelete without popping here.
                if (beneath instanceof HomeFragment) {
                    activity.reloadPickupLinesAfterDelete();
                } else {
                    // Otherwise the details screen is popped, and a Top 20 list beneath reloads so
                    // the deleted line drops out.
                    activity.onBackPressed();
                    if (beneath instanceof Top20Fragment) {
                        ((Top20Fragment) beneath).loadPickupLines();
                    }
                }
            }
        }.execute();
    }

    /**
     * Asks before a report or a delete; Yes runs the action.
     */
    public static void confirm(Activity activity, String title, String message, final Runnable action) {
        // The dialog's No button only closes it; the action runs only from Yes.
        new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(message)
                .setCancelText("No")
                .setConfirmText("Yes")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        // The dialog is closed before the action runs, so the action's own dialogs
                        // appear on their own.
                        sDialog.cancel();
                        action.run();
                    }
                })
                .show();
    }

    /**
     * The dialog that HomeFragment shows for posting without a token: Login clears the token and
     * the skip flag and opens the sign-in screen; Stay closes it.
     */
    static void showAuthenticationNeeded(final Activity activity, String what) {
        // The what text completes the sentence "You will have to be authenticated in order to
        // ...".
        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("Authentication needed")
                .setContentText("You will have to be authenticated in order to " + what + ". Press \"Login\" to go to the authentication page or press \"Stay\" to stay.")
                .setCancelText("Stay")
                .setConfirmText("Login")
                .showCancelButton(true)
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.cancel();
                        // The stored token and the skip flag are both cleared before the main
                        // screen finishes.
                        PrivateLocalStorage.getInstance(activity).removeToken();
                        PrivateLocalStorage.getInstance(activity).setAuthenticationSkipped(false);
                        activity.finish();
                        Intent intent = new Intent(activity, AuthenticationActivity.class);
                        // NEW_TASK with CLEAR_TASK starts the sign-in screen in a fresh task with
                        // earlier activities cleared, so Back does not lead back to the main
                        // screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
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
}
