package milk.palette.plus.cardsisland;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list of palettes that stores the chosen index as an int, as GLRenderer reads color_key.
 */
public class PalettePreference extends ListPreference {
	public PalettePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Entry values must be numeric; parseInt throws otherwise.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Gives 0 when nothing is stored, whatever default is passed.
		return String.valueOf(getPersistedInt(0));
	}
}
