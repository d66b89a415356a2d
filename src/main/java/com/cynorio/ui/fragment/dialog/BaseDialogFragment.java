/*
 * Dialogs built on this class find the application object in app, which is filled in only when
 * onAttach runs.
 */
package com.cynorio.ui.fragment.dialog;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.cynorio.App;

public abstract class BaseDialogFragment extends DialogFragment {

    App app;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = (App) context.getApplicationContext();
    }
}
