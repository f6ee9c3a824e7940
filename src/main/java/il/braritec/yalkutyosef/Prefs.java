package il.braritec.yalkutyosef;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen: the reader's font size (text in sp) and its background ("white" or "black").
 * YalkutYosef reads both through the static getters and hands them to Webscreen.
 */
public class Prefs extends PreferenceActivity {

	private static final String OPT_FONT = "font";
	private static final String OPT_FONT_DEF = "18";
	private static final String OPT_BG = "background";
	private static final String OPT_BG_DEF = "white";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	public static String getFont(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_FONT, OPT_FONT_DEF);
	}

	public static String getBg(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_BG, OPT_BG_DEF);
	}
}
