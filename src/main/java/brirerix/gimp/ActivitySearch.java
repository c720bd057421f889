/*
 * Lists the catalog's courses that match the "qsearch" extra and, on a tap, copies the chosen one
 * into the local base.db, then closes. search() fetches the XML on a worker thread into the shared
 * videos field and posts fillSearch() to the UI thread, which builds the rows from it. The tap
 * handler reads that same field by position and hands the element to save(). save() needs the
 * database that onCreate opens and onDestroy closes.
 */
package brirerix.gimp;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lcf.android.engine.DbOpenHelper;
import com.lcf.android.engine.Engine;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivitySearch extends Activity {

	private SQLiteDatabase database;
	/**
	 * Written by the worker thread and read on the UI thread; it stays null when the fetch fails,
	 * which fillSearch() treats as no results.
	 */
	NodeList videos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Starting the fetch before the layout and database exist works because fillSearch() is
		// posted from another thread, so it runs only after onCreate returns.
		search(getIntent().getExtras().getString("qsearch"));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		DbOpenHelper dbOpenHelper = new DbOpenHelper(this, "base.db");
		database = dbOpenHelper.openDataBase();
	}

	@Override
	public void onDestroy() {
		database.close();
		super.onDestroy();
	}

	public void search(String query) {
		final String Url = Engine.UrlSearch(query);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					videos = ActivityVideoName.getDocument(Url)
							.getElementsByTagName("video");
				} catch (Exception e) {
					// On any failure the exception is only printed and videos keeps its old value.
					e.printStackTrace();
				}
				// Posted even after a failure, so the list always gets an adapter, possibly an
				// empty one.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						fillSearch();
					}
				});
			}
		});
		thread.start();
	}

	private void fillSearch() {
		ListView listView1 = (ListView) findViewById(R.id.list);
		ArrayList<HashMap<String, Object>> listVideo = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; videos != null && i < videos.getLength(); i++) {
			Element video = (Element) videos.item(i);
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("video_name", text(video, "video_name"));
			hm.put("video_img",
					MainActivity.StringToBitMap(text(video, "video_img")));

			listVideo.add(hm);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, listVideo,
				R.layout.activity_main_list, new String[] { "video_name",
						"video_img" }, new int[] { R.id.text, R.id.img });
		adapter.setViewBinder(new MainActivity.NewViewBinder());
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes videos directly because fillSearch() added one row per
				// video in the same order.
				save((Element) videos.item(position));
				finish();
			}
		});
		listView1.setAdapter(adapter);
	}

	// a course saved once more keeps its one row and its episodes
	void save(Element video) {
		String video_id = text(video, "video_id");
		ContentValues values = new ContentValues();
		values.put("video_id", video_id);
		values.put("video_name", text(video, "video_name"));
		values.put("video_src", text(video, "video_src"));
		values.put("video_img", text(video, "video_img"));
		// -1 means nothing was added, whether by a conflict or an error. Returning here also keeps
		// CREATE TABLE off a table that already exists, where it would throw.
		if (database.insertWithOnConflict("video", null, values,
				SQLiteDatabase.CONFLICT_IGNORE) == -1) {
			return;
		}

		// table names cannot be bound, so backticks are escaped as in delete()
		String table = "`video_" + video_id.replace("`", "``") + "`";
		database.execSQL("CREATE TABLE " + table
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,video_name TEXT,video_id TEXT,video_img BLOB);");
		// getElementsByTagName searches all descendants in document order, so the episodes keep
		// the catalog's order in the autoincrement _id.
		NodeList episodes = video.getElementsByTagName("episode");
		for (int i = 0; i < episodes.getLength(); i++) {
			Element episode = (Element) episodes.item(i);
			// Episode values are bound as arguments, so only the table name needs the quoting
			// above.
			database.execSQL("INSERT INTO " + table
					+ " (video_name,video_id,video_img) VALUES (?,?,?);",
					new Object[] { text(episode, "video_name"),
							text(episode, "video_id"),
							text(episode, "video_img") });
		}
	}

	// the first <tag> in the element: a course's own come before its episodes
	static String text(Element element, String tag) {
		Node node = element.getElementsByTagName(tag).item(0);
		// A tag absent from the element gives null instead of throwing.
		return node == null ? null : node.getTextContent();
	}
}
