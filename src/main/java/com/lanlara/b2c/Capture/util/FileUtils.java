package com.lanlara.b2c.Capture.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

	/**
	 * The file's whole content, or null when it can't be read.
	 */
	public static byte[] convertFileToByteArray(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
