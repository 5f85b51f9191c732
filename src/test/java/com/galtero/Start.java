/*
 * Drives the whole app end to end to take screenshots. It starts the stub server, builds the
 * activity named by the package manager's launch intent, and then loops over screens. On each
 * screen it waits until the screen is ready, saves a PNG of it, and moves to whatever
 * AppTest.follow returns; the loop stops when that is null. The finally block stops the server
 * even when a step throws, so the port is freed for the next run.
 */
package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AdapterView;

import com.calretra.calretra.R;

import com.galtero.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=Start`. Serves the stub on localhost:8431, launches the manifest's
 * launcher activity as the launcher does, lets the app load, follows the screens it opens and saves
 * each as target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		StubServer server = new StubServer();
		server.start(StubServer.PORT);
		try {
			AppTest.host();
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The class in the launch intent's component is loaded by name and must be an
			// Activity, or asSubclass throws ClassCastException. setup() then takes it through
			// create, start and resume.
			Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			for (int n = 1; screen != null; n++) {
				final Activity current = screen;
				// A screen counts as ready when either the activity or the application holds a
				// started intent, or when a main_issues adapter view holds at least one row.
				// Peeking leaves the intent in place.
				AppTest.waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
						|| current.findViewById(R.id.main_issues) instanceof AdapterView && ((AdapterView<?>) current.findViewById(R.id.main_issues)).getCount() > 0);
				save(current, n);
				screen = AppTest.follow(current);
			}
		} finally {
			server.stop();
		}
	}

	private static void save(Activity a, int n) throws Exception {
		View v = a.getWindow().getDecorView();
		// A window that has not been laid out yet reports 0, so the size falls back to 480 x 800.
		// EXACTLY forces whichever size is chosen.
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth() > 0 ? v.getWidth() : 480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getHeight() > 0 ? v.getHeight() : 800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The file goes into the target folder, which must already exist, or FileOutputStream
		// throws.
		File f = new File("target", "screen-" + n + "-" + a.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + n + ": " + a.getClass().getSimpleName() + " -> " + f);
	}
}
