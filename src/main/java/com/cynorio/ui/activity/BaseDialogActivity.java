/*
 * Dialog-styled version of the base activity: it uses the dialog form of the saved theme, ignores
 * back presses and outside touches, and closes itself when the connection drops instead of showing
 * the connecting snackbar.
 */
package com.cynorio.ui.activity;

import android.os.Bundle;
import android.view.MotionEvent;

import com.cynorio.R;
import com.cynorio.utils.Utils;

public class BaseDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Utils.hasHoneycomb()) {
            // This call is only made on Honeycomb or later, as the version check shows.
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    void setBaseTheme() {
        // For any other theme value this method calls no setTheme, so the activity keeps its
        // declared theme.
        switch (app.getPreferences().getCurrentTheme()) {
            case R.style.Theme_MobileDriver_Light:
                setTheme(R.style.Theme_MobileDriver_Dialog_Light);
                break;
            case R.style.Theme_MobileDriver_Dark:
                setTheme(R.style.Theme_MobileDriver_Dialog_Dark);
                break;
        }
    }

    @Override
    public void showConnecting(boolean show) {
        // A request to hide is ignored; one to show closes the dialog.
        if (show) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside touches return false without reaching the superclass.
        return MotionEvent.ACTION_OUTSIDE == event.getAction() ? false : super.onTouchEvent(event);
    }
}
