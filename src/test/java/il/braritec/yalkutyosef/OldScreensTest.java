/*
 * Starts Webscreen1 and Webscreenold directly, with the static fields and intent extras they read,
 * and checks their WebView behaviour through Robolectric shadows. SizedWebView gives the WebView a
 * real size for snapshots and records search calls. Several tests change static state (simanIndex,
 * restorePosition, historyPosition, SDK_INT, hasExternal), which the activities read when they
 * start, and the last two tests restore SDK_INT and hasExternal in finally blocks.
 */
package il.braritec.yalkutyosef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Webscreen1 and Webscreenold, started as a host of their versions would start them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SizedWebView.class)
public class OldScreensTest {

	private static final String URL = "file:///android_asset/Shabat-B.htm";

	/**
	 * Reads the WebView as the container's last child.
	 */
	private static WebView webView(Activity screen) {
		FrameLayout container = screen.findViewById(R.id.web_container);
		return (WebView) container.getChildAt(container.getChildCount() - 1);
	}

	/**
	 * By default the group extra is the simanim11 resource id written as a decimal string.
	 */
	private static ActivityController<Webscreenold> old(String url, int simanIndex) {
		return old(url, simanIndex, Integer.toString(R.array.simanim11));
	}

	/**
	 * simanIndex must be set before setup, because the activity reads it while creating; the extra
	 * array is url, an empty string, and the group id.
	 */
	private static ActivityController<Webscreenold> old(String url, int simanIndex, String groupID) {
		Webscreenold.simanIndex = simanIndex;
		Intent intent = new Intent().putExtra(Webscreenold.EXTRADATA, new String[] { url, "", groupID });
		return Robolectric.buildActivity(Webscreenold.class, intent).setup();
	}

	private static String loaded(Activity screen) {
		return shadowOf(webView(screen)).getLastLoadedUrl();
	}

