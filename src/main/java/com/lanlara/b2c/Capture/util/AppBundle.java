package com.lanlara.b2c.Capture.util;

import android.content.Context;
import android.os.Environment;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.secure.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses the application side metadata used to describe
 * assets within the custom app
 */
public class AppBundle {

	/**
	 * Both fallbacks are 1 and are returned when the mode's screen object is absent or the key
	 * holds no number.
	 */
	private static final double DEFAULT_LOCATION_UPDATE_DISTANCE = 1;
	private static final double DEFAULT_LOCATION_UPDATE_INTERVAL = 1;

	/**
	 * Lazily created and never replaced, so the first Context passed to sharedAppBundle is the one
	 * kept.
	 */
	static AppBundle sSharedAppBundle;

	private JSONObject mJson;
	private Context    mContext;

	/**
	 * Not synchronized: two threads calling this at once while it is null can each build their own
	 * instance.
	 */
	public static AppBundle sharedAppBundle(Context context) {
		if (sSharedAppBundle == null) {
			sSharedAppBundle = new AppBundle(context);
		}

		return sSharedAppBundle;
	}

	public AppBundle(Context context) {
		this.mContext = context;
		String json = loadJSONFromAsset(context);
		try {
			// If the load returns null or the text is not valid JSON, mJson is left empty and the
			// getters below give their fallbacks.
			mJson = new JSONObject(json == null ? "{}" : json);
		}
		catch (JSONException e) {
			mJson = new JSONObject();
		}
	}

	/**
	 * The per-user bundle under external storage wins over the packaged asset. Returns null on any
	 * read error.
	 */
	public String loadJSONFromAsset(Context context) {
		String json = null;

		String userName = Settings.getLoggedInUser(context);
		String userCompany = Settings.getLoggedInServer(context);

		try{

			// The path is keyed by "user@server", so each logged-in account sees its own
			// homescreen.json.
			String fileName = Environment.getExternalStorageDirectory() + "/LanlaRa/bundles/" + userName + "@" + userCompany + "/main/homescreen.json";
			File externalFile = new File(fileName);
			if (externalFile.exists()) {
				FileInputStream fis = new FileInputStream(new File(fileName));
				// available() is taken as the whole file size, and a single read() call is
				// expected to fill the buffer.
				int size = fis.available();
				byte[] buffer = new byte[size];
				fis.read(buffer);
				fis.close();
				json = new String(buffer, "UTF-8");
			} else {
				InputStream is = context.getAssets().open("lanlaraHomescreen.json");

				int size = is.available();

				byte[] buffer = new byte[size];

				is.read(buffer);

				is.close();

				json = new String(buffer, "UTF-8");
			}
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Builds one string from each "topTextField" entry as its label, a space, then the stored
	 * field named by "text". Entries are joined with no separator, so {A,x},{B,y} gives "A xB y".
	 * Empty if the screen object or the array is missing.
	 */
	public String getTopLabel(Capture.CaptureMode mode) {
		String screenName = getScreenName(mode);

		JSONObject modeObject = mJson.optJSONObject(screenName);
		JSONArray topTxtField = modeObject == null ? null : modeObject.optJSONArray("topTextField");

		String text= "";
		JSONObject obj = null;

		for (int i = 0; topTxtField != null && i < topTxtField.length(); i++) {
				obj = topTxtField.optJSONObject(i);
				String txt = obj.optString("text");
				String label = obj.optString("label");
				String data = Settings.getField(mContext, txt);

				text += label + " " + data;
		}
		return text;
	}

	/**
	 * Any other mode maps to "", which matches no screen object in the JSON.
	 */
	private String getScreenName(Capture.CaptureMode mode) {
		switch (mode) {
			case STILL_PHOTO:
				return "photoScreen";

			case LIVE_STREAM:
				return "liveScreen";

			case MOVIE_FILE:
				return "videoScreen";
		}
		return "";
	}

	public double getLocationUpdateDistance(Capture.CaptureMode mode) {
		String screenName = getScreenName(mode);

		JSONObject modeObject = mJson.optJSONObject(screenName);

		if (modeObject == null) {
			return DEFAULT_LOCATION_UPDATE_DISTANCE;
		}

		// optDouble returns NaN when the key is absent or not numeric, which is why NaN is checked
		// here.
		double distance = modeObject.optDouble("locationUpdateDistance");
		if (Double.isNaN(distance)) {
			return DEFAULT_LOCATION_UPDATE_DISTANCE;
		}

		return distance;
	}

	public double getLocationUpdateInterval(Capture.CaptureMode mode) {
		String screenName = getScreenName(mode);

		JSONObject modeObject = mJson.optJSONObject(screenName);

		if (modeObject == null) {
			return DEFAULT_LOCATION_UPDATE_INTERVAL;
		}

		double interval = modeObject.optDouble("locationUpdateInterval");
		if (Double.isNaN(interval)) {
			return DEFAULT_LOCATION_UPDATE_INTERVAL;
		}

		return interval;
	}
}
