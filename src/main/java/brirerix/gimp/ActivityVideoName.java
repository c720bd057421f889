/*
 * Shows the episode list for one video chosen on the main screen and opens the matching player
 * when an episode is tapped. Rows come from a table named "video_" plus the passed video_id in
 * base.db; each row gets a decoded Base64 thumbnail and a three-digit number. The "video_src"
 * extra decides the path: "0" opens the MP4 screen and "1" opens the YouTube screen. While the
 * list is built, a background thread fetches an XML document whose "mobid" and "key" elements fill
 * mobid and api_key. The list stays disabled until that thread ends, whether or not the parse
 * worked. A tap then shows an interstitial ad when mobid was set.
 */
package brirerix.gimp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lcf.android.engine.DbOpenHelper;
import com.lcf.android.engine.Engine;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ActivityVideoName extends Activity {

	private static final String DB_NAME = "base.db";
	private SQLiteDatabase database;
	private InterstitialAd interstitial;
	/**
	 * MobID adds one thread here and then starts every thread in the list, so MobID must run only
	 * once per instance, as onCreate does.
	 */
	List<Thread> threads = new ArrayList<Thread>();
	/**
	 * "0" means not fetched; it stays "0" if the fetch or parse fails, and the click handler then
	 * skips the ad.
	 */
	String mobid = "0";
	String api_key = "0";
	String APP_PNAME = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes before the layout
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The thread's runOnUiThread callback is posted from a background thread, so it runs after
		// onCreate returns and setContentView has created the list it enables.
		MobID();
		Context context = getApplicationContext();
		APP_PNAME = context.getPackageName();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_name);

		DbOpenHelper dbOpenHelper = new DbOpenHelper(this, DB_NAME);
		database = dbOpenHelper.openDataBase();

		// Needs the database opened just above.
		fillEpisode();
	}

	private void fillEpisode() {
		// For example, a video_id extra of "12" reads the table "video_12".
		String video_id = "video_"
				+ getIntent().getExtras().getString("video_id");
		final String video_src = getIntent().getExtras().getString("video_src");

		ListView listView1 = (ListView) findViewById(R.id.list);
		ArrayList<HashMap<String, Object>> listEpisode = new ArrayList<HashMap<String, Object>>();
		Cursor episodeCursor = null;
		SimpleAdapter adapter = null;
		// Source "0" rows carry only _id, name and image; source "1" rows also carry a video_id
		// that is later handed to the YouTube screen.
		if (video_src.equals("0")) {

			episodeCursor = database.query(video_id, new String[] { "_id",
					"video_name", "video_img" }, null, null, null, null, "_id");

			episodeCursor.moveToFirst();
			if (!episodeCursor.isAfterLast()) {
				do {
					// Pads _id to three digits, so "7" becomes "007" and the label reads "007.
					// name"; a non-numeric _id throws NumberFormatException.
					final String IntCount = String.format("%03d", Integer
							.valueOf(episodeCursor.getString(0)));
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("img", StringToBitMap(episodeCursor.getString(2)));
					hm.put("video_name", IntCount + ". "
							+ episodeCursor.getString(1));

					listEpisode.add(hm);

				} while (episodeCursor.moveToNext());
			}

			adapter = new SimpleAdapter(this, listEpisode,
					R.layout.activity_video_list, new String[] { "img",
							"video_name" }, new int[] { R.id.img, R.id.text });
		} else if (video_src.equals("1")) {

			episodeCursor = database
					.query(video_id, new String[] { "_id", "video_name",
							"video_id", "video_img" }, null, null, null, null,
							"_id");

			episodeCursor.moveToFirst();
			if (!episodeCursor.isAfterLast()) {
				do {
					final String IntCount = String.format("%03d", Integer
							.valueOf(episodeCursor.getString(0)));
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("img", StringToBitMap(episodeCursor.getString(3)));
					// Bound to a TextView so the click handler can read the id back from the row's
					// view.
					hm.put("video_id", episodeCursor.getString(2));
					hm.put("video_name", IntCount + ". "
							+ episodeCursor.getString(1));

					listEpisode.add(hm);

				} while (episodeCursor.moveToNext());
			}

			adapter = new SimpleAdapter(this, listEpisode,
					R.layout.activity_video_list, new String[] { "img",
							"video_id", "video_name" }, new int[] { R.id.img,
							R.id.video_id, R.id.text });
		}

		// SimpleAdapter cannot bind a Bitmap to an ImageView by itself, so the binder handles the
		// "img" values.
		adapter.setViewBinder(new NewViewBinder());
		listView1.setClickable(true);
		// taps wait for the ad unit and key that MobID() fetches
		listView1.setEnabled(false);
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The MP4 episode number comes from the list position, not from _id; position 0
				// gives "001".
				String IntStr = String.format("%03d", position + 1);

				ListView lv = (ListView) parent;

				// getChildAt indexes only the visible rows, so the absolute position is shifted;
				// position 12 with first visible 10 gives child 2.
				TextView videoIdView = (TextView) parent
						.getChildAt(position - lv.getFirstVisiblePosition())
						.findViewById(R.id.video_id);

				String video_id = videoIdView.getText().toString();
				// The ad loads asynchronously, so the player screen starts at once and the ad
				// shows over it once loaded.
				if (!mobid.equals("0")) {
					adStart();
				}

				if (video_src.equals("0")) {
					activityVideoMP4(IntStr);
				} else if (video_src.equals("1")) {
					activityVideoYouTube(video_id);
				}

			}
		});
		listView1.setAdapter(adapter);
		listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		episodeCursor.close();

	}

	public void MobID() {
		final String Url = Engine.UrlGetMobId(getIntent().getExtras()
				.getString("video_id"));
		threads.add(new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					Document doc = getDocument(Url);
					NodeList nodes_mobid = doc.getElementsByTagName("mobid");
					NodeList nodes_api_key = doc.getElementsByTagName("key");
					// Reads the text of the first matching element; a missing element throws, is
					// caught, and leaves the field at "0".
					mobid = nodes_mobid.item(0).getFirstChild()
							.getNodeValue();
					api_key = nodes_api_key.item(0).getFirstChild()
							.getNodeValue();

				} catch (Exception e) {

					e.printStackTrace();
				}
				// Outside the try, so the list is enabled on success and on failure alike.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						findViewById(R.id.list).setEnabled(true);
					}
				});
			}
		}

		));
		for (Thread t : threads) {
			t.start();
		}
	}

	/**
	 * Parses the whole response into a DOM tree; the finally closes the stream even when parsing
	 * throws, and all errors go to the caller.
	 */
	static Document getDocument(String url) throws Exception {
		URL documentUrl = new URL(url);
		URLConnection conn = documentUrl.openConnection();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();

		InputStream stream = null;
		try {
			stream = conn.getInputStream();

			return builder.parse(stream);
		} finally {
			if (stream != null)
				stream.close();
		}
	}

	/**
	 * Builds a new interstitial on every tap; it is shown only from onAdLoaded, because loadAd
	 * returns before the ad is ready.
	 */
	void adStart() {
		// Create the interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(mobid);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

				interstitial = null;
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();

		interstitial.loadAd(adRequest);
	}

	void activityVideoMP4(String pos) {
		Intent intent_video = new Intent(this.getApplicationContext(),
				ActivityVideoMP4.class);
		// "c" carries the raw video_id extra, and "app" carries the package name read in onCreate.
		String c = getIntent().getExtras().getString("video_id");
		intent_video.putExtra("episode", pos);
		intent_video.putExtra("c", c);
		intent_video.putExtra("app", APP_PNAME);
		startActivity(intent_video);

	}

	void activityVideoYouTube(String video_id) {
		Intent intent_video = new Intent(this.getApplicationContext(),
				ActivityVideoYouTube.class);
		intent_video.putExtra("video_id", video_id);
		intent_video.putExtra("api_key", api_key);
		startActivity(intent_video);

	}

	public class NewViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean isBound = false;
			// Returning false for any other view lets SimpleAdapter apply its default binding,
			// such as setting text.
			if ((view instanceof ImageView) & (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);
				isBound = true;
			}
			return isBound;
		}
	}

	public static Bitmap StringToBitMap(String encodedString) {
		try {
			// Undecodable input makes Base64.decode throw, which returns null here; bytes that are
			// not an image make decodeByteArray return null.
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
					encodeByte.length);
			return bitmap;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	@Override
	public void onDestroy() {
		// Closes the connection opened in onCreate.
		database.close();
		super.onDestroy();
	}

}
