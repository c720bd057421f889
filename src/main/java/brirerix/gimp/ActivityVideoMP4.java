/*
 * Streams one episode's MP4 full screen in a VideoView with the stock media controls. Its URL is
 * built by Engine.UrlVideo from the "app", "c" and "episode" extras.
 */
package brirerix.gimp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lcf.android.engine.Engine;

public class ActivityVideoMP4 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);

		Bundle extras = getIntent().getExtras();
		videoView.setMediaController(new MediaController(this));
		// For example, app brirerix.gimp, c 101 and episode 002 give the server string followed by
		// brirerix.gimp/101/002.mp4.
		videoView.setVideoURI(Uri.parse(Engine.UrlVideo(
				extras.getString("app"), extras.getString("c"),
				extras.getString("episode"))));
		videoView.start();
	}
}
