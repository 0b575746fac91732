package host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's recorder where Robolectric's writes no file: stopping writes a recorded file of
 * 250 000 bytes (an MP4 file type box and then filler) to the output path.
 */
@Implements(MediaRecorder.class)
public class PhoneRecorder extends ShadowMediaRecorder {

    static final int RECORDING_SIZE = 250000;

    private String path;

    @Implementation
    @Override
    protected void setOutputFile(String path) {
        this.path = path;
        super.setOutputFile(path);
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] data = new byte[RECORDING_SIZE];
        byte[] header = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        System.arraycopy(header, 0, data, 0, header.length);
        for (int i = header.length; i < data.length; i++)
            data[i] = (byte) (i * 31 + 7);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
