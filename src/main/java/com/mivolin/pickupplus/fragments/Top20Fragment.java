/*
 * Shows the pickup lines loaded by GetTop20PickupLinesTask under a filter of week, month or
 * overall, and reloads them on a pull-down. Each of the three filter buttons sets optionsFilter,
 * restyles the selectors and reloads. A load clears the content container and starts the task with
 * the filter as its only parameter, passing it this fragment, the activity and the root view.
 * updateGraphics paints the header, side menu background and selected button from the fixed header
 * color and title. The view fields are bound in onViewCreated, and every load or restyle reads
 * them.
 */
package com.mivolin.pickupplus.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivolin.pickupplus.MainActivity;
import com.mivolin.pickupplus.R;
import com.mivolin.pickupplus.tasks.GetTop20PickupLinesTask;
import com.mivolin.pickupplus.utils.Theme;
import com.mivolin.pickupplus.utils.Utils;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

public class Top20Fragment extends Fragment{

    /**
     * Fixed value, parsed with Color.parseColor in updateGraphics and returned by
     * getExtrasHeaderColor.
     */
    private String extrasHeaderColor = "#ea4335";

    private String extrasHeaderTitle = "Top 20 Pickup Lines";

    /**
     * Sent to the task as a string, so choosing monthly sends "1"; updateGraphics reads it to pick
     * the selected button.
     */
    private int optionsFilter = 0; // 0 = week, 1 = month, 2 = overall

    private LinearLayout contentContainer;
    private LinearLayout btnWeekly;
    private LinearLayout btnMonthly;
    private LinearLayout btnOverall;

    private RelativeLayout header;
    private TextView headerTitle;

    //Pull to refresh
    private MaterialRefreshLayout materialRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top20, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Prepare content container
        contentContainer = (LinearLayout) getView().findViewById(R.id.content_container);

        header = (RelativeLayout) getView().findViewById(R.id.header);
        headerTitle = (TextView) getView().findViewById(R.id.header_title);

        //Prepare filter buttons
        btnWeekly = (LinearLayout) getView().findViewById(R.id.btnWeek);
        btnWeekly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnWeeklyPressed();
            }
        });

        btnMonthly = (LinearLayout) getView().findViewById(R.id.btnMonth);
        btnMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMonthlyPressed();
            }
        });

        btnOverall = (LinearLayout) getView().findViewById(R.id.btnOverall);
        btnOverall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnOverallPressed();
            }
        });

        //Prepare pull to refresh listener
        materialRefreshLayout = (MaterialRefreshLayout) getView().findViewById(R.id.pull_to_refresh);
        materialRefreshLayout.setWaveColor(getResources().getColor(R.color.color_default_bg));
        materialRefreshLayout.setWaveShow(true);
        // execute returns at once, so finishRefresh closes the indicator as soon as the load has
        // started, not when the lines arrive.
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                //Load pickup lines again
                loadPickupLines();

                //End refresh
                materialRefreshLayout.finishRefresh();
            }
        });

        //Start loading pickup lines
        loadPickupLines();
    }

    /**
     * The filter is set before both calls because both read it; loadPickupLines calls
     * updateGraphics itself, so each tap restyles twice.
     */
    public void btnWeeklyPressed(){
        optionsFilter = 0;

        //Update selector graphics
        updateGraphics();

        //Reload pickup lines
        loadPickupLines();
    }

    public void btnMonthlyPressed(){
        optionsFilter = 1;

        //Update selector graphics
        updateGraphics();

        //Reload pickup lines
        loadPickupLines();
    }

    public void btnOverallPressed(){
        optionsFilter = 2;

        //Update selector graphics
        updateGraphics();

        //Reload pickup lines
        loadPickupLines();
    }

    public void updateGraphics(){
        // A value outside 0 to 2 leaves all three button backgrounds as they were.
        switch(optionsFilter){
            case 0:
                btnWeekly.setBackgroundResource(R.drawable.btn_hot_new_selected);
                btnMonthly.setBackgroundResource(R.drawable.btn_hot_new);
                btnOverall.setBackgroundResource(R.drawable.btn_hot_new);
                break;
            case 1:
                btnWeekly.setBackgroundResource(R.drawable.btn_hot_new);
                btnMonthly.setBackgroundResource(R.drawable.btn_hot_new_selected);
                btnOverall.setBackgroundResource(R.drawable.btn_hot_new);
                break;
            case 2:
                btnWeekly.setBackgroundResource(R.drawable.btn_hot_new);
                btnMonthly.setBackgroundResource(R.drawable.btn_hot_new);
                btnOverall.setBackgroundResource(R.drawable.btn_hot_new_selected);
                break;
        }

        ImageButton btnMenu = (ImageButton) getView().findViewById(R.id.btn_show_menu);

        // The shade from Utils.darker with factor 0.9 goes to both the header colors call and the
        // side menu background, which needs the host to be a MainActivity.
        int col = Color.parseColor(extrasHeaderColor);

        //Update status/nav bar
        Theme.setHeaderColors(getActivity(), (RelativeLayout) getView().findViewById(R.id.header), Utils.getInstance(getActivity()).darker(col, 0.9f), col);
        ((MainActivity) getActivity()).getResideMenu().setBackgroundColor(Utils.getInstance(getActivity()).darker(col, 0.9f));

        headerTitle.setText(extrasHeaderTitle);

        //Update shadow
        if (Build.VERSION.SDK_INT >= 21) {
            // setElevation exists from API 21 on, hence the guard; on older versions the header
            // gets no elevation. One dp is converted to pixels first.
            header.setElevation(Utils.getInstance(getActivity()).dpToPx(1));
        }

        //Set title and menu icon colors
        headerTitle.setTextColor(getResources().getColor(R.color.color_white));
        btnMenu.setColorFilter(getResources().getColor(R.color.color_white));
    }

    /**
     * Clearing first keeps earlier rows from staying next to the new ones. The task is given
     * getView(), so this must only run once the view exists, as it does from onViewCreated on.
     */
    public void loadPickupLines(){
        //Remove views from content layout
        contentContainer.removeAllViews();

        //Load pickup lines
        GetTop20PickupLinesTask gplTask = new GetTop20PickupLinesTask(Top20Fragment.this, getActivity(), getView());
        // The int filter becomes a string, so 0 is sent as "0".
        gplTask.execute(optionsFilter + "");

        //Update graphics
        updateGraphics();
    }

    /**
     * Returns the fixed header color string to any code holding this fragment.
     */
    public String getExtrasHeaderColor(){ return extrasHeaderColor; }
}
