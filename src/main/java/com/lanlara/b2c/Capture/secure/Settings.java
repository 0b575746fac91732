package com.lanlara.b2c.Capture.secure;

import android.content.Context;

import com.lanlara.b2c.Security.SecurePreferences;

/**
 * The values the login stored, as the capture screens read them.
 */
public class Settings {

	public static String getLoggedInUser(Context context) {
		return getField(context, "inet_user");
	}

	public static String getLoggedInServer(Context context) {
		return getField(context, "inet_server_addr");
	}

	/**
	 * A stored value by its name, e.g. "textfield6" for the claim reference; empty when unset.
	 */
	public static String getField(Context context, String name) {
		return new SecurePreferences(context).getString(name, "");
	}
}
