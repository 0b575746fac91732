/*
 * Runs a WebRTC media session for one stream id over a WebSocket signalling connection, and
 * handles two message formats: request/response messages (login, open, answer, trickle) and
 * MessageType messages (Route, Joined, Left, ServerStatus and others). The constructor fills the
 * command table and the constraints, then connects. onConnect sends login, and the login response
 * collects ICE servers and calls sendOpen, which builds the own Peer and starts its offer. Each
 * Peer observes both its SDP and its connection events, so created descriptions and gathered
 * candidates flow back into sendMessage, sendAnswer and the trickle senders, while open responses
 * and feed events reach peers through peersWithIds and mPeers. Slots in mEndPoints track remote
 * peers, and setCamera must have run before any Peer is built, because the Peer constructor waits
 * for a local video track.
 */
package com.lanlara.b2c.SDK.WebRTC;

import static android.content.ContentValues.TAG;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.SDK.Util.GetVersionInfo;
import com.lanlara.b2c.SDK.WebRTC.util.LooperExecutor;
import com.lanlara.sdk.WebRTC.android_websockets.WebSocketClient;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaConstraints.KeyValuePair;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.IceServer;
import org.webrtc.PeerConnection.Observer;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescription.Type;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoCapturerAndroid.Capture_Recording_State_Interface;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements the capturer's recording-state callback, which it only logs. The shared state below
 * is read and written from WebSocket listener callbacks, from Peer observer callbacks and from
 * tasks posted to mExecutor.
 */
public class WebRTC_Client implements Capture_Recording_State_Interface
{
    /**
     * Handler.postDelayed reads this value as milliseconds, so the timeout runnable fires 15000 ms
     * after startTimerWorker posts it.
     */
    private static final int    SOCKET_TIMEOUT_SECONDS = 15000;
    private static final boolean SOCKET_TIMEOUT_ENABLED =false;
    private PeerConnectionFactory   mPeerConFactory;
    /**
     * Keyed by peer id: mStreamID for the own stream, a feed id for a remote feed, or the Origin
     * of a Route message. A concurrent map, because executor tasks and socket callbacks both
     * iterate it and change it.
     */
    private Map<String, Peer>       mPeers = new ConcurrentHashMap<String, Peer>();
    /**
     * Maps the "type" of a Route message to the step that handles it. The constructor fills it
     * with exactly four keys: init, offer, answer and candidate.
     */
    private HashMap<String, Command>mCommandMap;
    private WebSocketClient         mWebSocketClient;
    /**
     * Appended to by the login response and by ServerSettings, and never cleared or de-duplicated.
     * Each new PeerConnection gets the list as it stands at that moment, so servers added later do
     * not reach peers that already exist.
     */
    private LinkedList<IceServer>   mIceServers = new LinkedList<IceServer>();
    private MediaConstraints        mMediaConstraints = new MediaConstraints();
    private LooperExecutor          mExecutor;
    private int                     mMaxPeers;
    /**
     * Entry i is true while slot i is held by a remote peer. findEndPoint returns the lowest free
     * index, or mMaxPeers when every slot is taken. The own stream uses endpoint 50 and holds no
     * entry here.
     */
    private boolean[]               mEndPoints;
    private RTCListener             mListener;
    private MediaStream             mLocalMediaStream;
    private VideoSource             mVideoSource;
    private VideoCapturerAndroid    mVideoCapturerAndroid;
    private AudioTrack              mCamAudioTrack;
    private VideoTrack              mCamVideoTrack;
    private AudioSource             mAudioSource;
    private String                  mCameraFacing;

    private Context                 mContext;
    private String                  mHost;
    private  String                 mJanusServer;
    private boolean                 mFlashActive;
    private boolean                 mLocalRecordingEnabled;
    private  boolean                mRTJanus;
    private  String                 mStreamID;
    private  String                 mServerPeerID;
    private boolean                 mSocketOpen;
    private boolean                 mRecordingStarted;
    private  Handler                mTimeoutHandler;
    private Runnable                mTimeoutRunnable;
    /**
     * Makes the ServerStatus 10 handler call getPeers only once per client.
     */
    private boolean                 mCalledGetPeers;
    /**
     * Set after the first created description has been sent as an open request. Until then,
     * Peer.onCreateSuccess takes the first-offer path and the login response still collects ICE
     * servers and calls sendOpen.
     */
    private boolean                 mCalledOpen;
    private  int                    mZoomValue;
    private  String                 mOrigin;
    private RequestQueue            mPriorityQueue;

    /**
     * Maps the id of each outgoing open request to the peer id it is for, so the matching open
     * response can find its Peer. It is created by the first open request.
     */
    Map<String, String> peersWithIds;
    /**
     * Callbacks to the app. They are invoked from the socket listener, from tasks on mExecutor and
     * from Peer observer methods, so they can arrive on more than one thread.
     */
    public interface RTCListener
    {
        void onSocketOpenSuccess();
        void onSocketOpenFail();
        void onSocketClose();
        void onLocalStream(MediaStream localStream);
        void onAddRemoteStream(MediaStream remoteStream, int endPoint,String name);
        void onRemoveRemoteStream(MediaStream remoteStream, int endPoint,String name);
        void onRemoveLocalStream(MediaStream localStream);
        void flash(boolean state);
        void tap(double x,double y);
        void onServerStatusChange(int status, String message);
        void onNewInfo(String info);
        void onNewPeerDisplayInfo(String peerType,String peerId);
        void recordingComplete(String fileName);
        void onRecordTimeoutForceDisconnect();
    }

    /**
     * One signalling step for a peer. The peer must already be in mPeers: for an unknown id,
     * mPeers.get returns null and dereferencing it throws.
     */
    private interface Command {void execute(String peerId, JSONObject payload)throws JSONException;}

    private class CreateOfferCommand implements Command
    {
        public void execute(String peerId, JSONObject payload) throws JSONException
        {
            Peer peer = mPeers.get(peerId);
            // The Peer is the SdpObserver, so the created offer comes back through
            // Peer.onCreateSuccess, which sends it.
            peer.mPeerConnection.createOffer(peer, mMediaConstraints);
        }
    }

