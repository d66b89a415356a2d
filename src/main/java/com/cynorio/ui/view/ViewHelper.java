/*
 * Sets a view's alpha only when Utils.hasHoneycomb returns true; otherwise the call does nothing.
 */
package com.cynorio.ui.view;

import android.annotation.SuppressLint;
import android.view.View;

import com.cynorio.utils.Utils;

public class ViewHelper {

    @SuppressLint("NewApi")
    public static void setAlpha(View view, float alpha) {
        if (Utils.hasHoneycomb()) {
            view.setAlpha(alpha);
        }
    }
}
