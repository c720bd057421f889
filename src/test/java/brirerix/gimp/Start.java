/*
 * Saves a picture of whichever screen is in front once its list has data, using the same
 * adapter-and-enabled wait as MainActivityTest.list.
 */
package brirerix.gimp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import catalog.Catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The app's start in its host here (README): the catalog stand-in runs,
// Robolectric creates MainActivity as Android does, and the screen in front
// (on a first start, the search screen that MainActivity opens) is saved as
// target/screen.png. Not a test: the test run leaves it out.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer catalog = Catalog.start("stubs/catalog.xml", 8088);
		Activity front = Robolectric.buildActivity(MainActivity.class).setup()
				.get();
		Intent opened = shadowOf(front).getNextStartedActivity();
		// Null when MainActivity started nothing; MainActivity's own list is then drawn.
		if (opened != null) {
			front = Robolectric.buildActivity(ActivitySearch.class, opened)
					.setup().get();
		}
		ListView list = front.findViewById(R.id.list);
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (list.getAdapter() == null || !list.isEnabled());
		View screen = front.getWindow().getDecorView();
		// The sizes come from the layout that setup() ran; native graphics mode makes draw() paint
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(),
				screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// Quality 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catalog.stop(0);
	}
}
