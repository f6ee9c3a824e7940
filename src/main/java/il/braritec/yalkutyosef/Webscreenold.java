/*
 * Shows an HTML file in a WebView, jumps to a numbered anchor and remembers where the reader was.
 * With restorePosition at 0 the file, title and group come from intent extras. With any other
 * value they come from shared preferences: the last-position keys when historyPosition is -1, or
 * one numbered history slot. restorePosition also links onCreate, the picture listener and the
 * progress callback: 1 scrolls to the saved offset on the next drawn picture and moves to 2, and 2
 * is reset to 0 when a load completes. onStop saves the position and, with external storage, adds
 * a history entry with a JPEG snapshot. The public static fields carry this state between
 * instances.
 */
package il.braritec.yalkutyosef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

public class Webscreenold extends Activity
		implements View.OnLongClickListener, View.OnClickListener, 
		View.OnTouchListener 
	{		
	public static final String PREFS_NAME = "MyPrefsFile";
	private final static String TAG = "Class Webscreen";
	private WebView mWebView;

	private LinearLayout container;
	private TableLayout mTableLayout;
	private Button closeButton;
	private Button nextButton;
	private EditText findBox;
	private FrameLayout mWebContainer;
	public static int fontPref = 18;
	public static String groupID = "";
	public static String fileUrl = "";
	public static String simanTitle = "";
	/**
	 * Shared scroll offset that the picture listener reads through the class name.
	 */
	public static int scroly = 0;	
	/**
	 * -1 selects the "surl"/"myturl"/"tgroup" keys, and 0 to 9 selects the history slot with that
	 * suffix.
	 */
	public static int historyPosition = -1;
	public static int simanIndex = 0;
	public static int restorePosition = 0;	
	/**
	 * Cleared by onClick when the external page opens and set again in onResume, so the onStop in
	 * between records no history.
	 */
	public static boolean storeHistory = true;
	public static final String EXTRADATA = "";
	
	
	/**
	 * Offset read at creation, which storeHistory compares with the current scroll to skip entries
	 * where the reader did not move.
	 */
	int saved_scroly;
	int saved_simanIndex;
	String saved_fileUrl;
	String saved_groupID;
	// Set once the first page load of this screen has completed, so that only that load moves on
	// to the anchor.
	private boolean firstLoadDone;
	
	private static final int SEARCH_MENU_ID = Menu.FIRST;
	private static final int GOTO_MENU_ID = Menu.FIRST + 1;
	
@Override 
public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webscreen);			
		View imageButton = findViewById(R.id.imageButton1);
		View textView = findViewById(R.id.textView1);
		View textView2 = findViewById(R.id.textView2);
		imageButton.setOnClickListener(this);
		textView.setOnClickListener(this);
		textView2.setOnClickListener(this);
		
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// Restore saved scrollY position
		saved_scroly = settings.getInt("scroly", 0);
		// For a history slot this is replaced below by the slot's own offset.
		scroly = saved_scroly;
		
		
		if (restorePosition == 0) {
					// The extras must hold a String array under EXTRADATA with at least three
					// entries: fileUrl, simanTitle and groupID.
					fileUrl = getIntent().getExtras().getStringArray(EXTRADATA)[0];
					simanTitle = getIntent().getExtras().getStringArray(EXTRADATA)[1];
					groupID = getIntent().getExtras().getStringArray(EXTRADATA)[2];	
		}
		else {
			if (historyPosition == -1){
					saved_fileUrl = settings.getString("surl", "");
					saved_simanIndex = settings.getInt("myturl", 0);
					saved_groupID = settings.getString("tgroup", "");
			}
			else {
					saved_fileUrl = settings.getString("surl_" + historyPosition, "");
					saved_simanIndex = settings.getInt("myturl_" + historyPosition, 0);
					scroly = settings.getInt("scroly_" + historyPosition, 0);
					saved_groupID = settings.getString("tgroup_" + historyPosition, "");					
			}
			fileUrl = saved_fileUrl;
			simanIndex = saved_simanIndex;
			groupID = saved_groupID;
			Log.i(TAG, "surl:" + fileUrl);
			Log.i(TAG, "turl:" + simanIndex);	
		}
					
		Log.i(TAG, " URL = " +fileUrl);
				
		mWebContainer = findViewById(R.id.web_container);
		mWebView = new WebView(getApplicationContext());	
		mWebContainer.addView(mWebView);
		WebSettings wset = mWebView.getSettings();
		wset.setDefaultFontSize(fontPref);
		
	mWebView.setPictureListener(new WebView.PictureListener() {
			  @Override
			  public void onNewPicture(WebView view, Picture picture) { 
				  // Scrolling waits for a drawn picture, because content has no height before
				  // that. Moving to 2 keeps later pictures from scrolling again.
				  if (restorePosition == 1) {
					  mWebView.scrollTo(0, Webscreenold.scroly);					
					  				
					  restorePosition = 2;
				  }
				  
				  setTitle(R.string.app_name);
			  }
	});
		wset.setJavaScriptEnabled(true);		
	    mWebView.setOnLongClickListener(this);
	    mWebView.setOnTouchListener(this);
	    
	    // On API 18 and later the anchor is loaded right away. Below that, loadSiman runs when the
	    // first load's progress reaches 100.
	    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && 
	    		(restorePosition == 0)){
	    	loadSiman(mWebView, simanIndex);
	    }
	    else {
	    // Restore mode always takes this path and loads the file without an anchor.
	    mWebView.loadUrl(fileUrl);
	    }
	    
	    mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress){
					setTitle("Loading...");
	                // setProgress expects 0 to 10000 and the WebView reports 0 to 100, so 45
	                // becomes 4500.
	                setProgress(progress * 100);
	                if (progress == 100){
	                	Log.i(TAG, " progress "+ progress);
		                if (restorePosition == 0){
		                	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && !firstLoadDone) {
		                	loadSiman(mWebView, simanIndex);
		                	}
		                	Log.i(TAG, " restorePosition=1 " );
		                	}
		                else if (restorePosition == 2){
		                	restorePosition = 0;
		                	}
		                // Set after the check, so the load started by loadSiman does not start
		                // another one when it reaches 100.
		                firstLoadDone = true;
	                }
			}
		});
}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
                int base = 0;   int order = 0;
        menu.add(base,SEARCH_MENU_ID, order, R.string.search);
        menu.add(base,GOTO_MENU_ID, order, R.string.go_to_siman);
        return true;
       }
  
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case SEARCH_MENU_ID:
                search();
                break;           
            case GOTO_MENU_ID:
            	// The goto menu is offered only when this screen has a groupID, because processMenu
            	// parses groupID as an integer and an empty string would throw
            	// NumberFormatException.
            	if (groupID.length()>0)
            	processMenu(mWebView);
            	break; 
        }
        return true;
    }
    