    private class CreateAnswerCommand implements Command
    {
        public void execute(String peerId, JSONObject payload) throws JSONException
        {
            Peer peer = mPeers.get(peerId);
            // The payload's "type" is read in canonical form; for example, "offer" becomes
            // Type.OFFER, and "sdp" supplies the description text.
            SessionDescription sdp = new SessionDescription(Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp"));
            peer.mPeerConnection.setRemoteDescription(peer, sdp);
            // The answer is created only after setRemoteDescription has been issued with the
            // remote offer. It arrives in Peer.onCreateSuccess.
            peer.mPeerConnection.createAnswer(peer, mMediaConstraints);
        }
    }

    private class SetRemoteSDPCommand implements Command
    {

        public void execute(String peerId, JSONObject payload) throws JSONException
        {
            Peer             peer = mPeers.get(peerId);
            SessionDescription sdp = new SessionDescription(Type.fromCanonicalForm(payload.getString("type")), payload.getString("sdp"));
            peer.mPeerConnection.setRemoteDescription(peer, sdp);
        }
    }

    private class AddIceCandidateCommand implements Command
    {
        public void execute(String              peerId, JSONObject payload) throws JSONException
        {
            PeerConnection pc = mPeers.get(peerId).mPeerConnection;
            // A candidate that arrives before any remote description is dropped, not queued, so
            // the remote SDP has to reach this peer first.
            if (pc.getRemoteDescription() != null)
            {
                // The payload fields id, label and candidate fill IceCandidate's sdpMid,
                // sdpMLineIndex and sdp, in that order.
                IceCandidate candidate = new IceCandidate(payload.getString("id"), payload.getInt("label"), payload.getString("candidate"));
                pc.addIceCandidate(candidate);
            }
        }
    }

    /**
     * maxPeerCount sizes the slot array. With 0, findEndPoint returns 0, which equals mMaxPeers,
     * so no remote peer is ever added. The socket is opened last, so the callbacks see the
     * listener, the command table and the constraints already set.
     */
    public WebRTC_Client(RTCListener     listener, URI                serverURI, int                  maxPeerCount, boolean              mFlashActive, boolean              mLocalRecordingEnabled, String STREAMID, Context mContext, String mHost, String JanusHost)
    {
        this.mContext = mContext;
        this.mFlashActive = mFlashActive;
        this.mLocalRecordingEnabled = mLocalRecordingEnabled;
        this.mStreamID = STREAMID;
        this.mRecordingStarted=false;
        this.mCalledGetPeers = false;
        this.mCalledOpen = false;
        this.mSocketOpen = false;

        mListener = listener;
        // The factory builds every PeerConnection, source and track. The onDisconnect task
        // disposes it and sets it to null.
        mPeerConFactory = new PeerConnectionFactory();
        mPeers.clear();
        mCommandMap = new HashMap<String, WebRTC_Client.Command>();
        this.mHost = mHost;
        this.mJanusServer=JanusHost;

        mExecutor = new LooperExecutor();
        // Started before connect, because onDisconnect and closeSocket post their work to this
        // executor.
        mExecutor.requestStart();

        mMaxPeers = maxPeerCount;
        mEndPoints = new boolean[maxPeerCount];
        mCommandMap.put("init", new CreateOfferCommand());
        mCommandMap.put("offer", new CreateAnswerCommand());
        mCommandMap.put("answer", new SetRemoteSDPCommand());
        mCommandMap.put("candidate", new AddIceCandidateCommand());
        mListener.onNewInfo("Uri : " + serverURI.toString());
        // These constraints go to every createOffer and createAnswer issued by the commands, by
        // sendOpen and by the open-response handler.
        mMediaConstraints.mandatory.add(new     KeyValuePair("OfferToReceiveAudio", "true"));
        mMediaConstraints.mandatory.add(new     KeyValuePair("OfferToReceiveVideo", "true"));
        mMediaConstraints.optional.add(new      KeyValuePair("voiceActivityDetection", "true"));

        mMediaConstraints.optional.add(new      KeyValuePair("googNoiseSuppression", "true"));
        mMediaConstraints.optional.add(new      KeyValuePair("googEchoCancellation", "true"));
        mMediaConstraints.optional.add(new      KeyValuePair("googTypingNoiseDetection", "true"));
        mMediaConstraints.optional.add(new      KeyValuePair("googAutoGainControl", "true"));
        mMediaConstraints.optional.add(new      KeyValuePair("googHighpassFilter", "true"));
        connect(serverURI);
    }

