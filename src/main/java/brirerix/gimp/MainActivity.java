/*
 * Runs the main screen: it lists saved videos from the "video" table of base.db and offers search
 * and delete. onCreate makes sure the table exists through DBHelper and wires the search box and
 * button. It then opens base.db again through DbOpenHelper into sql.db, which is used for reads.
 * getDb rebuilds the list on every onResume and after each delete. A tap passes the row's video_id
 * and video_src to ActivityVideoName, and a long press offers to delete the row together with its
 * "video_" episode table. A search of at least three characters opens ActivitySearch behind a
 * progress dialog, which the next onResume dismisses. An empty table launches one default search.
 */
package brirerix.gimp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lcf.android.engine.Data;
import com.lcf.android.engine.DbOpenHelper;
import com.lcf.android.engine.SQLite;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {

	static {
		// Loads the native "engine" library once, when the class is initialised and before any
		// instance exists.
		System.loadLibrary("engine");
	}

	private static ProgressDialog progressDialog;
	DBHelper dbHelper;
	ImageButton imgButton;
	/**
	 * True while no progress dialog is showing; pd_start sets it to false and pd_stop sets it back
	 * to true.
	 */
	boolean proc_diag = true;
	/**
	 * Lets startNull launch the automatic search only once per activity instance.
	 */
	int startCount = 0;
	String video_id = "0";
	/**
	 * Holds the id and source of the last tapped row.
	 */
	Data d = new Data();

	SQLite sql = new SQLite();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		dbHelper = new DBHelper(this);
		// SQLiteOpenHelper runs DBHelper.onCreate only when base.db has no schema version yet, so
		// the video table exists before sql.db reads it.
		create_db();
		addButtonListener();

		DbOpenHelper dbOpenHelper = new DbOpenHelper(this, "base.db");
		sql.db = dbOpenHelper.openDataBase();

		// onResume calls getDb again, so the list is built twice on a first launch.
		getDb();
	}

	private void getDb() {
		ListView listView1 = (ListView) findViewById(R.id.list);
		ArrayList<HashMap<String, Object>> listVideo = new ArrayList<HashMap<String, Object>>();

		// video_id is a TEXT column, so rows sort as text: "10" comes before "9".
		Cursor videoCursor = sql.db.query("video", new String[] {
				"video_id", "video_name", "video_src", "video_img" }, null,
				null, null, null, "video_id");

		videoCursor.moveToFirst();
		if (!videoCursor.isAfterLast()) {
			do {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("video_id", videoCursor.getString(0));
				hm.put("video_name", videoCursor.getString(1));
				hm.put("video_src", videoCursor.getString(2));
				hm.put("video_img", StringToBitMap(videoCursor.getString(3)));

				listVideo.add(hm);

			} while (videoCursor.moveToNext());
		} else {
			// An empty table leads to a default search, so a first launch does not stay blank.
			startNull();
		}

		// Id and source are bound to text views so the click handlers can read them back from the
		// row.
		SimpleAdapter adapter = new SimpleAdapter(this, listVideo,
				R.layout.activity_main_list, new String[] { "video_id",
						"video_name", "video_src", "video_img" }, new int[] {
						R.id.video_id, R.id.text, R.id.src, R.id.img });
		adapter.setViewBinder(new NewViewBinder());
		listView1.setClickable(true);
		listView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					int position, long id) {
				ListView lv = (ListView) arg0;

				// Converts the absolute position into an index among the visible rows, which is
				// what getChildAt expects.
				TextView videoIdView = (TextView) arg0
						.getChildAt(position - lv.getFirstVisiblePosition())
						.findViewById(R.id.video_id);

				// Kept in a field because the dialog callback runs later, after this method has
				// returned.
				video_id = videoIdView.getText().toString();

				final CharSequence[] items = { "   Delete  " };

				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setTitle("Are you sure delete ?").setItems(items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								// Index 0 is the only entry, "Delete".
								switch (item) {
								case 0:
									delete(video_id);
									break;
								default:
									break;
								}

							}
						});

				builder.show();

				return true;
			}
		});

		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ListView lv = (ListView) parent;

				TextView videoIdView = (TextView) parent
						.getChildAt(position - lv.getFirstVisiblePosition())
						.findViewById(R.id.video_id);
				TextView srcView = (TextView) parent
						.getChildAt(position - lv.getFirstVisiblePosition())
						.findViewById(R.id.src);

				d.video_id = videoIdView.getText().toString();

				d.video_src = srcView.getText().toString();

				Intent intent = new Intent(MainActivity.this
						.getApplicationContext(), ActivityVideoName.class);

				intent.putExtra("video_id", d.video_id);

				intent.putExtra("video_src", d.video_src);

				startActivity(intent);

			}
		});
		listView1.setAdapter(adapter);
		listView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		videoCursor.close();

	}

	/**
	 * Returns null when the string is not valid Base64 or the bytes are not an image.
	 */
	public static Bitmap StringToBitMap(String encodedString) {
		try {
			byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0,
					encodeByte.length);
			return bitmap;
		} catch (Exception e) {
			e.getMessage();
			return null;
		}
	}

	public static class NewViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean isBound = false;
			// Only a Bitmap bound to an ImageView is handled here; returning false lets
			// SimpleAdapter set the text of the other views.
			if ((view instanceof ImageView) & (data instanceof Bitmap)) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);
				isBound = true;
			}
			return isBound;
		}
	}

	public void addButtonListener() {
		final EditText myText = (EditText) findViewById(R.id.editText);

		myText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = true;
				// Searches only on the Enter key's release, so one press triggers one search;
				// other keys return false and the EditText handles them.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {

					getSearch(myText.getText().toString());
				} else {
					handled = false;
				}

				return handled;
			}
		});

		imgButton = (ImageButton) findViewById(R.id.imageButton);

		imgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getSearch(myText.getText().toString());
			}

		});

	}

	public void getSearch(String query) {
		// "ab" is rejected with a toast, while "abc" opens the search.
		if (query.length() < 3) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.minimum_search), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {

			// The flag stops a second dialog from being stacked on top of one already showing.
			if (proc_diag) {
				pd_start();
			}
			Intent intent = new Intent(MainActivity.this
					.getApplicationContext(), ActivitySearch.class);

			intent.putExtra("qsearch", query);
			intent.putExtra("status", "200");

			startActivity(intent);
		}
	}

	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.ask_exit))
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setNegativeButton(android.R.string.no, null)
				.create().show();

	}

	class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			// Version 1, with an empty onUpgrade; onCreate creates the table, and video_id is
			// UNIQUE, so one row exists per video.
			super(context, "base.db", null, 1);
		}

		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE video (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,video_id TEXT NOT NULL UNIQUE,video_name TEXT NOT NULL,video_src INTEGER DEFAULT 0,video_img BLOB NOT NULL);");
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void delete(String video_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The id is bound as a parameter here, unlike the table name in the next statement.
		db.execSQL("DELETE FROM `video` WHERE video_id=?;",
				new Object[] { video_id });
		// table names cannot be bound, so backticks are escaped instead
		db.execSQL("DROP TABLE IF EXISTS `video_"
				+ video_id.replace("`", "``") + "`;");
		// Reclaims the space freed by the drop; it runs outside any transaction, which VACUUM
		// requires.
		db.execSQL("VACUUM;");
		dbHelper.close();

		// Rebuilds the list through sql.db so the deleted row disappears.
		getDb();
	}

	public void create_db() {
		// Opened only for the side effect of creating the schema, then closed at once.
		dbHelper.getWritableDatabase();

		dbHelper.close();
	}

	public void onResume() {
		getDb();

		// After returning from ActivitySearch the flag is still false, so the dialog opened by
		// getSearch is dismissed here.
		if (!proc_diag) {
			pd_stop();
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Closes the connection opened through DbOpenHelper in onCreate.
		sql.db.close();
		super.onDestroy();
	}

	public void pd_start() {
		progressDialog = ProgressDialog.show(this, "",
				getString(R.string.string_dialog), true);
		// Back can dismiss the dialog, but proc_diag stays false until the next onResume calls
		// pd_stop.
		progressDialog.setCancelable(true);

		proc_diag = false;
	}

	public void pd_stop() {
		progressDialog.dismiss();
		proc_diag = true;

	}

	public void startNull() {
		if (startCount == 0) {
			startCount++;
			Intent intent = new Intent(MainActivity.this
					.getApplicationContext(), ActivitySearch.class);

			intent.putExtra("qsearch", getString(R.string.search_edit));
			intent.putExtra("status", "200");

			startActivity(intent);
		}

	}

}
