/*
 * Constructing the adapter makes it both the pager's adapter and its page-change listener. addTab
 * stores one TabInfo both in the list and as the tab's tag, so list order matches the action bar
 * order. getItem builds fragments by class name, and onTabSelected finds a tab's position by
 * object identity.
 */
package com.ixnoto.widgets.core.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Keeps the action bar tabs and the pager in step. Selecting a tab moves the pager, and onPageSelected selects
 * the tab at a position.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter implements
		ViewPager.OnPageChangeListener, ActionBar.TabListener {
	private final Context context;
	private final ActionBar actionBar;
	private final ViewPager viewPager;
	/**
	 * Index i holds the TabInfo of the i-th action bar tab, because addTab appends to both in the
	 * same call.
	 */
	private final ArrayList tabs = new ArrayList();

	public TabsPagerAdapter(SherlockFragmentActivity activity,
			ViewPager pager) {
		super(activity.getSupportFragmentManager());
		context = activity;
		actionBar = activity.getSupportActionBar();
		viewPager = pager;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = (TabInfo) tabs.get(position);
		// Fragment.instantiate creates the fragment by name through reflection, so each tab class
		// needs a public no-argument constructor.
		return Fragment.instantiate(context, info.fragmentClass.getName(),
				info.arguments);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void addTab(ActionBar.Tab tab, Class fragmentClass, Bundle args) {
		TabInfo info = new TabInfo(fragmentClass, args);
		tab.setTag(info);
		tab.setTabListener(this);
		tabs.add(info);
		actionBar.addTab(tab);
		// Tells the pager that getCount has grown.
		notifyDataSetChanged();
	}

	@Override
	public void onPageSelected(int position) {
		actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object tag = tab.getTag();
		for (int i = 0; i < tabs.size(); i++) {
			// Reference comparison works because the tag is the same TabInfo object that addTab
			// stored in the list.
			if (tabs.get(i) == tag)
				viewPager.setCurrentItem(i);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
