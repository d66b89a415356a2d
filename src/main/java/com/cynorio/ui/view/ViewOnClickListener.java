package com.cynorio.ui.view;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Click listener that ignores repeated clicks on the same view within a short interval,
 * so that a double tap does not send a request twice.
 */
public abstract class ViewOnClickListener implements View.OnClickListener {
    private static final int MIN_INTERVAL = 1000;

    private final Map<View, Long> lastClickMap = new WeakHashMap<View, Long>();

    public abstract void onViewClick(View v);

    @Override
    public void onClick(View v) {
        Long previousClickTimestamp = lastClickMap.get(v);
        long currentTimestamp = SystemClock.uptimeMillis();

        lastClickMap.put(v, currentTimestamp);
        if (previousClickTimestamp == null || (currentTimestamp - previousClickTimestamp > MIN_INTERVAL)) {
            onViewClick(v);
        }
    }
}
