/*
 * Checks that a font size and background chosen in Prefs reach the text of a siman opened
 * afterwards.
 */
package il.braritec.yalkutyosef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefsTest {

	@Test
	public void chosenSizeAndBlackReachTheReader() {
		ActivityController<YalkutYosef> controller = Screens.list();
		YalkutYosef list = controller.get();
		// Menu item 1 starts Prefs.
		shadowOf(list).clickMenuItem(1);
		Prefs prefs = Screens.follow(list, Prefs.class).get();
		((ListPreference) prefs.findPreference("font")).setValue("26");
		((ListPreference) prefs.findPreference("background")).setValue("black");
		// Pausing and resuming the list makes it read the changed settings before the next siman
		// opens.
		controller.pause().resume();

		TextView text = Screens.text(Screens.openSiman(list, 0, 0).get());
		// 26 sp becomes pixels through scaledDensity, and a black background gives white text.
		assertEquals(26f * list.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals(Color.BLACK, ((ColorDrawable) text.getBackground()).getColor());
	}
}
