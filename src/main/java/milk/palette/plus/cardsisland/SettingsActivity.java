package milk.palette.plus.cardsisland;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings: palette, character theme and sparkles, in the preferences file that
 * GLRenderer reads.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, which binds the screen to this file, the
		// one the engine reads.
		getPreferenceManager().setSharedPreferencesName("milk.palette.plus.cardsisland");
		addPreferencesFromResource(R.xml.preferences);
	}
}
