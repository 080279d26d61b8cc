/*
 * Feeds a fragment pager from two parallel lists that addItem fills with one fragment and one
 * title per tab. A position indexes both lists, and pages appear in the order they were added.
 */
package com.zennoria.soccer.util;

import java.util.ArrayList;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabsAdapter extends FragmentPagerAdapter
{
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private final ArrayList<String> titles = new ArrayList<String>();

	public TabsAdapter(Context context, FragmentManager fm)
	{
		super(fm);
	}

	public void addItem(Fragment f, String title)
	{
		fragments.add(f);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position)
	{
		// Positions past the last added item throw IndexOutOfBoundsException.
		return fragments.get(position);
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return titles.get(position);
	}
}
