package il.braritec.yalkutyosef;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView leaves measuring and framing to a renderer that is not there, so it stays
 * 0x0 and has nothing to snapshot. This gives it a plain View's size, as a device's WebView has,
 * and keeps what was searched for, which the missing renderer would have highlighted.
 */
@Implements(WebView.class)
public class SizedWebView extends ShadowWebView {

	@RealObject private WebView real;
	String found;
	int nexts;

	@Implementation
	protected int findAll(String find) {
		found = find;
		return 0;
	}

	@Implementation
	protected void findNext(boolean forward) {
		nexts++;
	}

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		reflector(PlainView.class, real).onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return reflector(PlainView.class, real).setFrame(left, top, right, bottom);
	}

	@ForType(View.class)
	interface PlainView {
		@Direct void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

		@Direct boolean setFrame(int left, int top, int right, int bottom);
	}
}
