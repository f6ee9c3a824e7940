/*
 * Checks the reading history that Webscreen keeps in its preferences and snapshot files: the
 * list's menu item 2 reopens the last text at its scroll offset, menu item 4 opens History with
 * one row per saved slot, and a tap on a row reopens that slot. Each reading is saved by pausing
 * and stopping its Webscreen, so every test stops a screen before checking what it left behind.
 * The third test reads the preference keys and snapshot files directly to prove that slots shift
 * down once there are ten.
 */
package il.braritec.yalkutyosef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

	@Test
	public void restorePositionReopensTheLastTextAtItsOffset() {
		// Before anything has been read, menu item 2 still starts Webscreen, but with empty text.
		YalkutYosef list = Screens.list().get();
		shadowOf(list).clickMenuItem(2);
		ActivityController<Webscreen> empty = Screens.follow(list, Webscreen.class);
		assertEquals("", Screens.text(empty.get()).getText().toString());
		empty.pause().stop();

		// Group 1 is filled from simanim11, so child 0 here is the title checked after the
		// restore.
		ActivityController<Webscreen> reading = Screens.openSiman(list, 1, 0);
		Screens.scroll(reading.get()).scrollTo(0, 300);
		reading.pause().stop();

		shadowOf(list).clickMenuItem(2);
		ActivityController<Webscreen> restored = Screens.follow(list, Webscreen.class);
		Webscreen reader = restored.get();
		String title = list.getResources().getStringArray(R.array.simanim11)[0];
		assertTrue(Screens.text(reader).getText().toString().contains(title));
		assertEquals(300, Screens.scroll(reader).getScrollY());
		restored.pause().stop();
	}

	@Test
	public void historyShowsASnapshotPerSlotAndReopensTheChosenOne() {
		// With no history saved, History lists no rows at all.
		YalkutYosef list = Screens.list().get();
		shadowOf(list).clickMenuItem(4);
		assertEquals(0, Screens.follow(list, History.class).get().getListAdapter().getCount());

		// Saves two readings, first group 1 child 1, then group 0 child 2, so slot 0 holds the
		// group 1 reading.
		for (int group = 1; group >= 0; group--) {
			ActivityController<Webscreen> reading = Screens.openSiman(list, group, 2 - group);
			Screens.scroll(reading.get()).scrollTo(0, 40);
			reading.pause().stop();
		}
		shadowOf(list).clickMenuItem(4);
		History history = Screens.follow(list, History.class).get();
		ListView rows = history.getListView();
		assertEquals(2, rows.getCount());
		// Only the first row is checked for a loaded snapshot image.
		assertNotNull(((ImageView) rows.getChildAt(0).findViewById(android.R.id.icon)).getDrawable());

		// Row 0 is the oldest slot, so the restored text is simanim11[1] at offset 40, not the
		// later group 0 reading.
		shadowOf(rows).performItemClick(0);
		ActivityController<Webscreen> restored = Screens.follow(history, Webscreen.class);
		Webscreen reader = restored.get();
		String title = list.getResources().getStringArray(R.array.simanim11)[1];
		assertTrue(Screens.text(reader).getText().toString().contains(title));
		assertEquals(40, Screens.scroll(reader).getScrollY());
		restored.pause().stop();
	}

	@Test
	public void theEleventhEntryDropsTheOldest() throws Exception {
		YalkutYosef list = Screens.list().get();
		SharedPreferences prefs = list.getSharedPreferences(Webscreen.PREFS_NAME, 0);
		File directory = list.getDir(list.getFilesDir().getName(), 0);
		List<String> urls = new ArrayList<>();
		List<byte[]> snapshots = new ArrayList<>();
		// Each entry scrolls to a different offset (10 to 20) so that no two saved entries are
		// alike.
		for (int entry = 0; entry < 11; entry++) {
			ActivityController<Webscreen> reading = Screens.openSiman(list, entry % 2, 1);
			Screens.scroll(reading.get()).scrollTo(0, 10 + entry);
			reading.pause().stop();
			// The newest entry sits in the highest slot, so its URL and snapshot are read from
			// that slot right after each stop.
			int newest = prefs.getInt("numOfHistory", -1);
			urls.add(prefs.getString("fileUrl_" + newest, ""));
			snapshots.add(Files.readAllBytes(new File(directory, "History_" + newest + ".jpg").toPath()));
		}
		// Eleven entries leave ten slots, 0 to 9, with slot i holding entry i + 1; entry 0 is gone
		// and no slot 10 remains.
		assertEquals(9, prefs.getInt("numOfHistory", -1));
		for (int slot = 0; slot < 10; slot++) {
			assertEquals(urls.get(slot + 1), prefs.getString("fileUrl_" + slot, ""));
			assertArrayEquals(snapshots.get(slot + 1), Files.readAllBytes(new File(directory, "History_" + slot + ".jpg").toPath()));
		}
		assertFalse(new File(directory, "History_10.jpg").exists());
	}
}
