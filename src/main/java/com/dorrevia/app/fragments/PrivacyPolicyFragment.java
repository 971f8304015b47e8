/*
 * Shows the privacy policy from a bundled HTML asset in a WebView, with an almost transparent
 * background. It reuses the terms-of-use layout and loads a different asset file into it.
 */
package com.dorrevia.app.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrevia.app.R;

public class PrivacyPolicyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater lInflater, ViewGroup vContainer, Bundle savedInstanceState)
    {
        View rootView = lInflater.inflate(R.layout.tos_layout, null); /* Same layout as the terms of use screen */

        WebView webView = (WebView)rootView.findViewById(R.id.webview);
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
        webView.loadUrl("file:///android_asset/privacypolicy.html");
        
        return rootView;
    }
}
