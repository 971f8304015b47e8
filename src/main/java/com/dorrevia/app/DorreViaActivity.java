package com.dorrevia.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base for screens that use a custom ActionBarSherlock action bar. initActionBar hides the
 * built-in title and home parts and installs the given layout as the bar's custom view. It also
 * hides the shared action button and routes the back button to onBackActionClick. The setters find
 * their views by id in the installed layout, so they work only after initActionBar, and each does
 * nothing when the view is missing or of another type.
 */
public abstract class DorreViaActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initActionBar() {
		initActionBar(R.layout.dashboard_actionbar_layout);
	}
	
	protected void initSearchActionBar() {
		initActionBar(R.layout.dashboard_search_actionbar_layout);
	}
	
	protected void initActionBar(int resource) {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setCustomView(resource);
		
		// The action button starts hidden, and setActionButtonStyle is what makes it visible
		// again.
		View view = findViewById(R.id.general_actionbaraction_button);
		
		if(view != null){
			findViewById(R.id.general_actionbaraction_button).setVisibility(View.GONE);
		}

		// Layouts without a back button are accepted; in that case no listener is attached.
		if(findViewById(R.id.general_backaction_button) != null){
			findViewById(R.id.general_backaction_button).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackActionClick();
						}
					});
		}
	}
	

	/**
	 * The default back action finishes the screen, and subclasses can override it to do more.
	 */
	public void onBackActionClick() {
		finish();
	}

	/**
	 * No-op unless the layout has that id as an ImageButton. The button's background is made
	 * transparent.
	 */
	protected void setActionButtonStyle(int resource) {
		View view = findViewById(R.id.general_actionbaraction_button);
		if (view != null && view instanceof ImageButton) {
			ImageButton actionButton = (ImageButton) view;
			actionButton.setImageResource(resource);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	protected void setActionButtonListener(View.OnClickListener listener){
		View view = findViewById(R.id.general_actionbaraction_button);
		if (view != null && view instanceof ImageButton) {
			ImageButton actionButton = (ImageButton) view;
			actionButton.setOnClickListener(listener);
		}
	}
	
	protected void setSupportTitle(String title) {
		View view = findViewById(R.id.general_actionbartitle_field);
		if (view != null && view instanceof TextView) {
			TextView titleField = (TextView) view;
			titleField.setText(title);
		}
	}

}
