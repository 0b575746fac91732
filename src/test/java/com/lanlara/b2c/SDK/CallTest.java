/*
 * Checks the call flow end to end through the phone driver that AppTest provides. Each test logs
 * in as CLM1001 and opens the call screen, either through the main screen's virtual visit or
 * through the call window. It then reads back the activity stack, toasts, shown views,
 * notifications and the log files found under servers.data. The two push tests send the same JSON
 * payload with and without a call on screen: the dialog appears only over a call, while a
 * notification is posted either way.
 */
package com.lanlara.b2c.SDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.widget.TextView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.AppTest;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC_Mini;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

import java.io.File;
import java.nio.file.Files;

import host.Phone;

public class CallTest extends AppTest {

    /**
     * Reads a log from the servers' data folder as text, or "" when that log has not been written
     * yet, so a missing file fails the contains checks instead of throwing.
     */
    private String log(String name) throws Exception {
        File log = new File(servers.data, name);
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    @Test
    public void virtualVisitRunsACallOnTheServer() throws Exception {
        logIn("CLM1001", "1234");
        phone.call();

        assertTrue(phone.top() instanceof Activity_WebRTC_Mini);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, phone.top().getRequestedOrientation());
        // The log contents are the assertion message, so a failure prints what was recorded.
        assertTrue(log("calls.log"), log("calls.log").contains("CLM1001"));
        // Splitting on the class name yields one more piece than there are occurrences, so 3 means
        // the printed screen names SurfaceViewRenderer twice, and 4 after the rejoin below means
        // three times.
        assertTrue(phone.screen().split("SurfaceViewRenderer").length == 3);
        assertEquals("Recorder Started..", phone.toast());
        assertTrue(phone.shows("Recording"));

        // A location fix during the call must reach the location log tagged with the claim and
        // carrying both coordinates as given.
        phone.fix(51.5, -0.12);
        assertTrue(log("locations.log"), log("locations.log").contains("p6=CLM1001") && log("locations.log").contains("lt=51.5 ln=-0.12"));

        // Hands the call activity a new remote stream with one video track under peer 1001;
        // settling lets the UI work it posts run before the screen is printed again.
        MediaStream rejoined = new MediaStream("rejoined");
        rejoined.addTrack(new VideoTrack("rejoinedv0"));
        ((Activity_WebRTC_Mini) phone.top()).addRemotePeer(rejoined, "1001");
        phone.settle(0);
        assertTrue(phone.screen().split("SurfaceViewRenderer").length == 4);
    }

    @Test
    public void callWindowEndsWhenTheRecordingEnds() throws Exception {
        // The servers are replaced before logging in, so the login and the call window both run
        // against the new instance.
        servers.stop();
        servers = new host.Servers(1);
        logIn("CLM1001", "1234");
        phone.mini();
        assertTrue(phone.top() instanceof Activity_WebRTC_Mini);

        // Real time passes here rather than the simulated clock, so background threads can finish;
        // settle then runs what they posted to the main looper.
        Thread.sleep(1500);
        phone.settle(0);
        assertEquals("Recorder status : Recording complete", phone.toast());
        assertTrue(phone.top() instanceof Activity_B2C);
    }

    @Test
    public void callThatCannotStartSaysSoAndCloses() throws Exception {
        logIn("CLM1001", "1234");
        // Stopping the servers after login but before the call makes the call fail to start, so
        // the call activity finishes and the B2C screen is back on top.
        servers.stop();
        phone.call();

        assertTrue(phone.top() instanceof Activity_B2C);
        assertTrue(phone.lastFinished() instanceof Activity_WebRTC_Mini);
        // lastFinished keeps the closed call activity, so its window's text can still be read
        // after it has left the stack.
        assertTrue(phone.texts(phone.lastFinished().getWindow().getDecorView()).contains("Call Failed Please try again"));
        assertEquals("Check internet connection.", phone.toast());
    }

    @Test
    public void pushMessageShowsOnTheCallAndAsNotification() throws Exception {
        logIn("CLM1001", "1234");
        phone.call();
        // Push data is a flat JSON object whose keys become the message's data entries.
        phone.push("{\"message\": \"Ready\"}");

        assertEquals("Ready", ((TextView) Phone.openDialog().findViewById(android.R.id.message)).getText().toString());
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Ready For Call", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushWithoutACallOnlyNotifies() throws Exception {
        logIn("CLM1001", "1234");
        phone.push("{\"message\": \"Ready\"}");

        // Without a call on top no dialog opens, and exactly one notification is posted.
        assertNull(Phone.openDialog());
        assertEquals(1, shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}
