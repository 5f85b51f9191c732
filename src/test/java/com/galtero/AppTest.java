/*
 * Base class of the app tests. It runs them under Robolectric against an in-process stub server
 * that is started once per class, and it gives each test a device with mounted storage and free
 * space. After every test it stops the app's singletons and waits until no other thread runs app
 * code, so background work can't leak into the next test. The helpers chain along the reader's
 * path: openIssue opens the list, open follows the started intents to the login screen and the
 * download dialog, viewOnline presses view online, and shown waits for the pages. waitFor drives
 * the main looper throughout.
 */
package com.galtero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.origin.ConnectivityMon;
import com.galtero.structure.News;
import com.galtero.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import java.util.Map;
import java.util.concurrent.Callable;

/** The app under Robolectric against the in-process stub server; the helpers that tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static because it lives for the whole test class; a test that stops it restarts it with
	 * startServer in a finally block.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer();
		server.start(StubServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host();
	}

	/** The device: storage with free space (Robolectric's StatFs reports none by default). */
	public static void host() {
		Context c = RuntimeEnvironment.getApplication();
		for (File dir : new File[] { c.getCacheDir(), c.getFilesDir(), c.getExternalCacheDir(), c.getExternalFilesDir(null) }) {
			// Each directory reports 1 << 20 = 1,048,576 blocks in all, with 1 << 19 = 524,288 of
			// them free and available.
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
		}
	}

	/**
	 * Ends what outlives a test in static fields, as the issue list's back key does at exit, and waits
	 * until the background work has stopped; what that work made again meanwhile is ended once more, so
	 * that no later test inherits it.
	 */
	@After
	public void shutdownApp() throws Exception {
		// The whole shutdown runs twice, because work still running during the first pass can
		// create downloaders, the database or monitors again, and the second pass ends those.
		for (int i = 0; i < 2; i++) {
			FullIssueDownloadProcessor.getInstance().stopFullDownloader();
			News.resetNews();
			GalteRoApplication app = GalteRoApplication.getInstance();
			app.shutdownDownloaders();
			app.shutdownDatabase();
			ConnectivityMon.getInstance().shutdown();
			// Asserting inside the loop makes the test fail if its background work hasn't gone
			// quiet within 20 s on either pass.
			assertTrue("background work stopped", backgroundStopped());
		}
	}

	/** Waits until no other thread has run the app's code for a quarter of a second (at most 20 s). */
	static boolean backgroundStopped() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Five checks in a row, 50 ms apart, must find no app code running, and any busy check
		// resets the count to 0, so the shortest wait is about 250 ms. The deadline is tested
		// before every check.
		for (int quiet = 0; quiet < 5; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) return false;
			quiet = runsAppCode() ? 0 : quiet + 1;
		}
		return true;
	}

	/** A thread that waits without a time limit runs nothing until another thread wakes it. */
	static boolean runsAppCode() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			// Skips the calling thread, which is itself running test code in com.galtero, and
			// threads in WAITING, which are parked with no time limit. Threads in TIMED_WAITING or
			// BLOCKED still count.
			if (t.getKey() == Thread.currentThread() || t.getKey().getState() == Thread.State.WAITING) continue;
			for (StackTraceElement f : t.getValue()) {
				// A single frame of any com.galtero class is enough to count as busy, but the stub
				// server's package is excluded so that its threads never keep the wait going.
				if (f.getClassName().startsWith("com.galtero.") && !f.getClassName().startsWith("com.galtero.stub.")) return true;
			}
		}
		return false;
	}

	/** Lets the main looper run, and the downloads finish, until the condition holds (at most 20 s). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper runs the callbacks that background threads posted, so results
			// delivered to the UI thread are in place before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Starts the activity that the given activity asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Falls back to the application's started activities, which covers intents launched
		// through the application context rather than through the activity.
		if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) return null;
		// The class comes from the intent's component name, and the unchecked cast does not check
		// the caller's T against it here.
		Class<T> c = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/** Waits until the activity asks for a screen of the class and starts it; other screens it asked for are passed by. */
	public static <T extends Activity> T open(final Activity from, final Class<T> cls) throws Exception {
		final Intent[] hit = new Intent[1];
		waitFor(() -> {
			// Drains the started intents one at a time, discarding those without a component or
			// for other classes, and stops at the first match. The intents it drains are lost to
			// later calls. hit is an array so that the lambda can set it.
			for (Intent i; hit[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) hit[0] = i;
			}
			return hit[0] != null;
		});
		// Returns null when no matching intent arrived within the 20 s that waitFor allows.
		return hit[0] == null ? null : Robolectric.buildActivity(cls, hit[0]).setup().get();
	}

	/** Opens the issue at the position of the list online, as the reader does (list, login, download dialog), help turned off. */
	public static PageActivity openIssue(int position) throws Exception {
		LocalPreferences.getInstance().putHelpDontNextShow(true);
		MagazineActivity m = IssueListTest.openList();
		AdapterView<?> list = IssueListTest.list(m);
		list.performItemClick(list.getChildAt(position), position, position);
		return viewOnline(open(m, LoginActivity.class));
	}

	/** Goes on from the login screen of a free issue: its download dialog, view online. */
	public static PageActivity viewOnline(LoginActivity login) throws Exception {
		final DownloadDlgActivity dlg = open(login, DownloadDlgActivity.class);
		// The button panel becoming visible is the sign the tests use that the dialog has loaded
		// the issue.
		waitFor(() -> dlg.findViewById(R.id.dl_dlg_btn_panel).getVisibility() == View.VISIBLE);
		dlg.findViewById(R.id.dl_dlg_view_online_btn).performClick();
		return shown(open(dlg, PageActivity.class));
	}

	/** Waits until the page gallery shows its pages. */
	public static PageActivity shown(PageActivity p) throws Exception {
		final AdapterView<?> g = (AdapterView<?>) p.findViewById(R.id.page_gallery);
		// The pages count as shown only once the gallery has an adapter holding at least one page.
		assertTrue("pages shown", waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() > 0));
		return p;
	}
}
