/*
 * Shows a "how it works" screen: a bundled HTML page in a WebView and a button that opens a
 * YouTube video through an ACTION_VIEW intent. It also implements YouTube player initialization
 * callbacks. A successful initialization cues the same video unless the player restored its state.
 * A failed one shows the library's recovery dialog, using request code RQS_ErrorDialog, when the
 * error is recoverable, and a long toast otherwise.
 */
package com.dorrevia.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.dorrevia.app.R;

public class HowFragment extends Fragment implements YouTubePlayer.OnInitializedListener{

    private static final int RQS_ErrorDialog = 1;

    @Override
    public View onCreateView(LayoutInflater lInflater, ViewGroup vContainer, Bundle savedInstanceState)
    {
        View rootView = lInflater.inflate(R.layout.how_layout, null);
        
        rootView.findViewById(R.id.how_videoprev_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPlayVideoClick(view);
			}
		});

        WebView webView = (WebView)rootView.findViewById(R.id.webview);
        // Alpha 1 of 255 gives an almost fully transparent background, so whatever lies behind the
        // WebView shows through.
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
        webView.loadUrl("file:///android_asset/howitworks.html");
        
        return rootView;
    }

    public void onPlayVideoClick(View view) {
		doPlayVideo();
	}

	private void doPlayVideo() {
		// ACTION_VIEW on the watch URL lets the system pick an app or browser that can open it.
		getActivity().startActivity(
		        new Intent(Intent.ACTION_VIEW, 
		        Uri.parse("http://www.youtube.com/watch?v=Hy7FPwfLSOA")));
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult result) {
		if (result.isUserRecoverableError()) {
		    result.getErrorDialog(getActivity(), RQS_ErrorDialog).show();
		} else {
		    String errorMessage = "YouTubePlayer.onInitializationFailure(): " +
		    result.toString();
		    Toast.makeText(getActivity(),errorMessage, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		// When wasRestored is true the player already holds its earlier state, and cueing again
		// would reset it.
		if (!wasRestored) {
		     player.cueVideo("Hy7FPwfLSOA");
		}
	}	
}