public void search () {
    	
    	// Replaces the children of the layoutId container with a close button, a find-next button
    	// and a query box. Closing empties the container and shows the table again.
    	container = findViewById(R.id.layoutId);
    	container.removeAllViews();
        mTableLayout = findViewById(R.id.maintable);
		mTableLayout.setVisibility(View.GONE);
				    	
    	closeButton = new Button(this);
    	closeButton.setText("\ufffd\ufffd\ufffd\ufffd");
    	closeButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    				container.removeAllViews();
    				mTableLayout.setVisibility(View.VISIBLE);
    			}
    		});	
    	container.addView(closeButton);
    	
    	nextButton = new Button(this);
    	nextButton.setText("\ufffd\ufffd\ufffd");
    	nextButton.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    				mWebView.findNext(true);
    		}
    	});	
    	container.addView(nextButton);
    	
    	findBox = new EditText(this);
    	findBox.setMinEms(30);
    	findBox.setSingleLine(true);    	   	
    	findBox.setHint("\ufffd\ufffd\ufffd");
    	
    	findBox.setOnKeyListener(new View.OnKeyListener()
        {
    		@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
    		    if (event.getAction() == KeyEvent.ACTION_DOWN)
    		        if (keyCode == KeyEvent.KEYCODE_ENTER)
    		        {
    		        	String s = findBox.getText().toString();
    		        	// Below Honeycomb the query is reversed before the search.
    		        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		        		s = new StringBuilder(s).reverse().toString();
    		        	}
    		        	mWebView.findAll(s);    		        	
    		        	// Hidden WebView API, reached by reflection
    		        	try {
    		        	Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
    		        	m.invoke(mWebView, true);
    		        	} catch (Exception ignored) {} 
    		        	// Returning false lets the key go on to the box's default handling.
    		        	return false;
    		        }
    		    return false;
    		}
        });
    	
    	container.addView(findBox);
    }
    
	@Override		
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		}
	
	@Override
	public boolean onLongClick(View v) {
		
		// A long press opens the section list only when a group is set, for the same reason as the
		// goto menu.
		if (groupID.length()>0)
					processMenu(v);
		return true;
	}

	
	/**
	 * The anchor number is zero-padded to four digits, so 7 gives "#HtmpReportNum0007_L2", 42
	 * gives "…0042_L2" and 123 gives "…0123_L2". simanIndex is not changed here.
	 */
	private void loadSiman(View v, int index) {
		
		// The index is shifted by a fixed offset when fileUrl contains one of these names, and the
		// first match wins. For example, "Shabat-C" with index 3 gives 72.
		if (fileUrl.contains("Shabat-B")){
			index = index + 38;
		}
		else if (fileUrl.contains("Shabat-C")){
			index = index + 69;
		}
		else if (fileUrl.contains("Shabat-D")){
		index = index + 91;
		}
		else if (fileUrl.contains("Shabat-E")){
		index = index + 124;
		}
		else if (fileUrl.contains("Shabat-F")){
		index = index + 146;
		}
		else if (fileUrl.contains("Pesah-B")){
		index = index + 22;
		Log.i(TAG," INDEX = "+index);
		}
		
		if (index<10){
	    ((WebView) v).loadUrl(fileUrl + "#HtmpReportNum000" + index +  "_L2");	    
	    }
	    else if (index<100) {
	    ((WebView) v).loadUrl(fileUrl + "#HtmpReportNum00" + index +  "_L2");	    	
	    }
	    else {
	    ((WebView) v).loadUrl(fileUrl + "#HtmpReportNum0" + index +  "_L2");
	    }
	}
	
	/**
	 * groupID is parsed to an int and passed to setItems as an array resource. The chosen row's
	 * zero-based position becomes the index for loadSiman.
	 */
	private void processMenu(View v){
					new AlertDialog.Builder(this)
					.setTitle(R.string.processMenu_title)
					.setItems(Integer.parseInt(groupID), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {

										loadSiman(v, index);
						}
					}).show();
	}

	@Override
	public void onClick(View v) {
		
		// The image button and both text views open an external page in a new task. storeHistory
		// is cleared because onStop runs next.
		Uri uriUrl = Uri.parse("http://app-site.example/android_land");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	    launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(launchBrowser);
	    storeHistory = false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch hides the table. Returning false leaves scrolling and long presses to the
		// WebView.
		mTableLayout = findViewById(R.id.maintable);
		mTableLayout.setVisibility(View.GONE);
		return false;
	}
	
	@Override
	protected void onResume() {
		
		Log.i(TAG, "resumed webscreen");
		super.onResume();
		storeHistory = true;
		}
	
	/**
	 * Saves the current page as the last position and resets restorePosition to 0 and
	 * historyPosition to -1.
	 */
	private void storePosition(){		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("surl", fileUrl);
		editor.putInt("myturl", simanIndex);
		editor.putInt("scroly", mWebView.getScrollY());
		editor.putString("tgroup", groupID);
		restorePosition = 0;
		historyPosition = -1;
		
		// Commit the edits!
		editor.commit();		
	}
	
	/**
	 * History holds ten slots, 0 to 9. "numOfHistory" is the newest slot's index, or -1 when there
	 * is none. When the count would reach 10, slots 1 to 9 move down to 0 to 8, dropping slot 0,
	 * together with their History_N.jpg files, and the new entry goes in slot 9. Example: a stored
	 * 9 becomes 10, is clamped to 9 and is written there after the shift. Otherwise, a stored 3
	 * makes the new entry slot 4.
	 */
	private void storeHistory(){
		
		if (saved_scroly != mWebView.getScrollY() && storeHistory){
			
			SharedPreferences historySettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor historyEditor = historySettings.edit();
			
			int savedHistory = historySettings.getInt("numOfHistory", -1);
			Log.i(TAG,"savedHistory" + savedHistory);
			savedHistory = savedHistory + 1;
			 if (savedHistory >= 10) {
				 savedHistory = 9;
				 
				 // Each key is read from slot i+1 through the preferences, which the pending
				 // editor does not change, so every slot gets the old value of the slot above it.
				 for (int i = 0; i < 9 ; i++) {
					 historyEditor.putString("surl_" + i, historySettings.getString("surl_" + (i+1),""));
					 historyEditor.putInt("myturl_" + i, historySettings.getInt("myturl_" + (i+1), 0));
					 historyEditor.putInt("scroly_" + i, historySettings.getInt("scroly_" + (i+1), 0));
					 historyEditor.putString("tgroup_" + i, historySettings.getString("tgroup_" + (i+1),""));
				 }
				 
				 File direct = new File(Environment.getExternalStorageDirectory() + "/YalkutYosef");

				 if (!direct.exists()) {
				     direct.mkdir();
				 }
				 // Snapshot files are renamed in the same order, so History_i.jpg stays matched
				 // with slot i.
				 for (int i = 0; i < 9 ; i++) {
					 File fromPhoto= null;
					 File toPhoto = null;
					 try {
					 fromPhoto = new File(Environment.getExternalStorageDirectory() + "/YalkutYosef/", "History_" + (i+1) + ".jpg");
					 toPhoto = new File(Environment.getExternalStorageDirectory() + "/YalkutYosef/", "History_" + i + ".jpg");
					 fromPhoto.renameTo(toPhoto);					 
					 }
					 catch (Exception e)
				        {
					 e.printStackTrace();
				        }
				 }
			 }	
			 
			 historyEditor.putInt("numOfHistory", savedHistory);
			 
			 historyEditor.putString("surl_" + savedHistory, fileUrl);
			 historyEditor.putInt("myturl_" + savedHistory, simanIndex);
			 int myScroly = mWebView.getScrollY();			 
			 historyEditor.putInt("scroly_" + savedHistory, myScroly);
			 historyEditor.putString("tgroup_" + savedHistory, groupID);
			 historyEditor.commit();
			 			 
			 // Captures the visible WebView from its drawing cache and copies it before the cache
			 // is switched off.
			 mWebView.setDrawingCacheEnabled(true);
			 Bitmap bitmap = Bitmap.createBitmap(mWebView.getDrawingCache());
			 mWebView.setDrawingCacheEnabled(false);
			 
			 try {
				 File direct = new File(Environment.getExternalStorageDirectory() + "/YalkutYosef");
    			 if (!direct.exists()) {
    				 direct.mkdir();
    				        }						
    			 
    			 // The snapshot file name uses the slot the entry was just written to.
    			 File photo= new File(Environment.getExternalStorageDirectory() + "/YalkutYosef/", "History_" + savedHistory + ".jpg");
    			 photo.createNewFile();	
    			 FileOutputStream fos = new FileOutputStream(photo);
    			 if (fos != null) {
    				 // JPEG at quality 90.
    				 bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        			 fos.close();
    			    	}			 
			 }
			 catch (Exception e)
		        {
			 e.printStackTrace();          
		        }
			 
		}
	}
	
	protected void onStop() {
		Log.i(TAG, " stopped");		
		// The last position is always saved; history is stored only when YalkutYosef.hasExternal
		// is true.
		storePosition();
		if (YalkutYosef.hasExternal) storeHistory();
		
		super.onStop();		
	}

	protected void onDestroy() {
		Log.i(TAG, " destroyed");		
		super.onDestroy();		
		// Same teardown as the other web screen: detach, clear, destroy and drop the reference.
		mWebContainer.removeAllViews();
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.destroy();
		mWebView = null;
		finish();
		System.gc();
	}
}
