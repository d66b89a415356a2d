/*
 * Hosts the driver information screen as swipeable action-bar tabs over a ViewPager. onCreate adds
 * a fixed driver tab, then archive, finance and rating tabs only when the matching preference is
 * on. It then starts a loader that appends one tab for each stored web app of the driver-tab type.
 * The loaded tabs are tracked in a set, so each new load result replaces them instead of piling
 * up. The selected tab index is saved with the instance state and restored on create.
 */
package com.cynorio.ui.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.WebApp;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.ArchiveFragment;
import com.cynorio.ui.fragment.DriverInfoFragment;
import com.cynorio.ui.fragment.FinOperationsFragment;
import com.cynorio.ui.fragment.RatingFragment;
import com.cynorio.ui.fragment.WebAppFragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DriverInfoActivity extends BaseActivity {

    private static final String TAB_STATE = "tab_state";
    /**
     * Loader id for the web app query, unique within this activity's loader manager.
     */
    private static final int LOADER_WEB_APP_TABS = 300;

    /**
     * Holds only the tabs added from loaded web apps; the fixed tabs never go in here, so removing
     * these leaves the fixed tabs in place.
     */
    private Set<ActionBar.Tab> webAppsTabs = new HashSet<>();

    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_driver_info);

        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);

        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);

        TabsAdapter tabsAdapter = new TabsAdapter(this, pager);

        tabsAdapter.addTab(ab.newTab().setText(getString(R.string.driver)), DriverInfoFragment.class, null);

        if (app.getPreferences().isArchiveEnabled()) {
            tabsAdapter.addTab(ab.newTab().setText(getString(R.string.orders_archive)), ArchiveFragment.class, null);
        }

        if (app.getPreferences().isFinOperationsEnabled()) {
            tabsAdapter.addTab(ab.newTab().setText(getString(R.string.fin_operations)), FinOperationsFragment.class, null);
        }

        if (app.getPreferences().isRatingEnabled()) {
            tabsAdapter.addTab(ab.newTab().setText(getString(R.string.rating)), RatingFragment.class, null);
        }

        addWebAppsTabs(ab, tabsAdapter);

        // Restores the saved tab only when that index exists among the tabs added so far; e.g. a
        // saved index of 3 with only the driver and archive tabs present is skipped, and the
        // default selection stays.
        if (savedInstanceState != null) {
            int tabState = savedInstanceState.getInt(TAB_STATE, 0);
            if (tabState < ab.getNavigationItemCount()) {
                ab.setSelectedNavigationItem(savedInstanceState.getInt(TAB_STATE, 0));
            }
        }
    }

    public void onStop() {
        super.onStop();
    }

    private void addWebAppsTabs(final ActionBar ab, final TabsAdapter tabsAdapter) {
        getSupportLoaderManager().initLoader(LOADER_WEB_APP_TABS, null, new LoaderManager.LoaderCallbacks<List<WebApp>>() {

            @Override
            public Loader<List<WebApp>> onCreateLoader(int i, Bundle bundle) {
                return new ModelLoader<>(DriverInfoActivity.this, WebApp.getByTypeQuery(WebApp.Type.DRIVER_TAB));
            }

            @Override
            public void onLoadFinished(Loader<List<WebApp>> listLoader, List<WebApp> webApps) {

                // Drops the tabs from the previous load before adding the new ones, so a data
                // change refreshes the web app tabs rather than duplicating them.
                for (ActionBar.Tab tab : webAppsTabs) {
                    tabsAdapter.removeTab(tab);
                }

                webAppsTabs.clear();

                for (WebApp webApp : webApps) {
                    addTab(webApp);
                }
            }

            public void addTab(WebApp webApp) {
                ActionBar.Tab tab = ab.newTab();
                Bundle args = new Bundle();
                // The web app fragment gets its page address through the arg_url argument.
                args.putString("arg_url", webApp.url);

                webAppsTabs.add(tab);
                tabsAdapter.addTab(tab.setText(webApp.name), WebAppFragment.class, args);
            }

            // Nothing to release here; the web app tabs stay until the next load result replaces
            // them.
            @Override
            public void onLoaderReset(Loader<List<WebApp>> listLoader) {

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On restore the saved index is checked against the tab count, because the set of optional
        // tabs can differ the next time the screen opens.
        outState.putInt(TAB_STATE, getSupportActionBar().getSelectedNavigationIndex());
    }
}
