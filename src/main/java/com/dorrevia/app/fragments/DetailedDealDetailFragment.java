/*
 * Shows the detail tab of a deal: a pager with previous and next buttons, and a line giving the
 * deal's closing time. The pager's adapter always supplies four pages, each a fresh PageFragment
 * that only inflates a list layout. The buttons move the pager one page at a time and stop at
 * either end. The closing-time text comes from the shared TemporalPersistenceUtil.holdedDeal,
 * which must be set before the view is created.
 */
package com.dorrevia.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevia.app.R;
import com.dorrevia.app.utils.TemporalPersistenceUtil;

import java.util.ArrayList;

public class DetailedDealDetailFragment extends Fragment {

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the
	 * sections. We use a {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will
	 * keep every loaded fragment in memory.
	 */
	private SectionsPagerAdapter dealsViewAdapter;
	private ViewPager dealsViewPager;
	private ArrayList<String> dealsViewDatasource;
	private TextView timeDescriptionField;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.detaileddeal_detail_layout, container, false);
		
		initComponentsFromMainView(rootView);
		
		dealsViewDatasource = new ArrayList<String>();
		// Pages are registered with this fragment's child fragment manager, so they are rebuilt
		// with this fragment's view.
		dealsViewAdapter = new SectionsPagerAdapter(getChildFragmentManager());
		// The adapter must be created before the buttons are pressed, since onNextClick reads its
		// count.
		dealsViewPager.setAdapter(dealsViewAdapter);
		
		// Same format as the other deal tabs, e.g. "THIS DEAL ENDS TODAY AT 9PM".
		timeDescriptionField.setText("THIS DEAL " + TemporalPersistenceUtil.holdedDeal.time_left_type + " TODAY AT " + TemporalPersistenceUtil.holdedDeal.max_to_time);
		
		return rootView;
	}
	
	private void initComponentsFromMainView(View rootView) {
		dealsViewPager = (ViewPager) rootView.findViewById(R.id.detaileddeal_detail_dealspageview);
		timeDescriptionField = (TextView) rootView.findViewById(R.id.detaileddeal_detail_timedescription_field);
		
		rootView.findViewById(R.id.detaileddeal_detail_nextbutton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onNextClick(view);
			}
		});
		
		rootView.findViewById(R.id.detaileddeal_detail_previousbutton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onPreviousClick(view);
			}
		});
	}
	
	/**
	 * With four pages, pages 0 to 2 advance by one; on page 3 the pager stays put.
	 */
	public void onNextClick(View view) {
		int currenItem = dealsViewPager.getCurrentItem();
		int totalItems = dealsViewAdapter.getCount();
		if(currenItem < totalItems - 1)
			dealsViewPager.setCurrentItem(currenItem + 1);
		updatePageIndicator();
	}
	
	/**
	 * Steps back by one page, staying on page 0 once there.
	 */
	public void onPreviousClick(View view) {
		int currenItem = dealsViewPager.getCurrentItem();
		if(currenItem > 0)
			dealsViewPager.setCurrentItem(currenItem - 1);
		updatePageIndicator();
	}
	
	private void updatePageIndicator() {
	}
	
	
	/**
	 * Every position gets a new PageFragment, so the pages do not differ by position.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// getItem is called to instantiate the fragment for the given page.
			return new PageFragment();
		}

		@Override
		public int getCount() {
			// The page count is fixed at four, whatever data is held.
			return 4;
		}
	}
	
	
	/**
	 * A page of the deals pager, showing the deal list layout.
	 */
	public static class PageFragment extends Fragment {
		
		private int indexDatatasource;
		
		/**
		 * An empty public constructor lets the framework recreate this fragment after the state is
		 * restored.
		 */
		public PageFragment() {
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Only inflates the layout; no data is bound to the page.
			View rootView = inflater.inflate(R.layout.detaileddeal_detail_deallist_layout, container, false);
			return rootView;
		}
	}

}
