/*
 * Shows a stored encrypted photo full-screen in a zoomable view. onCreate reads the photo's path
 * from secure preferences under "photoPreview" and loads that file's bytes. It decrypts them with
 * Encryption and decodes the result into a bitmap. It then gives the bitmap to a TouchImageView
 * with a maximum zoom of 4.
 */
package com.lanlara.b2c.Capture.SecurePhotoPreviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.lanlara.b2c.Capture.secure.Encryption;
import com.lanlara.b2c.Capture.util.FileUtils;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Security.SecurePreferences;

import java.io.File;

public class TouchImageViewActivity extends Activity {
    SecurePreferences prefs = null;
    static File sdImageMainDirectory;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new SecurePreferences(this);
        String url = prefs.getString("photoPreview", "");
        Bitmap bitmap = null;
        File root = Environment.getExternalStorageDirectory();
        sdImageMainDirectory = new File(root + "/" + "LanlaRa");
        setContentView(R.layout.secureimageview);

        TouchImageView matrixView = (TouchImageView) findViewById(R.id.img);

        byte[] decrypted = Encryption.decryptBytes(FileUtils.convertFileToByteArray(new File(url)));
        try {
            // A decoding exception is only printed, so bitmap stays null and the view receives a
            // null image.
            bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        matrixView.setImageBitmap(bitmap);
        matrixView.setMaxZoom(4f);

    }

}
