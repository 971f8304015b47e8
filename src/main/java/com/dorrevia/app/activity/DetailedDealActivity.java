/*
 * Shows one deal, read from TemporalPersistenceUtil.holdedDeal, in a five-page swipeable pager
 * with a row of tab views that jump to each page. The pages are built by position in the adapter,
 * and the deal must be set before this activity starts, since onCreate reads its business name at
 * once. The public methods give the pages three ways out: directions to the business, a return to
 * the caller with a log-in request, and the got-deal screen.
 */
package com.dorrevia.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorrevia.app.DorreViaActivity;
import com.dorrevia.app.R;
import com.dorrevia.app.fragments.DetailedDealAboutFragment;
import com.dorrevia.app.fragments.DetailedDealDetailFragment;
import com.dorrevia.app.fragments.DetailedDealGeneralFragment;
import com.dorrevia.app.fragments.DetailedDealLocationFragment;
import com.dorrevia.app.fragments.DetailedDealPhotoFragment;
import com.dorrevia.app.utils.NavigationUtil;
import com.dorrevia.app.utils.TemporalPersistenceUtil;

/**
 * Deal detail. It shows TemporalPersistenceUtil.holdedDeal, which the caller sets, in five tabs.
 */
public class DetailedDealActivity extends DorreViaActivity {

	/**
	 * Tab view ids in page order; tab i opens page i. The length also gives the page count and the
	 * offscreen limit, so adding a page means adding an id here and a case in getItem.
	 */
	private static final int[] TAB_IDS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 };

	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailed_deal_layout);
		initActionBar(R.layout.general_backactionbar_layout);
		// Throws a NullPointerException if no deal was set, because holdedDeal is read directly
		// here.
		setSupportTitle(TemporalPersistenceUtil.holdedDeal.business_name);

		pager = (ViewPager) findViewById(R.id.pager);
		// With 5 tabs the limit is 4, so every page stays built and switching tabs never recreates
		// a fragment.
		pager.setOffscreenPageLimit(TAB_IDS.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				switch (position) {
					// The cases follow TAB_IDS order. Position 4, the last page, falls through to
					// the default case.
					case 0: return new DetailedDealGeneralFragment();
					case 1: return new DetailedDealDetailFragment();
					case 2: return new DetailedDealLocationFragment();
					case 3: return new DetailedDealPhotoFragment();
					default: return new DetailedDealAboutFragment();
				}
			}

			@Override
			public int getCount() {
				return TAB_IDS.length;
			}
		});

		for (int i = 0; i < TAB_IDS.length; i++) {
			// The anonymous listener needs a final copy of the loop index. Tapping TAB_IDS[2]
			// selects page 2, the location page.
			final int position = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}
	}

	/**
	 * Opens navigation to the business. Returns true, so a marker tap is taken as handled.
	 */
	public boolean navigateToLocation() {
		// The daddr query gives the destination as "lat,long". A deal at 30.2672 and -97.7431
		// yields daddr=30.2672,-97.7431, and the system picks the app that handles the link.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr="
				+ TemporalPersistenceUtil.holdedDeal.business_geo_lat + ","
				+ TemporalPersistenceUtil.holdedDeal.business_geo_long)));
		return true;
	}

	/**
	 * A user who is not logged in goes back to the caller, which opens the log in and then this
	 * deal again.
	 */
	public void redirectToLogin() {
		// The result code must be set before finish() so the caller receives it in its activity
		// result.
		setResult(DashboardActivity.RESULT_CODE_REDIRECT_LOGIN);
		finish();
	}

	public void showGotDeal() {
		NavigationUtil.startActivity(this, GotDealActivity.class);
	}
}
