/*
 * Shows one order to the driver as a tabbed screen with toolbar buttons that move the order
 * through its states. The order row is loaded by ID from the local database through a loader. Each
 * result refreshes the cached order, closes the screen once the order is canceled, done or gone,
 * adds a taximeter tab when the taximeter applies, and re-evaluates which toolbar buttons are
 * visible. Two more loaders supply web-app entries: one appends tabs after the fixed tabs, the
 * other feeds extra items to the popup menu. Button clicks go through a wrapper that sends orders
 * from external sources to their own driver apps; other orders pass distance and timing checks
 * before a state packet goes to the server, optionally after a confirmation dialog.
 */
package com.cynorio.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.activeandroid.ModelLoader;
import com.activeandroid.query.Select;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.db.Order;
import com.cynorio.db.WebApp;
import com.cynorio.order.OrderHelper;
import com.cynorio.socket.packet.CallToClientPacket;
import com.cynorio.socket.packet.CancelOrderPacket;
import com.cynorio.socket.packet.OrderStatePacket;
import com.cynorio.taximeter.TaximeterHelper;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.OrderDetailsFragment;
import com.cynorio.ui.fragment.OrderMapFragment;
import com.cynorio.ui.fragment.TaximeterFragment;
import com.cynorio.ui.fragment.WebAppFragment;
import com.cynorio.ui.fragment.dialog.AddressesDialogFragment;
import com.cynorio.ui.fragment.dialog.CancelOrderDialogFragment;
import com.cynorio.ui.fragment.dialog.ConfirmOrderStateDialogFragment;
import com.cynorio.ui.fragment.dialog.ReceiptDialogFragment;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Objects;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own loader callback for the order row only; the web-app loaders use anonymous
 * callbacks. The cached order field is null until the first load finishes, and most handlers check
 * it before acting.
 */
public class OrderActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Order>> {

    /**
     * Intent extra holding the tab index to open; only the taximeter index is acted on at
     * creation.
     */
    public static final String EXTRA_TAB = "extra_tab";
    /**
     * Key used both as the intent extra and as the saved-state key for the local order row ID; -1
     * is the default when it is absent.
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    /**
     * Saved-state key read in onCreate for the selected tab index, defaulting to the order tab.
     */
    private static final String TAB_STATE = "tab_state";

    /**
     * Request code matched in onRequestPermissionsResult for the phone-call permission.
     */
    private static final int REQUEST_CALL_PHONE = 1000;
    /**
     * Order and map are always added first in this order; the taximeter tab ends up at index 2
     * because addTaximeterTab places it before any web-app tabs are re-appended.
     */
    public static final int ORDER_TAB_INDEX = 0;
    public static final int MAP_TAB_INDEX = 1;
    public static final int TAXIMETER_TAB_INDEX = 2;

    /**
     * Resource flag read once in onCreate; it decides whether updateButtons shows the danger
     * button.
     */
    private boolean showSosButton;
    private long orderId;
    private Order order;

    private ActionBar bar;
    private TabsAdapter tabsAdapter;

    /**
     * Loader IDs must differ because all three loaders share the activity's LoaderManager.
     */
    private static final int ORDER_LOADER = 201;
    private static final int LOADER_WEB_APP_MENU = 200;
    private static final int LOADER_WEB_APP_TABS = 202;

    private ImageButton dangerButton;