    public void connect(URI serverURI)
    {
        // The socket client calls back into this listener, and every path through the signalling
        // flow starts from one of these methods.
        WebSocketClient.Listener listener = new WebSocketClient.Listener()
        {
            // Reassigned on each open response and kept between messages. Only the current message
            // reads it.
            JSONObject jsep;
            public void onConnect()
            {
                Log.d(TAG, "Connected!");
                mSocketOpen = true;
                mListener.onSocketOpenSuccess();
                // The login request goes out as soon as the socket opens; everything else follows
                // from its response.
                sendLogin();

            }
            @Override
            public void onMessage(String message)
            {
                Log.d(TAG, String.format("Got string message! %s", message));

                try {
                    mListener.onNewInfo("Received JSON :" + message);
                    JSONObject json = new JSONObject(message);
                    if(json.optString("response").startsWith("login"))
                    {
                        // Every login response posts priority 2 over HTTP, whether or not an offer
                        // has already been sent.
                        setPriorities(2);
                        if (!mCalledOpen)
                        {
                        JSONObject payload = json.getJSONObject("payload");
                        JSONArray iceArray = payload.getJSONArray("iceServers");
                        for (int idx = 0; idx < iceArray.length(); idx++)
                        {
                            JSONObject jo = iceArray.getJSONObject(idx);
                            String iceServerURL = jo.getString("url");
                            // ICE servers from the login payload carry empty username and password
                            // strings, unlike those from ServerSettings.
                            mIceServers.add(new IceServer(iceServerURL, "", ""));
                        }
                            // Builds the own peer at endpoint 50 and starts its offer. That offer
                            // becomes the first open request in onCreateSuccess.
                            sendOpen();
                        }
                    }

                    if(json.optString("response").startsWith("answer"))
                    {
                        Log.i("asdasd","asdasd");
                    }

                    // The response id is looked up in peersWithIds. For the own stream the jsep is
                    // the answer to our offer, so it is only set. For a remote feed it is the
                    // server's offer, so an answer is created and then sent from onCreateSuccess.
                    // An error reply carries no jsep, and an id sent with no open request has no
                    // peer: such a response is passed over.
                    if(json.optString("response").startsWith("open"))
                    {
                        String id = json.optString("id");
                        String cid = peersWithIds == null ? null : peersWithIds.get(id);
                        Peer peer = cid == null ? null : mPeers.get(cid);
                        JSONObject jsepresp = json.optJSONObject("payload");
                        jsep = jsepresp == null ? null : jsepresp.optJSONObject("jsep");
                        if (peer != null && jsep != null)
                        {
                        // The type is read with optString, but the sdp is read with getString, so
                        // a jsep without "sdp" throws a JSONException, which the catch below
                        // handles.
                        SessionDescription sdpresponse =  new SessionDescription(Type.fromCanonicalForm(jsep.optString("type")), jsep.getString("sdp"));

                        if(cid.equals(mStreamID))
                           {
                            peer.mPeerConnection.setRemoteDescription(peer, sdpresponse);
                           } else {
                            peer.mPeerConnection.setRemoteDescription(peer, sdpresponse);
                            peer.mPeerConnection.createAnswer(peer, mMediaConstraints);
                        }
                        }
                    }

                    if(json.optString("event").startsWith("webrtc")){Log.i("asdasd", "asdasd");}
                    if(json.optString("event").startsWith("recording")){Log.i("asdasd", "asdasd");}
                    if(json.optString("event").startsWith("destroyed")){mListener.onServerStatusChange(5709,"stop");}

                    // A new-feed event takes the next free slot and asks for that feed. When all
                    // slots are taken, the event is ignored.
                    if(json.optString("event").startsWith("feed"))
                    {
                        JSONObject pl = json.optJSONObject("payload");
                        if(pl.optString("event").startsWith("new"))
                        {
                            JSONObject feed = json.optJSONObject("payload").optJSONObject("feed");
                            String feedId = feed.optString("feed");
                            String feedMedium = feed.optString("medium");
                            int endPointId = findEndPoint();
                            // Example: with mMaxPeers 3 and slots 0 and 1 in use, findEndPoint
                            // returns 2 and the feed is added. With all three in use, it returns 3
                            // and nothing is sent.
                            if (endPointId != mMaxPeers)
                            {
                                // The peer is added before the open request goes out, so the open
                                // response can find it in mPeers through peersWithIds.
                                addPeer(feedId, endPointId);
                                sendOpen(feedId,feedMedium);
                            }
                        }
                    }

                    // When "event" is an object, it carries a remote control request. Each handled
                    // kind returns at once, so the MessageType switch below is skipped for it.
                    if (json.optJSONObject("event") != null)
                    {
                        if(json.optJSONObject("event").optString("request").equals("Flash"))
                        {
                            JSONObject pl = json.optJSONObject("event").optJSONObject("payload");
                            JSONObject msg = pl.optJSONObject("Message");
                            boolean state = msg.optBoolean("flash");
                            mListener.flash(state);
                            return;
                        }else if(json.optJSONObject("event").optString("request").equals("Zoom"))
                        {
                            JSONObject pl = json.optJSONObject("event").optJSONObject("payload");
                            JSONObject msg = pl.optJSONObject("Message");
                            boolean state = msg.optBoolean("zoom");
                            // Uses the capturer created by setCamera and stores the zoom value it
                            // returns.
                            mZoomValue = mVideoCapturerAndroid.zoom(state);
                            return;
                        }else if(json.optJSONObject("event").optString("request").equals("ScreenShare"))
                        {
                            JSONObject pl = json.optJSONObject("event").optJSONObject("payload");
                            boolean enabled = pl.optBoolean("sharing");
                            if(enabled)
                            {
                                // Sharing on posts priority 9; sharing off posts 2, the same value
                                // the login response posts.
                                setPriorities(9);
                            }else
                            {
                                setPriorities(2);
                            }
                            return;
                        }else if(json.optJSONObject("event").optString("request").equals("Tap"))
                        {
                            JSONObject pl = json.optJSONObject("event").optJSONObject("payload");
                            JSONObject msg = pl.optJSONObject("Message");
                            // optDouble yields NaN for a missing x or y, and that NaN is passed to
                            // tap unchanged.
                            Double width = msg.optDouble("x");
                            Double height = msg.optDouble("y");
                            mListener.tap(width, height);
                            return;
                        }
                    }

                    // optString returns an empty string when MessageType is missing. No case
                    // matches an empty string, so messages in the other format fall through the
                    // switch without error.
                    String messageResponse=json.optString("MessageType");

                    switch (messageResponse)
                    {
                        case ("Response"):
                        {
                            // Acts only when canUseJanus is true. Each listed entry sets mOrigin
                            // to its ClientId, then builds the own peer at endpoint 50 and runs
                            // init on it, which starts an offer.
                            if(GetVersionInfo.canUseJanus(mContext))
                            {
                                JSONArray peers = json.optJSONArray("Peers");
                                for (int i = 0; i < peers.length(); i++)
                                {
                                    JSONObject item = (JSONObject) peers.get(i);
                                    String clientRole = item.getString("PeerType");
                                    String clientID = item.getString("ClientId");
                                    mOrigin = clientID;
                                    addPeer(mStreamID, 50);
                                    mCommandMap.get("init").execute(mStreamID, json);
                                }
                            }
                            break;
                        }
                        // The Message field is itself a JSON string, parsed a second time, and its
                        // "type" chooses the command. An origin not yet in mPeers first gets a
                        // slot; when no slot is free, the message is dropped.
                        case ("Route"):
                        {
                            String payload = json.getString("Message");
                            JSONObject compatible = new JSONObject(payload);
                            String messageType = compatible.getString("type");
                            // An empty type selects no command, so the message is ignored.
                            if (messageType != null && messageType.length() > 0)
                            {
                                String origin = json.getString("Origin");
                                if (!mPeers.containsKey(origin))
                                {
                                    int endPoint = findEndPoint();
                                    if (endPoint != mMaxPeers)
                                    {addPeer(origin, endPoint);
                                            mCommandMap.get(messageType).execute(origin, compatible);}
                                } else
                                {
                                    mCommandMap.get(messageType).execute(origin, compatible);
                                }
                            }
                            break;
                        }
                        case ("Joined"):
                        {
                            String peerType = json.getString("PeerType");
                            String peerId = json.getString("PeerId");
                            if (peerType != null)
                            {
                                // A SERVER peer, matched without regard to case, is only
                                // remembered. onAddStream and onRemoveStream read mServerPeerID to
                                // keep that peer's streams from the listener.
                                if (peerType.toUpperCase().equals("SERVER"))
                                {
                                    mServerPeerID = peerId;
                                } else
                                {
                                    mListener.onNewInfo("MessageType : Joined");
                                    mListener.onNewPeerDisplayInfo(peerType, peerId);
                                }
                            }
                            break;
                        }
                        case ("Left"):
                        {
                            String peerType = json.getString("PeerType");
                            String peerId = json.getString("PeerId");
                            // The peer must be in mPeers, because its stream and endpoint are read
                            // before removePeer runs.
                            Peer peerToDispose = mPeers.get(peerId);
                            mListener.onRemoveRemoteStream(peerToDispose.mMediaStream, peerToDispose.getEndPoint(),peerId);
                            removePeer(peerId);
                            break;
                        }
                        case ("ServerStatus"):
                        {
                            int status = json.getInt("Status");
                            String statusMessage = "";
                            if (json.has("Message"))
                            {
                                statusMessage = json.getString("Message");
                            }
                            // The listener hears every status before the cases below act on it.
                            mListener.onServerStatusChange(status, statusMessage);
                            switch (status)
                            {
                                case 10:
                                {
                                    // Status 10 triggers getPeers only the first time; later 10s
                                    // only reach the listener.
                                    if (!mCalledGetPeers)
                                    {
                                        mCalledGetPeers = true;
                                        getPeers();
                                    }
                                    break;
                                }
                                case 20:
                                {
                                    // Status 20 sets the flag that recordingStarted returns.
                                    mRecordingStarted = true;
                                    break;
                                }
                                case 30:
                                {
                                    if (mRecordingStarted){}
                                    break;
                                }
                            }
                            break;
                        }
                        case ("ServerSettings"):
                        {
                            JSONObject settings = json.getJSONObject("Settings");
                            JSONArray iceServers = settings.getJSONArray("IceServers");
                            if (iceServers != null)
                            {
                                for (int i = 0; i < iceServers.length(); i++)
                                {
                                    JSONObject jo = iceServers.getJSONObject(i);
                                    String iceServerURL = jo.getString("url");
                                    // Missing credentials default to empty strings, the same as
                                    // the servers from the login response.
                                    String username = jo.optString("username", "");
                                    String password = jo.optString("password", "");
                                    mIceServers.add(new IceServer(iceServerURL, username, password));
                                }
                            }
                            break;
                        }
                        case ("Flash"):
                        {
                            if (json.has("Message"))
                            {
                                String flashMessage = json.optString("Message");
                                // Here Message is a JSON string, not an object, so it is parsed
                                // again. A missing "flash" reads as false through optBoolean.
                                JSONObject jsonFromServer = new JSONObject(flashMessage);
                                boolean isFlash = jsonFromServer.optBoolean("flash");
                                mListener.flash(isFlash);
                            }
                            break;
                        }
                        case ("Zoom"):
                        {
                            if (json.has("Message"))
                            {
                                String zoomMessage = json.getString("Message");
                                JSONObject jsonFromServer = new JSONObject(zoomMessage);
                                boolean isZoomIn = jsonFromServer.optBoolean("zoom");
                                // A missing "zoom" reads as false, so the capturer is asked to
                                // zoom out, and the value it returns is stored.
                                mZoomValue = mVideoCapturerAndroid.zoom(isZoomIn);
                            }
                            break;
                        }
                        case ("Tap"):
                        {
                            if (json.has("Message"))
                            {
                                String tapMessage = json.optString("Message");
                                JSONObject jsonFromServer = new JSONObject(tapMessage);
                                // As with the event form above, a missing x or y reaches tap as
                                // NaN.
                                Double x = jsonFromServer.optDouble("x");
                                Double y = jsonFromServer.optDouble("y");
                                mListener.tap(x, y);
                            }
                            break;
                        }
                    }
                } catch (JSONException e)
                {
                    // Any malformed or incomplete message clears mSocketOpen. getPeers,
                    // closeSocket and the timeout runnable check this flag before they use the
                    // socket.
                    mSocketOpen = false;
                    mListener.onNewInfo("JSON Exception :" + e.toString());
                    e.printStackTrace();
                }
            }
            @Override
            public void onMessage(byte[] data) {Log.d("asdasdasd", "GOT DATA");}
            @Override
            public void onDisconnect(int code, String reason)
            {
                // Teardown runs as one task on the executor. Peers are closed first, then the
                // local tracks, the capturer and the sources, and the factory that made them is
                // disposed after them.
                mExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Every peer connection is closed and disposed, but the map itself is not
                        // cleared.
                        for (Entry<String, Peer> entry : mPeers.entrySet()) {entry.getValue().cleanUp();}
                        // The listener receives the stream before its tracks are removed and the
                        // field is set to null.
                        mListener.onRemoveLocalStream(mLocalMediaStream);
                        if (mLocalMediaStream != null)
                        {
                            if (mCamVideoTrack != null)
                            {
                                mLocalMediaStream.removeTrack(mCamVideoTrack);
                                mCamVideoTrack = null;
                            }
                            if (mCamAudioTrack != null)
                            {
                                mLocalMediaStream.removeTrack(mCamAudioTrack);
                                mCamAudioTrack = null;
                            }
                            mLocalMediaStream = null;
                        }

                        if (mVideoCapturerAndroid != null)
                        {
                            mVideoCapturerAndroid.dispose();
                            mVideoCapturerAndroid = null;
                        }
                        if (mVideoSource != null)
                        {
                            mVideoSource.stop();
                            mVideoSource.dispose();
                            mVideoSource = null;
                        }
                        if (mAudioSource != null)
                        {
                            mAudioSource.dispose();
                            mAudioSource = null;
                        }
                        if (mPeerConFactory != null)
                        {
                            mPeerConFactory.dispose();
                            mPeerConFactory = null;
                        }
                        // The flag is cleared and onSocketClose is reported only after every media
                        // object has been released.
                        mSocketOpen = false;
                        mListener.onSocketClose();
                        mListener.onNewInfo("Socket Disconnect: Code :" + code + ". Reason :" + reason);
                    }
                });
                mExecutor.requestStop();
            }
            @Override
            public void onError(Exception error)
            {
                Log.e(TAG, "Error!", error);
            }
        };

        // connect returns at once; the listener methods above report success, messages, errors and
        // disconnection.
        mWebSocketClient = new WebSocketClient(serverURI, listener, null);
        mWebSocketClient.connect();
    }

        /**
         * Posts a JSON body of the form {"priorities":{"agtest":prio}} to the dispatcher room URL
         * for mStreamID on mJanusServer. Volley's JsonObjectRequest sends a POST when a body is
         * given. The response and any error are only logged.
         */
        public void setPriorities(int prio)
        {
            JSONObject data = new JSONObject();
            JSONObject jdata = new JSONObject();
            try
            {
                jdata.put("agtest", prio);
                data.put("priorities",jdata);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            // mJanusServer and mStreamID are placed into the URL path without encoding.
            String postUrl =   "http://" + mJanusServer + "/dispatcher/room/" +mStreamID ;
            JsonObjectRequest stringRequest = new JsonObjectRequest(postUrl, data,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    Log.e("RoomPriority",response.toString());
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error)
                {

                    Log.e("RoomPriority",String.valueOf(error.getLocalizedMessage()));
                }
            });

            // Example: the first attempt waits 40000 ms, and up to two retries follow, their
            // timeouts growing by Volley's default backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                    2,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // One request queue serves every call.
            if (mPriorityQueue == null)
                mPriorityQueue = Volley.newRequestQueue(mContext);
            mPriorityQueue.add(stringRequest);
        }

    /**
     * Needs the capturer built by setCamera; before setCamera, mVideoCapturerAndroid is null.
     */
    public void takePhoto(Camera.PictureCallback cb){mVideoCapturerAndroid.takePhoto(cb);}

    public boolean recordingStarted(){return mRecordingStarted;}

        /**
         * Each call replaces mTimeoutRunnable, so stopTimerWorker can cancel only the most
         * recently posted runnable. When the runnable fires, it tells the listener and then
         * disconnects only if the socket is still marked open.
         */
        void startTimerWorker()
    {
        mTimeoutRunnable = new Runnable()
        {
            public void run()
            {
                mListener.onRecordTimeoutForceDisconnect();
                if(mWebSocketClient!=null && mSocketOpen)
                {
                    mWebSocketClient.disconnect();
                }
            }
        };
        mTimeoutHandler.postDelayed(mTimeoutRunnable, SOCKET_TIMEOUT_SECONDS);
    }

    void stopTimerWorker()
    {
        // The runnable is removed and then cleared, so a second call does nothing.
        if (mTimeoutHandler != null && mTimeoutRunnable != null)
        {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }

    public void closeSocket()
    {
        // Runs on the executor, after any teardown already queued there. The kill message goes out
        // only when canUseJanus is false, and only while the socket is marked open. The client
        // reference is dropped in every case.
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (mWebSocketClient != null)
                {
                    if (mSocketOpen)
                    {
                        if (!GetVersionInfo.canUseJanus(mContext))
                        {
                            sendKill();
                        }
                        mWebSocketClient.disconnect();
                    }
                    mWebSocketClient = null;
                }
                mSocketOpen = false;
            }
        });
    }

    /**
     * Only the socket is closed here; media teardown happens in the onDisconnect task when the
     * client reports disconnection.
     */
    public void cleanUp()
    {
        closeSocket();
    }
    /**
     * Prints each entry and removes it through the iterator, so the map passed in is empty
     * afterwards.
     */
    public static void printMap(Map mp)
    {
        Iterator it = mp.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry)it.next();
            System.out.println(pairs.getKey() + " = " + pairs.getValue());
            it.remove(); // avoids a ConcurrentModificationException
        }
    }
    public void handleTouch(MotionEvent event)
    {
        // Touches before setCamera, or after the disconnect teardown, are ignored.
        if (mVideoCapturerAndroid != null)
        {
            mVideoCapturerAndroid.handleTouch(event);
        }
    }
    public void toggleFlash()
    {
        if (mVideoCapturerAndroid != null)
        {
            // Stores the state the capturer reports after toggling. Without a capturer,
            // mFlashActive keeps its last value.
            mFlashActive = mVideoCapturerAndroid.toggleFlash();
        }
    }
    public boolean isFlashActive(){return mFlashActive;}
    /**
     * Always registers the new id against mStreamID, whatever peerId is passed, so the open
     * response is routed to the own peer. The payload ends up as the jsep of the request.
     */
    public void sendMessage(String peerId, JSONObject mediaSdp)throws JSONException
    {
        // The map is made by the first open request, so ids registered for feeds stay matched.
        if (peersWithIds == null)
            peersWithIds = new HashMap<String, String>();
        JSONObject message = new JSONObject();
        try {
            // A fresh random id per request lets the open response be matched back to its peer in
            // peersWithIds.
            String id = UUID.randomUUID().toString();
            message.put("request", "open");
            message.put("id", id);
            peersWithIds.put(id, mStreamID);
            String mS = mediaSdp.toString();
            mS = mS.replace("\"", "\\\"");
            mS = mS.replace("\\\"", "\"");
            // The payload text is built by concatenation as {"medium":"sfuvideo","jsep":<payload
            // JSON>} and then parsed into an object.
            message.put("payload", new JSONObject("{\"medium\":\"sfuvideo\",\"jsep\":"+mS+"}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String messageString = message.toString();
        // With no client, the message is built and silently dropped; the listener hears nothing.
        if (mWebSocketClient != null)
        {
            mWebSocketClient.send(messageString);
            mListener.onNewInfo("Send JSON :" + messageString);
        }
    }
    public void getPeers()
    {
        JSONObject messageInfo = new JSONObject();
        try
        {
            messageInfo.put("MessageType", "Request");
            messageInfo.put("RequestType", "GetPeers");
        } catch (JSONException e) {e.printStackTrace();}
        String response = messageInfo.toString();
        // Unlike the other senders, this one also requires mSocketOpen, so nothing is sent after a
        // JSON error has cleared the flag.
        if (mWebSocketClient != null && mSocketOpen)
        {
            mWebSocketClient.send(response);
            mListener.onNewInfo("Send JSON :" + response);
        }
    }
    public void sendKill()
    {
        JSONObject messageInfo = new JSONObject();
        try
        {
            messageInfo.put("MessageType", "Kill");
            messageInfo.put("Destination", "all");
            messageInfo.put("Message", "Android device has left conversation.".replace("\\\"", ""));
        } catch (JSONException e) {e.printStackTrace();}
        String response = messageInfo.toString();
        // Needs only a client reference, not mSocketOpen, but closeSocket calls it only while the
        // socket is marked open.
        if (mWebSocketClient != null)
        {
            mWebSocketClient.send(response);
            mListener.onNewInfo("Send JSON :" + response);
        }
    }
    public void sendLogin()
    {
        JSONObject response = new JSONObject();
        try {
            response.put("request", "login");
            // The login id is not registered in peersWithIds; the login response is recognised by
            // its "response" prefix instead.
            response.put("id", java.util.UUID.randomUUID().toString());
            // The room is the stream id, placed into the JSON text unescaped.
            response.put("payload", new JSONObject("{\"room\":\""+mStreamID+"\",\"username\":\"agtest\"}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseStr = response.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(responseStr);
            mListener.onNewInfo("Send JSON :" + responseStr);
        }
    }

    /**
     * Trickle for a remote feed. It includes the feed id, as a number when it parses as one,
     * alongside the candidate object or the {"completed":true} marker.
     */
    public void sendTrickle2(String feed,JSONObject mediaSdp)throws JSONException
    {
        JSONObject message = new JSONObject();
        try
        {
            message.put("request", "trickle");
            message.put("id", java.util.UUID.randomUUID().toString());



            String mS = mediaSdp.toString();
            mS = mS.replace("\"", "\\\"");
            mS = mS.replace("\\\"", "\"");



            JSONObject payload = new JSONObject();
            payload.put("medium", "sfuvideo");
            payload.put("feed", jsonValue(feed));
            payload.put("candidate", new JSONObject(mS));
            message.put("payload", payload);
        }
        catch (JSONException e){e.printStackTrace();}

        String messageString = message.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(messageString);
            mListener.onNewInfo("Send JSON :" + messageString);
        }
    }

    /**
     * Trickle for the own stream. Its payload has a medium and a candidate but no feed field,
     * unlike sendTrickle2.
     */
    public void sendTrickle(String peerId, JSONObject mediaSdp)throws JSONException
    {
        JSONObject message = new JSONObject();
        try
        {
            message.put("request", "trickle");
            message.put("id", java.util.UUID.randomUUID().toString());


            String mS = mediaSdp.toString();
            mS = mS.replace("\"", "\\\"");
            mS = mS.replace("\\\"", "\"");


            message.put("payload", new JSONObject("{\"medium\":\"sfuvideo\",\"candidate\":"+mS+"}"));
        }
        catch (JSONException e){e.printStackTrace();}

        String messageString = message.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(messageString);
            mListener.onNewInfo("Send JSON :" + messageString);
        }
    }


    /**
     * Requests a remote feed, also before the own stream's first offer has gone out.
     */
    public void sendOpen(String peerId, String feedMedium)
    {
        JSONObject response = new JSONObject();
        try
        {
            String id = UUID.randomUUID().toString();
            response.put("request", "open");
            response.put("id", id);
            if (peersWithIds == null)
                peersWithIds = new HashMap<String, String>();
            peersWithIds.put(id,peerId);

            JSONObject payload = new JSONObject();
            // jsonValue turns numeric strings into numbers, so a feed of "42" is sent as 42 and a
            // non-numeric feed stays a string.
            payload.put("medium", jsonValue(feedMedium));
            payload.put("feed", jsonValue(peerId));
            response.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseStr = response.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(responseStr);
            mListener.onNewInfo("Send JSON :" + responseStr);
        }
    }

    /**
     * Sends the local answer for a remote feed. Its id is not put into peersWithIds, so a reply to
     * it matches no peer in the open handler.
     */
    public void sendAnswer(String peerId,JSONObject msg)
    {
        JSONObject response = new JSONObject();
        try
        {
            String id = UUID.randomUUID().toString();
            response.put("request", "answer");
            response.put("id", id);
            JSONObject payload = new JSONObject();
            payload.put("medium", "sfuvideo");
            payload.put("feed", jsonValue(peerId));
            payload.put("jsep", msg);
            response.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String responseStr = response.toString();
        if (mWebSocketClient != null) {
            mWebSocketClient.send(responseStr);
            mListener.onNewInfo("Send JSON :" + responseStr);
        }
    }
    /**
     * Example: "1234" becomes the Long 1234 and "abc" stays "abc". A numeric string too large for
     * a long throws NumberFormatException, so it also stays a string.
     */
    private static Object jsonValue(String value)
    {
        try
        {
            return Long.parseLong(value);
        } catch (NumberFormatException e)
        {
            return value;
        }
    }
    public void sendOpen()
    {
        // The own stream always uses endpoint 50, which addPeer leaves out of the slot array.
        addPeer(mStreamID, 50);
        Peer peer = mPeers.get(mStreamID);
        // While mCalledOpen is false, the offer created here is sent by onCreateSuccess as the
        // first open request.
        peer.mPeerConnection.createOffer(peer, mMediaConstraints);
    }
    //Start local video
    public void setCamera(String cameraType, String width, String height)
    {
        mCameraFacing = cameraType;
        MediaConstraints pcMediaConstraints = new MediaConstraints();
        pcMediaConstraints.mandatory.add(new KeyValuePair("minHeight", height));
        pcMediaConstraints.mandatory.add(new KeyValuePair("minWidth", width));

        mLocalMediaStream = mPeerConFactory.createLocalMediaStream("ARDAMS");
        // getVideoCapturer also stores the capturer in mVideoCapturerAndroid, which takePhoto,
        // zoom, flash and touch handling use.
        mVideoSource = mPeerConFactory.createVideoSource(getVideoCapturer(cameraType), pcMediaConstraints);
        mCamVideoTrack = mPeerConFactory.createVideoTrack("ARDAMSv0", mVideoSource);

            mLocalMediaStream.addTrack(mCamVideoTrack);

        MediaConstraints audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new KeyValuePair("googTypingNoiseDetection", "true"));
        audioConstraints.mandatory.add(new KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new KeyValuePair("googHighpassFilter", "true"));

        mAudioSource = mPeerConFactory.createAudioSource(audioConstraints);
        mCamAudioTrack = mPeerConFactory.createAudioTrack("ARDAMSa0", mAudioSource);
        mLocalMediaStream.addTrack(mCamAudioTrack);

        mListener.onLocalStream(mLocalMediaStream);
    }

    public String getCameraFacing(){return  mCameraFacing;}
    /**
     * Detaches the local stream from every peer, replaces the video source, track and capturer,
     * and reattaches the stream so the peers send the new camera. The new source also requires at
     * least 24 frames per second. It expects setCamera to have built the stream and the capturer.
     */
    public void switchCamera(String cameraType, String width, String height){
        mCameraFacing = cameraType;
        for (Entry<String, Peer> entry : mPeers.entrySet()){
            entry.getValue().mPeerConnection.removeStream(mLocalMediaStream);
        }
        if (mVideoSource != null){
            mVideoSource.stop();
            mVideoSource.dispose();
        }

        if (mCamVideoTrack != null){
            mLocalMediaStream.removeTrack(mCamVideoTrack);
            mCamVideoTrack.dispose();
        }

        // The old capturer is disposed before getVideoCapturer below creates and stores the new
        // one.
        mVideoCapturerAndroid.dispose();
        MediaConstraints pcMediaConstraints = new MediaConstraints();
        pcMediaConstraints.mandatory.add(new KeyValuePair("minHeight", height));
        pcMediaConstraints.mandatory.add(new KeyValuePair("minWidth", width));
        pcMediaConstraints.mandatory.add(new KeyValuePair("minFrameRate", "24"));

        mVideoSource = mPeerConFactory.createVideoSource(getVideoCapturer(cameraType), pcMediaConstraints);
        mCamVideoTrack = mPeerConFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        // The audio track stays on the stream throughout; only the video track is swapped.
        if(mCamVideoTrack != null){mLocalMediaStream.addTrack(mCamVideoTrack);}
        mListener.onLocalStream(mLocalMediaStream);
        for (Entry<String, Peer> entry : mPeers.entrySet())
        {
            entry.getValue().mPeerConnection.addStream(mLocalMediaStream);
        }
    }

    /**
     * Scans from slot 0, so freed low slots are reused first.
     */
    private int findEndPoint()
    {
        for (int i = 0; i < mMaxPeers; i++){if(!mEndPoints[i]){return i;}}
        return mMaxPeers;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VideoCapturer getVideoCapturer(String cameraFacing)
    {
        // Device 0 is the default, and it is kept when the wanted facing has no named device.
        String cameraDeviceName = CameraEnumerationAndroid.getDeviceName(0);
        // Only "front" picks the front camera; any other value is treated as back.
        if (cameraFacing.equals("front"))
        {
            String name = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
            if(name != null){
                cameraDeviceName = name;
            }
        }else
        {
            String name = CameraEnumerationAndroid.getNameOfBackFacingDevice();
            if(name != null)
            {
                cameraDeviceName = name;
            }
        }
        mVideoCapturerAndroid = VideoCapturerAndroid.create(cameraDeviceName, null);
        return mVideoCapturerAndroid;
    }

    public void zoomReset() {

    }

    /**
     * One PeerConnection per peer id. The Peer is passed as the observer for both SDP operations
     * and connection events, so every result for this connection returns to these methods.
     */
    private class Peer implements SdpObserver, Observer
    {
        private PeerConnection  mPeerConnection;
        private MediaStream     mMediaStream;
        private int             mEndPoint;
        private String          mID;
        /**
         * The PeerConnection gets the ICE servers known at this moment. The constructor then
         * blocks the calling thread, polling every 500 ms, until the local stream has a video
         * track, so mLocalMediaStream must already exist.
         */
        public Peer(String id, int endPoint)
        {
            MediaConstraints pcConstraints = new MediaConstraints();
            pcConstraints.mandatory.add(new     KeyValuePair("OfferToReceiveAudio", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("OfferToReceiveVideo", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("RtpDataChannels", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("minHeight", "480"));
            pcConstraints.mandatory.add(new     KeyValuePair("minWidth", "640"));
            pcConstraints.mandatory.add(new     KeyValuePair("googNoiseSuppression", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("googEchoCancellation", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("googTypingNoiseDetection", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("googAutoGainControl", "true"));
            pcConstraints.mandatory.add(new     KeyValuePair("googHighpassFilter", "true"));
            mPeerConnection = mPeerConFactory.createPeerConnection(mIceServers, pcConstraints, this);
            mEndPoint = endPoint;
            mID = id;

            // Wait until the local stream has a video track
            while (mLocalMediaStream.videoTracks.size()<1)
            {
                try
                {
                    Thread.sleep(500);
                    Log.i("PAT LOOK HERE","PAT LOOK HERE");
                }catch (InterruptedException e){e.printStackTrace();}
            }

            // The local stream is attached before any offer or answer is created, so its tracks
            // are part of the negotiated session.
            mPeerConnection.addStream(mLocalMediaStream);
            mListener.onNewInfo("Creating Peer ID: " + id);
        }

        public int getEndPoint(){return mEndPoint;}

        /**
         * Closes the connection first, then detaches the local stream and disposes the connection.
         */
        public void cleanUp()
        {
            mPeerConnection.close();
            if (mLocalMediaStream != null){
                mPeerConnection.removeStream(mLocalMediaStream);
            }
            mPeerConnection.dispose();
        }

        /**
         * The first description ever created is sent as an open request and set as local. After
         * that, only answers are set and sent with sendAnswer, and later offers are only logged.
         * Example: the own offer goes to sendMessage, and a feed's answer to the server offer goes
         * to sendAnswer with the feed id.
         */
        public void onCreateSuccess(SessionDescription sdp)
        {
            try
            {
                mListener.onNewInfo("Sessions Desc :" + sdp.toString());
                JSONObject payload = new JSONObject();
                payload.put("type", sdp.type.canonicalForm());
                payload.put("sdp", sdp.description);
                if (!mCalledOpen)
                {
                    sendMessage(mID, payload);
                    mPeerConnection.setLocalDescription(this, sdp);
                    // From here on, the login response no longer calls sendOpen, and later
                    // descriptions take the branch below.
                    mCalledOpen = true;
                }else
                {
                    if(sdp.type.canonicalForm().equals("answer"))
                    {
                        mPeerConnection.setLocalDescription(this, sdp);
                        sendAnswer(mID,payload);
                    }else {
                        Log.i("OTHER", "OTHER");
                    }


                }

            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            mListener.onNewInfo("Peer added ID: " + mID);
        }
        public void onSetSuccess()
        {
            Log.i("PAT LOOK HERE","onSetSuccess");
        }
        /**
         * Failures are only reported to the listener; no retry is made.
         */
        public void onCreateFailure(String error){mListener.onNewInfo("Failed to add peer ID: " + mID);}
        public void onSetFailure(String error){mListener.onNewInfo("onSetFailed: " + error);}
        public void onSignalingChange(SignalingState newState){}

        public void onIceConnectionChange(final IceConnectionState newState)
        {
            // On disconnect, the peer is dropped from mPeers and its slot, if it has one, is freed
            // in a task on mExecutor. Any exception in that task is swallowed.
            if (newState == IceConnectionState.DISCONNECTED)
            {
                mExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            mListener.onNewInfo("Peer disconnected with ID:" + mID);
                            mListener.onRemoveRemoteStream(mLocalMediaStream, mEndPoint,mID);
                            mPeers.remove(mID);
                            // Endpoint 50 belongs to the own stream and holds no slot, so it is
                            // not indexed into mEndPoints.
                            if (mEndPoint != 50)
                                mEndPoints[mEndPoint] = false;
                            mPeerConnection.close();
                            if (mLocalMediaStream != null){mPeerConnection.removeStream(mLocalMediaStream);}
                        }catch(Throwable t) {}
                    }
                });
            }else if (newState == IceConnectionState.CONNECTED)
            {
                Log.i("asdasd","asd");
            }
        }

        public void onIceConnectionReceivingChange(boolean receiving){Log.i("asdasd","asd");}

        public void onIceGatheringChange(IceGatheringState newState){
            // When gathering completes, a {"completed":true} trickle is sent: the own-stream form
            // for mStreamID and the feed form for any other id.
            if(newState == IceGatheringState.COMPLETE)
            {
                JSONObject disco = new JSONObject();
                try
                {
                    disco.put("completed", true);
                    if(mID.equals(mStreamID))
                    {
                        sendTrickle(mID, disco);
                    }else
                    {
                        sendTrickle2(mID, disco);
                    }


                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        public void onIceCandidate(final IceCandidate candidate)
        {
            Log.i("asdasd", candidate.toString());
            try
            {
                if(candidate == null)
                {
                    sendKill();
                }

                // The request/response form sends sdpMLineIndex, sdpMid and candidate as a
                // trickle. The other form sends label, type and id through sendMessage, matching
                // the fields that AddIceCandidateCommand reads.
                if(GetVersionInfo.canUseJanus(mContext))
                {
                    mListener.onNewInfo("New Ice Candidate :" + candidate.toString());
                    JSONObject payload = new JSONObject();
                    payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
                    payload.put("sdpMid", candidate.sdpMid);
                    payload.put("candidate", candidate.sdp);
                    if(mID.equals(mStreamID))
                    {
                        sendTrickle(mID, payload);
                    }else
                    {
                        sendTrickle2(mID, payload);
                    }
                }else
                {
                    mListener.onNewInfo("New Ice Candidate :" + candidate.toString());
                    JSONObject payload = new JSONObject();
                    payload.put("label", candidate.sdpMLineIndex);
                    payload.put("type", "candidate");
                    payload.put("id", candidate.sdpMid);
                    payload.put("candidate", candidate.sdp);
                    sendMessage(mID, payload);
                }

            } catch (JSONException e)
            {
                e.printStackTrace();
                mListener.onNewInfo("Failed to add Ice Candidate..");
            }
        }

        public void onAddStream(MediaStream mediaStream)
        {
            // Streams from the server peer recorded by Joined are not stored or reported. The
            // endpoint is reported one higher; for example, slot 0 is reported as 1 and the own
            // stream at 50 as 51.
            if(mServerPeerID != null)
            {
                if(!mServerPeerID.equals(mID))
                {
                    mMediaStream = mediaStream;
                    mListener.onAddRemoteStream(mediaStream, mEndPoint + 1,mID);
                }
            }else{
                mMediaStream = mediaStream;
                mListener.onAddRemoteStream(mediaStream, mEndPoint + 1,mID);
            }
        }

        public void onRemoveStream(MediaStream mediaStream)
        {
            // As in onAddStream, the server peer's stream is not reported before removePeer runs.
            if(!mID.equals(mServerPeerID))
            {
                mListener.onRemoveRemoteStream(mediaStream, mEndPoint,mID);
            }
            removePeer(mID);
        }

        public void onDataChannel(DataChannel dataChannel) { }
        public void onRenegotiationNeeded() { }

    }

    /**
     * The Peer is built first, which may block until a local video track exists, and then stored;
     * an existing entry with the same id is replaced. The endpoint must be 50 or below mMaxPeers,
     * or the array write throws.
     */
    private void addPeer(String id, int endPoint){
        Peer peer = new Peer(id, endPoint);
        mPeers.put(id, peer);
        // Endpoint 50 is the own stream and does not occupy a slot
        if(endPoint != 50)
        {
            mEndPoints[endPoint] = true;
        }
    }

    /**
     * Only notifies the listener, passing the local stream and the peer's endpoint, and skips the
     * server peer. The peer must be in mPeers, or the endpoint lookup throws.
     */
    private void removePeer(String id){
        Peer peer = mPeers.get(id);
        if(!id.equals(mServerPeerID))
        {
            mListener.onRemoveRemoteStream(mLocalMediaStream, peer.getEndPoint(),id);
        }
    }
    @Override
    public void recordingComplete(String filenameGlobalId){
        Log.i("RECORDING COMPLETED","RECORDING COMPLETED");
    }
}
