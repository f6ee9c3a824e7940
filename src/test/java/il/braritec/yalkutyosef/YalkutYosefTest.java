/*
 * Checks the list screen: its groups and children come from the subject and simanim arrays, it
 * clears older preferences on first start, and its about menu item opens the store.
 */
package il.braritec.yalkutyosef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YalkutYosefTest {

	@Test
	public void listShowsSubjectsWithTheirSimanimAndClearsOldPrefsOnFirstStart() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences(Webscreen.PREFS_NAME, Context.MODE_PRIVATE);
		// A stale key, so that the first start has something to clear.
		prefs.edit().putString("fileUrl", "old").commit();

		YalkutYosef list = Screens.list().get();

		String[] subjects = context.getResources().getStringArray(R.array.subjects);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The first subject is not a group, so group g shows subjects[g + 1].
		assertEquals(subjects.length - 1, adapter.getGroupCount());
		// Group 0 takes its children from simanim10 and group 1 from simanim11.
		int[] simanim = { R.array.simanim10, R.array.simanim11 };
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			assertEquals(subjects[g + 1], ((Map<?, ?>) adapter.getGroup(g)).get("Group Item"));
			String[] titles = context.getResources().getStringArray(simanim[g]);
			assertEquals(titles.length, adapter.getChildrenCount(g));
			for (int c = 0; c < titles.length; c++) {
				assertEquals(titles[c], ((Map<?, ?>) adapter.getChild(g, c)).get("Sub Item"));
			}
		}
		// After the first start, the reader's preferences hold only version 3.
		assertEquals(Map.of("version", 3), prefs.getAll());
	}

	@Test
	public void aboutOpensTheStorePage() {
		YalkutYosef list = Screens.list().get();
		// Menu item 3 is the about item, which opens a store page.
		shadowOf(list).clickMenuItem(3);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("play.google.com", intent.getData().getHost());
	}
}
