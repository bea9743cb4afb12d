/*
 * Shows a feed of pickup lines in one of four display modes (default or category, favorites, own
 * lines, search) and lets the user sort, refresh, search, open a top-20 list or start posting a
 * line. Each instance reads its mode, category, sort, offset, keywords and header color and title
 * from its arguments in onViewCreated. loadPickupLines then clears the content container and
 * passes these values as strings to GetPickupLinesTask, while loadPickupLinesNext asks for the
 * next page 20 rows further on. Search, category drill-down and posting push a new fragment with
 * add onto the back stack, so the current feed stays underneath and Back returns to it.
 * updateGraphics restyles the header, sort tabs and floating button after each load.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.mivolin.pickupplus.AuthenticationActivity;
import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.GetPickupLinesTask;
import com.mivolin.pickupplus.utils.PrivateLocalStorage;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.software.shell.fab.ActionButton;

import java.util.List;

/**
 * Must be given an arguments Bundle before it is attached, because onViewCreated reads
 * getArguments() without a null check.
 */
public class HomeFragment extends Fragment {

    /**
     * Display modes; together with category, sort and offset they go to GetPickupLinesTask as
     * decimal strings, e.g. DISPLAY_SEARCH becomes "3".
     */
    private static final int DISPLAY_DEFAULT = 0;
    private static final int DISPLAY_FAVORITES = 1;
    private static final int DISPLAY_MY_LINES = 2;
    private static final int DISPLAY_SEARCH = 3;

    /**
     * With DISPLAY_DEFAULT, category 0 marks the main home feed, which gets the red-and-white
     * header scheme and the custom title font.
     */
    private static final int CATEGORY_NONE = 0;

    /**
     * Sort orders; the current one decides which of the hot/new tabs is drawn as selected.
     */
    private static final int SORT_BY_HOT = 0;
    private static final int SORT_BY_NEW = 1;

    private RelativeLayout header;
    private TextView headerTitle;
    private ImageButton btnTop20;
    private ImageButton btnSearch;
    private LinearLayout btnHot;
    private LinearLayout btnNew;
    private LinearLayout customAd;
    private EditText txtSearch;
    private LinearLayout contentContainer;
    private LinearLayout sortOptions;
    private MaterialRefreshLayout materialRefreshLayout;

    /**
     * Query state for the current feed; the constructor defaults are replaced by the arguments in
     * onViewCreated.
     */
    private int optionsDisplay;
    private int optionsCategory;
    private int optionsSortBy;
    /**
     * Offset of the first row requested; loadPickupLines resets it to 0 and each
     * loadPickupLinesNext call adds 20, so pages start at 0, 20, 40 and so on.
     */
    private int optionsOffset;
    private String optionsSearchKeywords;
    /**
     * Header color as a string Color.parseColor accepts, such as "#ffffff"; outside the home and
     * search feeds it also colors the floating button.
     */
    private String extrasHeaderColor;
    private String extrasHeaderTitle;

    /**
     * True while the search field is shown; it decides whether the search button reveals the field
     * or runs the search. hideSearch resets it.
     */
    private boolean isSearching;

    private static final String FRAGMENT_CATEGORIES = "categories";
    private static final String FRAGMENT_FAVORITES = "favorites";
    /**
     * Name passed to MainActivity.showFragment when the home feed's title is tapped.
     */
    private static final String FRAGMENT_HOME = "home";


