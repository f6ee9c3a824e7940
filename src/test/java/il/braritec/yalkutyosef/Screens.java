package il.braritec.yalkutyosef;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user does: the list, a tap on a siman, and the screen that a tap starts. */
final class Screens {

	static ActivityController<YalkutYosef> list() {
		return Robolectric.buildActivity(YalkutYosef.class).setup();
	}

	/** Taps the child row of the list and opens the Webscreen that the tap starts. */
	static ActivityController<Webscreen> openSiman(YalkutYosef list, int group, int child) {
		ExpandableListView view = list.getExpandableListView();
		view.expandGroup(group);
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return follow(list, Webscreen.class);
	}

	/** Starts the screen that the given one asked for last. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static TextView text(Activity reader) {
		return reader.findViewById(R.id.mainTextView);
	}

	static ScrollView scroll(Activity reader) {
		return reader.findViewById(R.id.scrview);
	}

	/** The scroll offset that puts the given text offset's line at the top, as far as the text allows. */
	static int topOf(Activity reader, int offset) {
		TextView text = text(reader);
		ScrollView scroll = scroll(reader);
		int top = text.getLayout().getLineTop(text.getLayout().getLineForOffset(offset));
		return Math.min(top, text.getHeight() - scroll.getHeight());
	}

	static int headingTop(Activity reader, String title) {
		return topOf(reader, text(reader).getText().toString().indexOf(title));
	}
}
