package com.cynorio.extras;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynorio.Drive;
import com.cynorio.R;

import static org.robolectric.Shadows.shadowOf;

/** Taps for these tests: the main screen's popup menu and the rows of a list. */
final class Tap {

    private Tap() {
    }

    /** Closes the app's connection. */
    static void disconnect() {
        if (Drive.dispatch != null) {
            Drive.app().getClient().close();
        }
    }

    /** Opens the main screen's menu (toolbar button) and taps the item with the given id. */
    static void menu(Activity main, int itemId) {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        PopupWindow popup = shadowOf(Drive.app()).getLatestPopupWindow();
        ListView list = list(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                popup.dismiss();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** The fragment of the given class in the top activity. */
    static Fragment fragment(Class<?> type) {
        for (Fragment fragment : ((AppCompatActivity) Drive.top).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The first list view in a view tree. */
    static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The texts of a view tree, shown or not. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The position of the first row of the list that shows the text, or -1. */
    static int position(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (texts(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the first row of the list that shows the text. */
    static void row(ListView list, String text) {
        int position = position(list, text);
        if (position < 0) {
            throw new AssertionError("no row with " + text);
        }
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }
}
