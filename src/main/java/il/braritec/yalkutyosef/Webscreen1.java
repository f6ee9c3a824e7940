/*
 * Shows one web page, named by a string resource, in a WebView that is built in code and placed in
 * the layout's web container, with the main table hidden. Link clicks are split by scheme: a link
 * not starting with "http" or "#" goes to whatever app handles ACTION_VIEW, and any other link
 * loads here and is also sent to the stock browser activity. The WebView is removed from its
 * container and destroyed in onDestroy.
 */
package il.braritec.yalkutyosef;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TableLayout;

public class Webscreen1 extends Activity
	{		
	private final static String TAG = "Class Webscreen1";
	private WebView mWebView;

	private FrameLayout mWebContainer;
	/**
	 * Read only in onCreate, so a new value takes effect for the next screen created.
	 */
	public static int fontPref = 18;
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webscreen);

		TableLayout mTableLayout = findViewById(R.id.maintable);
		mTableLayout.setVisibility(View.GONE);
				
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
		mWebContainer = findViewById(R.id.web_container);
		// The WebView is made with the application context and added in code, so onDestroy can
		// detach and destroy it on its own.
		mWebView = new WebView(getApplicationContext());	
		mWebContainer.addView(mWebView);
		WebSettings wset = mWebView.getSettings();
		wset.setDefaultFontSize(fontPref);		
		wset.setJavaScriptEnabled(true);
		
		mWebView.loadUrl(getResources().getString(R.string.promotion_url));
		mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    
                	if (!url.startsWith("http") && !url.startsWith("#")) {
						launchIntent(url);
					} else {
						view.loadUrl(url);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						browserIntent.setClassName("com.android.browser",
									  "com.android.browser.BrowserActivity");
						// Without that browser the link stays in this WebView only.
						try {
							startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
                    return true;
                }

        });
	mWebView.setHorizontalScrollBarEnabled(true);
}

	private void launchIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // A link that no installed app opens does nothing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
	@Override		
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Any configuration change pins the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}	

	public void onResume(View webscreen1) {
		
		((WebView) webscreen1).clearCache(true);
		Log.i(TAG, " resumed");
		((WebView) webscreen1).clearHistory();
		}
	
	protected void onDestroy() 
	{
	Log.i(TAG, " destroyed");
	super.onDestroy();
	// The WebView is detached from the container before it is cleared and destroyed.
	mWebContainer.removeAllViews();
	mWebView.clearCache(true);
	mWebView.clearHistory();
	mWebView.destroy();
	mWebView = null;
	finish();
	System.gc();	
	}
}
