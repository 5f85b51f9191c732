/*
 * Tests the first-run storage screen. On a first launch it shows free space and two exclusive
 * choices, and Continue leads to MagazineActivity. A second launch finishes at once and forwards
 * there. When the card state is set to removed, the screen finishes without asking and records
 * internal storage.
 */
package com.galtero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calretra.calretra.R;
import com.galtero.db.LocalPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: the storage chosen on the first run; later starts go straight on to the issue list. */
public class StorageSelectionTest extends AppTest {

	static StorageSelectionActivity launch() {
		return Robolectric.buildActivity(StorageSelectionActivity.class).setup().get();
	}

	@Test
	public void firstRunChoosesInternalStorageAndLaterStartsSkipTheChoice() throws Exception {
		StorageSelectionActivity s = launch();
		assertFalse(s.isFinishing());
		// The expected text assumes the test environment reports 2048 MB free on internal storage,
		// printed with two decimals.
		assertEquals("2048.00 Mb free", ((TextView) s.findViewById(R.id.intlStorageSize)).getText().toString());
		RadioButton sd = (RadioButton) s.findViewById(R.id.sdCardRadioButton);
		sd.setChecked(true);
		((RadioButton) s.findViewById(R.id.intlStorageRadioButton)).setChecked(true);
		assertFalse("the choices exclude each other", sd.isChecked());
		s.findViewById(R.id.storageSelectionContinue).performClick();
		assertTrue(follow(s) instanceof MagazineActivity);
		Context c = RuntimeEnvironment.getApplication();
		// After the internal choice, the application's external files and cache folders must be
		// the app's private files and cache folders.
		assertEquals(c.getFilesDir(), GalteRoApplication.getExternalFiles());
		assertEquals(c.getCacheDir(), GalteRoApplication.getExternalCache());

		// This second launch reads the choice saved by the first one within the same test, so the
		// two halves must stay in this order.
		StorageSelectionActivity again = launch();
		assertTrue("skipped", again.isFinishing());
		assertEquals(MagazineActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertFalse(LocalPreferences.getInstance().isSDCardUsed());
	}

	@Test
	public void withoutCardInternalStorageIsTakenUnasked() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		StorageSelectionActivity s = launch();
		assertTrue(s.isFinishing());
		assertTrue(LocalPreferences.getInstance().isStorageSelected());
		assertFalse(LocalPreferences.getInstance().isSDCardUsed());
	}
}
