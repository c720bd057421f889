/*
 * Plays a YouTube video full screen. onCreate hands the "api_key" extra to a new player view, with
 * this activity as listener. The callback then either loads the "video_id" extra or shows the
 * failure reason as a long toast.
 */
package brirerix.gimp;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class ActivityVideoYouTube extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		YouTubePlayerView youTubeView = new YouTubePlayerView(this);
		setContentView(youTubeView);

		youTubeView.initialize(getIntent().getExtras().getString("api_key"),
				this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		// Reads the intent again, since the activity keeps no state between onCreate and this
		// callback.
		player.loadVideo(getIntent().getExtras().getString("video_id"));
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		// The text is the enum constant's name, such as DEVELOPER_KEY_INVALID.
		Toast.makeText(this, errorReason.toString(), Toast.LENGTH_LONG).show();
	}
}
