package com.google.android.youtube.player;

/** Stand-in for the YouTube player API: the members HowFragment uses. */
public interface YouTubePlayer {

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	void cueVideo(String videoId);
}
