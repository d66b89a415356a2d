/*
 * List fragments built on this class read the application object from app, available only after
 * onAttach.
 */
package com.cynorio.ui.fragment;

import android.content.Context;
import android.support.v4.app.ListFragment;

import com.cynorio.App;

public abstract class BaseListFragment extends ListFragment {

    App app;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = (App) context.getApplicationContext();
    }
}
