/*
 * Edits ticket settings, keeps them in Preferences as the strings 1 or 0 or a numeric level, and
 * reports each change to the server. Static getters parse those strings. onCreate gives each of
 * three preferences a change listener that stores the new value and sends a CONFIG_APP request
 * with the matching server key. The combine listener also enables or disables the two dependent
 * preferences. saveTicketSettings copies the parsed values into three separate SharedPreferences
 * files.
 */
package app.avatar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.core.App;
import app.core.Preferences;
import app.server.net.ServerManager;
import app.util.LogUtils;

import com.fmlottery.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manejador de configuración de los tickets
 */
public class TicketSettingsFragment extends PreferenceFragment {
	
	/**
	 * Keys sent to the server in CONFIG_APP requests; they lack the config_ prefix used by the
	 * local preference keys.
	 */
	public static final String combineKey = "ticket_combinar";
	public static final String detectOriginKey = "ticket_detectar_origen";
	public static final String detectDuplicatesKey = "ticket_detectar_duplicados";	
	
	/**
	 * Indica si se deben combinar las líneas de los tickets
	 * 
	 * @return boolean
	 */
	public static boolean isCombineEnabled() {
		// A missing value defaults to 1, so combining counts as enabled until it is set otherwise;
		// any stored number other than 1 reads as disabled.
		return Integer.parseInt(Preferences.getString("config_ticket_combinar", "1")) == 1;
	}
	
	/**
	 * Indica si se debe detectar el origen de los tickets
	 * 
	 * @return boolean
	 */
	public static boolean isDetectOriginEnabled() {
		return Integer.parseInt(Preferences.getString("config_ticket_detectar_origen", "0")) == 1;
	}
	
	/**
	 * Indica el nivel de detección de números duplicados en los tickets
	 *  
	 * @return entero
	 */
	public static int getDetectDuplicatesLevel() {
		// Returns the stored level as it is, and a missing value gives 0.
		return Integer.parseInt(Preferences.getString("config_ticket_detectar_duplicados", "0"));
	}
	
	/**
	 * Guarda las configuraciones en SharedPreferences
	 */
	public static void saveTicketSettings() {
		// Each setting goes to its own preferences file named after its key and is written with
		// commit(), which blocks until stored. Combine and origin are written as booleans and the
		// duplicates level as an int.
		SharedPreferences settings = App.getActivity().getSharedPreferences("config_ticket_combinar", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("config_ticket_combinar", TicketSettingsFragment.isCombineEnabled());
		editor.commit();

		settings = App.getActivity().getSharedPreferences("config_ticket_detectar_origen", Activity.MODE_PRIVATE);
		editor = settings.edit();
		editor.putBoolean("config_ticket_detectar_origen", TicketSettingsFragment.isDetectOriginEnabled());
		editor.commit();

		settings = App.getActivity().getSharedPreferences("config_ticket_detectar_duplicados", Activity.MODE_PRIVATE);
		editor = settings.edit();
		editor.putInt("config_ticket_detectar_duplicados", TicketSettingsFragment.getDetectDuplicatesLevel());
		editor.commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_tickets);
		
		findPreference("config_ticket_combinar").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@SuppressLint("CommitPrefEdits")
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// parseBoolean gives true only for the text true, ignoring case. The value is
				// stored locally as 1 or 0 and sent to the server as a number.
				boolean value = Boolean.parseBoolean(newValue.toString());
				Preferences.putString("config_ticket_combinar", (value ? "1" : "0"));
				
				// A failed put is only logged; the local value is already stored and the change is
				// still accepted.
				JSONObject request = new JSONObject();
								
				try {
					request.put("action", "CONFIG_APP");
					request.put("key", combineKey);
					request.put("value", (value ? 1 : 0));
					ServerManager.sendRequest(request);
				}
				catch(JSONException ex) {
					LogUtils.logJsonException(ex);
				}
								
				// The two dependent settings are enabled exactly when combining is turned on.
				findPreference("config_ticket_detectar_origen").setEnabled(value);
				findPreference("config_ticket_detectar_duplicados").setEnabled(value);
				
				return true;
			}
		});
		
		Preference detectOrigin = findPreference("config_ticket_detectar_origen");		
		detectOrigin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@SuppressLint("CommitPrefEdits")
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean value = Boolean.parseBoolean(newValue.toString());
				Preferences.putString("config_ticket_detectar_origen", (value ? "1" : "0"));
				
				JSONObject request = new JSONObject();
								
				try {
					request.put("action", "CONFIG_APP");
					request.put("key", detectOriginKey);
					request.put("value", (value ? 1 : 0));
					ServerManager.sendRequest(request);
				}
				catch(JSONException ex) {
					LogUtils.logJsonException(ex);
				}								
								
				return true;
			}
		});
		
		Preference detectDuplicates = findPreference("config_ticket_detectar_duplicados");		
		detectDuplicates.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				// The level is parsed to int first, so a non-numeric value throws before anything
				// is stored or sent.
				int value = Integer.parseInt(newValue.toString());
				Preferences.putString("config_ticket_detectar_duplicados", (value + ""));
				
				JSONObject request = new JSONObject();
				
				try {
					request.put("action", "CONFIG_APP");
					request.put("key", detectDuplicatesKey);
					request.put("value", value);
					ServerManager.sendRequest(request);
				}
				catch(JSONException ex) {
					LogUtils.logJsonException(ex);
				}
								
				return true;
			}
		});		
				
		// The starting enabled state comes from the stored combine value, matching what the
		// combine listener sets on each change.
		detectOrigin.setEnabled(isCombineEnabled());
		detectDuplicates.setEnabled(isCombineEnabled());
	}
}
