/*
 * Stand-in for the MaterialRefreshLayout library (com.cjj), which can't be had here: a layout
 * around a scroll view. A pull down while the scroll view is at its top calls the listener's
 * onRefresh once a pull; the layout shows the wave colour as a bar on top until finishRefresh.
 */
package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MaterialRefreshLayout extends FrameLayout {

    private MaterialRefreshListener listener;
    private final View wave;
    private boolean waveShow;
    private boolean pulled;
    private float downY;
    private final int pullDistance;

    public MaterialRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        wave = new View(context);
        wave.setVisibility(GONE);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(wave, new LayoutParams(LayoutParams.MATCH_PARENT, pullDistance / 2));
    }

    public void setWaveColor(int color) {
        wave.setBackgroundColor(color);
    }

    public void setWaveShow(boolean waveShow) {
        this.waveShow = waveShow;
    }

    public void setMaterialRefreshListener(MaterialRefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        wave.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPullDown(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isPullDown(event)) {
            pulled = true;
            if (waveShow) {
                wave.setVisibility(VISIBLE);
            }
            if (listener != null) {
                listener.onRefresh(this);
            }
        }
        return true;
    }

    private boolean isPullDown(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pulled = false;
            return false;
        }
        View content = getChildAt(0);
        return !pulled && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getY() - downY > pullDistance
                && (content == null || !content.canScrollVertically(-1));
    }
}
