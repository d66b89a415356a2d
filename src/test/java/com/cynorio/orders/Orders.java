package com.cynorio.orders;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.robolectric.Shadows.shadowOf;

/** What the order tests share: driver 102 on duty, the order lists, the screens the app starts, the clean-up. */
final class Orders {

    static final int DRIVER = 102;

    private static final List<Intent> started = new ArrayList<>();
    private static final Set<Integer> before = new HashSet<>();
    private static long loggedInAt;

    private Orders() {
    }

    /** Driver 102 logs in where the orders are. */
    static AppCompatActivity loggedIn() throws Exception {
        Drive.servers();
        before.clear();
        before.addAll(orderIds());
        started.clear();
        Drive.login(String.valueOf(DRIVER), "2222");
        loggedInAt = System.currentTimeMillis();
        Drive.location(55.0302, 82.9204);
        return (AppCompatActivity) Drive.top;
    }

    /** Driver 102 logs in where the orders are and opens the work session. */
    static AppCompatActivity onDuty() throws Exception {
        loggedIn();
        Drive.top.findViewById(R.id.toolbar_button_session).performClick();
        Drive.until(() -> Drive.app().getPreferences().isSessionOpened());
        return (AppCompatActivity) Drive.top;
    }

    /**
     * The driver moves: a fix a second after the last one (the app asks for one a second at most,
     * and the shadow location manager drops a fix whose elapsed time is not that far on).
     */
    static void moveTo(double lat, double lng) {
        Drive.run(1100);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) Drive.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Lets the app run until that many seconds have passed since the login. */
    static void runUntilSecondsAfterLogin(int seconds) {
        Drive.run(Math.max(0, loggedInAt + seconds * 1000L - System.currentTimeMillis()));
    }

    /** Ends the app's connection and takes back from the stand-in what the test made. */
    static void offDuty() {
        if (Drive.dispatch == null) {
            return;
        }
        Drive.app().getClient().close();
        for (int id : orderIds()) {
            if (!before.contains(id)) {
                Drive.dispatch.command("delete " + id);
            }
        }
        synchronized (Drive.dispatch) {
            DispatchServer.Driver d = Drive.dispatch.getDriver(DRIVER);
            d.sessionOpen = false;
            d.onBreak = false;
        }
    }

