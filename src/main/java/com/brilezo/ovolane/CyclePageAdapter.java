/*
 * Feeds a view pager one CycleFragment per computed cycle, reading the page count live from the
 * shared cycle list. Each page fragment, whether new or restored, receives its position as the
 * cycle index and the fragment set through setPageFragment, which is null if none was set yet.
 */
package com.brilezo.ovolane;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.brilezo.ovolane.fragment.CycleFragment;
import com.brilezo.ovolane.fragment.CyclePageFragment;

public class CyclePageAdapter extends FragmentPagerAdapter {

	private CyclePageFragment pageFragment;
	  
	public CyclePageAdapter(FragmentManager fm) {
		
		super(fm);
	}
	
	@Override
	public Fragment getItem(int aPageIndex) {
	
	    return new CycleFragment();
	}
	
	@Override
	public Object instantiateItem (ViewGroup container, int position) {
		CycleFragment fragment = (CycleFragment) super.instantiateItem(container, position);
		fragment.setCycleIndex(position);
		fragment.setCyclePageFragment(pageFragment);
		return fragment;
	}

	@Override
	public int getCount() {
		
		return Cycle.cycleCount();
	}
	
	public void setPageFragment (CyclePageFragment aPageFragment) {

		this.pageFragment = aPageFragment;
	}
	
	// Is called when notifyDataSetChanged() is called
	@Override
	public int getItemPosition (Object item) {
		
		// Reporting every page as gone makes the pager rebuild all pages after
		// notifyDataSetChanged, so the indexes follow a recomputed cycle list.
		return POSITION_NONE;
	}
}
