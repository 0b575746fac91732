/*
 * Plain stand-in for the video-call signalling and media server (stubs/, not the real server), on
 * this machine only. It answers the call client's messages so that a call runs: the login gets the
 * ICE servers, the published stream gets an answer, a remote peer (the assessor) is offered, and
 * once the client answers it the recording starts (status 20); after the set recording time,
 * status 30 ends it. No media is relayed.
 */
package stubs.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SignallingServer extends WebSocketServer {

    /**
     * Both descriptions are fixed texts that ignore the client's own offer and carry no ICE
     * credentials, candidates or DTLS fingerprint, which WebRTC needs to connect. So no media
     * connection can form, whatever the client sends.
     */
    private static final String ANSWER_SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=recvonly\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=recvonly\r\n";
    private static final String OFFER_SDP = "v=0\r\no=- 2 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n";

    private final String mStunServer;
    private final int mRecordSeconds;
    private final AtomicInteger mNextFeed = new AtomicInteger(1001);
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();

    /**
     * A recording time of 0 keeps recording until the client leaves.
     */
    public SignallingServer(int port, String stunServer, int recordSeconds) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        mStunServer = stunServer;
        mRecordSeconds = recordSeconds;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(final WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if ("Kill".equals(json.optString("MessageType"))) {
                conn.close();
                return;
            }
            String id = json.optString("id");
            JSONObject payload = json.optJSONObject("payload");
            switch (json.optString("request")) {
                case "login":
                    // The login payload is never read, so any credentials in it are accepted; the
                    // reply lists only the single configured STUN address.
                    send(conn, new JSONObject().put("response", "login").put("id", id)
                            .put("payload", new JSONObject().put("iceServers", new JSONArray().put(new JSONObject().put("url", mStunServer)))));
                    break;
                case "open":
                    if (payload != null && payload.has("jsep")) {
                        // The client publishes its stream: answer it, then the assessor joins.
                        send(conn, new JSONObject().put("response", "open").put("id", id)
                                .put("payload", new JSONObject().put("jsep", new JSONObject().put("type", "answer").put("sdp", ANSWER_SDP))));
                        send(conn, new JSONObject().put("event", "feed").put("payload", new JSONObject().put("event", "new")
                                .put("feed", new JSONObject().put("feed", String.valueOf(mNextFeed.getAndIncrement())).put("medium", "sfuvideo"))));
                    } else {
                        send(conn, new JSONObject().put("response", "open").put("id", id)
                                .put("payload", new JSONObject().put("jsep", new JSONObject().put("type", "offer").put("sdp", OFFER_SDP))));
                    }
                    break;
                case "answer":
                    send(conn, new JSONObject().put("MessageType", "ServerStatus").put("Status", 20).put("Message", "Recording"));
                    if (mRecordSeconds > 0) {
                        mTimer.schedule(new Runnable() {
                            @Override
                            public void run() {
                                if (conn.isOpen())
                                    send(conn, statusComplete());
                            }
                        }, mRecordSeconds, TimeUnit.SECONDS);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            conn.close(1003, "Not JSON");
        }
    }

    private static JSONObject statusComplete() {
        try {
            return new JSONObject().put("MessageType", "ServerStatus").put("Status", 30).put("Message", "Recording complete");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket conn, JSONObject message) {
        conn.send(message.toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    public void shutdown() throws InterruptedException {
        mTimer.shutdownNow();
        stop();
    }
}
