/*
 * Builds the store screen as a ViewPager driven by action bar tabs through TabsAdapter, adding
 * each tab only when its preference flag is set. The selected tab index is saved in the instance
 * state and restored after recreation.
 */
package com.cynorio.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.cynorio.R;
import com.cynorio.ui.adapter.TabsAdapter;
import com.cynorio.ui.fragment.StoreArchiveFragment;
import com.cynorio.ui.fragment.StoreItemsFragment;

/**
 * The driver's store: items to buy and the archive of bought items, as tabs.
 */
public class StoreActivity extends BaseActivity {

    private static final String TAB_STATE = "tab_state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        ViewPager pager = (ViewPager) findViewById(R.id.store_viewPager);

        ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);

        TabsAdapter tabsAdapter = new TabsAdapter(this, pager);

        // Either tab, both or neither may appear, so a tab's position depends on which flags are
        // set.
        if (app.getPreferences().isDriverStore()) {
            tabsAdapter.addTab(ab.newTab().setText(getString(R.string.store_items_tab)), StoreItemsFragment.class, null);
        }

        if (app.getPreferences().isDriverStoreArchive()) {
            tabsAdapter.addTab(ab.newTab().setText(getString(R.string.store_archive_tab)), StoreArchiveFragment.class, null);
        }

        // The saved index is applied only if that many tabs exist now, because the flags can
        // change between runs; for example a saved 1 with only one tab left is ignored.
        if (savedInstanceState != null) {
            int tabState = savedInstanceState.getInt(TAB_STATE, 0);
            if (tabState < ab.getNavigationItemCount()) {
                ab.setSelectedNavigationItem(tabState);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TAB_STATE, getSupportActionBar().getSelectedNavigationIndex());
    }
}
