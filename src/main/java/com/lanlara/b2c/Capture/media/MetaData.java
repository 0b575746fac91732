package com.lanlara.b2c.Capture.media;

import android.content.Context;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details kept beside a media file, in a JSON file of the same name with the extension
 * yrfxtt: the claim, who took it and when, where, at what resolution, and the user's comments.
 */
public class MetaData {

	private final Context mContext;
	private String mFilename;
	private JSONObject mJson = new JSONObject();

	public MetaData(Context context) {
		mContext = context;
	}

	/**
	 * Takes the media file's name or the metadata file's own; either reaches the same file.
	 * Without a file the details are empty.
	 */
	public void loadMetaDataForMedia(String filename) {
		mFilename = MediaItem.changeFilenameExtension(filename, MediaItem.FILE_EXTENSION_METADATA);
		mJson = new JSONObject();
		File file = new File(mFilename);
		if (file.exists()) {
			try {
				mJson = new JSONObject(new String(FileUtils.convertFileToByteArray(file), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the file while its media is there; once the media is deleted its details go too.
	 */
	public boolean save() {
		if (!new File(MediaItem.changeFilenameExtension(mFilename, MediaItem.FILE_EXTENSION_PHOTO)).exists()
				&& !new File(MediaItem.changeFilenameExtension(mFilename, MediaItem.FILE_EXTENSION_VIDEO)).exists())
			return false;
		try {
			FileOutputStream out = new FileOutputStream(mFilename);
			out.write(mJson.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void put(String key, Object value) {
		try {
			mJson.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getComments() {
		return mJson.optString("comments");
	}

	public void setComments(String comments) {
		put("comments", comments);
	}

	public String getCaseNumber() {
		return mJson.optString("caseNumber");
	}

	public void setCaseNumber(String caseNumber) {
		put("caseNumber", caseNumber);
	}

	public String getPermissionGroup() {
		return mJson.optString("permissionGroup");
	}

	public String getAuthor() {
		return mJson.optString("author");
	}

	public void setAuthor(String author) {
		put("author", author);
	}

	public String getPostcode() {
		return mJson.optString("postcode");
	}

	public String getPolicyHolder() {
		return mJson.optString("policyHolder");
	}

	public String getInsurer() {
		return mJson.optString("insurer");
	}

	/**
	 * Null until a start time is stored.
	 */
	public Date getStartTime() {
		return mJson.has("startTime") ? new Date(mJson.optLong("startTime")) : null;
	}

	public void setStartTime(Date startTime) {
		put("startTime", startTime.getTime());
	}

	/**
	 * Low, Medium or High; null when not stored.
	 */
	public String getResolutionString() {
		return mJson.has("resolution") ? mJson.optString("resolution") : null;
	}

	public void setResolutionString(String resolution) {
		put("resolution", resolution);
	}

	public void setLocation(double latitude, double longitude) {
		put("latitude", latitude);
		put("longitude", longitude);
	}
}
