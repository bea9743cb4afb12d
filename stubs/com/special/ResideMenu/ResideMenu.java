/*
 * Stand-in for the ResideMenu library (com.specyci:residemenu), which can't be had here: the side
 * menu over the activity. attachToActivity lays it over the activity's window, hidden;
 * openMenu shows its items, in one column on the left, in the menu's colour; closeMenu or a tap
 * beside the items hides them.
 * It has no shadow and no swipe.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final LinearLayout items;

    public ResideMenu(Context context) {
        super(context);
        items = new LinearLayout(context);
        items.setOrientation(LinearLayout.VERTICAL);
        addView(items, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }

    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** This menu draws no shadow. */
    public void setShadowVisible(boolean shadowVisible) {
    }

    /** This menu opens by no swipe, only by openMenu. */
    public void setSwipeDirectionDisable(int direction) {
    }

    /** The app adds its items on the left only, so every item goes into the one column. */
    public void addMenuItem(ResideMenuItem item, int direction) {
        items.addView(item);
    }

    /** The app opens the menu to the left only. */
    public void openMenu(int direction) {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void closeMenu() {
        setVisibility(GONE);
    }
}
