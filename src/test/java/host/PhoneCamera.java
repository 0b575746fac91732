/*
 * Stands in for the phone camera under Robolectric: takePicture calls the shutter callback first
 * and then the JPEG callback, handing it bytes built by jpegFrame together with the Camera object
 * this shadow belongs to; the raw callback is never called, and a null callback is simply skipped.
 */
package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The phone's camera where Robolectric's gives no picture: a photo is a plain 1600x1200 JPEG frame.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {

    @RealObject
    private Camera camera;

    static byte[] jpegFrame(int width, int height) {
        // The image type has no alpha channel, which the JDK's JPEG writer requires; with alpha,
        // ImageIO.write can return false and write no bytes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x5D, 0x9C, 0xEC));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x2E, 0x7D, 0x32));
        // Green covers the bottom third: for a height of 1200 it starts at row 800 and is 400 rows
        // tall, ending at the last row.
        g.fillRect(0, height * 2 / 3, width, height / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // The write goes to an in-memory stream, and any IOException is rethrown unchecked so
            // callers need not declare it.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null)
            shutter.onShutter();
        if (jpeg != null)
            jpeg.onPictureTaken(jpegFrame(1600, 1200), camera);
    }
}
