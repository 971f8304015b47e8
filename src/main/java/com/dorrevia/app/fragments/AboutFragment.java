/*
 * Shows a static about screen. Four text views are filled from HTML-formatted string resources,
 * which are converted with Html.fromHtml so that their markup renders as styled text. Four public
 * handlers each open a fixed web address through the shared launchURL helper, which hands the
 * address to whatever app handles a view intent.
 */
package com.dorrevia.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevia.app.R;
import com.dorrevia.app.widgets.TextViewRegular;

public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater lInflater, ViewGroup vContainer, Bundle savedInstanceState) {
		
		// The layout is inflated without a parent, so the fragment framework attaches the returned
		// view itself.
		View rootView = lInflater.inflate(R.layout.about_layout, null);
		TextViewRegular aboutText1 = (TextViewRegular) rootView.findViewById(R.id.about_text_1);
		TextViewRegular aboutText2 = (TextViewRegular) rootView.findViewById(R.id.about_text_2);
		TextViewRegular aboutText3 = (TextViewRegular) rootView.findViewById(R.id.about_text_3);
		TextViewRegular aboutText4 = (TextViewRegular) rootView.findViewById(R.id.about_text_4);
		aboutText1.setText(Html.fromHtml(getString(R.string.about_us_text_1)));
		aboutText2.setText(Html.fromHtml(getString(R.string.about_us_text_2)));
		aboutText3.setText(Html.fromHtml(getString(R.string.about_us_text_3)));
		aboutText4.setText(Html.fromHtml(getString(R.string.about_us_text_4)));
		return rootView;
	}
	
	/**
	 * Takes a View so it can serve as a click handler; the argument is not read.
	 */
	public void gotoNasdaq(View view) {
		launchURL("http://www.nasdaq.com/symbol/exmpl");
	}
	
	public void gotoFbProfile(View view) { 
		launchURL("http://www.facebook.com/examplecompany");
	}
	public void gotoTtProfile(View view) {
		launchURL("http://www.twitter.com/examplecompany");
	}
	public void gotoGPlusProfile(View view) {
		launchURL("https://plus.google.com/000000000000000000000/posts");
	}
	
	/**
	 * Builds an ACTION_VIEW intent from the string and starts it from this fragment, so the system
	 * picks the app that opens it.
	 */
	private void launchURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
}
