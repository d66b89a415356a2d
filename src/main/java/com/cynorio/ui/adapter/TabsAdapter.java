package com.cynorio.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ties the action bar tabs to the pages of a {@link ViewPager}: each tab shows a fragment
 * of the given class, selecting a tab turns the pager and turning the pager selects the tab.
 * Tabs can be added and removed at any time.
 */
public class TabsAdapter extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private final Context context;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final List<TabInfo> tabs = new ArrayList<>();
    private final Map<Object, TabInfo> pageTabs = new HashMap<>();
    private long nextTabId;

    private static final class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        private final long id;

        TabInfo(Class<?> clss, Bundle args, long id) {
            this.clss = clss;
            this.args = args;
            this.id = id;
        }
    }

    public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        context = activity;
        actionBar = activity.getSupportActionBar();
        viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(clss, args, nextTabId++);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        notifyDataSetChanged();
        actionBar.addTab(tab);
    }

    public void removeTab(ActionBar.Tab tab) {
        Object info = tab.getTag();
        if (tabs.contains(info)) {
            // the action bar first moves the selection (and so the pager) off a removed tab
            actionBar.removeTab(tab);
            tabs.remove(info);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
        return Fragment.instantiate(context, info.clss.getName(), info.args);
    }

    @Override
    public long getItemId(int position) {
        // a tab keeps its id (and so its fragment) while tabs before it come and go
        return tabs.get(position).id;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        pageTabs.put(fragment, tabs.get(position));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pageTabs.remove(object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getItemPosition(Object object) {
        // a page keeps up with its tab when tabs before it are removed
        int position = tabs.indexOf(pageTabs.get(object));
        return position >= 0 ? position : PagerAdapter.POSITION_NONE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS
                && position < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        int position = tabs.indexOf(tab.getTag());
        if (position >= 0) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
