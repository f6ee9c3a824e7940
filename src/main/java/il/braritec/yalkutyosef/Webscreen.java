/*
 * Shows one text asset as styled Hebrew text in a scrolling view, opens it at a chosen section or
 * a saved scroll offset, and records where the reader left off. When restorePosition is 0,
 * onCreate takes the file, section title and group from the launching intent's string array;
 * otherwise it reads them from preferences, either the last-stopped entry or the numbered history
 * slot given by historyPosition. Other screens set the static fields for font size, background,
 * section index and the restore flags before launching it. On stop, storePosition saves the
 * current spot and clears the restore flags, then storeHistory appends a numbered entry and a JPEG
 * snapshot if the reader scrolled. The search bar and the section dialog both move the view by
 * turning a character offset into the top pixel of its line.
 */
package il.braritec.yalkutyosef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Webscreen extends Activity implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener {
    
	private static final String TAG = "Class Webscreen";
    public static final String PREFS_NAME ="NewPrefsFile";
	private static final int SEARCH_MENU_ID = Menu.FIRST;
	private static final int GOTO_MENU_ID = Menu.FIRST+1;
	public static final String EXTRADATA = "";
	public static String fileUrl = "";	
    public static int simanIndex = 0;
	public static String simanTitle ="";
	public static int fontPref=18;
	public static int scroly=0;
	public static String groupID="";
	public static String background = "white";
	/**
	 * 0 means open from the intent extras and scroll to the section title; any other value means
	 * read the position from preferences. storePosition sets it back to 0 on every stop.
	 */
	public static int restorePosition;
	/**
	 * -1 selects the unsuffixed preference keys; any other value selects the history slot keys
	 * with that suffix. storePosition resets it to -1 on every stop.
	 */
	public static int historyPosition = -1;	
	/**
	 * onClick clears this when leaving for an external link, so the stop that follows adds no
	 * history entry; onResume sets it again.
	 */
	public static boolean storeHistory = true; 
	/**
	 * Set once a search has scrolled the view; while it is true the initial layout listener does
	 * nothing, so it cannot override a search jump.
	 */
	private boolean inSearch = false;
	private LinearLayout container;
	private EditText findBox;
	private Button nextButton;
	private Button closeButton;	
	private TableLayout mTableLayout;
	/**
	 * Character index of the last match in text; the next button searches from one past it.
	 */
	int searchOffset = 0;
	/**
	 * Snapshot of the displayed text, taken when Enter is pressed in the find box; the next button
	 * searches this copy, so Enter has to be pressed first.
	 */
	String text = "";
	ScrollView mScrollView;
	private TextView mTextView;

     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.webscreen);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		findViewById(R.id.imageButton1).setOnClickListener(this);    	
        
	    SharedPreferences mySharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    // The scroll offset saved on the last stop. The layout listener below replaces it with the
	    // offset this visit opens at, which storeHistory compares against to tell whether the
	    // reader scrolled during this visit.
	    savedScroly = mySharedPreferences.getInt("scroly", 0);
	    // Defaults to the last-stopped offset; only the history branch below replaces it with a
	    // per-slot value.
	    scroly = savedScroly;		
	    
	    if (restorePosition == 0) 
	    {
        	// The extra holds three strings in a fixed order: the file path, the section title,
        	// and the resource id of the section-title array written as a decimal string.
        	fileUrl = getIntent().getExtras().getStringArray(EXTRADATA)[0];
        	simanTitle = getIntent().getExtras().getStringArray(EXTRADATA)[1];
        	groupID = getIntent().getExtras().getStringArray(EXTRADATA)[2];
	    } 
	    else
	    {
	    	if (historyPosition == -1) 
	    	{
		        savedFileUrl  = mySharedPreferences.getString("fileUrl", "");
		        savedSimanIndex = mySharedPreferences.getInt("simanIndex", 0);
		        savedGroupID = mySharedPreferences.getString("groupID", "");			    		
	    	}
	    	else
	    	{
		        savedFileUrl  = mySharedPreferences.getString("fileUrl_" + historyPosition, "");
		        savedSimanIndex = mySharedPreferences.getInt("simanIndex_"+ historyPosition, 0);
		        scroly = mySharedPreferences.getInt("scroly_" + historyPosition, 0);
		        savedGroupID = mySharedPreferences.getString("groupID_"+ historyPosition, "");
	    	}
	    	fileUrl = savedFileUrl;
	    	simanIndex = savedSimanIndex;	
		    groupID = savedGroupID;
	    	Log.i(TAG, "fileUrl:" + fileUrl);
	    	Log.i(TAG, "simanTitle:" + simanIndex);
	    }	    

	    Log.i(TAG," URL = " + fileUrl);

	mScrollView = findViewById(R.id.scrview);
	mTextView = findViewById(R.id.mainTextView);
	mTextView.setVerticalScrollBarEnabled(true);
	mTextView.setMovementMethod(new ScrollingMovementMethod());
	mTextView.setPadding(20, 0, 20, 0);

	if (background.equals("white")) 
	{
		mTextView.setTextColor(Color.BLACK);
		mTextView.setBackgroundColor(Color.WHITE);		
	}
	else
	{
		mTextView.setTextColor(Color.WHITE);
		mTextView.setBackgroundColor(Color.BLACK);		
	}
		
	mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontPref);
	Typeface face = Typeface.createFromAsset(getAssets(), "SBL-Hebrew.ttf");
	mTextView.setTypeface(face);
	mTextView.setOnLongClickListener(this);
	mTextView.setOnTouchListener(this);

	// Only the part after the last slash is used as the asset name, so "dir/sub/a.htm" opens asset
	// "a.htm".
	String fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1);
	try {
		
		InputStream stream1 = getAssets().open(fileName);
		// available() is taken as the asset's full size, and the whole asset is read into the
		// buffer with a single read call.
		int size = stream1.available();
		byte[] buffer = new byte[size]; 
	
		stream1.read (buffer); 
		stream1.close (); 
		// The bytes are decoded as the windows-1255 Hebrew code page, then parsed as HTML so that
		// the markup becomes styled spans.
		String str_data = new String(buffer, "windows-1255");	    	
	    Spanned spanned = Html.fromHtml(str_data);    	
		mTextView.setText(spanned);
		
		} catch (IOException e) {
			e.printStackTrace();
		}

	// This runs on the first layout pass that no search has started, puts the view at the target
	// offset and then removes itself, so a later layout does not undo the reader's own scrolling.
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
		
		if(!inSearch) {
		int line;
		// The text's Layout only exists after a layout pass, which is why this conversion runs
		// inside the listener. The section title is mapped to a character offset, then to a line,
		// then to that line's top y in pixels.
		if (restorePosition == 0) {
			String sTVText = mTextView.getText().toString();
			int offset = findOffset(sTVText, simanTitle);
			Layout layout = mTextView.getLayout();
			line = layout.getLineForOffset(offset);
			line = layout.getLineTop(line);
		} else {
			line = scroly;
		}
		
		mScrollView.scrollTo(0, line);
		// ScrollView clamps scrollTo to its content, so reading getScrollY back gives the offset
		// actually reached; this becomes the baseline that storeHistory compares against.
		savedScroly = mScrollView.getScrollY();
		mTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}
	};
	mTextView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
}	
	
    @Override
    
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);      
        menu.add(0, SEARCH_MENU_ID, 0, R.string.search);
        menu.add(0, GOTO_MENU_ID, 0, R.string.go_to_siman);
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
        	return true;
        case GOTO_MENU_ID:
        	SharedPreferences mySharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        	// This checks the groupID saved in preferences by the last stop, not the current
        	// field.
        	int length = mySharedPreferences.getString("groupID", "").length();
        	if (length > 0) processMenu(mTextView);  
        	return true;
        }
        return true;

        
    }    

    
    /**
     * Replaces whatever is in the layoutId container with a close button, a next button and a find
     * box, and hides the main table until close is pressed.
     */
    public void search() {
    	container = findViewById(R.id.layoutId);
    	container.removeAllViews();
    	mTableLayout = findViewById(R.id.maintable);
		mTableLayout.setVisibility(View.GONE);
    	closeButton = new Button(this);
    	closeButton.setText("סגור");
    	closeButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				container.removeAllViews();
				mTableLayout.setVisibility(View.VISIBLE);
				inSearch = false; //end this search session
				}});
    	container.addView(closeButton);
    	
    	nextButton = new Button(this);
    	nextButton.setText("הבא");
    	nextButton.setOnClickListener(new Button.OnClickListener(){
    						 						
							@Override
							public void onClick(View v) {
							
							String value = findBox.getText().toString();
							String word;
							// Below HONEYCOMB_MR2 the typed text is reversed before it is matched,
							// so "abc" is searched as "cba".
							if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB_MR2) 
							{
								StringBuilder temp = new StringBuilder(value);
								word = temp.reverse().toString();
							}
							else word = value;
								
							// Starting at one past the previous match lets repeated presses step
							// through the occurrences in order.
							searchOffset = text.indexOf(word, searchOffset + 1);
							int line = mTextView.getLayout().getLineForOffset(searchOffset);
							line = mTextView.getLayout().getLineTop(line);
							inSearch = true;	// mark this search session started
							mScrollView.scrollTo(0, line);
							
				}});
    	container.addView(nextButton);
    	
    	
		findBox = new EditText(this);
		findBox.setMinEms(30);
		findBox.setSingleLine();
		findBox.setHint("חפש");
		findBox.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN &&
		                (keyCode == KeyEvent.KEYCODE_ENTER)) {       
					String value = findBox.getText().toString();
					String word;
					if (android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB_MR2) 
					{
						StringBuilder temp = new StringBuilder(value);
						word = temp.reverse().toString();
					}
					else word = value;
						
					   text = mTextView.getText().toString();
					 // Pressing Enter always restarts the search from the beginning of the text.
					 searchOffset  = text.indexOf(word);
					int line = mTextView.getLayout().getLineForOffset(searchOffset);
					int lineY = mTextView.getLayout().getLineTop(line);
					inSearch = true;
					mScrollView.scrollTo(0, lineY);
			        }
				// Returning false lets the EditText process the key as well.
				return false;
			}});
		container.addView(findBox);
    	
    }
   
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Every configuration change puts the screen back into portrait.
    	setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

	@Override
	public boolean onLongClick(View v) {
		SharedPreferences mySharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	int length = mySharedPreferences.getString("groupID", "").length();
    	// The section dialog opens only if a non-empty group id has been saved.
    	if (length > 0) processMenu(v);  
		return true;
	}
    
