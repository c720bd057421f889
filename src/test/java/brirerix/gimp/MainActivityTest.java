/*
 * Drives the app through Robolectric against a catalog server started from stubs/catalog.xml on
 * port 8088, following each started intent into the next activity and checking screens, toasts,
 * dialogs and rows in base.db. Every test gets a fresh server and a fully set up MainActivity. The
 * helpers chain together: search() types a query, presses Enter and opens the ActivitySearch it
 * starts; save() taps the first hit and resumes MainActivity; episodes() opens the first saved
 * course. list() idles the main looper until the worker thread's result is shown.
 */
package brirerix.gimp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import catalog.Catalog;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	HttpServer catalog;
	ActivityController<MainActivity> main;

	@Before
	public void start() throws Exception {
		catalog = Catalog.start("stubs/catalog.xml", 8088);
		main = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		catalog.stop(0);
	}

	@Test
	public void firstStartOpensSearchOnce() {
		// The first start opens the search with the default search_edit text, which matches two
		// catalog videos; pausing and resuming must not open it again.
		Intent intent = next(main.get());
		assertEquals(main.get().getString(R.string.search_edit),
				intent.getStringExtra("qsearch"));
		assertEquals(2, list(open(ActivitySearch.class, intent)).getCount());
		main.pause().resume();
		assertNull(next(main.get()));
	}

	@Test
	public void searchByButtonAndEnterSavesCourse() {
		next(main.get());
		// A two-letter query is refused with the minimum_search toast and starts nothing.
		type("ab");
		main.get().findViewById(R.id.imageButton).performClick();
		assertEquals(main.get().getString(R.string.minimum_search),
				ShadowToast.getTextOfLatestToast());
		assertNull(next(main.get()));

		type("java");
		main.get().findViewById(R.id.imageButton).performClick();
		assertEquals("java", next(main.get()).getStringExtra("qsearch"));
		// The intent from the button was taken by next() above. This second search, by Enter and
		// in capitals, still finds the one Java course, since the catalog matches ignoring case.
		ActivitySearch search = search("JAVA");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, list(search).getCount());
		click(list(search), 0);
		assertTrue(search.isFinishing());
		main.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		View row = list(main.get()).getChildAt(0);
		assertEquals("Java Course", text(row, R.id.text));
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getDrawable());
		assertEquals(3, count("video_101"));
	}

	@Test
	public void savingTwiceChangesNothing() {
		save("java");
		// The second save hits the ignored insert in ActivitySearch.save, so neither the course
		// row nor its episodes are doubled.
		save("java");
		assertEquals(1, count("video"));
		assertEquals(3, count("video_101"));
	}

	@Test
	public void deleteDropsCourse() {
		save("java");
		ListView list = list(main.get());
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getChildAt(0), 0, 0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog
				.getLatestAlertDialog());
		assertEquals("Are you sure delete ?", dialog.getTitle());
		// Item 0 confirms the delete; both the course row and its episode table must go, which the
		// sqlite_master count shows.
		dialog.clickOnItem(0);
		assertEquals(0, list(main.get()).getCount());
		assertEquals(0, count("video"));
		assertEquals(0, count("sqlite_master WHERE name='video_101'"));
	}

	@Test
	public void backAsksBeforeExit() {
		main.get().onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.get().getString(R.string.ask_exit),
				shadowOf(dialog).getTitle());
		// A dialog button click only queues the dialog's work, so idle() runs it before the check.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.get().isFinishing());
		main.get().onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void mp4EpisodeLoadsAdAndPlays() {
		save("java");
		ActivityVideoName name = episodes();
		View row = list(name).getChildAt(1);
		assertEquals("002. Variables", text(row, R.id.text));
		assertNotNull(((ImageView) row.findViewById(R.id.img)).getDrawable());
		// mobid comes from the catalog's ?id lookup, and the interstitial is made only on an
		// episode tap.
		assertEquals("ad-unit-101", name.mobid);
		assertNull(ReflectionHelpers.getField(name, "interstitial"));
		click(list(name), 1);
		assertNotNull(ReflectionHelpers.getField(name, "interstitial"));

		Intent intent = next(name);
		assertEquals("002", intent.getStringExtra("episode"));
		assertEquals("101", intent.getStringExtra("c"));
		assertEquals("brirerix.gimp", intent.getStringExtra("app"));
		VideoView video = (VideoView) content(open(ActivityVideoMP4.class,
				intent));
		assertEquals("http://127.0.0.1:8088/brirerix.gimp/101/002.mp4",
				shadowOf(video).getVideoURIString());
	}

	@Test
	public void youTubeEpisodePlays() {
		save("youtube");
		ActivityVideoName name = episodes();
		View row = list(name).getChildAt(1);
		assertEquals("002. Lists", text(row, R.id.text));
		assertEquals("yt-lists", text(row, R.id.video_id));
		click(list(name), 1);
		Intent intent = next(name);
		assertEquals("youtube-key-201", intent.getStringExtra("api_key"));
		assertEquals("yt-lists", ((TextView) content(open(
				ActivityVideoYouTube.class, intent))).getText().toString());
	}

	@Test
	public void unreachableCatalogLeavesNoAdAndNoKey() {
		save("youtube");
		// With the catalog gone, ActivityVideoName falls back to "0" for both values, no
		// interstitial is made, and the player reports an invalid key.
		catalog.stop(0);
		ActivityVideoName name = episodes();
		assertEquals("0", name.mobid);
		assertEquals("0", name.api_key);
		click(list(name), 0);
		assertNull(ReflectionHelpers.getField(name, "interstitial"));
		Intent intent = next(name);
		assertEquals("yt-layouts", intent.getStringExtra("video_id"));
		open(ActivityVideoYouTube.class, intent);
		assertEquals("DEVELOPER_KEY_INVALID",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stalledCatalogHoldsUpNoScreen() throws Exception {
		save("java");
		catalog.stop(0);
		// A bare socket on the port accepts connections but never answers, until the scheduled
		// task closes it after 4 seconds.
		ServerSocket stalled = new ServerSocket(8088);
		long start = System.nanoTime();
		Executors.newSingleThreadScheduledExecutor().schedule(() -> {
			stalled.close();
			return null;
		}, 4, TimeUnit.SECONDS);
		ActivitySearch search = search("java");
		ActivityVideoName name = episodes();
		// 4e9 nanoseconds is the 4 seconds above. Since list() waits for each adapter, both
		// screens had to be filled before the socket was closed.
		assertTrue(System.nanoTime() - start < 4e9);
		// The search finds nothing, while the episode list still shows all three.
		assertEquals(0, list(search).getCount());
		assertEquals(3, list(name).getCount());
	}

	void type(String query) {
		((EditText) main.get().findViewById(R.id.editText)).setText(query);
	}

	ActivitySearch search(String query) {
		type(query);
		main.get().findViewById(R.id.editText).dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		return open(ActivitySearch.class, next(main.get()));
	}

	void save(String query) {
		// Resuming lets MainActivity show the newly saved course that later list() calls read.
		click(list(search(query)), 0);
		main.pause().resume();
	}

	ActivityVideoName episodes() {
		click(list(main.get()), 0);
		return open(ActivityVideoName.class, next(main.get()));
	}

	Intent next(Activity activity) {
		// Takes the next queued start intent off the activity's shadow, or null when it started
		// none.
		return shadowOf(activity).getNextStartedActivity();
	}

	<T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails unless the intent names the expected activity class, then runs that activity from
		// create to resume.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	void idle() {
		// Runs the tasks queued on the main looper, including those that worker threads posted
		// with runOnUiThread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// waits for the catalog's answer: the list filled, its taps let through
	ListView list(Activity activity) {
		ListView list = activity.findViewById(R.id.list);
		// The loop has no bound: it ends only when an adapter is set and the list is enabled.
		do {
			idle();
		} while (list.getAdapter() == null || !list.isEnabled());
		return list;
	}

	void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
	}

	View content(Activity activity) {
		// The first child of the content frame is the view given to setContentView.
		return ((ViewGroup) activity.findViewById(android.R.id.content))
				.getChildAt(0);
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * from is a whole FROM clause, so a caller can append WHERE, as deleteDropsCourse does.
	 */
	long count(String from) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(main.get()
				.getDatabasePath("base.db").getPath(), null, 0);
		try {
			return DatabaseUtils.longForQuery(db, "SELECT count(*) FROM "
					+ from, null);
		} finally {
			db.close();
		}
	}
}
