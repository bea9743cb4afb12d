/*
 * Fetches a ranked list of pickup lines from a remote JSON endpoint on a background thread and
 * renders each entry as a card inside the fragment's content container. onPreExecute shows a
 * blocking progress dialog, doInBackground picks a URL from the first parameter and returns the
 * response body or null, and onPostExecute closes the dialog, parses the "content" array and
 * builds one card per entry. Tapping a card opens a details fragment, and each card's copy button
 * puts its text on the clipboard. Network failures are reported by dialogs posted to the UI
 * thread, while parse or layout failures show an error dialog directly.
 */
package com.mivolin.pickupplus.tasks;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.fragments.DetailsFragment;
import com.mivolin.pickupplus.fragments.Top20Fragment;
import com.mivolin.pickupplus.utils.Config;
import com.mivolin.pickupplus.utils.Utils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetTop20PickupLinesTask extends AsyncTask<String, Void, String> {

	private Top20Fragment fragment;
	private Activity activity;
	private View view;
	/**
	 * Created in onPreExecute and cancelled at the start of onPostExecute; nothing else dismisses
	 * it because it is made non-cancelable.
	 */
	private SweetAlertDialog progress;
	/**
	 * Looked up once in the constructor, so every card built in onPostExecute is appended to this
	 * same layout.
	 */
	private LinearLayout container;
	/**
	 * Set from the first execute parameter in doInBackground and read only there to choose the
	 * endpoint.
	 */
	private int type;

	public GetTop20PickupLinesTask(Top20Fragment fragment, Activity activity,
			View view) {
		this.fragment = fragment;
		this.activity = activity;
		this.view = view;

		// The passed view must contain a LinearLayout with this id, since the cast fails for any
		// other view type.
		container = (LinearLayout) view.findViewById(R.id.content_container);

	}

	@Override
	protected void onPreExecute() {
		progress = new SweetAlertDialog(activity,
				SweetAlertDialog.PROGRESS_TYPE);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, and this
		// runs on the UI thread before any background work starts.
		progress.getProgressHelper().setBarColor(
				Color.parseColor(fragment.getExtrasHeaderColor()));
		progress.setTitleText("Loading...");
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected String doInBackground(String... params) {

		// params[0] must be a decimal string: "0" selects the weekly list, "1" the monthly list
		// and "2" the overall list. Any other number leaves url null, so url.openConnection below
		// throws, the generic catch shows the warning dialog and null is returned.
		type =Integer.parseInt(params[0]);
		URL url = null;
		switch(type){
		case 0:
		// A MalformedURLException is swallowed here and leaves url null, which then follows the
		// same path as an unknown type.
		try {
			url = new URL(
					Config.API2_URL_TOP20_WEEK);
		} catch (MalformedURLException e) {
			
		}
		break;
		case 1:
		try {
			url = new URL(
					Config.API2_URL_TOP20_MONTH);
		} catch (MalformedURLException e) {
			
		}
		break;
		case 2:
		try {
			url = new URL(
					Config.API2_URL_TOP20_OVERALL);
		} catch (MalformedURLException e) {
			
		}
		break;
		}

		

		String content = null;
		HttpURLConnection conn = null;
		InputStream in = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// With a 5 s connect timeout and a 10 s read timeout, a slow server throws an
			// exception that lands in the catch block and triggers the warning dialog.
			conn.setUseCaches(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);

			// Only HTTP 200 produces a stream to read. Any other status shows the server's reason
			// phrase in an error dialog and returns null.
			switch (conn.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				in = new BufferedInputStream(conn.getInputStream(), 8192);
				break;
			default:
				final String responseMessage = conn.getResponseMessage();

				// doInBackground runs on a worker thread, so the dialog has to be built and shown
				// through runOnUiThread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new SweetAlertDialog(activity,
								SweetAlertDialog.ERROR_TYPE)
								.setTitleText("Could not load pickup lines")
								.setContentText(responseMessage)
								.setConfirmText("Ok")
								.setConfirmClickListener(
										new SweetAlertDialog.OnSweetClickListener() {
											@Override
											public void onClick(
													SweetAlertDialog sDialog) {
												sDialog.cancel();
											}
										}).show();
					}
				});

				// Returning from inside the try still runs the finally block, so the connection is
				// disconnected on this path too.
				return content;
			}

			// Reached only on HTTP 200, because the default branch returns. The whole body is read
			// into one String decoded as UTF-8.
			content = IOUtils.toString(in, "UTF-8");

		} catch (Exception e) {
			// Covers every failure in the request, including a null url, timeouts and read errors.
			// content stays null, so onPostExecute skips parsing.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
							.setTitleText("Oops...")
							.setContentText(
									"It seems like our server is under heavy load. Please try again later and thank you for your understanding.")
							.setConfirmText("Ok")
							.setConfirmClickListener(
									new SweetAlertDialog.OnSweetClickListener() {
										@Override
										public void onClick(
												SweetAlertDialog sDialog) {
											sDialog.cancel();
										}
									}).show();
				}
			});
		} finally {
			// Both cleanups swallow their own exceptions, so a failing close cannot replace the
			// value returned below.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {	}
			}

			if (in != null) {
				try {
					in.close();
				} catch (Exception e) { }
			}
		}

		// Null here means an error dialog has already been queued, and a non-null value is the raw
		// JSON text.
		return content;
	}

	@Override
	protected void onPostExecute(String result) {

		// The progress dialog is closed before anything else, so it is also dismissed when the
		// request failed and result is null.
		if (progress != null) {
			progress.cancel();
		}

		// A null result means failure was already reported in doInBackground, so nothing more is
		// shown.
		if (result != null) {
			try {

				// Expects a top-level object holding a "content" array. A missing key or malformed
				// JSON throws and ends in the error dialog below.
				JSONObject json = new JSONObject(result);
				JSONArray lines = json.getJSONArray("content");

				
				// An empty array shows a short toast instead of changing the container.
				if (lines.length() > 0){
					if (lines != null && !lines.equals("")) {
						
						for (int i = 0; i < lines.length(); i++) {
		
							JSONObject obj = lines.getJSONObject(i);
		
							// The server id doubles as the Android view id. An entry whose id
							// already exists in the view tree is skipped, so running the task
							// again appends only entries not yet shown: if id 42 is already on
							// screen, a second entry with id 42 adds nothing.
							LinearLayout checkCardLayout = (LinearLayout) view.findViewById(obj
									.getInt("id"));
		
							if (checkCardLayout == null) {
		
								// Block that will contain the entire pickup line
								final LinearLayout cardLayout = new LinearLayout(
										activity);
								// Setting the id here is what lets the lookup above detect this
								// card on later runs.
								cardLayout.setId(obj.getInt("id"));
								LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								// Leaves 5 dp on the left, right and bottom and none on top, so
								// stacked cards are separated only by their bottom margins.
								cardLayoutParams.setMargins(Utils
										.getInstance(activity).dpToPx(5), 0,
										Utils.getInstance(activity).dpToPx(5), Utils
												.getInstance(activity).dpToPx(5));
								cardLayout
										.setLayoutParams(cardLayoutParams);
								cardLayout.setBackgroundResource(R.drawable.card_layout);
								cardLayout.setOrientation(LinearLayout.VERTICAL);
		
								/** The pick up line container in a block **/
								RelativeLayout txtContainer = new RelativeLayout(activity);
								RelativeLayout.LayoutParams txtContainerParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								txtContainer.setLayoutParams(txtContainerParams);
		
								
								/** pickup line text in pickup line container **/
								TextView txtPickupLine = new TextView(activity);
								RelativeLayout.LayoutParams txtPickupLineParams = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								// The 45 dp right margin keeps the text clear of the copy button,
								// which is 25 dp wide with 10 dp margins on each side (10 + 25 +
								// 10 = 45).
								txtPickupLineParams
										.setMargins(Utils.getInstance(activity).dpToPx(10),
												Utils.getInstance(activity).dpToPx(10),
												Utils.getInstance(activity).dpToPx(45),
												Utils.getInstance(activity).dpToPx(5));
		
								try {
									txtPickupLineParams
											.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									txtPickupLineParams
											.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								} catch (Exception e) {
									
								}
		
								txtPickupLine.setLayoutParams(txtPickupLineParams);
							
								txtPickupLine.setText(obj.getString("text"));
								// setTextAppearance also sets a text color from the style, so the
								// explicit color is applied after it to take effect.
								txtPickupLine.setTextAppearance(activity,
										android.R.style.TextAppearance_Large);
								txtPickupLine.setTypeface(Typeface.create("sans-serif-light",
										Typeface.NORMAL));
								txtPickupLine.setTextColor(activity.getResources().getColor(
										R.color.color_dark_gray));

								/** Add copy button (for copying pick up line to clipboard) **/
								final ImageButton btnCopy = new ImageButton(activity);
								RelativeLayout.LayoutParams btnCopyParams = new RelativeLayout.LayoutParams(
										Utils.getInstance(activity).dpToPx(25),
										Utils.getInstance(activity).dpToPx(25));

								btnCopyParams.setMargins(Utils.getInstance(activity)
										.dpToPx(10), Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10), Utils
												.getInstance(activity).dpToPx(10));

								try {
									btnCopyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									btnCopyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								} catch (Exception e) {
								
								}

								btnCopy.setLayoutParams(btnCopyParams);
								btnCopy.setBackgroundResource(R.drawable.img_copy_64);
								btnCopy.setPadding(
										Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10));
								btnCopy.setScaleType(ImageView.ScaleType.FIT_CENTER);

								/** Add like/fav/comments/submitter stats **/
								TextView txtStats = new TextView(activity);
								LinearLayout.LayoutParams txtStatsParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								txtStatsParams.setMargins(
										Utils.getInstance(activity).dpToPx(10), 0, 0, 0);
								txtStats.setLayoutParams(txtStatsParams);
								txtStats.setTextColor(activity.getResources().getColor(
										R.color.color_light_gray));
								// Builds two lines from the entry, for example "12 likes • 3
								// favorites • 0 comments" and then "Submitted by" followed by the
								// nickname, with the counts and nickname in font tags.
								txtStats.setText(Html.fromHtml("<font color='#768BB7'>"
										+ obj.getString("likes")
										+ " likes \u2022 "
										+ obj.getString("favorites")
										+ " favorites \u2022 "
										+ obj.getString("comments")
										+ " comments</font><br>Submitted by <font color='#768BB7'>"
										+ obj.getString("poster_nickname") + "</font>"));

								txtStats.setTextAppearance(activity,
										android.R.style.TextAppearance_Small);
								txtStats.setTypeface(Typeface.create("sans-serif-light",
										Typeface.NORMAL));
								// The setTextAppearance call just above replaced the color set
								// earlier, so it is set again here. This color applies to the
								// "Submitted by" text that sits outside the font tags.
								txtStats.setTextColor(Color.parseColor("#768BB7"));

								/** Add category name **/
								TextView txtCategory = new TextView(activity);
								LinearLayout.LayoutParams txtCategoryParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								txtCategoryParams.setMargins(Utils.getInstance(activity)
										.dpToPx(0), Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(0), Utils
												.getInstance(activity).dpToPx(0));
								txtCategory.setLayoutParams(txtCategoryParams);
								txtCategory.setPadding(
										Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10),
										Utils.getInstance(activity).dpToPx(10));
								txtCategory.setTextAppearance(activity,
										android.R.style.TextAppearance_Medium);
								txtCategory.setTextColor(activity.getResources().getColor(
										R.color.color_white));

								/** Set the background color of the category based on category color + white **/
								if (Build.VERSION.SDK_INT < 16) {
									txtCategory.setBackgroundColor(Color.parseColor(obj
											.getString("category_color")));
								} else {

									try {
										GradientDrawable gd = new GradientDrawable(
												GradientDrawable.Orientation.LEFT_RIGHT,
												new int[] {
														Color.parseColor(obj
																.getString("category_color")),
														activity.getResources().getColor(
																R.color.color_white) });

										txtCategory
												.setBackground(gd);
									} catch (Exception e) {
										// If building the gradient throws, the view falls back to
										// a solid background in the category color.
										txtCategory.setBackgroundColor(Color.parseColor(obj
												.getString("category_color")));
									}

								}

								txtCategory.setText(obj.getString("category_name"));
								txtCategory.setTypeface(Typeface.create(
										"sans-serif-light", Typeface.BOLD));

								int tmpCatId = Integer.parseInt(obj
										.getString("category_id"));

								// The order of these addView calls sets the card's top-to-bottom
								// layout: text row, then stats, then category banner.
								txtContainer.addView(txtPickupLine);
								
								cardLayout.addView(txtContainer);
								cardLayout.addView(txtStats);
								cardLayout.addView(txtCategory);

								// The entry's fields are copied into final locals so the anonymous
								// listeners can capture them. Each card's listeners therefore keep
								// their own entry's values.
								final int p_id = obj.getInt("id");
								final int p_poster_id = obj.getInt("poster_id");
								final int p_likes = obj.getInt("likes");
								final int p_favorites = obj.getInt("favorites");
								final int p_comments = obj.getInt("comments");
								final String p_poster_nickname = obj
										.getString("poster_nickname");
								final String p_submit_timestamp = obj
										.getString("submit_date");
								final String p_text = obj.getString("text");
								final String p_category_color = obj
										.getString("category_color");
								final String p_share_img = obj.getString("share_img");
								final String p_cat_name = obj.getString("category_name");

							
								// Uses add rather than replace and pushes a back stack entry, so
								// the list stays in place beneath the details fragment and Back
								// returns to it.
								View.OnClickListener listener = new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										/** Open the details page **/
										DetailsFragment detailsFragment = new DetailsFragment();
										Bundle args = new Bundle();

										/** Add data to extras bundle **/
										args.putInt("id", p_id);
										args.putInt("posterId", p_poster_id);
										args.putInt("likes", p_likes);
										args.putInt("comments", p_comments);
										args.putInt("favorites", p_favorites);
										args.putString("posterNickname",
												p_poster_nickname);
										args.putString("submitTimestamp",
												p_submit_timestamp);
										args.putString("text", p_text);
										args.putString("categoryColor",
												p_category_color);
										args.putString("shareImg", p_share_img);
										args.putString("catName", p_cat_name);

										detailsFragment.setArguments(args);

										FragmentTransaction ft = activity
												.getFragmentManager()
												.beginTransaction();

										ft.add(R.id.fragment_container,
												detailsFragment,
												"FRAGMENT_DETAILS");
										ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
										ft.addToBackStack("FRAGMENT_DETAILS");
										ft.commit();
									}
								};
		
								btnCopy.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										// API 11 and higher use the ClipData clipboard API. Older
										// versions fall back to
										// android.text.ClipboardManager.setText.
										if (Build.VERSION.SDK_INT >= 11) {
											ClipboardManager clipboard = (ClipboardManager) activity
													.getSystemService(Context.CLIPBOARD_SERVICE);
	
											ClipData clip = ClipData.newPlainText(
													"Pickup Line", p_text);
											clipboard.setPrimaryClip(clip);
										} else {
											android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
													.getSystemService(Context.CLIPBOARD_SERVICE);
	
											clipboard.setText(p_text);
										}
	
										Toast.makeText(activity, "Pickup line copied to clipboard.", Toast.LENGTH_SHORT).show();
	
									}
								});
		
								// The button is added after the text, so both are aligned to the
								// top of the RelativeLayout, with the text on the left and the
								// button on the right, outside the text's 45 dp right margin.
								txtContainer.addView(btnCopy);
									
								// Taps on the copy button go to its own listener and copy the
								// text, while taps elsewhere on the card open the details page.
								cardLayout.setOnClickListener(listener);

								/** add block to container **/
								container.addView(cardLayout);
								
							}
						}
					} else {
						throw new Exception();
					}
				}else{
					//no more pick up lines to show.
					Toast.makeText(activity, "No more pick up lines to show.", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				// Reached by any JSON, parse or view error while building cards. Cards added
				// before the failing entry stay in the container.
				new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
						.setTitleText("Could not load pickup lines")
						.setContentText(
								"An unexpected error occurred while loading the pickup lines. Please try again later.")
						.setConfirmText("OK")
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sDialog) {
										sDialog.cancel();
									}
								}).show();
			}
		}

	}
}