private void  scrollToSiman(View v, int which) {
	// groupID is a resource id stored as a decimal string; the title array it names has the same
	// order as the dialog items, so which picks the matching title.
	simanTitle = getResources().getStringArray(Integer.parseInt(groupID))[which];
	TextView txtView = (TextView)v;
	String sTVText = txtView.getText().toString();
	
	int offset = findOffset(sTVText, simanTitle);
	
	Layout layout = txtView.getLayout();
	int line = layout.getLineForOffset(offset);
	int lineY = layout.getLineTop(line);
	mScrollView.scrollTo(0, lineY);
}

// If the title occurs only once, look for the part after its last dash instead
private int findOffset(String sTVText, String simanTitle) {
	int offset;
	int lastTitleOffset = sTVText.lastIndexOf(simanTitle);
	// If the title is absent, indexOf and lastIndexOf both return -1 and this branch runs too. If
	// the title has no dash, lastDash is -1 and the whole title is searched again. If it occurs
	// more than once, the last occurrence is used.
	if (lastTitleOffset == sTVText.indexOf(simanTitle))
	{
		int lastDash = simanTitle.lastIndexOf("-");
		String lastLettersOfSiman = simanTitle.substring(lastDash + 1);
		offset = sTVText.lastIndexOf(lastLettersOfSiman);
	}
	else offset = lastTitleOffset;
	
	
	return offset;

}

	private void processMenu(final View v) {
	new AlertDialog.Builder(Webscreen.this)
	
    .setTitle(R.string.processMenu_title)
    .setItems(Integer.parseInt(groupID), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	scrollToSiman(v, which);
        }
    }).show();
	}

	
	@Override
	public void onClick(View v) {
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source=SOURCE_ID&utm_medium=partner&utm_term=subscription");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Leaving for the link stops this activity; with this flag cleared, that stop records no
		// history entry.
		storeHistory = false;
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the text hides the table; returning false lets the text view still handle
		// scrolling and long presses.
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
	 * Values read in onCreate; savedScroly is the scroll baseline for the current visit.
	 */
	String savedFileUrl;
	int savedScroly;
	int savedSimanIndex;
	String savedGroupID;

	private void storePosition() {
		SharedPreferences mySharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		  SharedPreferences.Editor edit = mySharedPreferences.edit(); 
		  edit.putString("fileUrl", fileUrl);
		  edit.putInt("simanIndex", simanIndex);
		  edit.putInt("scroly", mScrollView.getScrollY());
		  edit.putString("groupID", groupID);
		  // Clearing both flags means the next launch from the list uses the intent extras and not
		  // preferences.
		  restorePosition = 0;
		  historyPosition = -1;
		  edit.commit();
	}

	private void storeHistory() {
		
		// make sure we did scroll and do not call it if user clicked a link to another web site
		if (savedScroly != mScrollView.getScrollY()) 
		{
			if (storeHistory) 
			{
				SharedPreferences mySharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor edit = mySharedPreferences.edit(); 
		
				// numOfHistory is the index of the newest slot, with -1 meaning there are none;
				// slots run from 0 to 9.
				int savedHistory = mySharedPreferences.getInt("numOfHistory", -1);
				Log.i(TAG, "savedHistory"+ savedHistory);
				
					int counter = ++savedHistory;
					// When the new index would reach 10, slots 1 to 9 are copied down to 0 to 8
					// and the new entry goes into slot 9. For example, a stored value of 9 gives a
					// counter of 10, which becomes 9 after the shift.
					if (counter >= 10) {
						//remove oldest history
						for (int i=0; i<9; i++)
						{
							 edit.putString("fileUrl_"+i,  mySharedPreferences.getString("fileUrl_" + (i+1), "")); 
							 edit.putInt("simanIndex_" + i,  mySharedPreferences.getInt("simanIndex_" + (i+1), 0)); 
							 edit.putInt("scroly_" + i, mySharedPreferences.getInt("scroly_" + (i+1), 0)); 
							 edit.putString("groupID_" + i, mySharedPreferences.getString("groupID_"+ (i+1), "")); 

						}
						// The snapshot files are renamed with the same one-slot shift, so each
						// image keeps matching its preference entry.
						for (int i=0; i<9; i++)
						{
							try {
								String BitmapName = "History_" + (i+1)+".jpg";
								String newBName = "History_" + i + ".jpg";
								moveFile( BitmapName, newBName);
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
						
						counter= 9;
						
					}
					
					// add newer history
					edit.putInt("numOfHistory", counter); // save newer savedHistory
			    	edit.putString("fileUrl_"+ counter, fileUrl);
			    	edit.putInt("simanIndex_"+ counter, simanIndex);
			    	int scrYpos = mScrollView.getScrollY();
				    edit.putInt("scroly_" + counter, scrYpos);
				    edit.putString("groupID_" + counter, groupID);
					edit.commit();

					
					 // The drawing cache is copied with createBitmap before caching is switched
					 // off, so the copy remains usable after the cache is gone.
					 mScrollView.setDrawingCacheEnabled(true);
				     Bitmap bitmap = Bitmap.createBitmap(mScrollView.getDrawingCache());
				     mScrollView.setDrawingCacheEnabled(false);
				     try {
						writeFile("History_" + counter + ".jpg", bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					}						    				    
				}	
				
		}
	}

	private void writeFile(String BitmapName, Bitmap bitmap) throws IOException {
		 ContextWrapper cw = new ContextWrapper(getApplicationContext());
	     // The directory is a private app directory named after the files directory; the image is
	     // written as JPEG at quality 90.
	     File directory = cw.getDir(getFilesDir().getName(), Context.MODE_PRIVATE);
	     File file = new File(directory,BitmapName);
	     file.createNewFile();
	     FileOutputStream ostream = new FileOutputStream(file);
	     bitmap.compress(CompressFormat.JPEG, 90, ostream);
	     ostream.close();
	}
	
	/**
	 * Renames a snapshot inside the same private directory that writeFile uses.
	 */
	private void moveFile(String oldBitmapName, String newBitmapName) {
		 ContextWrapper cw = new ContextWrapper(getApplicationContext());
	     File directory = cw.getDir(getFilesDir().getName(), Context.MODE_PRIVATE);
	     File from = new File(directory,oldBitmapName);
	     File to = new File (directory, newBitmapName);
	     from.renameTo(to);
	}
	
	@Override
	protected void onStop() {
	Log.i(TAG, " stopped");
	// The last position is saved on every stop; history is added only when the reader scrolled and
	// the stop was not caused by the external link.
	storePosition();
	storeHistory();
	super.onStop();

	}

	@Override
	protected void onDestroy() {
	Log.i(TAG, " destroyed");
	super.onDestroy();
	mTextView = null;
	mScrollView = null;		
    finish();

	System.gc();
	  }	

}
