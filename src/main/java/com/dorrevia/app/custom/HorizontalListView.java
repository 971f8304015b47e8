/*
 * Lays out every view of a ListAdapter side by side in one horizontal LinearLayout inside a scroll
 * view. setAdapter swaps the data-set observer and fills the strip. Any change the adapter reports
 * refills the strip from scratch, so the views are never recycled.
 */
package com.dorrevia.app.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal strip of an adapter's views that scrolls sideways.
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout strip;
	/**
	 * Null until setAdapter is called. fillStrip reads it without a check, so it may only run
	 * after that.
	 */
	private ListAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillStrip();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strip = new LinearLayout(context);
		strip.setOrientation(LinearLayout.HORIZONTAL);
		addView(strip);
	}

	/**
	 * The old adapter is unregistered first, so its changes no longer refill the strip. The new
	 * adapter must not be null.
	 */
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		adapter.registerDataSetObserver(observer);
		fillStrip();
	}

	private void fillStrip() {
		strip.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a new view for each row, every time the
			// strip is filled.
			strip.addView(adapter.getView(i, null, strip));
		}
	}

	/**
	 * Scrolls the strip to x pixels from its start.
	 */
	public void scrollTo(int x) {
		// An overload, not an override: it animates the scroll and keeps the vertical position at
		// 0.
		smoothScrollTo(x, 0);
	}

}
