/*
 * Checks Webscreen's native text reader: opening a siman at its heading, searching, the
 * go-to-siman dialog, and the controls and store button. Each test opens a siman through Screens,
 * which taps the list and starts the screen that the tap asked for. Expected scroll offsets come
 * from Screens.topOf, which limits a line's top to the largest offset the text allows.
 */
package il.braritec.yalkutyosef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebscreenTest {

	@Test
	public void tappingASimanOpensItsTextAtItsHeading() {
		YalkutYosef list = Screens.list().get();
		// Group 0 takes its titles from simanim10, so child 1 is simanim10[1].
		Webscreen reader = Screens.openSiman(list, 0, 1).get();

		TextView text = Screens.text(reader);
		String title = list.getResources().getStringArray(R.array.simanim10)[1];
		assertTrue(text.getText().toString().contains(title));
		// With no settings changed, the text is 18 sp in black on white, in a typeface other than
		// the default.
		assertEquals(18f * reader.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);
		assertEquals(Color.BLACK, text.getCurrentTextColor());
		assertEquals(Color.WHITE, ((ColorDrawable) text.getBackground()).getColor());
		assertNotEquals(Typeface.DEFAULT, text.getTypeface());
		int top = Screens.headingTop(reader, title);
		// A heading below the top shows that the screen really scrolled, rather than staying at 0.
		assertTrue(top > 0);
		assertEquals(top, Screens.scroll(reader).getScrollY());
	}

	@Test
	public void searchScrollsToEachHitAndCloseBringsBackTheControls() {
		Webscreen reader = Screens.openSiman(Screens.list().get(), 0, 0).get();
		shadowOf(reader).clickMenuItem(Menu.FIRST);

		LinearLayout bar = reader.findViewById(R.id.layoutId);
		assertEquals(View.GONE, reader.findViewById(R.id.maintable).getVisibility());
		assertEquals(3, bar.getChildCount());
		EditText findBox = (EditText) bar.getChildAt(2);
		findBox.setText("מנהג");
		// Enter scrolls to the line of the first hit.
		findBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		String text = Screens.text(reader).getText().toString();
		int first = text.indexOf("מנהג");
		assertEquals(Screens.topOf(reader, first), Screens.scroll(reader).getScrollY());

		// The next button scrolls after a posted step, so the looper is idled before the second
		// hit's offset is checked.
		bar.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int second = Screens.topOf(reader, text.indexOf("מנהג", first + 1));
		assertTrue(second > Screens.topOf(reader, first));
		assertEquals(second, Screens.scroll(reader).getScrollY());

		// Closing empties the bar and shows the controls again without moving the scroll.
		bar.getChildAt(0).performClick();
		assertEquals(0, bar.getChildCount());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.maintable).getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(second, Screens.scroll(reader).getScrollY());
	}

	@Test
	public void goToSimanListsTheSimanimOnceAPositionIsSaved() {
		YalkutYosef list = Screens.list().get();
		ActivityController<Webscreen> first = Screens.openSiman(list, 1, 0);
		// On the first opening no position is saved yet, so the menu item opens no dialog.
		shadowOf(first.get()).clickMenuItem(Menu.FIRST + 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		first.pause().stop();

		Webscreen reader = Screens.openSiman(list, 1, 0).get();
		// After one stop has saved a position, a long click on the text opens a dialog with every
		// simanim11 title.
		Screens.text(reader).performLongClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		String[] titles = reader.getResources().getStringArray(R.array.simanim11);
		assertEquals(titles.length, dialog.getItems().length);
		dialog.clickOnItem(1);
		assertEquals(Screens.headingTop(reader, titles[1]), Screens.scroll(reader).getScrollY());
	}

	@Test
	public void touchHidesTheControlsAndTheImageButtonOpensTheStoreWithoutHistory() {
		ActivityController<Webscreen> controller = Screens.openSiman(Screens.list().get(), 0, 2);
		Webscreen reader = controller.get();
		long now = SystemClock.uptimeMillis();
		// Touching the text hides the controls.
		Screens.text(reader).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, reader.findViewById(R.id.maintable).getVisibility());

		// The image button opens a store page.
		reader.findViewById(R.id.imageButton1).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("play.google.com", intent.getData().getHost());
		Screens.scroll(reader).scrollTo(0, 10);
		controller.pause().stop();
		// After leaving through the store button, stopping the screen saves no history slot, so
		// numOfHistory stays at -1.
		assertEquals(-1, reader.getSharedPreferences(Webscreen.PREFS_NAME, 0).getInt("numOfHistory", -1));
	}
}
