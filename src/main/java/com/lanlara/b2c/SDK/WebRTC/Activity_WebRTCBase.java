/*
 * Abstract Android activity base for a live video session: it reads credentials and hosts from the
 * launching intent, asks an HTTP live-view service to start a WebRTC stream, then builds a
 * WebRTC_Client for the signalling socket. connectToRoom must run first: its OK reply fills
 * mJanusServer and mStreamID, which openSocket, sendLocation and sendBookmark depend on. Every
 * request is signed the same way, with a UTC timestamp and a SHA-1 of timestamp, password and a
 * salt. Socket, stream and control events from the client are forwarded to abstract methods that
 * subclasses implement to drive their UI.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.SDK.AdditionalInfo;
import com.lanlara.b2c.SDK.Util.GetVersionInfo;
import com.lanlara.b2c.SDK.Util.Logging;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public abstract class Activity_WebRTCBase extends Activity {

    //Input Data
    public static final String INTENT_USERNAME = "yrf_2w_un";
    public static final String INTENT_PASSWORD = "yrf_2w_pw";

    public static final String INTENT_DBNAME = "yrf_2w_dbn";
    public static final String INTENT_TURNSERVER = "yrf_2w_ts";
    public static final String INTENT_AUTHOR = "yrf_2w_au";
    public static final String INTENT_CLAIMREF = "yrf_2w_cr";
    public static final String INTENT_HOST = "yrf_2w_hs";
    public static final String INTENT_HOST_SOCKET = "yrf_2w_hss";

    // Debugging
    public static final boolean DEBUG_ENABLED = false;

    public String mUserName;
    public String mPassword;
    public String mTurnServer;
    public String mHost;
    public String mHostSocket;
    public String mAuthor;
    public String mRoomID;
    public String mClaimRef;
    public String mStreamID;
    public String mJanusServer;

    public Context mContext;
    public Activity mActivity;

    public static Context mContextStatic;

    public RequestQueue mVolleyQueue;

    /**
     * Shared by every request builder. Each one sets the zone to UTC just before formatting,
     * giving a 14-digit timestamp that is both sent as the d parameter and fed into the hash.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    public WebRTC_Client mWebRTC_Client;

    static public ThemePack mThemePack;
    public boolean mBusy = false;

    public SurfaceViewRenderer remoteSFR;
    public SurfaceViewRenderer localSFR;
    /**
     * Kept so onRemoveLocalStream can detach the same renderer that onLocalStream attached.
     */
    private VideoRenderer mLocalRenderer;

    public Map<Integer, VideoRenderer> mRemoteRenderMap = new HashMap<>();

    public Point mVideoPointFullScreen;

    /**
     * Resolution requested when openSocket first opens the camera. switchWebRTCLocalCam asks for
     * 640x480 instead.
     */
    private static final String CAMERA_REQUEST_WIDTH = "1280";
    private static final String CAMERA_REQUEST_HEIGHT = "720";
    /**
     * Flipped by switchWebRTCLocalCam: true selects the front camera and false the back camera.
     * openSocket does not set it.
     */
    public boolean mCamForwards;

    public LanlaRaLocationManager mLocationTracker;
    public Location mInitialLocation;

    // Copies the floats into a direct buffer in native byte order
    public static FloatBuffer directNativeFloatBuffer(float[] array) {
        // Each float takes 4 bytes. For a 3-element array this allocates 12 bytes, and after flip
        // the position is 0 and the limit is 3, so readers see exactly the copied values.
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array);
        buffer.flip();
        return buffer;
    }

    /**
     * Subclass hooks. connectToRoom reports STATE_START_SUCCESS or STATE_START_FAIL through
     * processNewState. The listener built in openSocket calls the rest, including the socket and
     * recording-timeout states. No other state is emitted from this class.
     */
    public abstract void processNewServerStatus(final int rxServerStatus, final String rxExtra);

    public abstract void processNewState(final WEBRTC_STATE state);

    public abstract void stopReceived();

    public abstract void sendLogToUI(String mess);

    public abstract void addRemotePeer(final MediaStream stream, final String peerID);

    public abstract void removeRemotePeer(final MediaStream stream, final String peerID);

    public abstract void changeTap(final double x, final double y);

    public abstract void changeFlash(final boolean enable);

    public abstract void liveRecordingComplete(final String retMessage);

    /**
     * Returns false if any of six extras is missing: claim ref, host, user name, password, TURN
     * server or author. The socket host and DB name are not required. mHostSocket is replaced by a
     * fixed scheme whatever the intent held.
     */
    public boolean getIntentInfo() {
        mClaimRef = getIntent().getStringExtra(INTENT_CLAIMREF);
        mHost = getIntent().getStringExtra(INTENT_HOST);
        mHostSocket = getIntent().getStringExtra(INTENT_HOST_SOCKET);

        // The socket host passed in the intent is overridden
        mHostSocket = "wss://";

        mUserName = getIntent().getStringExtra(INTENT_USERNAME);
        mPassword = getIntent().getStringExtra(INTENT_PASSWORD);
        mTurnServer = getIntent().getStringExtra(INTENT_TURNSERVER);
        mAuthor = getIntent().getStringExtra(INTENT_AUTHOR);

        if (mClaimRef == null || mHost == null || mUserName == null || mPassword == null || mTurnServer == null
                || mAuthor == null) {
            return false;
        } else {
            // Trimming happens only after the null check, and only author and claim ref are
            // trimmed.
            mAuthor = mAuthor.trim();
            mClaimRef = mClaimRef.trim();
            return true;
        }
    }

    /**
     * Only some of these values are raised in this class. The recording, internet and confirm
     * states come from elsewhere.
     */
    public enum WEBRTC_STATE {
        STATE_START_SUCCESS, //Successfully requested a stream - called by HTTP REQUEST Queue
        STATE_START_FAIL, //Failed to request a stream - called by HTTP REQUEST Queue
        STATE_SOCKET_OPENED, //Socket to server has been opened - called by WebRTC Class
        STATE_SOCKET_FAILED, //Socket to server Failed - called by WebRTC Class
        STATE_SOCKET_CLOSED, //Socket to server has been closed - called by WebRTC Class
        STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT, //Recording requested to stop by the backend
        STATE_RECORDING_STARTED, //Live Stream recording has been started
        STATE_RECORDING_STOPPED, //Live Stream recording has been stopped
        STATE_RECORDING_FAILED, //Cant start recording
        STATE_USER_STOPPED, //User has stopped the stream
        STATE_INTERNET_CONNECTION_LOST, //User has lost internet connection
        STATE_INTERNET_CONNECTION_CONNECTED, //User has reconnected to internet
        STATE_CONFIRM,
        STATE_INTERNET_DESKTOP_STOPPED //User has stopped the stream at desktop end
    }

    /**
     * Posts a location for the current stream and returns silently when no stream has started or
     * the location is null. Both the reply and any error are ignored.
     */
    public void sendLocation(Location rxLocation) {
        if (mStreamID == null || rxLocation == null) {
            return;
        }

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now =  new Date(System.currentTimeMillis());

        String formatted = sdf.format(now);
        // The signature depends on the password and the exact timestamp string, which is also sent
        // as d, so both must come from the same formatted value.
        String hash = Sha1Hash.sha1Hash(formatted + mPassword + "YOUR_HASH_SALT");

        String urlString = null;
        try {
            urlString = mHost + "/LiveViewService.svc/?r=location&u=" + mUserName + "&h=" + hash + "&d=" + formatted +
                    "&p1=" + mStreamID + "&lt=" + rxLocation.getLatitude() + "&ln=" + rxLocation.getLongitude()
                    + "&a=" + rxLocation.getAccuracy() + "&p6=" + URLEncoder.encode(mClaimRef, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        mVolleyQueue.add(jsonRequest);
    }

    public void switchWebRTCLocalCam() {
        if (mWebRTC_Client == null) {
            return;
        }
        mCamForwards = !mCamForwards;
        if (mCamForwards) {
            mWebRTC_Client.switchCamera("front", "640", "480");
        } else {
            mWebRTC_Client.switchCamera("back", "640", "480");
        }
    }

    /**
     * A missing location shows a toast, but a missing stream ID returns with no message. The
     * single timing value is sent as both the st and ed parameters.
     */
    public void sendBookmark(Location loc, String timing, String photoGUID, String touchX, String touchY) {

        if (mStreamID == null || loc == null) {
            if (loc == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticPopups.showToastMessage("Location disabled. Please check device settings..", mContext, mThemePack, Toast.LENGTH_LONG);
                    }
                });
            }
            return;
        }

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now =  new Date(System.currentTimeMillis());

        String formatted = sdf.format(now);
        String hash = Sha1Hash.sha1Hash(formatted + mPassword + "YOUR_HASH_SALT");

        String urlString = mHost + "/LiveViewService.svc/AddBookmark?u=" + mUserName + "&h=" + hash +
                "&d=" + formatted + "&id=" + mStreamID + "&lt=" + loc.getLatitude() + "&st=" + timing + "&ed=" + timing +
                "&ln=" + loc.getLongitude() + "&a=" + loc.getAccuracy() + "&c=&exportMedia=false&" +
                "photoGUID=" + photoGUID + "&touchx=" + touchX + "&touchy=" + touchY;

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The success toast is shown unless the context's package name equals the
                        // one string listed here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mContext.getPackageName().equals("com.lanlara.b2c.examworks")) {
                                    StaticPopups.showToastMessage("Bookmark saved.", mContext, mThemePack, Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StaticPopups.showToastMessage("Server Error.", mContext, mThemePack, Toast.LENGTH_LONG);
                            }
                        });
                    }
                }
        );

        mVolleyQueue.add(jsonRequest);
    }

    /**
     * Signed GET that asks the service to start a WebRTC stream. j=true is appended when
     * GetVersionInfo.canUseJanus allows it, and the URL-encoded additional info is appended as p9
     * only if it is not null. The reply carries message, guidid and response.
     */
    public void connectToRoom(final int aRes, final boolean aCamFront, final boolean aFlashActive, final boolean aLiveRecord) {

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now =  new Date(System.currentTimeMillis());

        String formatted = sdf.format(now);
        String hash = Sha1Hash.sha1Hash(formatted + mPassword + "YOUR_HASH_SALT");

        String urlString = mHost + "/LiveViewService.svc/?r=startrt&u=" + mUserName + "&h=" + hash +
                "&d=" + formatted + "&p2=" + Uri.encode(mAuthor) + "&p6=" + Uri.encode(mClaimRef) + "&type=webrtc";

        String additionalInfo = AdditionalInfo.getAdditionalInfo(mContext);

        if (GetVersionInfo.canUseJanus(this)) {
            urlString += "&j=true";
        }

        if (additionalInfo != null) {
            try {
                urlString += "&p9=" + URLEncoder.encode(additionalInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Wrapped preferences are built once here and captured for logging inside the response
        // callback.
        final SharedPreferences rxPrefs = new SecurePreferences(mActivity);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET, urlString, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Logging.Log("Got JANUS START RESPONSE", rxPrefs, mContext);

                            // Any of the three keys missing throws JSONException, and that path
                            // reports STATE_START_FAIL.
                            mJanusServer = response.getString("message");
                            // Assigned before the status check, so the failure branches must null
                            // it again. Otherwise sendLocation and sendBookmark would act on a
                            // stream that never started.
                            mStreamID = response.getString("guidid");
                            String status = response.getString("response");
                            if (status != null && status.equals("OK")) {

                                // The stream ID is passed as both the stream and room ID.
                                // mStreamID is already set here, so sendLocation can use it. With
                                // a null initial location, sendLocation returns without sending.
                                openSocket(mStreamID, aRes, aCamFront, aFlashActive, aLiveRecord, mStreamID);
                                sendLocation(mInitialLocation);

                                processNewState(WEBRTC_STATE.STATE_START_SUCCESS);

                            } else {
                                mStreamID = null;
                                processNewState(WEBRTC_STATE.STATE_START_FAIL);
                            }

                        } catch (JSONException e) {
                            processNewState(WEBRTC_STATE.STATE_START_FAIL);
                            mStreamID = null;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing the ID first keeps later location and bookmark calls inert
                        // after a failed start.
                        mStreamID = null;

                        // NoConnectionError is a subclass of NetworkError in Volley, so it must be
                        // tested before the NetworkError branch to get the connection message.
                        // Error types not listed show no toast but still report STATE_START_FAIL.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            StaticPopups.showToastMessage("Check internet connection.", mContext, mThemePack, Toast.LENGTH_LONG);
                        } else if (error instanceof AuthFailureError) {
                            StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);

                        } else if (error instanceof ServerError) {
                            StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);

                        } else if (error instanceof NetworkError) {
                            StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);

                        } else if (error instanceof ParseError) {
                            StaticPopups.showToastMessage("Volley: " + error.toString(), mContext, mThemePack, Toast.LENGTH_LONG);

                        }

                        processNewState(WEBRTC_STATE.STATE_START_FAIL);
                    }
                }

        );

        // A retry count of -1 means Volley's DefaultRetryPolicy has no attempt remaining after the
        // first failure, so the start request is never re-sent.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mVolleyQueue.add(jsonRequest);
    }

    /**
     * Picks the socket URI and room details, then creates the client and opens the camera. It uses
     * mJanusServer from connectToRoom's reply, so it must only run after that reply has been
     * parsed.
     */
    public void openSocket(String streamID, final int aRes, boolean aCamFront, final boolean aFlashActive, final boolean aLiveRecord, String rxRoomID) {
        URI uri = null;
        String desktopIP = "";

        try {

            // Static flag shared with other code. Every branch below sets it again, ending false
            // for the plain socket URI and true when the server message is used as the URI.
            GetVersionInfo.isUsingJanus = true;

            if (GetVersionInfo.canUseJanus(this)) {
                String janusRoomID;
                int indexRooms;
                // Without "roomid=" in the server message, the code falls back to the app socket
                // host with the stream ID as RoomId even when the feature check passed.
                indexRooms = mJanusServer.indexOf("roomid=");
                if (indexRooms == -1) {
                    GetVersionInfo.isUsingJanus = false;
                    uri = new URI(mHostSocket + "/?RoomId=" + streamID + "&PeerType=app");
                } else {
                    GetVersionInfo.isUsingJanus = true;

                    // desktopIP is the text after the first six characters, cut at the first "/",
                    // or at the first ":" if there is no slash.
                    String strIP = mJanusServer.substring(6);
                    int slashIndex = strIP.indexOf("/");

                    int colonIndex = strIP.indexOf(":");

                    janusRoomID = mJanusServer.substring(indexRooms);
                    // For a message containing "roomid=42&x=1", this yields "roomid=42", which
                    // becomes "42" after the replace. The value finally kept is rxRoomID.
                    this.mRoomID = janusRoomID.substring(0, janusRoomID.indexOf("&"));
                    if (slashIndex != -1) {
                        desktopIP = strIP.substring(0, slashIndex);
                    } else {
                        desktopIP = strIP.substring(0, colonIndex);
                    }

                    this.mRoomID = this.mRoomID.replace("roomid=", "");
                    this.mRoomID = rxRoomID;

                    uri = new URI(mJanusServer);
                }

            } else {
                GetVersionInfo.isUsingJanus = false;
                uri = new URI(mHostSocket + "/?RoomId=" + streamID + "&PeerType=app");
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
            return;
        }

        mWebRTC_Client = new WebRTC_Client(new WebRTC_Client.RTCListener() {
            @Override
            public void onServerStatusChange(final int rxServerStatus, final String rxExtra) {
                // Status changes that arrive while the field is still null are dropped instead of
                // reaching the subclass.
                if (mWebRTC_Client == null) {
                    return;
                }

                processNewServerStatus(rxServerStatus, rxExtra);
            }

            @Override
            public void onSocketOpenFail() {
                processNewState(WEBRTC_STATE.STATE_SOCKET_FAILED);
            }

            @Override
            public void onSocketOpenSuccess() {
                processNewState(WEBRTC_STATE.STATE_SOCKET_OPENED);
            }

            @Override
            public void onSocketClose() {
                processNewState(WEBRTC_STATE.STATE_SOCKET_CLOSED);
            }

            @Override
            public void onRecordTimeoutForceDisconnect() {
                processNewState(WEBRTC_STATE.STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT);
            }

            @Override
            public void onLocalStream(MediaStream localStream) {
                // Assumes the local stream has at least one video track, and wraps localSFR in the
                // renderer that is stored for later removal.
                localStream.videoTracks.get(0).addRenderer(mLocalRenderer = new VideoRenderer(localSFR));
            }

            @Override
            public void onRemoveLocalStream(MediaStream localStream) {
                if (localStream.videoTracks.size() > 0) {
                    localStream.videoTracks.get(0).removeRenderer(mLocalRenderer);
                }

                // The local surface is released and nulled, so it cannot be reused after the local
                // stream is removed.
                localSFR.release();
                localSFR = null;
            }

            @Override
            public void onAddRemoteStream(MediaStream remoteStream, int endPoint, final String rxPeerID) {
                addRemotePeer(remoteStream, rxPeerID);
            }

            @Override
            public void onRemoveRemoteStream(MediaStream remoteStream, int endPoint, final String rxPeerID) {
                removeRemotePeer(remoteStream, rxPeerID);
            }

            @Override
            public void tap(final double x, final double y) {
                changeTap(x, y);
            }

            @Override
            public void flash(final boolean aEnable) {
                changeFlash(aEnable);
            }

            @Override
            public void onNewInfo(String token) {
            }

            @Override
            public void onNewPeerDisplayInfo(String peerID, String info) {
            }

            @Override
            public void recordingComplete(String retMessage) {
                liveRecordingComplete(retMessage);
            }
        }, uri, aRes, aFlashActive, aLiveRecord, this.mRoomID, this, mHost, desktopIP);

        // The initial camera follows aCamFront at 1280x720, independent of mCamForwards.
        if (aCamFront) {
            mWebRTC_Client.setCamera("front", CAMERA_REQUEST_WIDTH, CAMERA_REQUEST_HEIGHT);
        } else {
            mWebRTC_Client.setCamera("back", CAMERA_REQUEST_WIDTH, CAMERA_REQUEST_HEIGHT);
        }
    }

    @Override
    protected void onStop() {
        // The location tracker is stopped before the platform's onStop runs, and only if one was
        // created.
        if (mLocationTracker != null) {
            mLocationTracker.stop();
        }

        super.onStop();
    }

}