    private static List<Integer> orderIds() {
        List<Integer> ids = new ArrayList<>();
        for (String line : Drive.dispatch.command("orders").split("\n")) {
            if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
                ids.add(Integer.parseInt(line.substring(0, line.indexOf(' '))));
            }
        }
        return ids;
    }

    /** A date as the dispatcher writes it, minutes from now. */
    static String in(int minutes) {
        return Drive.dispatch.getData().formatDate(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** The driver taps the tab of that name in MainActivity. */
    static void tab(AppCompatActivity main, String name) {
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            View view = bar.getTabAt(i).getCustomView();
            if (view != null && name.contentEquals(((TextView) view.findViewById(R.id.tab_textView_text1)).getText())) {
                bar.selectTab(bar.getTabAt(i));
                return;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** The count that the tab of that name shows. */
    static String tabCount(AppCompatActivity main, String name) {
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            View view = bar.getTabAt(i).getCustomView();
            if (view != null && name.contentEquals(((TextView) view.findViewById(R.id.tab_textView_text1)).getText())) {
                return ((TextView) view.findViewById(R.id.tab_textView_text2)).getText().toString();
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /** The fragment of the broadcast tab with that id. */
    static Fragment broadcastTab(AppCompatActivity main, int tabId) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("tab_id_arg", -1) == tabId) {
                return f;
            }
        }
        throw new AssertionError("no tab " + tabId);
    }

    /** The list that shows the order with that address. */
    static StickyListHeadersListView listOf(String address) {
        List<StickyListHeadersListView> lists = new ArrayList<>();
        lists(Drive.top.getWindow().getDecorView(), lists);
        for (StickyListHeadersListView list : lists) {
            if (indexOf(list, address) >= 0) {
                return list;
            }
        }
        return null;
    }

    /** The addresses a list shows, top down. */
    static List<String> addresses(StickyListHeadersListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Order) list.getAdapter().getItem(i)).address);
        }
        return out;
    }

    /** The driver taps the order with that address in the list that shows it. */
    static void tapOrder(String address) throws Exception {
        Drive.until(() -> listOf(address) != null);
        StickyListHeadersListView list = listOf(address);
        int i = indexOf(list, address);
        ListView wrapped = list.getWrappedList();
        wrapped.performItemClick(wrapped.getChildAt(i), i, list.getAdapter().getItemId(i));
    }

    private static int indexOf(StickyListHeadersListView list, String address) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (address.equals(((Order) list.getAdapter().getItem(i)).address)) {
                return i;
            }
        }
        return -1;
    }

    private static void lists(View view, List<StickyListHeadersListView> out) {
        if (view instanceof StickyListHeadersListView) {
            out.add((StickyListHeadersListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Waits until the app starts an activity of that class and returns its intent; opens it
     * unless it is the order screen (the current order is where these tests stop).
     */
    static Intent awaitStarted(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        Drive.until(() -> (found[0] = take(type)) != null);
        if (!type.getSimpleName().equals("OrderActivity")) {
            Drive.open(found[0]);
        }
        return found[0];
    }

    /** Whether the app started an activity of that class (taking its intent). */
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
        for (Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
            Intent i = it.next();
            if (i.getComponent().getClassName().equals(type.getName())) {
                it.remove();
                return i;
            }
        }
        return null;
    }

    /** Lets the app run until it has sent a packet of that code to the dispatch stand-in; returns the packet. */
    static DispatchServer.Received received(int code) throws Exception {
        DispatchServer.Received[] r = new DispatchServer.Received[1];
        Drive.until(() -> (r[0] = Drive.dispatch.awaitReceived(code, 1)) != null);
        return r[0];
    }

    /** Lets the app run a while; whether it sent no packet of that code meanwhile. */
    static boolean noneSent(int code, long millis) throws Exception {
        Drive.run(millis);
        return Drive.dispatch.awaitReceived(code, 1) == null;
    }

    /** The driver opens MainActivity's menu; returns the titles it shows and taps the one given, if any. */
    static List<String> menu(AppCompatActivity main, String tap) {
        main.findViewById(R.id.toolbar_button_menu).performClick();
        Drive.run(100);
        ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
        List<String> titles = new ArrayList<>();
        for (View root : windows.getViews()) {
            ListView list = findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                String title = String.valueOf(list.getAdapter().getItem(i));
                titles.add(title);
                if (title.equals(tap)) {
                    list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                    Drive.run(100);
                    return titles;
                }
            }
        }
        return titles;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The delivery-time button of the accept screen with that text ("10 min"). */
    static View deliveryButton(String text) {
        ViewGroup buttons = (ViewGroup) Drive.top.findViewById(R.id.linearLayoutDeliveryTimeButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (text.contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text + "; screen: " + Drive.screen());
    }

    /** The order row of the app's database with that server id, or null. */
    static Order order(int orderId) {
        return Order.getOrderById(orderId);
    }

    /** The server ids of the orders the console made ("orders [1001, 1002] broadcast ..." / "order 1001 offered ..."). */
    static List<Integer> ids(String consoleOutput) {
        List<Integer> ids = new ArrayList<>();
        String list = consoleOutput.contains("[") ? consoleOutput.substring(consoleOutput.indexOf('['), consoleOutput.indexOf(']'))
                : consoleOutput.split(" ")[1];
        for (String id : list.replaceAll("[^0-9,]", "").split(",")) {
            ids.add(Integer.parseInt(id));
        }
        return ids;
    }
}
