/*
 * Exposes play settings kept as numeric strings in Preferences and shows the screen that edits
 * them. Static getters parse the stored strings for callers, and onCreate loads the settings
 * screen and writes changes to the pale setting back through Preferences.
 */
package app.avatar;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.core.Preferences;

import com.fmlottery.app.R;

/**
 * Manejador de configuración de las jugadas
 */
public class PlaySettingsFragment extends PreferenceFragment {

	/**
	 * Reads the same key and default as TicketSettingsFragment.isCombineEnabled, so an unset value
	 * counts as enabled.
	 */
	public static boolean isCombineTickets() {
		return Integer.parseInt(Preferences.getString("config_ticket_combinar", "1")) == 1;
	}
	
	public static int getPlayLotteryLimit() {
		return Integer.parseInt(Preferences.getString("config_jugadas_loteria", "0"));
	}
	
	public static int getPaleMode() {
		return Integer.parseInt(Preferences.getString("config_jugadas_pale", "0"));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Preferences.prefsFile);
		addPreferencesFromResource(R.xml.settings);
		
		findPreference("config_jugadas_pale").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// A non-numeric value throws NumberFormatException here, before anything is
				// stored.
				int value = Integer.parseInt(newValue.toString());
				Preferences.putString("config_jugadas_pale", value + "");
								
				return true;
			}
		});
	}
}
