// Stand-in for the YouTube Android Player API's player view: it shows the id
// of the video it was given, as text, in place of the video; a key of "0"
// (none was had) fails initialisation.
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer,
		YouTubePlayer.Provider {

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public void initialize(String developerKey,
			YouTubePlayer.OnInitializedListener listener) {
		// Answers at once; the real view calls back later, after reaching the YouTube service.
		if ("0".equals(developerKey)) {
			listener.onInitializationFailure(this,
					YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
		} else {
			listener.onInitializationSuccess(this, this, false);
		}
	}

	public void loadVideo(String videoId) {
		setText(videoId);
	}
}
