/*
 * Decodes a Base64 string and writes the bytes to folderLocation + fileName, creating the folder
 * if needed and replacing any existing file. It returns the written path, or null when the input
 * is null or any step throws.
 */
package com.lanlara.b2c.Helpers;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

public class Helper_Base64ToFile {


	public static String convertBase64ToFile(String base64FileString, String folderLocation, String fileName)
	{
		FileOutputStream fos = null;
		String finalFilePath = null;
		File folder = new File(folderLocation);

		if(!folder.isDirectory()) {
			folder.mkdirs();
		}

		try {
			if (base64FileString != null) {
				// The path is plain concatenation, so folderLocation must end with a separator.
				File f = new File(folderLocation + fileName);
				if (f.exists()) {
					f.delete();
				}
				fos = new FileOutputStream(folderLocation + fileName);
				byte[] fileData = Base64.decode(base64FileString, Base64.DEFAULT);
				fos.write(fileData);
				fos.flush();
				fos.close();
				finalFilePath = folderLocation + fileName;
			}
		} catch (Exception ex) {
			// On failure no path is returned
			finalFilePath = null;
			try {
				if (fos != null) fos.close();
			} catch (Exception closeEx) {
			}
		}
		return finalFilePath;
	}
}
