/*
 * Fetches one page of pickup lines from the web API and renders each line as a card in a scrolling
 * container, along with native ad slots and a load-more button. The work follows AsyncTask order.
 * First, onPreExecute shows a blocking progress dialog on the UI thread. Next, doInBackground
 * parses five string parameters into fields, picks an endpoint, performs the GET and returns the
 * raw JSON body or null. Finally, onPostExecute dismisses the dialog and builds the views from
 * that JSON. Each background failure posts its own dialog through runOnUiThread and returns null,
 * so onPostExecute then builds nothing. The display, category and offset fields set in the
 * background step are read again later by the card and load-more click listeners.
 */
package com.mivolin.pickupplus.tasks;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.fragments.DetailsFragment;
import com.mivolin.pickupplus.fragments.HomeFragment;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/** An AsyncTask that is responsible for retrieving pickup lines from the
 *  Pickup Plus API and setting up the pickup lines
 *  The set up includes creating the CardLayout, the TextView containing the
 *  pickup line and the ImageButton copy to clipboard button
 *  For every pickup line generated a LinearLayout is added to the
 *  LinearLayout that holds all pickup line related data */

public class GetPickupLinesTask extends AsyncTask<String, Void, String> {
    /** A variable that holds the activity instance */
    private Activity activity;
    /** A variable that holds the fragment instance */
    private HomeFragment fragment;
    /** Represents a progress dialog that shows a loading indicator until the
     *  pickup lines have been loaded */
    private SweetAlertDialog progress;
    /** A LinearLayout that contains all the inflated elements (CardLayouts,
     *  Buttons etc.) */
    private LinearLayout container;
    /** The root view that holds the pickup line container */
    private View view;
    /** A variable that allows us to handle the display of the script */
    private int display;
    /** Options for the retrieved pickup lines:
     * 0 = Default View
     * 1 = User Favorites
     * 2 = User's Submissions
     * 3 = Search
     **/
    private static final int DISPLAY_DEFAULT = 0;
    private static final int DISPLAY_FAVORITES = 1;
    private static final int DISPLAY_MY_LINES = 2;
    private static final int DISPLAY_SEARCH = 3;
    /** A variable that allows us to handle the category of the script */
    private int category;
    /** Represents that no category is selected */
    private static final int CATEGORY_NONE = 0;
    /** A variable that holds the sort method */
    private int sortBy;
    /** A variable that holds the offset used when retrieving pickup lines */
    private int offset;
    /** A search string that contains the search keywords that we search for
     *  in the pickup lines */
    private String searchKeywords;
    /** This method is responsible for initializing some of the variables that
     *  are used throughout the class
     * @param fragment represents the fragment that called this task
     * @param activity represents the activity that the fragment is displayed
     *                 on*/
    public GetPickupLinesTask(HomeFragment fragment, Activity activity, View v) {
        this.fragment = fragment;
        this.activity = activity;
        view = v;
        // The container is looked up once here, and every card, ad slot and load-more button this
        // task creates is appended to it. So the supplied view must already contain
        // R.id.content_container when the task is constructed.
        container = (LinearLayout) view.findViewById(R.id.content_container);
    }
    /** This method is responsible for creating the progress dialog which
     *  is thereafter displayed on the application's UI */
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground. The dialog is not cancelable, so the user
        // cannot dismiss it; it is closed only by onPostExecute after doInBackground has returned.
        progress = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        // The bar takes the fragment's header color; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse, and that happens before the
        // dialog is shown.
        progress.getProgressHelper().setBarColor(Color.parseColor(fragment.getExtrasHeaderColor()));
        progress.setTitleText("Loading...");
        progress.setCancelable(false);
        progress.show();
    }
    /** This method is responsible for retrieving the pickup lines from the
     *  Pickup Plus API
     * @param params represents the parameters sent for this task. params[0]
     *               represents the list display, params[1] the category id,
     *               params[2] the sorting option, params[3] the offset and
     *               params[4] the search keywords.
     *  @return result represents the JSON we get from the URL request or NULL
     * if the request fails */
    @Override
    protected String doInBackground(String... params) {
        // result stays null on every failure path; only a complete read of a 200 response assigns
        // it.
        String result = null;
        // params must hold five entries, and the first four must be integers. A bad value throws
        // here, outside the try below, so it never reaches the error dialogs.
        display = Integer.parseInt(params[0]);
        category = Integer.parseInt(params[1]);
        sortBy = Integer.parseInt(params[2]);
        offset = Integer.parseInt(params[3]);
        searchKeywords = params[4];
        URL url;
        // Both start null so the finally block can tell which resources were actually opened.
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            // Every endpoint gets the offset as the first query parameter, and the cases below
            // append further parameters with '&'. Example: display 0, category 5, sortBy 0 and
            // offset 30 give API2_URL_CATEGORY_HOT followed by '?offset=30&category=5'.
            String offsetParameter = "?offset=" + offset;
            switch(display) {
                // The default list chooses among four endpoints. Without a category, sortBy 0
                // picks the random hot endpoint and 1 the random new one. With a category, the
                // category endpoints are used and the id is sent as a parameter. Any other sortBy
                // leaves url null.
                case DISPLAY_DEFAULT: {
                    if (category == CATEGORY_NONE) {
                        switch (sortBy) {
                            case 0: {
                                url = new URL(Config.API2_URL_RANDOM_HOT + offsetParameter);
                                break;
                            }
                            case 1: {
                                url = new URL(Config.API2_URL_RANDOM_NEW + offsetParameter);
                                break;
                            }
                            default:
                                url = null;
                                break;
                        }
                    } else {
                        switch (sortBy) {
                            case 0: {
                                offsetParameter += "&category=" + category;
                                url = new URL(Config.API2_URL_CATEGORY_HOT + offsetParameter);
                                break;
                            }
                            case 1: {
                                offsetParameter += "&category=" + category;
                                url = new URL(Config.API2_URL_CATEGORY_NEW + offsetParameter);
                                break;
                            }
                            default:
                                url = null;
                                break;
                        }
                    }
                    break;
                }
                // Favorites are filtered by category only when one is selected; the user's own
                // submissions below ignore the category entirely.
                case DISPLAY_FAVORITES: {
                    if (category != CATEGORY_NONE) {
                        offsetParameter += "&category=" + category;
                    }
                    url = new URL(Config.API2_URL_FAVORITES + offsetParameter);
                    break;
                }
                case DISPLAY_MY_LINES: {
                    url = new URL(Config.API2_URL_MY_LINES + offsetParameter);
                    break;
                }
                case DISPLAY_SEARCH: {
                    // URLEncoder applies form encoding, so the keywords 'hello world' are sent as
                    // 'hello+world'. Reserved characters such as '&' become percent escapes, which
                    // keeps them from splitting the query string.
                    offsetParameter += "&keywords=" + URLEncoder.encode(searchKeywords, "UTF-8");
                    url = new URL(Config.API2_URL_SEARCH + offsetParameter);
                    break;
                }
                default:
                    url = null;
                    break;
            }
            // A null url from any default branch makes openConnection throw a
            // NullPointerException. The catch below turns that into the server-load warning
            // dialog, and the method returns null.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // The connection may take at most 5 seconds to open and each read at most 10 seconds;
            // a timeout throws and ends in the same warning dialog as any other exception here.
            urlConnection.setUseCaches(true);
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(10000);
            // Favorites and own submissions need the stored token in the X-Authorization header.
            // Without a token the request is never sent. Instead an error dialog is posted whose
            // Ok button finishes the whole activity, and null is returned; the finally block still
            // runs and disconnects.
            if (display == DISPLAY_FAVORITES || display == DISPLAY_MY_LINES) {
                if (PrivateLocalStorage.getInstance(activity).hasToken()) {
                    urlConnection.setRequestProperty("X-Authorization", PrivateLocalStorage.getInstance(activity).getToken());
                } else {
                    // Dialogs have to be created on the UI thread
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Oops...")
                                    .setContentText("An error occurred while validating your authentication. Press Ok to exit.")
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                            activity.finish();
                                        }
                                    }).show();
                        }
                    });
                    return result;
                }
            }
            // getResponseCode sends the request and waits for the status line. Only 200 leads to
            // reading the body. Any other status, including other 2xx codes such as 204, shows the
            // server's reason phrase in a dialog and returns null.
            switch (urlConnection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    break;
                default: {
                    // The message is read here on the background thread and captured as a final.
                    // The Runnable runs later on the UI thread, and by then the connection may
                    // already have been disconnected in the finally block.
                    final String responseMessage = urlConnection.getResponseMessage();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Could not load pickup lines")
                                    .setContentText(responseMessage)
                                    .setConfirmText("Ok")
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.cancel();
                                        }
                                    })
                                    .show();
                        }
                    });
                    return result;
                }
            }
            // The whole body is read into one string decoded as UTF-8; a failure mid-read throws
            // into the catch below and result stays null.
            result = IOUtils.toString(in, "UTF-8");
        } catch (Exception e) {
            // Any exception in the try ends here with a warning dialog, whether it comes from
            // building the URL, connecting, timing out or reading, and the method returns the
            // still-null result.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Oops...")
                            .setContentText("It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
                            .setConfirmText("Ok")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();
                }
            });
        } finally {
            // Cleanup runs on every exit from the try, including the early returns. Each step
            // swallows its own exception, so a failing disconnect cannot stop the stream from
            // being closed or replace the method's return value.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {}
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
        }
        return result;
    }
    /** The result of calling this method is the creating of a LinearLayout for
     *  each pickup line received from the URL request which is thereafter
     *  added to the LinearLayout container outside of this class */
    @Override
    protected void onPostExecute(String feed) {
        // Runs on the UI thread. The progress dialog is dismissed first so it disappears on
        // success and failure alike. A null feed means doInBackground already posted its own error
        // dialog, so nothing else is done.
        if (progress != null) progress.cancel();
        if (feed != null) {
            try {
                // The response must be a JSON object holding a 'content' array; a missing key or
                // malformed body throws JSONException and ends in the error dialog at the bottom.
                JSONObject data = new JSONObject(feed);
                final JSONArray lines = data.getJSONArray("content");
                // An empty page still gets one native ad slot unless the user removed ads. It then
                // falls through to the toast below without a load-more button, which ends paging
                // for this list.
                if (lines.length() <= 0 && !PrivateLocalStorage.getInstance(activity).hasRemovedAds()) buildNativeAd();
                if (lines.length() > 0) {
                    if (lines == null || lines.equals("")) throw new Exception();
                    for (int i = 0; i < lines.length(); i++) {
                        JSONObject obj = lines.getJSONObject(i);
                        // In a page of more than ten lines, an ad slot is appended just before the
                        // eleventh card. Example: 30 lines give ten cards, one ad, then twenty
                        // cards. A page of exactly ten lines has no index 10, so it gets no ad
                        // here.
                        if (lines.length() > 10 && i == 10) {
                            if (!PrivateLocalStorage.getInstance(activity).hasRemovedAds()) buildNativeAd();
                        }
                        // Each card's view id is the line's API id. A line already shown under
                        // this view, for example from an earlier page whose results overlap, is
                        // found here and skipped rather than drawn twice.
                        LinearLayout checkCardLayout = (LinearLayout) view.findViewById(obj.getInt("id"));
                        if (checkCardLayout == null) {
                            final LinearLayout cardLayout = new LinearLayout(activity);
                            cardLayout.setId(obj.getInt("id"));
                            LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // dpToPx converts density-independent sizes into pixels. The 5 dp side
                            // and bottom margins match those of the load-more button, so cards and
                            // button line up.
                            cardLayoutParams.setMargins(Utils.getInstance(activity).dpToPx(5), 0, Utils.getInstance(activity).dpToPx(5), Utils.getInstance(activity).dpToPx(5));
                            cardLayout.setLayoutParams(cardLayoutParams);
                            cardLayout.setBackgroundResource(R.drawable.card_layout);
                            cardLayout.setOrientation(LinearLayout.VERTICAL);
                            final RelativeLayout txtContainer = new RelativeLayout(activity);
                            RelativeLayout.LayoutParams txtContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            txtContainer.setLayoutParams(txtContainerParams);
                            final TextView txtPickupLine = new TextView(activity);
                            RelativeLayout.LayoutParams txtPickupLineParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                            // The 45 dp right margin keeps long text from running under the copy
                            // button, which is 25 dp wide with 10 dp margins on each side: 10 + 25
                            // + 10 = 45.
                            txtPickupLineParams.setMargins(
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(45),
                                    Utils.getInstance(activity).dpToPx(5)
                            );
                            // The text is pinned to the container's top left and the copy button,
                            // further down, to its top right, so both sit side by side on the
                            // first row.
                            try {
                                txtPickupLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                txtPickupLineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            } catch (Exception e) {}
                            txtPickupLine.setLayoutParams(txtPickupLineParams);
                            txtPickupLine.setText(obj.getString("text"));
                            // setTextAppearance applies the style's size, color and typeface, so
                            // the typeface and color set right after it override the style.
                            // Calling them in the other order would lose those settings.
                            txtPickupLine.setTextAppearance(activity, android.R.style.TextAppearance_Large);
                            txtPickupLine.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                            txtPickupLine.setTextColor(activity.getResources().getColor(R.color.color_dark_gray));
                            final ImageButton btnCopy = new ImageButton(activity);
                            RelativeLayout.LayoutParams btnCopyParams = new RelativeLayout.LayoutParams(
                                    Utils.getInstance(activity).dpToPx(25), Utils.getInstance(activity).dpToPx(25)
                            );
                            btnCopyParams.setMargins(
                                    Utils.getInstance(activity).dpToPx(10), Utils.getInstance(activity).dpToPx(10), Utils.getInstance(activity).dpToPx(10), Utils.getInstance(activity).dpToPx(10)
                            );
                            try {
                                btnCopyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                btnCopyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            } catch (Exception e) {}
                            btnCopy.setLayoutParams(btnCopyParams);
                            btnCopy.setBackgroundResource(R.drawable.img_copy_64);
                            btnCopy.setPadding(
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10));
                            btnCopy.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            TextView txtStats = new TextView(activity);
                            LinearLayout.LayoutParams txtStatsParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            txtStatsParams.setMargins(Utils.getInstance(activity).dpToPx(10), 0, 0, 0);
                            txtStats.setLayoutParams(txtStatsParams);
                            txtStats.setTextColor(activity.getResources().getColor(R.color.color_light_gray));
                            // Html.fromHtml renders the counts and nickname in the accent color,
                            // with a line break between the two rows. The counts are read with
                            // getString, so for example '12 likes • 3 favorites • 0 comments'
                            // appears above 'Submitted by' and the nickname.
                            txtStats.setText(Html.fromHtml(
                                            "<font color='#768BB7'>" +
                                                    obj.getString("likes") + " likes \u2022 " +
                                                    obj.getString("favorites") + " favorites \u2022 " +
                                                    obj.getString("comments") + " comments" +
                                                    "</font>" +
                                                    "<br>" +
                                                    "Submitted by " +
                                                    "<font color='#768BB7'>" +
                                                    obj.getString("poster_nickname") +
                                                    "</font>"
                            ));
                            txtStats.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                            txtStats.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                            // This color applies to the text outside the font tags, 'Submitted
                            // by'. It replaces both the light gray set above and the color from
                            // setTextAppearance.
                            txtStats.setTextColor(Color.parseColor("#768BB7"));
                            TextView txtCategory = new TextView(activity);
                            LinearLayout.LayoutParams txtCategoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            txtCategoryParams.setMargins(Utils.getInstance(activity).dpToPx(0), Utils.getInstance(activity).dpToPx(10), Utils.getInstance(activity).dpToPx(0), Utils.getInstance(activity).dpToPx(0));
                            txtCategory.setLayoutParams(txtCategoryParams);
                            txtCategory.setPadding(
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10),
                                    Utils.getInstance(activity).dpToPx(10));
                            txtCategory.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
                            txtCategory.setTextColor(activity.getResources().getColor(R.color.color_white));
                            // setBackground exists only from API 16, so older devices get a flat
                            // category color. Newer ones get a left-to-right gradient from the
                            // category color to white; if building it throws, the flat color is
                            // used instead.
                            if (Build.VERSION.SDK_INT < 16) {
                                txtCategory.setBackgroundColor(Color.parseColor(obj.getString("category_color")));
                            } else {
                                try {
                                    GradientDrawable txtCategoryDrawable = new GradientDrawable(
                                            GradientDrawable.Orientation.LEFT_RIGHT,
                                            new int[] {
                                                    Color.parseColor(obj.getString("category_color")),
                                                    activity.getResources().getColor(R.color.color_white)
                                            });
                                    txtCategory.setBackground(txtCategoryDrawable);
                                } catch (Exception e) {
                                    txtCategory.setBackgroundColor(Color.parseColor(obj.getString("category_color")));
                                }
                            }
                            // When no category is selected, each card ends with a clickable label
                            // naming the line's category. Inside a category listing the label is
                            // left out, and a 10 dp Space takes its place at the bottom of the
                            // card.
                            Space space = null;
                            if (category == CATEGORY_NONE) {
                                txtCategory.setText(obj.getString("category_name"));
                                txtCategory.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
                                // category_id is read as a string and parsed. A non-numeric value
                                // throws and aborts the rest of the page through the outer catch,
                                // though cards already added for earlier lines stay in the
                                // container.
                                final int catId = Integer.parseInt(obj.getString("category_id"));
                                final String catName = obj.getString("category_name");
                                final String catColor = obj.getString("category_color");
                                txtCategory.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // display is the field set by this task. In search
                                        // results, tapping the label shows a toast instead of
                                        // navigating. Other lists open the category list through
                                        // the fragment, titled with the category name plus '
                                        // Lines' and tinted with its color.
                                        if  (display != DISPLAY_SEARCH) {
                                            fragment.addFragment(catId, catName + " Lines", catColor);
                                        } else {
                                            Toast.makeText(activity, "You can not navigate further than the found lines. Press the back button to return.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                space = new Space(activity);
                                space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getInstance(activity).dpToPx(10)));
                            }
                            txtContainer.addView(txtPickupLine);
                            cardLayout.addView(txtContainer);
                            cardLayout.addView(txtStats);
                            if (category == CATEGORY_NONE) {
                                cardLayout.addView(txtCategory);
                            } else {
                                cardLayout.addView(space);
                            }
                            // Every value the details screen needs is read now, while the JSON
                            // object is at hand, and captured as a final for the click listener.
                            // getInt and getString throw when a key is missing, so each line must
                            // carry all of these fields or the page stops at that line.
                            final int id = obj.getInt("id");
                            final int posterId = obj.getInt("poster_id");
                            final int likes = obj.getInt("likes");
                            final int favorites = obj.getInt("favorites");
                            final int comments = obj.getInt("comments");
                            final String posterNickname = obj.getString("poster_nickname");
                            final String submitTimestamp = obj.getString("submit_date");
                            final String text = obj.getString("text");
                            final String categoryColor = obj.getString("category_color");
                            final String shareImg = obj.getString("share_img");
                            final String categoryName = obj.getString("category_name");
                            final String posterBiography = obj.getString("poster_biography");
                            final View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A new DetailsFragment is created on each tap and added on
                                    // top of whatever is in fragment_container rather than
                                    // replacing it. The back stack entry lets the back button
                                    // remove it again. The bundle keys are the names under which
                                    // the fragment receives the line's data; note that the
                                    // category name goes under 'catName'.
                                    final DetailsFragment detailsFragment = new DetailsFragment();
                                    Bundle arguments = new Bundle();
                                    arguments.putInt("id", id);
                                    arguments.putInt("posterId", posterId);
                                    arguments.putInt("likes", likes);
                                    arguments.putInt("comments", comments);
                                    arguments.putInt("favorites", favorites);
                                    arguments.putString("posterNickname", posterNickname);
                                    arguments.putString("submitTimestamp", submitTimestamp);
                                    arguments.putString("text", text);
                                    arguments.putString("categoryColor", categoryColor);
                                    arguments.putString("shareImg", shareImg);
                                    arguments.putString("catName", categoryName);
                                    arguments.putString("posterBiography", posterBiography);
                                    detailsFragment.setArguments(arguments);
                                    FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                    ft.add(R.id.fragment_container, detailsFragment, "FRAGMENT_DETAILS");
                                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                    ft.addToBackStack("FRAGMENT_DETAILS");
                                    ft.commit();
                                }
                            };
                            btnCopy.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Gets a handle to the clipboard service
                                    if (Build.VERSION.SDK_INT < 11) {
                                        android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboardManager.setText(text);
                                    } else {
                                        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clipData = ClipData.newPlainText("Pickup Line", text);
                                        clipboardManager.setPrimaryClip(clipData);
                                    }
                                    Toast.makeText(activity, "Pickup line copied to clipboard.", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // Taps on the button reach its copy handler, while taps elsewhere on
                            // the card reach the details listener set on the card below.
                            txtContainer.addView(btnCopy);
                            cardLayout.setOnClickListener(listener);
                            // Cards are appended in the order the API returned them, after
                            // anything already in the container, including earlier pages and ad
                            // slots.
                            container.addView(cardLayout);
                        }
                    }
                    // One load-more button follows the cards of each non-empty page. Clicking it
                    // asks the fragment for the next page and then removes the button itself, so
                    // buttons do not pile up between pages.
                    Button btnLoadMore = new Button(activity);
                    LinearLayout.LayoutParams btnLoadMoreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    btnLoadMoreParams.setMargins(Utils.getInstance(activity).dpToPx(5), 0, Utils.getInstance(activity).dpToPx(5), Utils.getInstance(activity).dpToPx(5));
                    btnLoadMore.setLayoutParams(btnLoadMoreParams);
                    btnLoadMore.setText(activity.getResources().getString(R.string.txt_load_more));
                    btnLoadMore.setPadding(Utils.getInstance(activity).dpToPx(20), Utils.getInstance(activity).dpToPx(15), Utils.getInstance(activity).dpToPx(20), Utils.getInstance(activity).dpToPx(15));
                    btnLoadMore.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
                    btnLoadMore.setBackgroundResource(R.drawable.btn_load_more);
                    btnLoadMore.setTextColor(activity.getResources().getColor(R.color.color_white));
                    btnLoadMore.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    btnLoadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // offset is the offset this page was loaded with. An interstitial is
                            // requested only for multiples of 30 above 20 when ads are not
                            // removed: offsets 30, 60 and 90 trigger it, while 0 and 45 do not.
                            // The cast requires the activity to be a MainActivity.
                            if (offset > 20 && offset %  30 == 0 && !PrivateLocalStorage.getInstance(activity).hasRemovedAds()) {
                                ((MainActivity) activity).requestNewInterstitial();
                            }
                            fragment.loadPickupLinesNext();
                            container.removeView(v);
                        }
                    });
                    container.addView(btnLoadMore);
                } else {
                    // An empty content array adds no load-more button, so no further page can be
                    // requested from this list.
                    Toast.makeText(activity, "No more pick up lines to show. Why don't you post some?", Toast.LENGTH_SHORT).show();
                }
            } catch (final Exception e) {
                // Any parse or view-building failure lands here. Cards already added for earlier
                // lines in the page stay in the container, and no load-more button is added for
                // this page.
                new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Could not load pickup lines")
                        .setContentText("An unexpected error occurred while loading the pickup lines. Please try again later.")
                        .setConfirmText("OK")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                sDialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }
    /**
     * Appends an empty placeholder to the container right away, so the ad keeps its position
     * between cards even though it loads later. Then it requests a native ad and places it in the
     * placeholder only once it has loaded. Until then the placeholder has no children and takes no
     * height.
     */
    private void buildNativeAd() {
        final LinearLayout adContainer = new LinearLayout(activity);
        // Since there can be more than one native ad header we generate
        // a random id number for the current container
        Random r = new Random();
        // The id falls between -10002 and -2 inclusive. It is what distinguishes several ad
        // containers in the same list, and being negative it never matches a card, whose id is
        // the line's positive API id that the duplicate check looks up.
        int rnd = r.nextInt(10001);
        adContainer.setId(-2 - rnd);
        container.addView(adContainer);
        // The native express ad view initialisation
        final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(activity);
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        // Screen width in dp is pixels divided by density. Example: 1080 px at density 3.0 gives
        // 360 dp, so a portrait screen gets a 350 dp wide ad, while 720 px at 2.25 gives 320 dp
        // and keeps 309. Any orientation other than portrait keeps 309 whatever the width.
        int dpWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        int adWidth = 309;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (dpWidth >= 350) {
                adWidth = 350;
            } else {
                adWidth = 309;
            }
        }
        // The requested ad is adWidth by 150 dp, while the view itself stretches to the
        // container's width.
        nativeExpressAdView.setAdSize(new AdSize(adWidth, 150));
        nativeExpressAdView.setAdUnitId(activity.getResources().getString(R.string.native_ad_unit_id));
        LinearLayout.LayoutParams nativeExpressAdViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nativeExpressAdView.setLayoutParams(nativeExpressAdViewParams);
        nativeExpressAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
            @Override
            public void onAdLoaded() {
                // A View may have only one parent, and addView throws IllegalStateException for a
                // child that already has one. The ad is therefore detached first in case this
                // callback fires again after the view was placed. The 5 dp bottom margin is set
                // only here, so an ad that never loads leaves no gap.
                if (nativeExpressAdView.getParent() != null) {
                    LinearLayout parent = (LinearLayout) nativeExpressAdView.getParent();
                    parent.removeView(nativeExpressAdView);
                }
                LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                adContainerParams.setMargins(0, 0, 0, Utils.getInstance(activity).dpToPx(5));
                adContainer.setLayoutParams(adContainerParams);
                adContainer.addView(nativeExpressAdView);
            }
        });
        ((MainActivity) activity).addAd(nativeExpressAdView);
        // loadAd starts the request and returns; the outcome arrives later through the listener
        // set above.
        nativeExpressAdView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
    }
}
