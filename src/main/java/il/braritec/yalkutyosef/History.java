package il.braritec.yalkutyosef;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One row for each history slot that Webscreen saved, 0 to numOfHistory, showing the slot's
 * snapshot. Choosing a row reopens Webscreen on that slot.
 */
public class History extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int numOfHistory = getSharedPreferences(Webscreen.PREFS_NAME, MODE_PRIVATE).getInt("numOfHistory", -1);
		// The same folder that Webscreen.writeFile saves the snapshots in.
		File directory = getDir(getFilesDir().getName(), MODE_PRIVATE);
		List<Map<String, String>> rows = new ArrayList<>();
		for (int i = 0; i <= numOfHistory; i++) {
			rows.add(Collections.singletonMap("image", new File(directory, "History_" + i + ".jpg").getPath()));
		}
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.activity_list_item,
				new String[] { "image" }, new int[] { android.R.id.icon }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Webscreen.restorePosition = 1;
		Webscreen.historyPosition = position;
		startActivity(new Intent(this, Webscreen.class));
	}
}
