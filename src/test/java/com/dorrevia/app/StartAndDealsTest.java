package com.dorrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dorrevia.app.activity.DashboardActivity;
import com.dorrevia.app.models.DealModel;

import org.junit.Test;

public class StartAndDealsTest extends AppTestBase {

	@Test
	public void startShowsDealsNearTheDevice() throws Exception {
		final DashboardActivity dashboard = startDashboard(30.2672, -97.7431);
		final ListView list = (ListView) dashboard.findViewById(R.id.deallist_fagment_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		DealModel first = (DealModel) list.getAdapter().getItem(0);
		assertEquals("Taco Town", first.business_name);
	}
}
