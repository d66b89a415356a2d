/*
 * Builds the driver's main screen: action-bar tabs for parkings (only when the preference allows),
 * broadcast-order tabs from stored OrderTab rows plus a reserved-orders tab, and web-app tabs.
 * Loaders fill these tabs and their count badges after onCreate returns, so the tab list can grow
 * and be rebuilt while the screen is open. Toolbar buttons send packets to the client or open
 * dialogs and activities. updateButtons derives every button's state from preferences, the loaded
 * parking count and the selected tab. A preference listener, registered in onStart and removed in
 * onStop, reruns updateButtons when one of the watched keys changes.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Driver;
import com.cynorio.db.DriverParking;
import com.cynorio.db.Order;
import com.cynorio.db.OrderTab;
import com.cynorio.db.WebApp;
import com.cynorio.socket.SocketEvents;
import com.cynorio.socket.packet.BreakPacket;
import com.cynorio.socket.packet.OpenSessionPacket;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.BroadcastOrdersFragment;
import com.cynorio.ui.fragment.ParkingsFragment;
import com.cynorio.ui.fragment.ReservedOrdersFragment;
import com.cynorio.ui.fragment.WebAppFragment;
import com.cynorio.ui.fragment.dialog.ConfirmCloseSessionDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmExitDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmIllegitimateOrderDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmLeaveParkingDialogFragment;
import com.cynorio.ui.loader.WaitingLoaderCallbacks;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.TimeUtils;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Bundle key written in onSaveInstanceState and read back by selectTab.
     */
    private static final String TAB_STATE = "tab";

    /**
     * Each id is passed to initLoader exactly once; if two calls shared an id, initLoader would
     * reuse the loader already registered under it instead of creating the second one.
     */
    private static final int LOADER_DRIVERS = 101;
    private static final int LOADER_BROADCAST = 102;
    private static final int LOADER_RESERVED_ORDERS = 103;
    private static final int LOADER_ORDER_TABS = 105;
    private static final int LOADER_WEB_APP_TABS = 106;
    private static final int LOADER_WEB_APP_MENU = 107;

    /**
     * The parked check assumes the parkings tab sits at index 0. When parkings are hidden, index 0
     * holds another tab, but driverParkingsCount then stays 0 because loadDriversCount never runs,
     * so parked stays false.
     */
    private static final int PARKINGS_TAB_INDEX = 0;

    private ActionBar bar;
    private Tab mReservedOrdersTab;
    private ViewPager viewPager;
    private TextView mDriverCountTextView;
    private TextView mReservedOrdersCountTextView;
    /**
     * Keyed by OrderTab.tabId and rebuilt on every order-tab load; the broadcast-count loader
     * writes its counts only into views found here.
     */
    private Map<Integer, TextView> mBroadcastCountViews = new HashMap<>();
    /**
     * Holds the broadcast tabs plus the reserved-orders tab once the first order-tab load
     * finishes; its emptiness is what three of the loaders report through isWait.
     */
    private Set<Tab> mOrdersTabs = Collections.synchronizedSet(new HashSet<Tab>());
    private Set<Tab> mWebAppsTabs = new HashSet<>();

    private Button sessionButton;
    private Button orderButton;
    private Button breakButton;
    private Button leaveParkingsButton;
    private ImageButton bannedButton;
    private ImageButton menuButton;
    private ImageButton dangerButton;

    /**
     * Number of DriverParking rows from the drivers loader; it stays 0 until that loader delivers,
     * or forever if the parkings tab is hidden.
     */
    private int driverParkingsCount;

    private boolean showSosButton;

    /**
     * NEW_TASK lets a non-activity context start this screen, and CLEAR_TOP brings an existing
     * instance forward and drops the activities above it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void onEvent(SocketEvents.AuthEvent event) {
    }

    /**
     * Opening a session sends the packet at once, while closing goes through a confirmation
     * dialog; the button text flips later, when the session preference changes.
     */
    private View.OnClickListener sessionButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (app.getPreferences().isSessionOpened()) {
                closeSession();
            } else {
                openSession();
            }
        }
    };

    private View.OnClickListener orderButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            OrderActivity.start(MainActivity.this);
        }
    };

    /**
     * This button is only visible while on break and sends BreakPacket(false); the menu's
     * take-a-break item sends BreakPacket(true).
     */
    private View.OnClickListener breakButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            app.getClient().send(new BreakPacket(false));
        }
    };

    private View.OnClickListener leaveParkingsButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            ConfirmLeaveParkingDialogFragment.show(MainActivity.this);
        }
    };

    /**
     * Formats the stored unban date with the shared time format into the string resource and shows
     * it as a toast.
     */
    private View.OnClickListener bannedButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            final String message =
                    String.format(getString(R.string.you_banned_until),
                            TimeUtils.getTimeFormat().format(app.getPreferences().getUnbanDate()));
            Utils.makeToast(MainActivity.this, message);
        }
    };

    /**
     * Replaced wholesale by the MAIN_MENU loader; showPopupMenu and onMenuItemClick both read it
     * to add web-app items and to match their ids.
     */
    private List<WebApp> webAppsMenu = new ArrayList<>();
    private View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };

    @Override
    public void onBackPressed() {
        ConfirmExitDialogFragment.show(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAB_STATE, this.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateButtons();
        app.getPreferences().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showSosButton = getResources().getBoolean(R.bool.show_sos_button);

        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        dangerButton = (ImageButton) findViewById(R.id.toolbar_button_danger);
        dangerButton.setOnClickListener(dangerButtonClickListener);
        sessionButton = (Button) findViewById(R.id.toolbar_button_session);
        sessionButton.setOnClickListener(sessionButtonClickListener);
        orderButton = (Button) findViewById(R.id.toolbar_button_order);
        orderButton.setOnClickListener(orderButtonClickListener);
        breakButton = (Button) findViewById(R.id.toolbar_button_break);
        breakButton.setOnClickListener(breakButtonClickListener);
        leaveParkingsButton = (Button) findViewById(R.id.toolbar_button_leave_parkings);
        leaveParkingsButton.setOnClickListener(leaveParkingsButtonClickListener);
        bannedButton = (ImageButton) findViewById(R.id.toolbar_button_banned);
        bannedButton.setOnClickListener(bannedButtonClickListener);
        menuButton = (ImageButton) findViewById(R.id.toolbar_button_menu);
        menuButton.setOnClickListener(menuButtonClickListener);

        bar = getSupportActionBar();
        // Selecting a tab reruns updateButtons because the parked flag depends on whether the
        // parkings tab is the selected one.
        TabsAdapter tabsAdapter = new TabsAdapter(this, viewPager) {
            @Override
            public void onTabSelected(Tab tab, FragmentTransaction ft) {
                super.onTabSelected(tab, ft);
                updateButtons();
            }
        };

        // Added before any loader-driven tab so it takes index 0, matching PARKINGS_TAB_INDEX; the
        // drivers count is only loaded when this tab exists.
        if (app.getPreferences().isShowParkings()) {
            addParkingTab(bar.newTab(), tabsAdapter);
            loadDriversCount();
        }

        // Both calls only start loaders; their tabs are added later, in onLoadFinished.
        addOrdersTabs(bar, tabsAdapter);
        addWebAppsTabs(bar, tabsAdapter);

        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        // The saved index may refer to a tab that the loaders have not added yet, which is why
        // selectTab checks it against the current tab count.
        if (savedInstanceState != null) {
            selectTab(savedInstanceState);
        }

        loadBroadcastOrdersCount();
        loadReservedOrdersCount();

        // Only fills webAppsMenu; the popup menu reads it each time it opens.
        loadWebAppsMenu();
    }

    private void addParkingTab(Tab tab, TabsAdapter tabsAdapter) {
        // Keeps the tab's count view so the drivers loader can write the parking count into it.
        mDriverCountTextView = getTabView(tab, getString(R.string.parkings));
        tabsAdapter.addTab(tab, ParkingsFragment.class, null);
    }

    /**
     * The query is keyed by the login parsed as an int, so a non-numeric login makes parseInt
     * throw NumberFormatException. A null result counts as 0, and updateButtons reruns because the
     * parked flag depends on the count.
     */
    private void loadDriversCount() {
        getSupportLoaderManager().initLoader(LOADER_DRIVERS, null, new LoaderManager.LoaderCallbacks<List<DriverParking>>() {
            @Override
            public Loader<List<DriverParking>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this,
                        Driver.getParkingsQuery(Integer.parseInt(app.getPreferences().getLogin())));
            }

            @Override
            public void onLoadFinished(Loader<List<DriverParking>> listLoader, List<DriverParking> driverParkings) {
                driverParkingsCount = driverParkings != null ? driverParkings.size() : 0;
                if (mDriverCountTextView != null) {
                    mDriverCountTextView.setText(String.valueOf(driverParkingsCount));
                }
                updateButtons();
            }

            @Override
            public void onLoaderReset(Loader<List<DriverParking>> listLoader) {

            }
        });
    }

    /**
     * Every load removes all previously added order tabs, including the reserved one, then re-adds
     * the broadcast tabs in query order and the same reserved tab object last. Reusing that object
     * keeps mReservedOrdersCountTextView pointing at its live badge.
     */
    private void addOrdersTabs(final ActionBar bar, final TabsAdapter tabsAdapter) {
        mReservedOrdersTab = bar.newTab();
        mReservedOrdersCountTextView = getTabView(mReservedOrdersTab, getString(R.string.my_orders));

        getSupportLoaderManager().initLoader(LOADER_ORDER_TABS, null, new LoaderManager.LoaderCallbacks<List<OrderTab>>() {
            @Override
            public Loader<List<OrderTab>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, new Select().from(OrderTab.class));
            }

            @Override
            public void onLoadFinished(Loader<List<OrderTab>> loader, List<OrderTab> orderTabs) {
                for (Tab tab : mOrdersTabs) {
                    tabsAdapter.removeTab(tab);
                }
                mOrdersTabs.clear();
                // Cleared with the tabs so that badges of tabs that no longer exist are not
                // updated by the broadcast-count loader.
                mBroadcastCountViews.clear();

                for (OrderTab orderTab : orderTabs) {
                    addTab(orderTab);
                }

                mOrdersTabs.add(mReservedOrdersTab);
                tabsAdapter.addTab(mReservedOrdersTab, ReservedOrdersFragment.class, null);
            }

            // Registers the tab's badge under its tabId and passes the id and name to
            // BroadcastOrdersFragment through the bundle keys it reads.
            void addTab(OrderTab orderTab) {
                Tab tab = bar.newTab();
                TextView tabView = getTabView(tab, orderTab.name);
                mBroadcastCountViews.put(orderTab.tabId, tabView);

                Bundle bundle = new Bundle();
                bundle.putInt("tab_id_arg", orderTab.tabId);
                bundle.putString("tab_name_arg", orderTab.name);

                mOrdersTabs.add(tab);

                tabsAdapter.addTab(tab, BroadcastOrdersFragment.class, bundle);
            }

            @Override
            public void onLoaderReset(Loader<List<OrderTab>> loader) {

            }
        });
    }

    /**
     * Rebuilds the MAIN_TAB web-app tabs on each load by removing the previous ones first; unlike
     * the order tabs, these use the plain tab text with no count badge.
     */
    private void addWebAppsTabs(final ActionBar bar, final TabsAdapter tabsAdapter) {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_TABS, null, new WaitingLoaderCallbacks<List<WebApp>>() {
            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, WebApp.getByTypeQuery(WebApp.Type.MAIN_TAB));
            }

            @Override
            public boolean isWait() {
                return mOrdersTabs.isEmpty();
            }

            @Override
            public void onLoadFinished(List<WebApp> webApps) {
                for (Tab tab : mWebAppsTabs) {
                    tabsAdapter.removeTab(tab);
                }
                mWebAppsTabs.clear();

                for (WebApp webApp : webApps) {
                    addTab(webApp);
                }
            }

            void addTab(WebApp webApp) {
                Tab tab = bar.newTab();
                Bundle bundle = new Bundle();
                bundle.putString("arg_url", webApp.url);

                mWebAppsTabs.add(tab);

                tabsAdapter.addTab(tab.setText(webApp.name), WebAppFragment.class, bundle);
            }
        });
    }

    /**
     * Falls back to index 0 when no index was saved; an index at or past the current tab count is
     * skipped. For example, a saved 3 with only 2 tabs present leaves the selection unchanged, and
     * any exception from the action bar is logged rather than thrown.
     */
    public void selectTab(Bundle savedInstanceState) {
        int selectedTab = savedInstanceState.getInt(TAB_STATE, PARKINGS_TAB_INDEX);
        if (selectedTab < bar.getNavigationItemCount()) {
            try {
                bar.setSelectedNavigationItem(selectedTab);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * For each known tabId, counts the orders whose type maps to that tab. Orders with a null type
     * or tab count toward no badge. For example, orders in tabs 1, 1 and 2, with badges for tabs
     * 1, 2 and 3, show "2", "1" and "0".
     */
    private void loadBroadcastOrdersCount() {
        getSupportLoaderManager().initLoader(LOADER_BROADCAST, null,
                new WaitingLoaderCallbacks<List<Order>>() {
                    @Override
                    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
                        return new ModelLoader<>(MainActivity.this,
                                Order.getBroadcastOrdersQuery());
                    }

                    @Override
                    public boolean isWait() {
                        return mOrdersTabs.isEmpty();
                    }

                    @Override
                    public void onLoadFinished(List<Order> data) {
                        for (int orderTabId : mBroadcastCountViews.keySet()) {
                            int tabOrdersCount = 0;
                            for (Order order : data) {
                                if (order.type != null
                                        && order.type.orderTab != null
                                        && order.type.orderTab.tabId == orderTabId) {
                                    tabOrdersCount++;
                                }
                            }
                            TextView view = mBroadcastCountViews.get(orderTabId);
                            if (view != null) {
                                view.setText(String.valueOf(tabOrdersCount));
                            }
                        }
                    }
                });
    }

    /**
     * Writes the size of the reserved-and-current orders result into the reserved tab's badge,
     * showing "0" for a null result.
     */
    private void loadReservedOrdersCount() {
        getSupportLoaderManager().initLoader(LOADER_RESERVED_ORDERS, null, new WaitingLoaderCallbacks<List<Order>>() {
            @Override
            public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, Order.getReservedAndCurrentOrdersQuery());
            }

            @Override
            public boolean isWait() {
                return mOrdersTabs.isEmpty();
            }

            @Override
            public void onLoadFinished(List<Order> data) {
                if (mReservedOrdersCountTextView != null) {
                    mReservedOrdersCountTextView.setText(data != null ? String.valueOf(data.size()) : "0");
                }
            }
        });
    }

    private void loadWebAppsMenu() {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_MENU, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {
            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<>(MainActivity.this, WebApp.getByTypeQuery(WebApp.Type.MAIN_MENU));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> loader, List<WebApp> webApps) {
                webAppsMenu = webApps;
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> loader) {

            }
        });
    }

    /**
     * Inflates the shared tab layout, puts the title in its first text view, centers the view
     * vertically, and returns the second text view, which callers use as the tab's count badge.
     */
    private TextView getTabView(Tab tab, String title) {
        tab.setCustomView(R.layout.tab_main_activity);
        View view = tab.getCustomView();
        ((TextView) view.findViewById(R.id.tab_textView_text1)).setText(title);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        view.setLayoutParams(lp);

        return (TextView) tab.getCustomView().findViewById(R.id.tab_textView_text2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart so that no preference callbacks reach a stopped
        // activity.
        app.getPreferences().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Fixed menu ids are checked first, then web-app items, whose ids are their webAppId values as
     * set in showPopupMenu; a webAppId equal to a fixed id would therefore run the fixed action.
     * Anything unmatched goes to the base class.
     */
    @Override
    public boolean onMenuItemClick(final android.view.MenuItem item) {
        final int itemId = item.getItemId();
        switch (item.getItemId()) {
            case R.id.main_menu_item_driver_info: {
                startActivity(new Intent(MainActivity.this, DriverInfoActivity.class));
                return true;
            }
            case R.id.main_menu_item_newsletters: {
                NewslettersActivity.start(this);
                return true;
            }
            case R.id.main_menu_item_illegitimate_order: {
                ConfirmIllegitimateOrderDialogFragment.show(MainActivity.this);
                return true;
            }
            case R.id.main_menu_item_taximeter: {
                TaximeterActivity.start(this);
                return true;
            }
            case R.id.main_menu_item_store: {
                startActivity(new Intent(MainActivity.this, StoreActivity.class));
                return true;
            }
            case R.id.main_menu_item_map: {
                DriversMapActivity.start(this);
                return true;
            }
            case R.id.main_menu_item_take_a_break: {
                app.getClient().send(new BreakPacket(true));
                return true;
            }
        }
        for (WebApp webApp : webAppsMenu) {
            if (webApp.webAppId == itemId) {
                WebAppActivity.start(this, webApp.url);
                return true;
            }
        }
        return super.onMenuItemClick(item);
    }

    /**
     * A currentOrderId of 0 or more counts as being on an order. The session button shows only
     * when the driver is not on break, not parked and not on an order. An open session is disabled
     * and gray unless driver_can_close_session is true. Leave-parkings shows only when parked and
     * neither on break nor on an order.
     */
    void updateButtons() {
        boolean onBreak = app.getPreferences().isTakeBreak();
        boolean hasSession = app.getPreferences().isSessionOpened();
        boolean onOrder = app.getPreferences().getCurrentOrderId() >= 0;
        boolean banned = app.getPreferences().isBanned();
        // Example: with 2 parkings loaded and tab 0 selected, parked is true, so the session
        // button hides and leave-parkings shows.
        boolean parked = driverParkingsCount > 0 && bar.getSelectedNavigationIndex() == PARKINGS_TAB_INDEX;

        sessionButton.setText(!hasSession ? R.string.open_session : R.string.close_session);

        orderButton.setVisibility(onOrder ? View.VISIBLE : View.GONE);
        bannedButton.setVisibility(banned ? View.VISIBLE : View.GONE);
        breakButton.setVisibility(onBreak ? View.VISIBLE : View.GONE);
        sessionButton.setVisibility(!onBreak && !parked && !onOrder ? View.VISIBLE : View.GONE);
        if (hasSession && !app.getResources().getBoolean(R.bool.driver_can_close_session)) {
            sessionButton.setEnabled(false);
            sessionButton.setTextColor(Color.GRAY);
        } else {
            sessionButton.setEnabled(true);
            sessionButton.setTextColor(getResources().getColor(R.color.white));
        }
        leaveParkingsButton.setVisibility(parked && !onBreak && !onOrder ? View.VISIBLE : View.GONE);
        dangerButton.setVisibility(showSosButton && hasSession ? View.VISIBLE : View.GONE);
        dangerButton.setImageResource(app.getPreferences().isInDanger() ?
                R.drawable.ic_action_danger_on : R.drawable.ic_action_danger_off);
    }

    private void showPopupMenu(View v) {
        // A new menu is built on every open, so the visibility below always reflects the current
        // preferences.
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.activity_main);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return MainActivity.this.onMenuItemClick(item);
            }
        });

        if (webAppsMenu != null) {
            for (WebApp webApp : webAppsMenu) {
                // Web-app items are appended after the inflated items, each taking the current
                // item count as its order so they keep list order.
                popupMenu.getMenu().add(0, webApp.webAppId, popupMenu.getMenu().size(), webApp.name);
            }
        }

        boolean onBreak = app.getPreferences().isTakeBreak();
        boolean hasSession = app.getPreferences().isSessionOpened();
        boolean onOrder = app.getPreferences().getCurrentOrderId() >= 0;
        // Illegitimate orders can be reported only with an open session, the preference enabled,
        // no current order and no break.
        boolean illegitimateOrderEnabled = hasSession
                && app.getPreferences().isIllegitimateOrder()
                && !onOrder
                && !onBreak;

        popupMenu.getMenu().findItem(R.id.main_menu_item_map).setVisible(hasSession);
        popupMenu.getMenu().findItem(R.id.main_menu_item_taximeter).setVisible(hasSession && app.getPreferences().isTaximeterEnabled());
        popupMenu.getMenu().findItem(R.id.main_menu_item_store).setVisible(app.getPreferences().isDriverStore()
                || app.getPreferences().isDriverStoreArchive());
        popupMenu.getMenu().findItem(R.id.main_menu_item_take_a_break).setVisible(app.getPreferences().isAllowTakeBreak() && hasSession && !onBreak && !onOrder);
        popupMenu.getMenu().findItem(R.id.menu_item_send_message).setVisible(hasSession);

        popupMenu.getMenu().findItem(R.id.main_menu_item_illegitimate_order).setVisible(illegitimateOrderEnabled);
        popupMenu.show();
    }

    private void openSession() {
        app.getClient().send(new OpenSessionPacket());
    }

    private void closeSession() {
        ConfirmCloseSessionDialogFragment.show(this);
    }

    /**
     * Only changes to these keys rerun updateButtons; other inputs, such as the parking count or
     * the selected tab, refresh the buttons through their own paths.
     */
    private static final List<String> LISTENED_PREFERENCES = Arrays.asList(new String[]{
            "pref_take_a_break",
            "pref_is_session_opened",
            "pref_current_order_id",
            "pref_banned",
            "pref_in_danger"
    });

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (LISTENED_PREFERENCES.contains(key)) {
            // runOnUiThread runs updateButtons at once when already on the UI thread and otherwise
            // posts it there, since it touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButtons();
                }
            });

        }
    }
}
