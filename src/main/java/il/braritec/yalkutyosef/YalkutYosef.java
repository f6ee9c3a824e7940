/*
 * Main screen: it builds a two-level expandable list of subjects and their section titles from
 * resources, and launches Webscreen for a tapped section or to restore the last position. Before
 * each launch it sets Webscreen's static fields and passes a three-string extra: the asset path,
 * the section title, and the resource id of the title array. The font size and background from
 * Prefs are copied into Webscreen's statics on create and on resume. On a first run with no
 * "version" key, it clears the shared preferences file and writes version 3.
 */
package il.braritec.yalkutyosef;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class YalkutYosef extends ExpandableListActivity {
		
	private Intent launchIntent;
	private static final String TAG = "Class YalkutYosef";
	private static final String PREFS_NAME ="NewPrefsFile";
	/**
	 * Evaluated once, when the class is loaded.
	 */
	public static boolean hasExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        final ExpandableListView  expListView = getExpandableListView();
        expListView.setOnChildClickListener(this);

        // Set up our adapter
        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                this,
                createGroupList(),              // Creating group List.
                R.layout.group_row,             // Group item layout XML.
                new String[] { "Group Item" },  // the key of group item.
                new int[] { R.id.row_name },    // ID of each group item.-Data under the key goes into this TextView.
                createChildList(),              // childData describes second-level entries.
                R.layout.child_row,             // Layout for sub-level entries(second level).
                new String[] {"Sub Item"},      // Keys in childData maps to display.
                new int[] {R.id.grp_child}      // Data under the keys above go into these TextViews.
        );      
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int x = metrics.widthPixels;        
 
        // Set the bounds for where we draw the icon    
        expListView.setIndicatorBounds(x- getPixelsFromDips(50), x - getPixelsFromDips(10));

        // Set this adapter to the default ListActivity adapter
        setListAdapter(mAdapter);
        
        this.updateFontPrefs();
		this.updateBgPrefs();
		
		SharedPreferences mySharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		
		clearData(mySharedPreferences);
	        
	}	
	
	private void clearData(SharedPreferences mySharedPreferences) {
		int version = mySharedPreferences.getInt("version", -1);
		// This runs only when no version key exists. Clearing wipes the saved position and history
		// keys that Webscreen shares in this same preferences file.
		if (version == -1) {
			SharedPreferences.Editor edit = mySharedPreferences.edit();
			edit.clear().commit();
	    	edit.putInt("version", 3);
	    	edit.commit();

		}
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
		
	/**
	 * Converts dp to pixels, rounding to nearest. At density 1.5, 50 gives 75.
	 */
	public int getPixelsFromDips(float dips)
	{
	        // Get the screen's density scale
	        final float scale = getResources().getDisplayMetrics().density;
	        // Convert the dps to pixels, based on density scale
	        return (int) (dips * scale + 0.5f);
	}
	    
	private List createGroupList() {
	    ArrayList result = new ArrayList();
	    String[] subjectStrings = getResources().getStringArray(R.array.subjects);
	    // Starts at 1 and skips element 0 of subjects, so group position g shows subjects[g+1].
	    for( int i = 1 ; i < subjectStrings.length ; ++i ) {
	       HashMap m = new HashMap();
	       m.put( "Group Item", subjectStrings[i] ); // the key and it's value.
	       result.add( m );
	    }
	    return result;
	}	    
	    
	/* creatChildList()  */
	
	private List createChildList() {
	    ArrayList result = new ArrayList();
	    String[] subjectStrings = getResources().getStringArray(R.array.subjects);
	    Resources res = getResources();
	    TypedArray simanimConstants = res.obtainTypedArray(R.array.simanim);
	    for( int i = 1 ; i < subjectStrings.length ; ++i ) {
	        // Second-Level Lists
		   String simanTitles [] =  res.getStringArray(simanimConstants.getResourceId(i-1, 0));
	        ArrayList secList = new ArrayList();
	        for( int n = 0 ; n < simanTitles.length ; n++ ) {
	           HashMap child = new HashMap();
	           child.put( "Sub Item", simanTitles[n] );
	           secList.add( child );
	        }
	        result.add( secList );
	     }
	    simanimConstants.recycle();
	    return result;
	}

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);     
        menu.add(0, 1, 0, R.string.settings)
                .setIcon(R.drawable.ic_menu_preferences);
        menu.add(0, 2, 0, R.string.restore_position)
                .setIcon(R.drawable.ic_menu_restore);
        menu.add(0, 3, 0, R.string.about);
        menu.add(0, 4, 0, R.string.history).setIcon(R.drawable.ic_history);
        return true;
    }    



		@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
			long id) {
        String[] extraData = {"1", "", "3" } ;
        // urls and simanim are indexed by groupPosition directly, without the offset of one used
        // for subjects.
        extraData[0] = getResources().getStringArray(R.array.urls)[groupPosition];
        TypedArray simanimConstants = getResources().obtainTypedArray(R.array.simanim);
        int simanimConstantsId = simanimConstants.getResourceId(groupPosition, 0);
        simanimConstants.recycle();
		extraData[1] = getResources().getStringArray(simanimConstantsId)[childPosition];
		// Webscreen later parses this decimal string back into a resource id for its section
		// dialog.
		extraData[2] = Integer.toString(simanimConstantsId);
		launchIntent = new Intent(this, Webscreen.class);
		Webscreen.simanIndex = childPosition;
		launchIntent.putExtra(Webscreen.EXTRADATA, extraData);
	    startActivity(launchIntent);
		return true;
	}	    


    
    @Override
    public void onResume() {
            super.onResume();            
            this.updateFontPrefs();
    		this.updateBgPrefs();
    		Log.i(TAG, "resumed");
    		launchIntent = null;

    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {  
        super.onOptionsItemSelected(item);  
        Intent i;
        switch (item.getItemId()) {  
        case 1: { 
                startActivity(new Intent(this, Prefs.class) );
                return true; }
        case 2: { 
			        String[] extraData = {"1", "", "3" } ;
			        extraData[0] = getResources().getString(R.string.first_subject_url);
					// Because restorePosition is set, Webscreen takes the file, section index and
					// group from preferences instead of from this extra.
					extraData[1] = Integer.toString(1);
					extraData[2] = Integer.toString(R.array.simanim10);
					launchIntent = new Intent(this, Webscreen.class);
					Webscreen.simanIndex = 1;
					Webscreen.restorePosition = 1;
					launchIntent.putExtra(Webscreen.EXTRADATA, extraData);
	                startActivity(launchIntent);
	                return true; }
        case 3: { 
        			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source=SOURCE_ID&utm_medium=partner&utm_term=subscription");
        			i = new Intent(Intent.ACTION_VIEW, uri);
        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(i);
                    return true; 
        	}   
        case 4: {
        	startActivity(new Intent(this, History.class));
        	return true;
        }
        default:  return false;
  } // switch
  }
    

    
    public void updateFontPrefs() {
        // The font preference is stored as a string and parsed here into the sp size that
        // Webscreen applies.
        Webscreen.fontPref = Integer.parseInt(Prefs.getFont(getApplicationContext()));
    } 

    public void updateBgPrefs() {
        // Get latest background preferences
        Webscreen.background = Prefs.getBg(getApplicationContext());
}   

}