	@Test
	public void webscreen1ShowsThePromotionPageAndRoutesLinks() {
		// Webscreen1 hides the controls, loads the promotion page with JavaScript on, and sets the
		// font size from fontPref.
		ActivityController<Webscreen1> controller = Robolectric.buildActivity(Webscreen1.class).setup();
		Webscreen1 screen = controller.get();
		WebView web = webView(screen);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(View.GONE, screen.findViewById(R.id.maintable).getVisibility());
		assertEquals(screen.getString(R.string.promotion_url), shadow.getLastLoadedUrl());
		assertEquals(Webscreen1.fontPref, web.getSettings().getDefaultFontSize());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// A mailto link is handed to an ACTION_VIEW intent, while an http link is both loaded in
		// place and sent to the browser activity.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@example.com");
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:a@example.com", mail.getDataString());
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/a");
		assertEquals("http://example.com/a", shadow.getLastLoadedUrl());
		assertEquals("com.android.browser.BrowserActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Once no activity can be resolved, an http link still loads in place and a mailto link
		// changes nothing.
		shadowOf(screen.getApplication()).checkActivities(true);
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/b");
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:b@example.com");
		assertEquals("http://example.com/b", shadow.getLastLoadedUrl());

		// Destroying the screen removes its WebView from the container and destroys it.
		controller.pause().stop().destroy();
		assertEquals(0, ((FrameLayout) screen.findViewById(R.id.web_container)).getChildCount());
		assertTrue(shadow.wasDestroyCalled());
	}

	@Test
	public void anchorsCountFromEachPartsOffset() {
		// Each row is part, siman index and expected anchor number, so a part's offset is the
		// anchor minus the index; for example Shabat-B with index 1 gives 0039, an offset of 38,
		// and Shabat-E with index 0 gives 0124.
		String[][] cases = { { "Shabat-A", "3", "0003" }, { "Shabat-B", "1", "0039" }, { "Shabat-C", "3", "0072" },
				{ "Shabat-D", "9", "0100" }, { "Shabat-E", "0", "0124" }, { "Shabat-F", "2", "0148" }, { "Pesah-B", "0", "0022" } };
		for (String[] c : cases) {
			String url = "file:///android_asset/" + c[0] + ".htm";
			ActivityController<Webscreenold> controller = old(url, Integer.parseInt(c[1]));
			assertEquals(url + "#HtmpReportNum" + c[2] + "_L2", loaded(controller.get()));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void belowApi18OnlyTheFirstLoadMovesToTheAnchor() {
		Webscreenold screen = old(URL, 1).get();
		WebView web = webView(screen);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// With SDK_INT forced to 17, the first full progress reloads the anchored URL, and a later
		// page at full progress is left alone.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try {
			chrome.onProgressChanged(web, 100);
			assertEquals(URL + "#HtmpReportNum0039_L2", loaded(screen));
			web.loadUrl("http://example.com/c");
			chrome.onProgressChanged(web, 100);
			assertEquals("http://example.com/c", loaded(screen));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void webscreenoldSearchesGoesToSimanAndRestores() {
		// This first screen is left at offset 120, which the restore step further down reads back.
		ActivityController<Webscreenold> first = old(URL, 0);
		webView(first.get()).scrollTo(0, 120);
		first.pause().stop().destroy();

		Webscreenold screen = old(URL, 1).get();
		// Menu.FIRST opens a search bar with three children, close, next and the find box, and
		// hides the controls.
		shadowOf(screen).clickMenuItem(Menu.FIRST);
		LinearLayout bar = screen.findViewById(R.id.layoutId);
		assertEquals(3, bar.getChildCount());
		assertEquals(View.GONE, screen.findViewById(R.id.maintable).getVisibility());
		EditText findBox = (EditText) bar.getChildAt(2);
		findBox.setText("שבת");
		// Enter passes the box's text to findAll, and the next button calls findNext once.
		findBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		bar.getChildAt(1).performClick();
		SizedWebView web = Shadow.extract(webView(screen));
		assertEquals("שבת", web.found);
		assertEquals(1, web.nexts);
		bar.getChildAt(0).performClick();
		assertEquals(0, bar.getChildCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.maintable).getVisibility());

		// The go-to-siman dialog lists three items for this group, and item 2 loads anchor 0040,
		// Shabat-B's offset 38 plus 2.
		shadowOf(screen).clickMenuItem(Menu.FIRST + 1);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, dialog.getItems().length);
		dialog.clickOnItem(2);
		assertEquals(URL + "#HtmpReportNum0040_L2", loaded(screen));

		// Started with no intent and restorePosition set, the screen loads the saved URL without
		// an anchor and holds the saved offset 120 in scroly.
		Webscreenold.restorePosition = 1;
		ActivityController<Webscreenold> restored = Robolectric.buildActivity(Webscreenold.class).setup();
		assertEquals(URL, loaded(restored.get()));
		assertEquals(120, Webscreenold.scroly);
		restored.pause().stop();

		// The dialog record is reset first so the null check shows that, with an empty group id,
		// neither the menu item nor a long click opens a dialog.
		ShadowAlertDialog.reset();
		ActivityController<Webscreenold> noGroup = old(URL, 0, "");
		shadowOf(noGroup.get()).clickMenuItem(Menu.FIRST + 1);
		noGroup.get().onLongClick(webView(noGroup.get()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void webscreenoldKeepsTenHistorySlotsWithSnapshots() {
		boolean hadExternal = YalkutYosef.hasExternal;
		// With external storage on, snapshots go to a YalkutYosef folder there.
		YalkutYosef.hasExternal = true;
		File folder = new File(Environment.getExternalStorageDirectory(), "YalkutYosef");
		try {
			for (int entry = 0; entry < 11; entry++) {
				// Eleven distinct URLs, Shabat-A0 to Shabat-A10, each left at offset 100 plus its
				// index.
				ActivityController<Webscreenold> controller = old("file:///android_asset/Shabat-A" + entry + ".htm", 0);
				webView(controller.get()).scrollTo(0, 100 + entry);
				controller.pause().stop().destroy();
			}
			ActivityController<Webscreenold> controller = old(URL, 0);
			// textView2 opens the app's site page.
			controller.get().findViewById(R.id.textView2).performClick();
			assertEquals("http://app-site.example/android_land", shadowOf(controller.get()).getNextStartedActivity().getDataString());
			webView(controller.get()).scrollTo(0, 50);
			controller.pause().stop().destroy();

			Webscreenold.restorePosition = 1;
			Webscreenold.historyPosition = 0;
			// Slot 0 now holds Shabat-A1 at offset 101, so the earliest reading has been dropped;
			// History_9.jpg exists and History_10.jpg does not.
			ActivityController<Webscreenold> oldest = Robolectric.buildActivity(Webscreenold.class).setup();
			assertEquals("file:///android_asset/Shabat-A1.htm", loaded(oldest.get()));
			assertEquals(101, Webscreenold.scroly);
			oldest.pause().stop();
			assertTrue(new File(folder, "History_9.jpg").exists());
			assertFalse(new File(folder, "History_10.jpg").exists());
		} finally {
			YalkutYosef.hasExternal = hadExternal;
		}
	}
}