    /**
     * Android recreates fragments through this no-argument constructor, so real configuration
     * comes from setArguments rather than constructor parameters.
     */
    public HomeFragment(){
        this.optionsDisplay = DISPLAY_DEFAULT;
        this.optionsCategory = CATEGORY_NONE;
        this.optionsSortBy = SORT_BY_HOT;
        this.optionsOffset = 0;
        this.extrasHeaderColor = "#ffffff";
        this.extrasHeaderTitle = "Pickup+";
        this.isSearching = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each int falls back to its default when the key is missing, but the three strings become
        // null.
        Bundle bundle = getArguments();
        this.optionsDisplay = bundle.getInt("optionsDisplay", DISPLAY_DEFAULT);
        this.optionsCategory = bundle.getInt("optionsCategory", CATEGORY_NONE);
        this.optionsSortBy = bundle.getInt("optionsSortBy", SORT_BY_HOT);
        this.optionsOffset = bundle.getInt("optionsOffset", 0);
        this.optionsSearchKeywords = bundle.getString("optionsSearchKeywords");
        this.extrasHeaderColor = bundle.getString("extrasHeaderColor");
        this.extrasHeaderTitle = bundle.getString("extrasHeaderTitle");

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        this.contentContainer = (LinearLayout)this.getView().findViewById(R.id.content_container);
        this.header = (RelativeLayout)this.getView().findViewById(R.id.header);
        this.headerTitle = (TextView)this.getView().findViewById(R.id.header_title);
        this.sortOptions = (LinearLayout)this.getView().findViewById(R.id.sort_options);
        this.customAd = (LinearLayout)this.getView().findViewById(R.id.custom_ad_container);
        // Tries the store app's market URI first and falls back to the web store page when no app
        // handles that scheme.
        customAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivolin.heroesvsskeletons")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mivolin.heroesvsskeletons")));
                }
            }
        });

        this.txtSearch = (EditText) this.getView().findViewById(R.id.txt_search_keywords);
        this.txtSearch.addTextChangedListener (new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){

            }

            @Override
            public void afterTextChanged(Editable s){
                // Each pair of spaces collapses to one: "a   b" with three spaces becomes "a  b".
                // setText then fires this watcher again, which reduces it to "a b", and the passes
                // stop once no double space is left.
                String result = s.toString().replaceAll("  ", " ");
                if (!s.toString().equals(result)) {
                    txtSearch.setText(result);
                    // setText moves the cursor, so it is put back at the end of the text, which
                    // the nested pass may have shortened further.
                    txtSearch.setSelection(txtSearch.length());
                    Toast.makeText(getActivity(), "We do not allow two spaces after each other.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the Done and Next keyboard actions run the search, and returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSearch();
                    handled = true;
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    doSearch();
                    handled = true;
                }
                return handled;
            }
        });


        this.btnTop20 = (ImageButton)getView().findViewById(R.id.btnShowTop20);
        this.btnTop20.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Stacks a Top20Fragment over this feed with add, so this view stays underneath
                // and the back-stack entry lets Back remove it.
                Top20Fragment top20Fragment = new Top20Fragment();
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, top20Fragment, "FRAGMENT_TOP20");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("FRAGMENT_TOP20");
                ft.commit();
            }
        });


        this.btnSearch = (ImageButton)this.getView().findViewById(R.id.btn_show_search);
        // In search results the header search button is hidden.
        if(this.optionsDisplay == DISPLAY_SEARCH) btnSearch.setVisibility(View.GONE);

        this.btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap reveals and focuses the field and opens the soft keyboard. A tap
                // while the field is open runs doSearch.
                if (!isSearching) {
                    txtSearch.setVisibility(View.VISIBLE);
                    txtSearch.requestFocus();
                    isSearching = true;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtSearch, InputMethodManager.SHOW_IMPLICIT);
                }else{

                    doSearch();
                }
            }
        });

        this.btnHot = (LinearLayout) this.getView().findViewById(R.id.btn_sort_hot);
        this.btnHot.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              btnSortByHot();
                                          }
                                      }
        );

        this.btnNew = (LinearLayout) this.getView().findViewById(R.id.btn_sort_new);
        this.btnNew.setOnClickListener(new View.OnClickListener() {

                                           @Override
                                           public void onClick(View v) {
                                               btnSortByNew();
                                           }
                                       }
        );

        this.materialRefreshLayout = (MaterialRefreshLayout)this.getView().findViewById(R.id.pull_to_refresh);
        this.materialRefreshLayout.setWaveColor(getResources().getColor(R.color.color_default_bg));
        this.materialRefreshLayout.setWaveShow(true);
        this.materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Reloads from offset 0 and ends the refresh animation as soon as loadPickupLines
                // returns.
                loadPickupLines();
                materialRefreshLayout.finishRefresh();
            }
        });

        // The initial load, which also makes the first updateGraphics call.
        loadPickupLines();


        // The stored shown-flag is checked and set under this number.
        final int whatsNewVersion = 7;
        // Announcement dialog, shown once per dialog version
        if(!PrivateLocalStorage.getInstance(getActivity()).shownWhatsNewDialog(whatsNewVersion)) {
            SweetAlertDialog sad = new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                    .setTitleText("We've released a new game!")
                    .setContentText("Do you like mobile games?\n\nWe've just released \"Heroes vs. Skeletons\" - a unique drag & drop castle defender game which you might like.\n\nIt would mean a lot to us if you'd check it out!\n");
            sad.setConfirmText("Show Me");
            sad.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mivolin.heroesvsskeletons")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mivolin.heroesvsskeletons")));
                    }
                }
            });
            sad.setCancelText("Dismiss");
            sad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });

            sad.show();
            // The content TextView is looked up only after show(), once the dialog has built its
            // layout, and is then left-aligned.
            TextView sadText = (TextView) sad.findViewById(R.id.content_text);
            sadText.setGravity(Gravity.LEFT);

            // Recorded as soon as the dialog appears, so dismissing it without tapping Show Me
            // still counts as seen.
            PrivateLocalStorage.getInstance(getActivity()).setWhatsNewDialogShown(whatsNewVersion);

        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, the matching
     * used by implicit startActivity calls.
     */
    private boolean isIntentAvailable(Context ctx, Intent intent) {
        final PackageManager packageManager = ctx.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public void doSearch(){
        // Collapses every whitespace run to one space and trims, so "  cat \t dog " becomes "cat
        // dog"; the cleaned text is what the new fragment searches for.
        String keywordsRaw = txtSearch.getText().toString().replaceAll("\\s+", " ");
        keywordsRaw = keywordsRaw.trim();

        // The guard tests the raw field text: an empty field, or one holding exactly one space,
        // shows the error dialog instead.
        if(txtSearch.getText().toString().length() > 0 && !txtSearch.getText().toString().equals(" ")) {
            // Results open in a new HomeFragment in search mode, sorted by hot from offset 0,
            // keeping the current header color and titled "Found Lines".
            HomeFragment homeFragment = new HomeFragment();
            Bundle args = new Bundle();
            args.putInt("optionsDisplay", DISPLAY_SEARCH);
            args.putInt("optionsCategory", CATEGORY_NONE);
            args.putInt("optionsSortBy", SORT_BY_HOT);
            args.putInt("optionsOffset", 0);
            args.putString("optionsSearchKeywords", keywordsRaw);
            args.putString("extrasHeaderColor", extrasHeaderColor);
            args.putString("extrasHeaderTitle", "Found Lines");
            homeFragment.setArguments(args);
            // The field is cleared and hidden before the new fragment is pushed, so it is closed
            // when Back returns here.
            hideSearch();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, homeFragment, "FRAGMENT_HOME_ADDED");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack("FRAGMENT_HOME_ADDED");
            ft.commit();
        }else{
            new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
                    .setTitleText("Search failed")
                    .setContentText("Please type in some keywords or (part of) nicknames that you want to search for and search again.")
                    .setConfirmText("Ok")
                    .show();
        }
    }

    /**
     * Restyles the view from the current options. It runs after each load and page, so the
     * floating button's listener is set again on every call.
     */
    public void updateGraphics(){

        // Highlights the tab that matches optionsSortBy; any other value leaves both backgrounds
        // unchanged.
        switch(this.optionsSortBy){
            case SORT_BY_HOT:
                this.btnHot.setBackgroundResource(R.drawable.btn_hot_new_selected);
                this.btnNew.setBackgroundResource(R.drawable.btn_hot_new);
                break;
            case SORT_BY_NEW:
                this.btnHot.setBackgroundResource(R.drawable.btn_hot_new);
                this.btnNew.setBackgroundResource(R.drawable.btn_hot_new_selected);
                break;
        }

        // Sort tabs appear only for the default and category feeds.
        if(this.optionsDisplay == DISPLAY_MY_LINES || this.optionsDisplay == DISPLAY_FAVORITES || this.optionsDisplay == DISPLAY_SEARCH){
            this.sortOptions.setVisibility(View.GONE);
        }else{
            this.sortOptions.setVisibility(View.VISIBLE);
        }


        ImageButton btnMenu = (ImageButton)this.getView().findViewById(R.id.btn_show_menu);
        ImageButton btnSearch = (ImageButton)this.getView().findViewById(R.id.btn_show_search);

        // The base header uses colActionBar and the shade Utils.darker returns for factor 0.9, and
        // that shade also colors the side menu.
        int colActionBar = Color.parseColor(this.extrasHeaderColor);
        Theme.setHeaderColors(
                this.getActivity(),
                (RelativeLayout)this.getView().findViewById(R.id.header),
                Utils.getInstance(this.getActivity()).darker(colActionBar, 0.9f),
                colActionBar
        );

        ((MainActivity)this.getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(this.getActivity()).darker(colActionBar, 0.9f));

        this.headerTitle.setText(this.extrasHeaderTitle);

        // setElevation needs API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            this.header.setElevation(Utils.getInstance(this.getActivity()).dpToPx(1));
        }

        // The home feed (default mode, no category) and search results switch to a red and white
        // scheme; these setHeaderColors and menu color calls come after the ones above.
        if(this.optionsDisplay == DISPLAY_SEARCH || (this.optionsDisplay == DISPLAY_DEFAULT && this.optionsCategory == CATEGORY_NONE)){

            // Only the home feed gets the asset font at 30dp and a title tap that asks
            // MainActivity to show the home fragment.
            if(this.optionsDisplay != DISPLAY_SEARCH) {

                Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "Flaemische Kanzleischrift.ttf");
                this.headerTitle.setTypeface(font);
                this.headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getInstance(this.getActivity()).dpToPx(30));
                this.headerTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivity)getActivity()).showFragment(FRAGMENT_HOME);
                    }
                });
            }

            this.headerTitle.setTextColor(getResources().getColor(R.color.color_red_pp));
            btnMenu.setColorFilter(getResources().getColor(R.color.color_red_pp));
            btnSearch.setColorFilter(getResources().getColor(R.color.color_red_pp));
            this.btnTop20.setColorFilter(getResources().getColor(R.color.color_red_pp));

            Theme.setHeaderColors(
                    this.getActivity(),
                    (RelativeLayout)this.getView().findViewById(R.id.header),
                    getResources().getColor(R.color.color_red_pp),
                    getResources().getColor(R.color.color_white)
            );

            ((MainActivity)this.getActivity()).getResideMenu().setBackgroundColor(getResources().getColor(R.color.color_red_pp));

        }else{
            // All other feeds tint the title and icons white over their category color.
            this.headerTitle.setTextColor(getResources().getColor(R.color.color_white));
            btnMenu.setColorFilter(getResources().getColor(R.color.color_white));
            btnSearch.setColorFilter(getResources().getColor(R.color.color_white));
            this.btnTop20.setColorFilter(getResources().getColor(R.color.color_white));
        }

        final ActionButton actionButton = (ActionButton) getView().findViewById(R.id.post_line);
        actionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // With a stored token the user goes straight to category selection; otherwise a
                // dialog offers to log in.
                if(PrivateLocalStorage.getInstance(getActivity()).hasToken()){
                    addPostCategorySelectFragment();
                }else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                    .setTitleText("Authentication needed")
                                    .setContentText("You will have to be authenticated in order to post new pickup lines. Press \"Login\" to go to the authentication page or press \"Stay\" to stay.")
                                    .setCancelText("Stay")
                                    .setConfirmText("Login")
                                    .showCancelButton(true)
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // Login clears the stored token and the auth-skipped
                                            // flag, finishes this activity and starts
                                            // AuthenticationActivity with NEW_TASK | CLEAR_TASK,
                                            // so it replaces the whole task and Back cannot return
                                            // here.
                                            sDialog.cancel();
                                            PrivateLocalStorage.getInstance(getActivity()).removeToken();
                                            PrivateLocalStorage.getInstance(getActivity()).setAuthenticationSkipped(false);
                                            getActivity().finish();
                                            Intent intent = new Intent(getActivity(), AuthenticationActivity.class);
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

        actionButton.setShadowXOffset(0f);
        actionButton.setShadowYOffset(0f);
        actionButton.setShadowRadius(2f);

        // Keeps the button drawn above the feed content in its parent.
        actionButton.bringToFront();

        actionButton.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.fab_plus_icon));
        // The button color follows the same home/search versus category split as the header.
        if(this.optionsDisplay == DISPLAY_SEARCH || (this.optionsDisplay == DISPLAY_DEFAULT && this.optionsCategory == CATEGORY_NONE)) {
            actionButton.setButtonColor(getResources().getColor(R.color.color_red_pp));
        }else{
            actionButton.setButtonColor(Color.parseColor(this.extrasHeaderColor));
        }
        actionButton.playShowAnimation();

    }

    /**
     * Pushes the category picker over this feed, and Back pops it.
     */
    private void addPostCategorySelectFragment(){
        PostCategorySelectFragment postCategorySelectFragment = new PostCategorySelectFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, postCategorySelectFragment, "FRAGMENT_POST_SELECT_CATEGORY");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack("FRAGMENT_POST_SELECT_CATEGORY");
        ft.commit();
    }

    public void loadPickupLines(){
        // Starts a fresh first page: offset goes to 0, ads are cleared through MainActivity and
        // old rows are removed. The task then gets display, category, sort, offset and keywords in
        // that order.
        this.optionsOffset = 0;
        ((MainActivity)this.getActivity()).clearAds();
        this.contentContainer.removeAllViews();
        GetPickupLinesTask gplTask = new GetPickupLinesTask(this, this.getActivity(), this.getView());
        gplTask.execute("" + this.optionsDisplay, "" + this.optionsCategory, "" + this.optionsSortBy, "" + this.optionsOffset, this.optionsSearchKeywords);
        updateGraphics();
    }

    public void loadPickupLinesNext(){
        // The container is not cleared, so rows already shown stay; after one call the offset is
        // 20 and the task is asked for the second page.
        this.optionsOffset += 20;
        GetPickupLinesTask gplTask = new GetPickupLinesTask(this, this.getActivity(), this.getView());
        gplTask.execute("" + this.optionsDisplay, "" + this.optionsCategory, "" + this.optionsSortBy, "" + this.optionsOffset, this.optionsSearchKeywords);
        updateGraphics();
    }

    public void btnSortByHot(){
        // updateGraphics runs here and again inside loadPickupLines, and the reload restarts at
        // offset 0.
        this.optionsSortBy = SORT_BY_HOT;
        updateGraphics();
        loadPickupLines();
    }

    public void btnSortByNew(){
        this.optionsSortBy = SORT_BY_NEW;
        updateGraphics();
        loadPickupLines();
    }

    /**
     * Pushes a new default-mode feed for the given category with its own title and color string,
     * which updateGraphics passes to Color.parseColor. Keywords are "" here, not null.
     */
    public void addFragment(int category, String headerTitle, String headerColor){
        HomeFragment homeFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("optionsDisplay", DISPLAY_DEFAULT);
        args.putInt("optionsCategory", category);
        args.putInt("optionsSortBy", SORT_BY_HOT);
        args.putInt("optionsOffset", 0);
        args.putString("optionsSearchKeywords", "");
        args.putString("extrasHeaderColor", headerColor);
        args.putString("extrasHeaderTitle", headerTitle);
        homeFragment.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, homeFragment, "FRAGMENT_HOME_ADDED");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack("FRAGMENT_HOME_ADDED");
        ft.commit();
    }

    /**
     * setText("") runs the text watcher once, which finds nothing to change.
     */
    public void hideSearch(){
        this.txtSearch.setText("");
        this.txtSearch.setVisibility(View.GONE);
        this.isSearching = false;
    }

    public int getOptionsDisplay() {
        return optionsDisplay;
    }

    public void setOptionsDisplay(int optionsDisplay) {
        this.optionsDisplay = optionsDisplay;
    }

    public int getOptionsCategory() {
        return optionsCategory;
    }

    public void setOptionsCategory(int optionsCategory) {
        this.optionsCategory = optionsCategory;
    }

    public int getOptionsSortBy() {
        return optionsSortBy;
    }

    public void setOptionsSortBy(int optionsSortBy) {
        this.optionsSortBy = optionsSortBy;
    }

    public int getOptionsOffset() {
        return optionsOffset;
    }

    public void setOptionsOffset(int optionsOffset) {
        this.optionsOffset = optionsOffset;
    }

    public String getOptionsSearchKeywords() {
        return optionsSearchKeywords;
    }

    public void setOptionsSearchKeywords(String optionsSearchKeywords) {
        this.optionsSearchKeywords = optionsSearchKeywords;
    }

    public String getExtrasHeaderColor() {
        return extrasHeaderColor;
    }

    public void setExtrasHeaderColor(String extrasHeaderColor) {
        this.extrasHeaderColor = extrasHeaderColor;
    }

    public String getExtrasHeaderTitle() {
        return extrasHeaderTitle;
    }

    public void setExtrasHeaderTitle(String extrasHeaderTitle) {
        this.extrasHeaderTitle = extrasHeaderTitle;
    }

    public boolean isSearching() {
        return isSearching;
    }
}
