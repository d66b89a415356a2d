package com.cynorio.orders;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorio.Drive;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.stub.DispatchServer;
import com.cynorio.ui.activity.AcceptOrderActivity;
import com.cynorio.ui.activity.OrderActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.robolectric.Shadows.shadowOf;

/** What the order tests share: driver 102 on duty, the order lists, the screens the app starts, the clean-up. */
final class Orders {

    static final int DRIVER = 102;
    private static final List<Intent> started = new ArrayList<>();
    private static long loggedInAt;

    private Orders() {
    }

    static AppCompatActivity loggedIn() throws Exception {
        started.clear();
        Drive.login(String.valueOf(DRIVER), "2222");
        loggedInAt = System.currentTimeMillis();
        Drive.location(55.0302, 82.9204);
        return (AppCompatActivity) Drive.top;
    }

    static AppCompatActivity onDuty() throws Exception {
        loggedIn().findViewById(R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened());
        return (AppCompatActivity) Drive.top;
    }

    /** Closes the app's connection. */
    static void disconnect() {
        Drive.app().getClient().close();
    }

    /** A console line, ' for " in its JSON. */
    static String say(String line) {
        return Drive.dispatch.command(line.replace('\'', '"'));
    }

    /** The ids in "orders [1001, 1002] broadcast ..." or "order 1001 offered ...". */
    static List<Integer> ids(String said) {
        List<Integer> ids = new ArrayList<>();
        String list = said.contains("[") ? said.substring(said.indexOf('['), said.indexOf(']')) : said.split(" ")[1];
        for (String id : list.replaceAll("[^0-9,]", "").split(",")) {
            ids.add(Integer.parseInt(id));
        }
        return ids;
    }

    /** A date as the dispatcher writes it, minutes from now. */
    static String in(int minutes) {
        return Drive.dispatch.getData().formatDate(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    static Order order(int orderId) {
        return Order.getOrderById(orderId);
    }

    static void runUntilSecondsAfterLogin(int seconds) {
        Drive.run(Math.max(0, loggedInAt + seconds * 1000L - System.currentTimeMillis()));
    }

    /** A fix a second on: the app asks for one a second at most, and the shadow drops one whose elapsed time is not that far on. */
    static void moveTo(double lat, double lng) {
        Drive.run(1100);
        Drive.location(lat, lng);
    }

    /** The count on the tab of that name, which the driver taps if asked. */
    static String tab(AppCompatActivity main, String name, boolean tap) {
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            View view = bar.getTabAt(i).getCustomView();
            if (view != null && name.contentEquals(((TextView) view.findViewById(R.id.tab_textView_text1)).getText())) {
                if (tap) {
                    bar.selectTab(bar.getTabAt(i));
                }
                return ((TextView) view.findViewById(R.id.tab_textView_text2)).getText().toString();
            }
        }
        throw new AssertionError("no tab " + name);
    }

    static Fragment broadcastTab(AppCompatActivity main, int tabId) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("tab_id_arg", -1) == tabId) {
                return f;
            }
        }
        throw new AssertionError("no tab " + tabId);
    }

    static StickyListHeadersListView listOf(String address) {
        List<View> lists = new ArrayList<>();
        collect(Drive.top.getWindow().getDecorView(), lists);
        for (View view : lists) {
            if (view instanceof StickyListHeadersListView && addresses((StickyListHeadersListView) view).contains(address)) {
                return (StickyListHeadersListView) view;
            }
        }
        return null;
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static List<String> addresses(StickyListHeadersListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(((Order) list.getAdapter().getItem(i)).address);
        }
        return out;
    }

    static void tapOrder(String address) throws Exception {
        Drive.until(() -> listOf(address) != null);
        StickyListHeadersListView list = listOf(address);
        int i = addresses(list).indexOf(address);
        ListView wrapped = list.getWrappedList();
        wrapped.performItemClick(wrapped.getChildAt(i), i, list.getAdapter().getItemId(i));
    }

    /** Taps the order in its list, then the accept screen's button with that text. */
    static void accept(String address, String button) throws Exception {
        tapOrder(address);
        awaitStarted(AcceptOrderActivity.class);
        Drive.until(() -> Drive.screen().contains(button));
        deliveryButton(button).performClick();
    }

    /** Opens MainActivity's menu, taps the item given; returns the titles shown. */
    static List<String> menu(AppCompatActivity main, String tap) {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Drive.run(100);
        List<View> views = new ArrayList<>();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews()) {
            collect(root, views);
        }
        List<String> titles = new ArrayList<>();
        for (View view : views) {
            for (int i = 0; view instanceof ListView && view.isShown() && i < ((ListView) view).getCount(); i++) {
                ListView list = (ListView) view;
                titles.add(String.valueOf(list.getItemAtPosition(i)));
                if (titles.get(titles.size() - 1).equals(tap)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    Drive.run(100);
                }
            }
        }
        return titles;
    }

    /** Waits until the app starts an activity of that class; opens it, but the order screen (the tests stop there). */
    static Intent awaitStarted(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        Drive.until(() -> (found[0] = take(type)) != null);
        if (type != OrderActivity.class) {
            Drive.open(found[0]);
        }
        return found[0];
    }

    static boolean wasStarted(Class<?> type) {
        return take(type) != null;
    }

    private static Intent take(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                started.add(intent);
            }
        }
        for (Intent i : started) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                started.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Runs the app until it sends a packet of that code. */
    static DispatchServer.Received received(int code) throws Exception {
        DispatchServer.Received[] r = new DispatchServer.Received[1];
        Drive.until(() -> (r[0] = Drive.dispatch.awaitReceived(code, 1)) != null);
        return r[0];
    }

    /** Runs the app a while; whether it sent no packet of that code. */
    static boolean noneSent(int code, long millis) throws Exception {
        Drive.run(millis);
        return Drive.dispatch.awaitReceived(code, 1) == null;
    }

    /** The accept screen's delivery-time button with that text. */
    static View deliveryButton(String text) {
        ViewGroup buttons = (ViewGroup) Drive.top.findViewById(R.id.linearLayoutDeliveryTimeButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text.contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text + "; screen: " + Drive.screen());
    }
}
