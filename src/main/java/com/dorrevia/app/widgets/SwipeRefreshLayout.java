package com.dorrevia.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * Pull-to-refresh layout whose pull is decided by mListTarget: a pull refreshes only while that
 * list shows its first row at the top.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

	public AbsListView mListTarget;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		if (mListTarget == null) {
			return super.canChildScrollUp();
		}
		return mListTarget.getChildCount() > 0
				&& (mListTarget.getFirstVisiblePosition() > 0
						|| mListTarget.getChildAt(0).getTop() < mListTarget.getPaddingTop());
	}

}
