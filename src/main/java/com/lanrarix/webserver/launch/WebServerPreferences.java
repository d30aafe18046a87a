/*
 * Wraps a Preferences node with typed getters and setters for the server's settings, one key per
 * PrefList entry. Setters turn null into an empty string before storing; getters return an empty
 * string, or a fixed default, when a key is absent. Passwords, the access key and the license key
 * pass through SimpleCrypt on the way in and out, custom properties through Base64Helper, and
 * extra settings live in a child node as free-form key and value pairs. Values written with put
 * are not guaranteed to reach the backing store until flush runs.
 */
package com.lanrarix.webserver.launch;

import com.lanrarix.util.Base64Helper;
import com.lanrarix.webserver.shared.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

public class WebServerPreferences {
	private final Preferences prefs;
	
	/**
	 * Each constant's propName is the key under the node; renaming one leaves values already
	 * stored under the old key unread.
	 */
	private static enum PrefList {
		// what we store, and the key to use for storage and retrieval of the item 
		ADMIN_PW("adminPw"), 
		ACCESS_KEY("accessKey"),
		LICENSE_KEY("licenseKey"),
		CACHE_LOCATION("cacheLocation"),
		WORKING_AREA("workingArea"),
		TEMPLATE_SOURCE_LOCATION("templateSourceLocation"),
		TEMPLATE_PREFIX("templatePrefix"),
		TEMPLATE_SUFFIX("templateSuffix"),
		CUSTOM_PROPERTIES("customProperties"),
		OFFICE_LOCATION("officeLocation"),
		EXTRA_SETTINGS("extraSettings"),
		MAIL_SERVICE_ENABLED("mailServiceEnabled"),
		MAIL_FROM_ADDRESS("mailFromAddress"),
		MAIL_HOST_NAME("mailHostName"),
		MAIL_HOST_PORT("mailHostPort"),
		MAIL_USER_NAME("mailUserName"),
		MAIL_USER_PW("mailUserPw"),
		MAIL_CONNECT_TIMEOUT("mailConnectTimeout");

		private final String propName;
		
		private PrefList(String name) {
			this.propName = name;
		}
		
		public String getPropName() {
			return propName;
		}
	};
	
	/**
	 * Package-private so that instances come from WebServerPreferencesStore, which hands out one
	 * shared instance.
	 */
	WebServerPreferences(Preferences preferences) {
		prefs = preferences;
	}
	
	/**
	 * Listeners are told of changes to keys of this node only, not of the extraSettings child
	 * node.
	 */
	public void addChangeListener(PreferenceChangeListener l) {
		prefs.addPreferenceChangeListener(l);
	}
	
	/**
	 * Forces pending puts out to the backing store; a failure surfaces as BackingStoreException.
	 */
	public void flush() throws BackingStoreException {
		prefs.flush();
	}
	
	public String getLicenseKey() {
		String storedLicenseKey = prefs.get(PrefList.LICENSE_KEY.getPropName(), "");
		
		String clearLicenseKey;
		
		// need to establish if we have an encrypted or non-encrypted key
		// a physical license file would start 'lanrarix.key'
		// if we have that, then skip the decrypt step
		if (storedLicenseKey != null && storedLicenseKey.trim().startsWith("lanrarix.key")) {
			// The prefix test trims, but the stored value is returned untrimmed; any other value,
			// including the empty default for an absent key, goes to SimpleCrypt.decrypt.
			clearLicenseKey = storedLicenseKey;
		} else {
			// otherwise treat the stored key as encrypted
			clearLicenseKey = SimpleCrypt.decrypt(storedLicenseKey);
		}
		return clearLicenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		// Always stores the encrypted form. getLicenseKey also accepts plain values that start
		// with "lanrarix.key".
		prefs.put(PrefList.LICENSE_KEY.getPropName(), SimpleCrypt.encrypt(noNulls(licenseKey)));
	}
	
	public String getTemplatesSource() {
		return prefs.get(PrefList.TEMPLATE_SOURCE_LOCATION.getPropName(), "");
	}

	public void setTemplatesSource(String path) {
		prefs.put(PrefList.TEMPLATE_SOURCE_LOCATION.getPropName(), noNulls(path));
	}
	
	public String getWorkingArea() {
		return prefs.get(PrefList.WORKING_AREA.getPropName(), "");
	}

	public void setWorkingArea(String path) {
		prefs.put(PrefList.WORKING_AREA.getPropName(), noNulls(path));
	}
	
	public String getAdminPassword() {
		return SimpleCrypt.decrypt(prefs.get(PrefList.ADMIN_PW.getPropName(), ""));
	}
	
	public void setAdminPassword(String pw) {
		// A null password is stored as the encrypted form of an empty string.
		prefs.put(PrefList.ADMIN_PW.getPropName(), SimpleCrypt.encrypt(noNulls(pw)));
	}
	

	public String getAccessKey() {
		return SimpleCrypt.decrypt(prefs.get(PrefList.ACCESS_KEY.getPropName(), ""));
	}
	
	public void setAccessKey(String accessKey) {
		prefs.put(PrefList.ACCESS_KEY.getPropName(), SimpleCrypt.encrypt(noNulls(accessKey)));
	}
	
	public String getTemplateMarkupPrefix() {
		return prefs.get(PrefList.TEMPLATE_PREFIX.getPropName(), "");
	}
	