    private Button startPerformingButton;
    private Button arrivedButton;
    private Button takeClientButton;
    private Button doneButton;
    private Button navigatorButton;
    private Button onRouteButton;
    private ImageButton menuButton;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the ID makes a recreated activity reload the same order instead of reading
        // the intent again.
        outState.putLong(EXTRA_ORDER_ID, orderId);
    }

    @Override
    public Loader<List<Order>> onCreateLoader(int id, Bundle args) {
        // The query matches the local row id, so the list holds zero or one order; onLoadFinished
        // treats an empty list as a missing order.
        return new ModelLoader<Order>(this, new Select().from(Order.class).where("id = ?", orderId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Before the first load the order is null and updateButtons does nothing; afterwards this
        // refreshes the danger icon and button set whenever the screen returns.
        updateButtons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALL_PHONE: {
                // A denial shows a toast; a grant does nothing further here, so the call is placed
                // only when the menu item is chosen again.
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Utils.makeToast(this, getString(R.string.call_phone_permission_required));

                    // When the system will no longer show the rationale, the app settings screen
                    // is opened so the permission can be granted there.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                        Utils.launchAppSettings(this);
                    }
                }
                break;
            }
            case REQUEST_READ_PHONE_STATE:
                // Read-phone-state results are passed on to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        showSosButton = getResources().getBoolean(R.bool.show_sos_button);

        // Saved state wins over the intent, so a rotation keeps the order that was shown.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong(EXTRA_ORDER_ID, -1);
        } else {
            orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1);
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.order_viewPager);
        dangerButton = (ImageButton) findViewById(R.id.toolbar_button_danger);
        // The danger button uses its listener directly, unlike the order-state buttons, which are
        // wrapped below.
        dangerButton.setOnClickListener(dangerButtonClickListener);

        startPerformingButton = (Button) findViewById(R.id.toolbar_button_start_performing);
        // Each state button is wrapped so that orders from external sources open their own driver
        // app instead of running the state logic.
        startPerformingButton.setOnClickListener(new OrderStateButtonClickListener(this, startPerformingButtonClickListener));

        arrivedButton = (Button) findViewById(R.id.toolbar_button_arrived);
        arrivedButton.setOnClickListener(new OrderStateButtonClickListener(this, arrivedButtonClickListener));

        onRouteButton = (Button) findViewById(R.id.toolbar_button_on_route);
        onRouteButton.setOnClickListener(new OrderStateButtonClickListener(this, onRouteButtonClickListener));

        takeClientButton = (Button) findViewById(R.id.toolbar_button_take_client);
        takeClientButton.setOnClickListener(new OrderStateButtonClickListener(this, takeClientButtonClickListener));

        doneButton = (Button) findViewById(R.id.toolbar_button_done);
        doneButton.setOnClickListener(new OrderStateButtonClickListener(this, doneButtonClickListener));

        navigatorButton = (Button) findViewById(R.id.toolbar_button_navigator);
        navigatorButton.setOnClickListener(navigatorButtonClickListener);

        menuButton = (ImageButton) findViewById(R.id.toolbar_button_menu);
        menuButton.setOnClickListener(menuButtonClickListener);

        bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);

        // Selecting a tab re-runs updateButtons because the navigator button is shown only on the
        // map tab.
        tabsAdapter = new TabsAdapter(this, viewPager) {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                super.onTabSelected(tab, ft);
                updateButtons();
            }
        };

        // Both fixed fragments get the same order ID argument; the taximeter fragment gets no
        // arguments.
        Bundle args = new Bundle();
        args.putLong(EXTRA_ORDER_ID, orderId);

        tabsAdapter.addTab(bar.newTab().setText(getString(R.string.order)), OrderDetailsFragment.class, args);
        tabsAdapter.addTab(bar.newTab().setText(getString(R.string.map)), OrderMapFragment.class, args);

        if (savedInstanceState != null) {
            int tab = savedInstanceState.getInt(TAB_STATE, ORDER_TAB_INDEX);

            // Example: with only order and map present the count is 2, so a saved index of 2 needs
            // the taximeter tab added before it can be selected. Web-app tabs are not added yet at
            // this point.
            if (tab > bar.getNavigationItemCount() - 1) {
                addTaximeterTab();
            }

            bar.setSelectedNavigationItem(tab);
        } else {
            int tabIndex = getIntent().getIntExtra(EXTRA_TAB, ORDER_TAB_INDEX);

            // Any other requested index leaves the default selection; a request for the map index
            // is not selected here.
            if (tabIndex == TAXIMETER_TAB_INDEX) { //if have request to active Taximeter tab
                addTaximeterTab();
                bar.setSelectedNavigationItem(TAXIMETER_TAB_INDEX);
            }
        }

        // Web-app tabs load asynchronously and are appended after whatever tabs exist when the
        // result arrives.
        addWebAppsTabs(bar, tabsAdapter);

        // The order result drives tab and button updates; until it arrives the order field stays
        // null.
        getSupportLoaderManager().initLoader(ORDER_LOADER, null, this);
        loadWebAppsMenu();
    }

    /**
     * Adds the taximeter tab only if it is missing, judged by counting the tabs that are not
     * web-app tabs. Example: order, map and two web-app tabs give 4 tabs, and 2 > 4 - 1 - 2 = 1,
     * so the tab is added; once order, map and taximeter exist, 2 > 2 fails and no second copy is
     * made. It is called on every order load where the taximeter applies, so this check keeps
     * repeated calls harmless.
     */
    public void addTaximeterTab() {
        if (TAXIMETER_TAB_INDEX > bar.getNavigationItemCount() - 1 - webAppsTabs.size()) {
            tabsAdapter.addTab(bar.newTab().setText(getString(R.string.taximeter)), TaximeterFragment.class, null);
            if (!webAppsTabs.isEmpty()) {
                // Calling initLoader again with the same ID reuses the existing loader, and if
                // that loader already holds data the result is delivered again. onLoadFinished
                // then removes the web-app tabs and appends them after the taximeter tab.
                addWebAppsTabs(bar, tabsAdapter); // the web-app tabs go again after the taximeter's
            }
        }
    }

    /**
     * Keeps webAppsTabs in step with the tabs actually in the adapter, which addTaximeterTab
     * relies on for its count.
     */
    private void addWebAppsTabs(final ActionBar bar, final TabsAdapter tabsAdapter) {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_TABS, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {

            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<WebApp>(OrderActivity.this, WebApp.getByTypeQuery(WebApp.Type.ORDER_TAB));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> loader, List<WebApp> webApps) {

                //Removing previously loaded tabs
                for (ActionBar.Tab tab : webAppsTabs) {
                    tabsAdapter.removeTab(tab);
                }
                // Clearing the set after removal keeps it from holding tabs that are no longer in
                // the adapter, so a repeated delivery replaces the web-app tabs instead of
                // duplicating them.
                webAppsTabs.clear();

                for (WebApp tab : webApps) {
                    addTab(tab);
                }
            }

            public void addTab(WebApp webApp) {
                ActionBar.Tab tab = bar.newTab();
                Bundle args = new Bundle();
                // The web-app fragment receives its page address under this argument key.
                args.putString("arg_url", webApp.url);

                // The tab is recorded before it is added so that the next delivery can remove it.
                webAppsTabs.add(tab);
                tabsAdapter.addTab(tab.setText(webApp.name), WebAppFragment.class, args);
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> loader) {
            }
        });
    }

    /**
     * Only caches the menu entries; the popup reads them each time it opens, so entries loaded
     * after startup appear the next time it opens.
     */
    private void loadWebAppsMenu() {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_MENU, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {
            @Override
            public Loader<List<WebApp>> onCreateLoader(int id, Bundle args) {
                return new ModelLoader<WebApp>(OrderActivity.this, WebApp.getByTypeQuery(WebApp.Type.ORDER_MENU));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> listLoader, List<WebApp> webApps) {
                // Replaces the initial empty list; the default branch of onMenuItemClick matches
                // item IDs against this list.
                webAppsMenu = webApps;
            }

            @Override
            public void onLoaderReset(Loader<List<WebApp>> listLoader) {
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<List<Order>> listLoader, List<Order> orders) {
        // Once finish() has been called, later deliveries are ignored.
        if (!isFinishing()) {
            if (orders != null && orders.size() > 0) {
                Order order = orders.get(0);
                // Both flags compare against the previous copy, so they stay false on the first
                // load; a first-time taximeter order gets the tab without switching to it.
                boolean statusChanged = this.order != null && (order.status != this.order.status);
                boolean tariffChanged = this.order != null && (!Objects.equals(order.tariff, this.order.tariff));
                this.order = order;

                // Canceled and done orders close the screen; the button update below still runs
                // before the activity goes away.
                if (this.order.status == Order.Status.CANCELED || this.order.status == Order.Status.DONE) {
                    finish();
                } else {
                    if (TaximeterHelper.isUseTaximeter(app, this.order)) {
                        addTaximeterTab();

                        // Example: on a taximeter order, a status moving from PERFORMING to
                        // ARRIVED switches the screen to the taximeter tab.
                        if (statusChanged || tariffChanged) {
                            bar.setSelectedNavigationItem(TAXIMETER_TAB_INDEX);
                        }
                    }
                }

                // Passes true only while a card payment is processing; showPending then shows the
                // bank-payment message, and otherwise the base handler receives false.
                showPending(order.bankCardPaymentState == Order.BankCardPaymentState.PROCESSING);

            } else {
                finish();

                // A negative current order ID means the driver has no active order, so the missing
                // order is reported. Otherwise the screen restarts with the current order from
                // preferences, which can differ from the one just looked up.
                if (app.getPreferences().getCurrentOrderId() < 0) {
                    Utils.makeToast(this, getString(R.string.order_not_found));
                } else {
                    start(this);
                }
            }

            updateButtons();
        }
    }

    /**
     * While the cached order's card payment is processing, the bank-payment message is shown
     * whatever show says; with no order loaded nothing happens.
     */
    @Override
    public void showPending(boolean show) {
        if (order != null) {
            if (order.bankCardPaymentState == Order.BankCardPaymentState.PROCESSING) {
                showProgressLayout(true, R.string.wait_for_bank_payment);
            } else {
                super.showPending(show);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // With no order loaded, every item is consumed without any action.
        if (order == null) {
            return true;
        }

        int itemId = item.getItemId();

        boolean result = true;

        switch (item.getItemId()) {
            case R.id.order_menu_item_return_order:
                // Return is sent at once with a fixed reason code, unlike cancel, which opens a
                // dialog first.
                app.getClient().send(new CancelOrderPacket(order.orderId, CancelOrderPacket.REASON_RETURN_REJECT));
                break;

            case R.id.order_menu_item_cancel_order:
                CancelOrderDialogFragment.show(getSupportFragmentManager(), order.orderId);
                break;

            case R.id.order_menu_item_call_to_client:

                if (order.type == null) {
                    break;
                }

                // The order type's call mode: 1 asks the server to place the call, 2 calls from
                // the device, and any other value does nothing.
                switch (order.type.callToClient) {
                    case 1: // call through the server
                        app.getClient().send(new CallToClientPacket(order.orderId));
                        Utils.makeToast(this, getString(R.string.call_to_client_soon));
                        break;

                    case 2: // call from the device

                        // Devices without telephony, or orders without a number, fall back to the
                        // server call.
                        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ||
                            TextUtils.isEmpty(order.phoneNumber)) {
                            // no telephony or no number: fall back to a call through the server
                            app.getClient().send(new CallToClientPacket(order.orderId));
                            Utils.makeToast(this, getString(R.string.call_to_client_soon));
                            break;
                        }

                        Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
                        phoneCallIntent.setData(Uri.parse(String.format("tel:%s", order.phoneNumber)));

                        // ACTION_CALL needs CALL_PHONE at runtime; without it the permission is
                        // requested and false is returned, leaving the call to a later tap.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CALL_PHONE }, REQUEST_CALL_PHONE);
                            result = false;
                            break;
                        }

                        startActivity(phoneCallIntent);
                        break;

                    default:
                        break;
                }
                break;

            default:
                boolean handled = false;

                // Items added from web apps use the web-app ID as their menu item ID. A match
                // opens the web page with the order's server ID, and unmatched items go to the
                // base handler.
                for (WebApp webApp : webAppsMenu) {
                    if (webApp.webAppId == itemId) {
                        WebAppActivity.start(this, webApp.url, order != null ? order.orderId : 0);
                        handled = true;
                        break;
                    }
                }

                if (!handled) {
                    result = super.onMenuItemClick(item);
                }

                break;
        }

        return result;
    }

    /**
     * Derives toolbar visibility from the cached order, the selected tab and preferences. It is
     * called on start, on tab selection and on each order load, and does nothing while the order
     * is null.
     */
    void updateButtons() {

        if (order != null) {

            navigatorButton.setVisibility(bar.getSelectedNavigationIndex() == MAP_TAB_INDEX ? View.VISIBLE : View.GONE);

            dangerButton.setVisibility(showSosButton ? View.VISIBLE : View.GONE);
            // The icon reflects the danger flag stored in preferences.
            dangerButton.setImageResource(app.getPreferences().isInDanger() ? R.drawable.ic_action_danger_on : R.drawable.ic_action_danger_off);

            // Orders from the three external sources show only the start button, labelled with the
            // source's text; its wrapped listener launches the matching app.
            switch (order.source) {
                case YANDEX:
                case UBER:
                case GETT:
                    startPerformingButton.setText(order.source.getStringRes());
                    startPerformingButton.setVisibility(View.VISIBLE);
                    arrivedButton.setVisibility(View.GONE);
                    takeClientButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.GONE);
                    onRouteButton.setVisibility(View.GONE);
                    break;

                default:

                    // Each status shows the actions that can follow it: ACCEPTED shows start,
                    // PERFORMING shows arrived and take client, ARRIVED shows take client, and
                    // ON_ROUTE shows done.
                    switch (order.status) {

                        case ACCEPTED:
                            startPerformingButton.setVisibility(View.VISIBLE);
                            arrivedButton.setVisibility(View.GONE);
                            takeClientButton.setVisibility(View.GONE);
                            doneButton.setVisibility(View.GONE);
                            onRouteButton.setVisibility(View.GONE);
                            break;

                        case PERFORMING:
                            startPerformingButton.setVisibility(View.GONE);
                            arrivedButton.setVisibility(View.VISIBLE);
                            takeClientButton.setVisibility(View.VISIBLE);
                            doneButton.setVisibility(View.GONE);
                            onRouteButton.setVisibility(View.GONE);
                            break;

                        case ARRIVED:
                            startPerformingButton.setVisibility(View.GONE);
                            arrivedButton.setVisibility(View.GONE);
                            takeClientButton.setVisibility(View.VISIBLE);
                            doneButton.setVisibility(View.GONE);
                            onRouteButton.setVisibility(View.GONE);
                            break;

                        case ON_ROUTE:
                            startPerformingButton.setVisibility(View.GONE);
                            arrivedButton.setVisibility(View.GONE);
                            takeClientButton.setVisibility(View.GONE);
                            doneButton.setVisibility(View.VISIBLE);
                            onRouteButton.setVisibility(View.GONE);
                            break;

                        default:
                            // Other statuses only hide the start button; the other buttons keep
                            // their previous visibility.
                            startPerformingButton.setVisibility(View.GONE);
                    }

                    break;
            }
        }
    }

    /**
     * The description is the pressed button's label and is passed to the confirmation dialog when
     * the confirm-actions preference is set; otherwise the packet goes straight to the server. A
     * loaded order is required.
     */
    public void setState(byte state, String state_description) {
        if (app.getPreferences().isConfirmActions()) {
            ConfirmOrderStateDialogFragment.show(this, order.orderId, state, state_description);
        } else {
            app.getClient().send(new OrderStatePacket(order.orderId, state));
        }
    }

    private void openNavigator() {
        // Uses the local row ID rather than the server order ID that the packets carry.
        AddressesDialogFragment.show(this, order.getId());
    }

    private void showPopupMenu(View v) {
        if (order == null) {
            return;
        }

        // The menu is built fresh on every open, so visibility reflects the current order and
        // web-app list.
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.activity_order);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                return OrderActivity.this.onMenuItemClick(item);
            }
        });

        if (webAppsMenu != null) {
            for (WebApp webApp : webAppsMenu) {
                // Using the current size as the item order places web-app items after the inflated
                // ones; the item ID is the web-app ID that onMenuItemClick matches.
                popupMenu.getMenu().add(Menu.NONE, webApp.webAppId, popupMenu.getMenu().size(), webApp.name);
            }
        }

        // Each item is visible only when the order type allows it; a null type hides all three.
        popupMenu.getMenu().findItem(R.id.order_menu_item_cancel_order).setVisible(order.type != null && order.type.driverCanCancel);
        popupMenu.getMenu().findItem(R.id.order_menu_item_return_order).setVisible(order.type != null && order.type.driverCanReturn);
        popupMenu.getMenu().findItem(R.id.order_menu_item_call_to_client).setVisible(order.type != null && order.type.callToClient > 0);
        popupMenu.show();
    }

    @Override
    public void onLoaderReset(Loader<List<Order>> listLoader) {
    }

    /**
     * Static, so it holds the activity explicitly in a field. The delegate runs only for orders
     * from none of the external sources, and nothing happens before the order loads.
     */
    private final static class OrderStateButtonClickListener extends ViewOnClickListener {
        private ViewOnClickListener delegate;
        private OrderActivity activity;

        private OrderStateButtonClickListener(OrderActivity activity, ViewOnClickListener delegate) {
            this.delegate = delegate;
            this.activity = activity;
        }

        @Override
        public void onViewClick(View v) {
            if (activity.order != null) {
                switch (activity.order.source) {
                    case YANDEX:
                        Utils.launchYandexTaximeter(activity);
                        break;
                    case UBER:
                        Utils.launchUberDriver(activity);
                        break;
                    case GETT:
                        Utils.launchGettDriver(activity);
                        break;
                    default:
                        delegate.onViewClick(v);
                }
            }
        }
    }

    private ViewOnClickListener startPerformingButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // Starting is refused while preferences hold any current order (ID 0 or more).
            // Otherwise OrderHelper decides whether the start is allowed yet, and a refusal toast
            // shows the order's reminder time.
            long myOrderId = app.getPreferences().getCurrentOrderId();
            if (myOrderId < 0) {
                if (OrderHelper.canStartPerforming(order)) {
                    app.getClient().send(new OrderStatePacket(order.orderId, OrderStatePacket.STATE_START_PERFORMING));
                } else {
                    Utils.makeToast(OrderActivity.this, String.format(getString(R.string.start_performing_not_allowed), order.getReminderTime()));
                }
            } else {
                Utils.makeToast(OrderActivity.this, getString(R.string.action_not_allowed));
            }
        }
    };

    private ViewOnClickListener arrivedButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // Arrived, on-route and take-client are each refused when OrderHelper judges the
            // driver too far from the client.
            if (OrderHelper.isFarFromClient(app, order)) {
                Utils.makeToast(OrderActivity.this, getString(R.string.you_to_far_from_client));
            } else {
                setState(OrderStatePacket.STATE_ARRIVED, arrivedButton.getText().toString());
            }
        }
    };

    private ViewOnClickListener onRouteButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (OrderHelper.isFarFromClient(app, order)) {
                Utils.makeToast(OrderActivity.this, getString(R.string.you_to_far_from_client));
            } else {
                setState(OrderStatePacket.STATE_ON_ROUTE, onRouteButton.getText().toString());
            }
        }
    };

    private ViewOnClickListener takeClientButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            if (OrderHelper.isFarFromClient(app, order)) {
                Utils.makeToast(OrderActivity.this, getString(R.string.you_to_far_from_client));
            } else {
                setState(OrderStatePacket.STATE_ON_ROUTE, takeClientButton.getText().toString());
            }
        }
    };

    private ViewOnClickListener doneButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // Taximeter orders finish through the receipt dialog; others are completed directly
            // through OrderHelper.
            if (TaximeterHelper.isUseTaximeter(app, order)) {
                ReceiptDialogFragment.show(OrderActivity.this);
            } else {
                OrderHelper.doneOrder(app, OrderActivity.this, order);
            }
        }
    };

    private ViewOnClickListener navigatorButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            openNavigator();
        }
    };

    /**
     * Starts empty so the menu handler can loop over it before the menu loader delivers.
     */
    private List<WebApp> webAppsMenu = new ArrayList<>();

    private View.OnClickListener menuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };
    /**
     * Tabs currently added from web apps; they are removed and re-added on each delivery and
     * counted by addTaximeterTab.
     */
    private Set<ActionBar.Tab> webAppsTabs = new HashSet<>();

    /**
     * Opens the current order from preferences; when none is set the ID is negative, and if no row
     * matches the load ends with the order-not-found toast.
     */
    public static void start(Context context) {
        App app = (App) context.getApplicationContext();
        long orderId = app.getPreferences().getCurrentOrderId();
        start(context, orderId);
    }

    /**
     * Adds no tab extra, so the screen opens on the order tab.
     */
    public static void start(Context context, long orderId) {
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }
}
