package com.cynorio.order;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.OrderActivity;


import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What a driver does around the current order, for the tests of this package. */
final class Steps {

    static final double LAT = 55.0302;
    static final double LNG = 82.9204;

    /** Logs in as 101 at the stand-in's default location, the dispatcher changes the configuration if given, on duty. */
    static void onDuty(String config) throws Exception {
        Drive.login("101", "1111");
        at(LAT, LNG, System.currentTimeMillis());
        if (config != null) {
            Drive.dispatch.command("config " + config);
            Drive.until(() -> Drive.app().getPreferences().getVersion() == Drive.dispatch.getConfigVersion());
        }
        Drive.top.findViewById(R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.dispatch.getDriver(101).sessionOpen && Drive.app().getPreferences().isSessionOpened());
    }

    /** The dispatcher offers the order to 101, who takes it; returns its id once OrderActivity is on top. */
    static int takeOffer(String json) throws Exception {
        String said = Drive.dispatch.command("order @101 " + json);
        int orderId = Integer.parseInt(said.split(" ")[1]);
        Drive.until(() -> Drive.follow() instanceof AcceptOrderActivity && Drive.screen().contains("5 min"));
        ((ViewGroup) Drive.top.findViewById(R.id.linearLayoutDeliveryTimeButtons)).getChildAt(0).performClick();
        Drive.until(() -> Drive.follow() instanceof OrderActivity && Drive.screen().contains("Arrived"));
        return orderId;
    }

    /** A fix from the device's GPS; the fix time lets a test drive faster than the clock runs. */
    static void at(double lat, double lng, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));   // the app takes a fix a second at most
        Drive.location(lat, lng, time);
        Drive.run(100);
    }

    static DialogFragment dialog() {
        return (DialogFragment) ((FragmentActivity) Drive.top).getSupportFragmentManager().findFragmentByTag("dialog");
    }

    static void press(int which) throws Exception {
        Drive.until(() -> dialog() != null && dialog().getDialog() != null && dialog().getDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));   // a driver reads before pressing
        ((AlertDialog) dialog().getDialog()).getButton(which).performClick();
        Drive.run(200);
    }

    static void ok() throws Exception {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the line of the dialog's list that reads so. */
    static void pick(String text) throws Exception {
        Drive.until(() -> dialog() != null && dialog().getDialog() != null
                && click(((AlertDialog) dialog().getDialog()).getListView(), text));
        Drive.run(200);
    }

    /** Opens the toolbar menu of the top activity and picks the item that reads so. */
    static void menu(String title) throws Exception {
        Drive.top.findViewById(R.id.toolbar_button_menu).performClick();
        Drive.run(200);
        PopupWindow popup = shadowOf(Drive.app()).getLatestPopupWindow();
        if (!click(find(popup.getContentView(), ListView.class), title)) {
            throw new AssertionError("no menu item " + title);
        }
        Drive.run(200);
    }

    private static boolean click(ListView list, String text) {
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (text.equals(String.valueOf(item instanceof MenuItem ? ((MenuItem) item).getTitle() : item))) {
                list.performItemClick(null, i, 0);
                return true;
            }
        }
        return false;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static DispatchServer.Order order(int orderId) {
        return Drive.dispatch.getOrder(orderId);
    }

    /** Closes the app's connection. */
    static void disconnect() {
        Drive.app().getClient().close();
    }
}
