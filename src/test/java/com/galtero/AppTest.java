package com.galtero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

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

import java.util.concurrent.Callable;

/** The app under Robolectric against the in-process stub server; the helpers that tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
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
			ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19);
		}
	}

	/** Ends what outlives a test in static fields, as the issue list's back key does at exit. */
	@After
	public void shutdownApp() {
		FullIssueDownloadProcessor.getInstance().stopFullDownloader();
		News.resetNews();
		GalteRoApplication app = GalteRoApplication.getInstance();
		app.shutdownDownloaders();
		app.shutdownDatabase();
		ConnectivityMon.getInstance().shutdown();
	}

	/** Lets the main looper run, and the downloads finish, until the condition holds (at most 20 s). */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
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
		if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null) return null;
		Class<T> c = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}
}
