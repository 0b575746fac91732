package com.lanlara.b2c.Capture.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lanlara.b2c.Capture.secure.Encryption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class contains utilities for handling photo images
 */
public class Image {


	/**
	 * Decodes the image, resizes it to the given bounds and writes it
	 * JPEG-compressed to an encrypted file.
	 * @throws IOException
	 */
	public static void saveEncryptedImage(byte[] bytes, String dstFileName, int height, int width, int quality) throws IOException {
		// These options are never passed to decodeByteArray, so the bitmap is decoded with default
		// settings.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// decodeByteArray returns null for bytes it cannot decode, and the next call then fails on
		// the null bitmap.
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		Bitmap resized = getResizedBitmap(bmp, height,  width);
		saveEncryptedBitmap(resized, quality, dstFileName);

	}

	/**
	 * Decodes the image and writes it JPEG-compressed to an encrypted file.
	 * @throws IOException
	 */
	public static void saveEncryptedImage(byte[] bytes, String dstFileName, int quality) throws IOException {
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		saveEncryptedBitmap(bmp, quality, dstFileName);
	}

	/**
	 * Writes the provided bitmap to an encrypted file
	 * @throws IOException
	 */
	private static void saveEncryptedBitmap(Bitmap bmp, int compressQuality,
											String dstFileName) throws IOException {
		ByteArrayOutputStream src = new ByteArrayOutputStream();
		// JPEG quality runs from 0 to 100. Only the compressed bytes reach the encrypted file.
		bmp.compress(Bitmap.CompressFormat.JPEG, compressQuality, src);
		byte[] bytesRaw = src.toByteArray();

		Encryption.encryptAndSaveBytes(bytesRaw, dstFileName);
	}

	/**
	 * Scales both axes by the larger of the two ratios, so the output covers the requested box and
	 * may overshoot on one side. For example, 4000x3000 into 1280x720 gives max(0.32, 0.24) = 0.32
	 * and an output of 1280x960.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// use the larger of the two scale factors for both axes
		if (scaleWidth < scaleHeight) {
			scaleWidth = scaleHeight;
		}
		else {
			scaleHeight = scaleWidth;
		}

		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
				bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

}
