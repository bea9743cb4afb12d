/*
 * Fetches the category list from the server on a background thread and turns it into tappable
 * colored rows inside the given view's content container. The first argument to execute picks the
 * mode. In categories or favorites mode, a signed-in user first gets an extra red row, and each
 * tap opens a HomeFragment with filter arguments. In post mode, a tap opens a PostFragment for
 * that category. onPreExecute shows a blocking progress dialog, doInBackground returns the raw
 * body or null, and onPostExecute dismisses the dialog and appends rows without removing any
 * existing children.
 */
package com.mivolin.pickupplus.tasks;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.fragments.HomeFragment;
import com.mivolin.pickupplus.fragments.PostFragment;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is the raw JSON body; null means the fetch failed and an error dialog has
 * already been posted to the UI thread, so onPostExecute only has to close the progress dialog.
 */
public class GetCategoriesTask extends AsyncTask<Integer, Void, String> {

    /**
     * Sent as optionsCategory by the extra signed-in row, which stands for no single server
     * category.
     */
    private static final int CATEGORY_NONE = 0;

    /**
     * These values travel only as ints under the optionsDisplay key of the fragment arguments; the
     * receiving fragment interprets them.
     */
    private static final int DISPLAY_DEFAULT = 0;
    private static final int DISPLAY_FAVORITES = 1;
    private static final int DISPLAY_MY_LINES = 2;
    private static final int DISPLAY_SEARCH = 3;

    /**
     * Every row built here sends SORT_BY_HOT as optionsSortBy.
     */
    private static final int SORT_BY_HOT = 0;
    private static final int SORT_BY_NEW = 1;

    /**
     * Mode codes passed as the first execute argument and stored in type; they decide whether the
     * extra row appears, which suffix goes into titles and which fragment a tap opens.
     */
    private static final int TYPE_CATEGORIES = 0;
    private static final int TYPE_FAVORITES = 1;
    private static final int TYPE_POST = 2;

    private Activity activity;

    /**
     * Taken from R.id.content_container in the constructor; if the view lacks it, the null only
     * shows up at addView, which the catch in onPostExecute turns into an error dialog.
     */
    private LinearLayout container;
    /**
     * Created in onPreExecute and cancelled at the start of onPostExecute, whether or not loading
     * succeeded.
     */
    private SweetAlertDialog progress;

    private View view;

    /**
     * Written in doInBackground and read later in onPostExecute and in every click listener;
     * AsyncTask makes fields set in doInBackground visible in onPostExecute.
     */
    private int type;

    public GetCategoriesTask(Activity activity, View view) {
        this.activity = activity;
        this.view = view;

        this.container = (LinearLayout) view.findViewById(R.id.content_container);
    }

    @Override
    protected void onPreExecute() {
        // The dialog needs the activity and runs on the UI thread, so it is built here rather than
        // in the constructor.
        progress = new SweetAlertDialog(activity, SweetAlertDialog.PROGRESS_TYPE);
        progress.getProgressHelper().setBarColor(activity.getResources().getColor(R.color.color_aqua));
        progress.setTitleText("Loading categories...");
        // Not cancelable, so the user cannot dismiss it while the request is running; only
        // onPostExecute closes it.
        progress.setCancelable(false);
        progress.show();
    }

