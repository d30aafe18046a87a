package com.lanrarix.webserver.launch;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class WebServerPreferencesStore {
	/**
	 * A single shared instance over the user node /com/lanrarix/webserver, created when the class
	 * loads.
	 */
	private final static WebServerPreferences prefs = new WebServerPreferences(Preferences.userRoot().node("/com/lanrarix/webserver"));
	
	public static WebServerPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Checks to see if any keys exist in the target node.
	 * @return true if any keys exist
	 */
	public static boolean prefsExist() throws BackingStoreException {
		// keys() lists only this node's own keys, so settings held only in child nodes such as
		// extraSettings do not count.
		Preferences prefs = Preferences.userRoot().node("/com/lanrarix/webserver");
		String[] keys = prefs.keys();
		if (keys != null && keys.length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Prints all stored settings as XML.
	 */
	public static void main(String[] args) throws BackingStoreException {
		WebServerPreferences prefs = getPrefs();
		System.out.println(prefs.toString());
	}
}
