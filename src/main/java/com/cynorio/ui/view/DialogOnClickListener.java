/*
 * Debounces dialog clicks: onDebouncedClick runs only for a dialog's first click, or for one more
 * than the minimum interval after its last click, which is one second by default. Timestamps are
 * kept per dialog in a WeakHashMap.
 */
package com.cynorio.ui.view;

import android.content.DialogInterface;
import android.os.SystemClock;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DialogOnClickListener implements DialogInterface.OnClickListener {
    private static final int MIN_INTERVAL = 1000;

    private final long minimumInterval;

    private Map<DialogInterface, Long> lastClickMap;

    public DialogOnClickListener() {
        this(MIN_INTERVAL);
    }

    public DialogOnClickListener(long minimumIntervalMsec) {
        this.minimumInterval = minimumIntervalMsec;
        this.lastClickMap = new WeakHashMap<DialogInterface, Long>();
    }

    public abstract void onDebouncedClick(DialogInterface dialog, int which);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Long previousClickTimestamp = lastClickMap.get(dialog);
        long currentTimestamp = SystemClock.uptimeMillis();

        // The timestamp is stored before the check, so a dropped click also restarts the interval:
        // clicks at 0, 600 and 1200 ms run only the first.
        lastClickMap.put(dialog, currentTimestamp);
        if (previousClickTimestamp == null || (currentTimestamp - previousClickTimestamp > minimumInterval)) {
            onDebouncedClick(dialog, which);
        }
    }
}