	public void setTemplateMarkupPrefix(String prefix) {
		prefs.put(PrefList.TEMPLATE_PREFIX.getPropName(), noNulls(prefix));
	}
	
	public String getTemplateMarkupSuffix() {
		return prefs.get(PrefList.TEMPLATE_SUFFIX.getPropName(), "");
	}
	
	public void setTemplateMarkupSuffix(String suffix) {
		prefs.put(PrefList.TEMPLATE_SUFFIX.getPropName(), noNulls(suffix));
	}
	
	public String getCustomProperties() {
		String props = prefs.get(PrefList.CUSTOM_PROPERTIES.getPropName(), "");
		// Decoding through Base64Helper.toBytes is skipped for values StringUtilities.isEmpty
		// reports as empty, which are returned as stored.
		if (!StringUtilities.isEmpty(props)) {
			props = new String(Base64Helper.toBytes(props));
		}
		return props;
	}

	public void setCustomProperties(String props) {
		// Only text that StringUtilities.isEmpty does not reject is encoded; a null is passed on
		// and stored as empty by noNulls.
		if (!StringUtilities.isEmpty(props)) {
			props = Base64Helper.toBase64(props.getBytes());
		}
		prefs.put(PrefList.CUSTOM_PROPERTIES.getPropName(), noNulls(props));
	}

	public String getOfficeLocation() {
		return prefs.get(PrefList.OFFICE_LOCATION.getPropName(), "");
	}

	public void setOfficeLocation(String path) {
		prefs.put(PrefList.OFFICE_LOCATION.getPropName(), noNulls(path));
	}
	
	public String getMailServiceEnabled() {
		// Returned as the string true or false, defaulting to false, so callers must parse it.
		return prefs.get(PrefList.MAIL_SERVICE_ENABLED.getPropName(), Boolean.FALSE.toString());
	}

	public void setMailServiceEnabled(boolean enabled) {
		prefs.put(PrefList.MAIL_SERVICE_ENABLED.getPropName(), Boolean.valueOf(enabled).toString());
	}
	
	public String getMailFromAddress() {
		return prefs.get(PrefList.MAIL_FROM_ADDRESS.getPropName(), "");
	}

	public void setMailFromAddress(String addr) {
		prefs.put(PrefList.MAIL_FROM_ADDRESS.getPropName(), noNulls(addr));
	}

	public String getMailHostName() {
		return prefs.get(PrefList.MAIL_HOST_NAME.getPropName(), "");
	}
	
	public void setMailHostName(String name) {
		prefs.put(PrefList.MAIL_HOST_NAME.getPropName(), noNulls(name));
	}

	public String getMailHostPort() {
		return prefs.get(PrefList.MAIL_HOST_PORT.getPropName(), "");
	}
	
	public void setMailHostPort(String port) {
		prefs.put(PrefList.MAIL_HOST_PORT.getPropName(), noNulls(port));
	}
	
	public String getMailUserName() {
		return prefs.get(PrefList.MAIL_USER_NAME.getPropName(), "");
	}
	
	public void setMailUserName(String userName) {
		prefs.put(PrefList.MAIL_USER_NAME.getPropName(), noNulls(userName));
	}
	
	public String getMailUserPw() {
		return SimpleCrypt.decrypt(prefs.get(PrefList.MAIL_USER_PW.getPropName(), ""));
	}
	
	public void setMailUserPw(String pw) {
		prefs.put(PrefList.MAIL_USER_PW.getPropName(), SimpleCrypt.encrypt(noNulls(pw)));
	}
	
	public String getMailConnectTimeout() {
		// Stored as text and defaults to 60000 when unset; the setter writes Long.toString, so
		// 30000L is stored as 30000.
		return prefs.get(PrefList.MAIL_CONNECT_TIMEOUT.getPropName(), "60000");
	}
	
	public void setMailConnectTimeout(long connectTimeout) {
		prefs.put(PrefList.MAIL_CONNECT_TIMEOUT.getPropName(), Long.toString(connectTimeout));
	}
	
	public List<String[]> getExtraSettings() throws BackingStoreException {
		// Returns null, not an empty list, when the child node has no keys; each entry is a
		// two-element array of key then value.
		List<String[]> results = null;
		// node creates the extraSettings child if it does not exist yet.
		Preferences extraSettings = prefs.node(PrefList.EXTRA_SETTINGS.getPropName());
		String[] keys = extraSettings.keys();
		if (keys != null && keys.length > 0) {
			results = new ArrayList<String[]>();
			for (String key: keys) {
				results.add(new String[] {key, extraSettings.get(key, null)});
			}
		}
		return results;
	}

	public void setExtraSetting(String key, String value) {
		// Writes to the extraSettings child node; a null value is stored as empty.
		prefs.node(PrefList.EXTRA_SETTINGS.getPropName()).put(key, noNulls(value));
	}

	private static String noNulls(String value) {
		return (value == null) ? "" : value;
	}
	
	/**
	 * For debugging purposes - this essentially dumps the entire contents as XML. 
	 */
	@Override
	public String toString() {
		// The export includes the extraSettings child node; on failure the exception message is
		// returned in place of the dump.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			prefs.exportSubtree(baos);
			return baos.toString();
		} catch (IOException e) {
			return e.getMessage();
		} catch (BackingStoreException e) {
			return e.getMessage();
		}
	}
}
