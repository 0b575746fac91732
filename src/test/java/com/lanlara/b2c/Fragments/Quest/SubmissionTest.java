/*
 * Tests for sending the questionnaire and uploading media to the local test servers, plus direct
 * tests of VRAFUploader. The screen tests complete the questionnaire, open the Submit screen and
 * hold Submit. They then check the JSON answers or uploaded files that the server wrote under
 * servers.data, the toast shown, and the stored quest and media state. The uploader tests call
 * VRAFUploader themselves, sometimes through losingChunk, a loopback relay that fails one chunk
 * upload once so the retry path is exercised.
 */
package com.lanlara.b2c.Fragments.Quest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import com.lanlara.b2c.AppTest;
import com.lanlara.b2c.Capture.upload.VRAFUploader;
import com.lanlara.b2c.Database.Db_Connector;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SubmissionTest extends AppTest {

    /**
     * Answers every required element, the damage photos with a media row for the element.
     */
    private void completeQuestionnaire() {
        answer("IncidentDate", "20261201", "DamageType", "2", "Description", "Pipe burst", "PoliceInformed", "Y", "Rooms", "K", "Confirm", "1");
        photographDamage();
    }

    /**
     * The claims server behind a link that loses the first upload of the chunk with the index.
     */
    private HttpServer losingChunk(int chunk) throws Exception {
        // Port 0 lets the system pick a free loopback port; callers read it back from
        // getAddress().getPort().
        HttpServer link = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-element array, because the handler lambda may only capture effectively final
        // variables yet must remember that it has already dropped a chunk.
        boolean[] lost = {false};
        link.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so the binary multipart body can be searched
            // as text with offsets that match byte positions.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int index = text.indexOf("name=\"in\"");
            // The multipart part named "in" carries the chunk index; its value starts 4 characters
            // after the first blank line ("\r\n\r\n") that follows the name. Only the first
            // request whose value is the given index followed by CRLF is failed.
            if (!lost[0] && index >= 0 && text.startsWith(chunk + "\r\n", text.indexOf("\r\n\r\n", index) + 4)) {
                lost[0] = true;
                // A 500 with length -1 sends no response body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            // All other requests are forwarded unchanged to the real test server (same method,
            // path, query, content type and body), and its status and body are relayed back.
            HttpURLConnection server = (HttpURLConnection) new URL("http://" + servers.address() + exchange.getRequestURI()).openConnection();
            server.setRequestMethod(exchange.getRequestMethod());
            server.setDoOutput(true);
            server.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            server.getOutputStream().write(body);
            byte[] reply = server.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(server.getResponseCode(), reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        link.start();
        return link;
    }

    /**
     * Uploads the file as the claim's service user with the password; "success" or the failure.
     */
    private String upload(String password, File file, String name) throws Exception {
        return upload("http://" + servers.address(), password, file, name);
    }

    private String upload(String server, String password, File file, String name) throws Exception {
        // A one-element array so the anonymous listener can hand its result back to this method.
        final String[] outcome = new String[1];
        VRAFUploader uploader = new VRAFUploader(server);
        uploader.setListener(new VRAFUploader.VRAFUploaderListener() {
            public void onUploadProgress(float progress, String timeRemaining, int lastCompleteChunk, String videoCode) { }
            public void onUploadSuccess() { outcome[0] = "success"; }
            public void onUploadFail(String msg) { outcome[0] = msg; }
            public void onUploadCancelled() { }
            public void onUploadResetUpload() { }
        });
        // The query string names the claim and the file name the server stores the upload under.
        uploader.uploadFile("svc_clm1001", password, file.getPath(), "c=CLM1001&fn=" + name, null, VRAFUploader.DEFAULT_CHUNK_SIZE, -1);
        // Polls the simulated main looper up to 100 times. If neither the success nor the fail
        // callback runs by then, null is returned.
        for (int i = 0; i < 100 && outcome[0] == null; i++)
            phone.settle(0);
        return outcome[0];
    }

    /**
     * Reads quest_status of the first quest row for CLM1001, closing both the cursor and the
     * connection. The tests expect 0 before submission and 1 after it.
     */
    private int questStatus() {
        Db_Connector db = db();
        Cursor quest = db.getQuest("CLM1001");
        quest.moveToFirst();
        int status = quest.getInt(quest.getColumnIndex("quest_status"));
        quest.close();
        db.close();
        return status;
    }

    @Test
    public void submitSendsTheAnswersAndLocksTheQuestionnaire() throws Exception {
        logIn("CLM1001", "1234");
        completeQuestionnaire();
        phone.tap("Your Details");
        phone.tap("Submit");

        assertTrue(phone.shows("Home Claim Questionnaire"));
        assertTrue(phone.shows("Back"));
        assertEquals("1 Questionnaire selected", ((TextView) phone.find("txtQuestionnairesSelected")).getText().toString());
        // Submit only fires on a hold, not on a tap.
        phone.hold("Submit (Hold)");

        assertEquals("Questionnaire Submission Complete.", phone.toast());
        // The server saves the answers as a JSON array of Element/Value objects in a file named
        // after the claim and quest id.
        JSONArray answers = new JSONArray(new String(Files.readAllBytes(new File(servers.data, "submissions/CLM1001-Q-HOME-1.json").toPath())));
        List<String> given = new ArrayList<>();
        for (int i = 0; i < answers.length(); i++)
            given.add(answers.getJSONObject(i).getString("Element") + "=" + answers.getJSONObject(i).optString("Value"));
        // The whole list is the failure message, so a mismatch shows every pair that was sent.
        assertTrue(given.toString(), given.contains("Description=Pipe burst") && given.contains("Surname=Smith") && given.contains("DamageType=2"));
        assertEquals(1, questStatus());

        phone.tap("Back");
        // Either form of the label is accepted: split over two lines, or as one quoted entry in
        // the screen dump.
        assertTrue(phone.shows("Submission\nComplete") || phone.screen().contains("\"Submission Complete\""));
        // After submission the answer fields are disabled.
        phone.tap("The Incident");
        assertFalse(phone.find("What happened?>EditText").isEnabled());
    }

    @Test
    public void logoBackReturnsToTheQuestionnaireUnsent() throws Exception {
        logIn("CLM1001", "1234");
        completeQuestionnaire();
        phone.tap("Your Details");
        phone.tap("Submit");
        // Tapping Upload here deselects the questionnaire. Holding Submit with nothing selected
        // shows a toast, and the quest status stays 0.
        phone.tap("Upload");
        assertEquals("No Questionnaires selected", ((TextView) phone.find("txtQuestionnairesSelected")).getText().toString());
        phone.hold("Submit (Hold)");
        assertEquals("No Forms or Case Media selected.", phone.toast());

        phone.tap("Back");
        assertTrue(phone.shows("The Incident"));
        assertEquals(0, questStatus());
    }

    @Test
    public void libraryUploadsTickedMediaWholeInChunks() throws Exception {
        logIn("CLM1001", "1234");
        takePhoto();
        recordVideo();
        phone.tap("Send");
        phone.tap("Upload");
        // The second Upload button ticks the video, so both the photo and the video are selected.
        phone.tap("Upload@2");
        assertEquals("2 Media items and bookmarks selected", ((TextView) phone.find("txtMediaSelected")).getText().toString());

        phone.hold("Submit (Hold)");

        // Every stored photo and video file must reach the server byte for byte under
        // uploads/CLM1001 with the same name.
        for (File original : MEDIA.listFiles((dir, name) -> name.endsWith(".yrfcip") || name.endsWith(".yrfdiv"))) {
            File uploaded = new File(servers.data, "uploads/CLM1001/" + original.getName());
            assertArrayEquals(original.getName(), Files.readAllBytes(original.toPath()), Files.readAllBytes(uploaded.toPath()));
        }
        assertEquals("No Media items selected", ((TextView) phone.find("txtMediaSelected")).getText().toString());
        assertEquals(1, db().getMediaWithoutBookmarks("CLM1001").get(0).getUploadState());
    }

    @Test
    public void uploadWithoutServerIsANetworkError() throws Exception {
        logIn("CLM1001", "1234");
        takePhoto();
        phone.tap("Send");
        phone.tap("Upload");
        // With the servers stopped, the upload fails with a network toast, but the item stays
        // selected for a later try.
        servers.stop();
        phone.hold("Submit (Hold)");

        assertEquals("Network Error. Please check connection.", phone.toast());
        assertTrue(db().getMediaWithoutBookmarks("CLM1001").get(0).getUploadSelected());
    }

    @Test
    public void removeHoldDeletesTheItem() throws Exception {
        logIn("CLM1001", "1234");
        takePhoto();
        phone.tap("Send");
        // REMOVE deletes both the media row and every file in the media folder.
        phone.hold("REMOVE (Hold)");

        assertEquals(0, db().getMediaWithoutBookmarks("CLM1001").size());
        assertEquals(0, MEDIA.listFiles(File::isFile).length);
        assertEquals("No Media items found", ((TextView) phone.find("txtMediaSelected")).getText().toString());
    }

    @Test
    public void fileOfWholeChunksIsJoinedWholeWhenItsLastChunkIsLostOnce() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two.yrfdiv");
        // Exactly two full chunks, so the file ends on a chunk boundary. The repeating i % 251
        // pattern makes zeroed or truncated data fail the byte comparison.
        byte[] data = new byte[2 * VRAFUploader.DEFAULT_CHUNK_SIZE];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i % 251);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The relay fails the first upload whose "in" field is 1. The uploader must retry that
        // chunk for the outcome to be "success" and the joined file to equal data.
        HttpServer link = losingChunk(1);
        String outcome = upload("http://localhost:" + link.getAddress().getPort(), "Kx71&pass", file, "two.yrfdiv");
        link.stop(0);

        assertEquals("success", outcome);
        assertArrayEquals(data, Files.readAllBytes(new File(servers.data, "uploads/CLM1001/two.yrfdiv").toPath()));
    }

    @Test
    public void wrongServicePasswordFailsTheUpload() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one.yrfcip");
        Files.write(file.toPath(), new byte[10]);
        // Only the password differs from the working uploads. The failure message is reported
        // through onUploadFail, and the server writes no file.
        String outcome = upload("wrong", file, "one.yrfcip");

        assertEquals("Invalid username or password", outcome);
        assertFalse(new File(servers.data, "uploads/CLM1001/one.yrfcip").exists());
    }
}