    @Override
    protected String doInBackground(Integer... params) {
        // At least one non-null Integer must be passed to execute; this read sits before the try,
        // so a missing argument is not caught by the error dialogs below.
        type = params[0];

        InputStream in = null;
        HttpURLConnection conn = null;

        String response = null;

        try {
            URL url = new URL(Config.API2_URL_CATEGORIES);

            // Create url connection
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(true);
            // Waits 5 seconds to connect and 10 seconds per read; a timeout throws into the catch
            // below and shows the generic server-load dialog.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);

            // getResponseCode sends the request; only 200 leads to reading a body, and every other
            // status takes the early return with a null result.
            switch(conn.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    in = new BufferedInputStream(conn.getInputStream(), 8192);
                    break;
                default:
                    // The message is read here on the worker thread because the finally block
                    // disconnects before the posted Runnable runs; the final copy is what the
                    // dialog shows.
                    final String responseMessage = conn.getResponseMessage();
                    // Dialogs may only be shown from the UI thread, so the alert is posted with
                    // runOnUiThread instead of being built here.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                    .setTitleText("Could not load categories")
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

                    // Return
                    return response;
            }

            // Reads the whole stream as UTF-8 text; this line is reached only after a 200
            // response.
            response = IOUtils.toString(in, "UTF-8");
        } catch(Exception ex) {
            // Any failure here, such as a bad URL, a timeout, an IO error or a read error, leaves
            // response null, because the assignment above never finished.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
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
            // Runs on every path, including the early return for a non-200 status; the empty
            // catches keep a cleanup failure from replacing the result.
            if(conn != null) {
                try {
                    conn.disconnect();
                } catch(Exception ex) {
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch(Exception ex) {
                }
            }
        }

        // Return
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // Closes the progress dialog first so it never stays on top of either the rows or an error
        // dialog.
        if(progress != null) {
            progress.cancel();
        }

        // A null response has already been reported from doInBackground, so nothing more is shown
        // here.
        if(response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // The body must be an object with a content array; a missing key or invalid JSON
                // throws into the catch at the end.
                JSONArray categories = json.getJSONArray("content");

                // The extra row appears only in categories or favorites mode, and only when local
                // storage holds a token.
                if(type != TYPE_POST) {
                    if(PrivateLocalStorage.getInstance(activity).hasToken()) {
                        final TextView txtCategoryMyLines = new TextView(activity);
                        LinearLayout.LayoutParams txtCategoryMyLinesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        txtCategoryMyLinesParams.setMargins(Utils.getInstance(activity).dpToPx(5), Utils.getInstance(activity).dpToPx(0), Utils.getInstance(activity).dpToPx(5), Utils.getInstance(activity).dpToPx(5));
                        txtCategoryMyLines.setLayoutParams(txtCategoryMyLinesParams);
                        txtCategoryMyLines.setPadding(Utils.getInstance(activity).dpToPx(20), Utils.getInstance(activity).dpToPx(25), Utils.getInstance(activity).dpToPx(20), Utils.getInstance(activity).dpToPx(25));
                        txtCategoryMyLines.setTextColor(activity.getResources().getColor(R.color.color_white));
                        txtCategoryMyLines.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getInstance(activity).dpToPx(34));
                        txtCategoryMyLines.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        Typeface font = Typeface.createFromAsset(activity.getAssets(), "theboldfont.ttf");
                        txtCategoryMyLines.setTypeface(font);
                        txtCategoryMyLines.setBackgroundColor(Color.parseColor("#e74c3c"));

                        String tmpCatName = null;
                        String tmpCatNameAppendix = null;

                        // TYPE_POST cannot reach this switch because of the check above. In
                        // categories mode the row reads "My Lines"; in favorites mode it reads
                        // "All", while the header title below becomes "All Favorites".
                        switch(type) {
                            case TYPE_CATEGORIES:
                                tmpCatName = "My";
                                tmpCatNameAppendix = " Lines";

                                txtCategoryMyLines.setText("My Lines");
                                break;
                            case TYPE_FAVORITES:
                                tmpCatName ="All";
                                tmpCatNameAppendix =  " Favorites";

                                txtCategoryMyLines.setText("All");
                                break;
                        }

                        // Joins the two parts into the header title for the opened fragment, which
                        // can differ from the row text; for example, favorites mode gives "All
                        // Favorites".
                        final String catName = tmpCatName + tmpCatNameAppendix;
                        txtCategoryMyLines.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HomeFragment homeFragment = new HomeFragment();
                                Bundle args = new Bundle();

                                // type is read when the row is tapped, from the same field set by
                                // doInBackground.
                                switch(type) {
                                    case TYPE_CATEGORIES:
                                        args.putInt("optionsDisplay", DISPLAY_MY_LINES);
                                        break;
                                    case TYPE_FAVORITES:
                                        args.putInt("optionsDisplay", DISPLAY_FAVORITES);
                                        break;
                                }

                                // The extra row opens HomeFragment with no category id, offset 0
                                // and empty search keywords; only optionsDisplay depends on the
                                // mode.
                                args.putInt("optionsCategory", CATEGORY_NONE);
                                args.putInt("optionsSortBy", SORT_BY_HOT);
                                args.putInt("optionsOffset", 0);
                                args.putString("optionsSearchKeywords", "");

                                args.putString("extrasHeaderColor", "#e74c3c");
                                args.putString("extrasHeaderTitle", catName);

                                homeFragment.setArguments(args);

                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                // The fragment is added on top of the current one, not swapped in,
                                // and put on the back stack so Back returns to this list; both
                                // kinds of HomeFragment row share this tag.
                                ft.add(R.id.fragment_container, homeFragment, "FRAGMENT_CATEGORIES_ADDED");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.addToBackStack("FRAGMENT_CATEGORIES_ADDED");
                                ft.commit();
                            }
                        });

                        container.addView(txtCategoryMyLines);
                    }
                }

                // Builds one row per array element, in server order; if any element fails, the
                // rows already added stay in place.
                for(int i = 0; i < categories.length(); i++) {
                    JSONObject obj = categories.getJSONObject(i);

                    final TextView txtCategory = new TextView(activity);
                    LinearLayout.LayoutParams txtCategoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    txtCategoryParams.setMargins(Utils.getInstance(activity).dpToPx(5), Utils.getInstance(activity).dpToPx(0), Utils.getInstance(activity).dpToPx(5), Utils.getInstance(activity).dpToPx(5));
                    txtCategory.setLayoutParams(txtCategoryParams);
                    txtCategory.setPadding(Utils.getInstance(activity).dpToPx(20), Utils.getInstance(activity).dpToPx(25), Utils.getInstance(activity).dpToPx(20), Utils.getInstance(activity).dpToPx(25));
                    txtCategory.setTextColor(activity.getResources().getColor(R.color.color_white));
                    txtCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getInstance(activity).dpToPx(34));
                    txtCategory.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    Typeface font = Typeface.createFromAsset(activity.getAssets(), "theboldfont.ttf");
                    txtCategory.setTypeface(font);
                    // The server color must be a string Color.parseColor accepts, such as
                    // "#e74c3c"; otherwise it throws, the remaining rows are skipped and the error
                    // dialog is shown.
                    txtCategory.setBackgroundColor(Color.parseColor(obj.getString("color")));

                    String catNameAppendix = null;

                    // The suffix only affects the header title. For example, a category named
                    // "Sports" shows "SPORTS" on the row and "Sports Favorites" as the title in
                    // favorites mode, or plain "Sports" in post mode.
                    switch(type) {
                        case TYPE_CATEGORIES:
                            catNameAppendix = " Lines";
                            break;
                        case TYPE_FAVORITES:
                            catNameAppendix =  " Favorites";
                            break;
                        case TYPE_POST:
                            catNameAppendix =  "";
                            break;
                    }

                    txtCategory.setText( obj.getString("name").toUpperCase() );

                    // The id arrives as a string and is parsed; a non-numeric value throws
                    // NumberFormatException into the catch below.
                    final int catId = Integer.parseInt(obj.getString("id"));
                    final String catName = obj.getString("name") + catNameAppendix;
                    final String catColor = obj.getString("color");

                    txtCategory.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // In post mode, a tap opens PostFragment with the category's id, color
                            // and raw name; in the other modes, it opens HomeFragment filtered to
                            // this category.
                            if(type != TYPE_POST) {
                                HomeFragment homeFragment = new HomeFragment();
                                Bundle args = new Bundle();

                                // In categories mode a category row uses DISPLAY_DEFAULT, unlike
                                // the extra row, which uses DISPLAY_MY_LINES.
                                switch(type) {
                                    case TYPE_CATEGORIES:
                                        args.putInt("optionsDisplay", DISPLAY_DEFAULT);
                                        break;
                                    case TYPE_FAVORITES:
                                        args.putInt("optionsDisplay", DISPLAY_FAVORITES);
                                        break;
                                }

                                args.putInt("optionsCategory", catId);
                                args.putInt("optionsSortBy", SORT_BY_HOT);
                                args.putInt("optionsOffset", 0);
                                args.putString("optionsSearchKeywords", "");

                                args.putString("extrasHeaderColor", catColor);
                                args.putString("extrasHeaderTitle", catName);

                                homeFragment.setArguments(args);

                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                ft.add(R.id.fragment_container, homeFragment, "FRAGMENT_CATEGORIES_ADDED");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.addToBackStack("FRAGMENT_CATEGORIES_ADDED");
                                ft.commit();
                            } else {
                                PostFragment postFragment = new PostFragment();
                                Bundle args = new Bundle();

                                args.putInt("categoryId", catId);
                                args.putString("categoryColor", catColor);
                                args.putString("categoryName", catName);

                                postFragment.setArguments(args);

                                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                                // PostFragment uses its own tag and back-stack name, separate from
                                // the HomeFragment rows.
                                ft.add(R.id.fragment_container, postFragment, "FRAGMENT_CATEGORIES_ADDED_POST");
                                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                ft.addToBackStack("FRAGMENT_CATEGORIES_ADDED_POST");
                                ft.commit();
                            }
                        }
                    });

                    container.addView(txtCategory);
                }

                // Adds a 5 dp spacer after the last row, on top of that row's own bottom margin.
                Space space = new Space(activity);
                space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getInstance(activity).dpToPx(5)));
                container.addView(space);
            } catch(Exception ex) {
                // This already runs on the UI thread, so unlike the failures in doInBackground,
                // the dialog is shown directly without runOnUiThread.
                new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Could not load categories")
                    .setContentText("An unexpected error occurred. Please try again later.")
                    .setConfirmText("Ok")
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
}
