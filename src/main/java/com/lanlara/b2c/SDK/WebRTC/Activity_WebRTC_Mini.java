/*
 * Runs a small two-way video call window whose local area, remote area, cancel zone and
 * orientation come from rectangles supplied by the caller. launch stores those values and the
 * theme in static fields, then starts the activity with six string extras. onCreate reads the
 * statics and builds the local preview, a recording badge and a hidden confirmation panel, then
 * connects and starts location tracking. Connection callbacks arrive through addRemotePeer,
 * processNewServerStatus and processNewState, which switch to the UI thread to show a remote
 * renderer, start the flashing recording badge, or tear down. In this class mBusy is raised once
 * connecting starts and cleared only when recording starts, and every exit runs cleanUp before
 * finish.
 */
package com.lanlara.b2c.SDK.WebRTC;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Capture.CaptureActivity.location.LanlaRaLocationManager;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.nio.FloatBuffer;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class Activity_WebRTC_Mini extends Activity_WebRTCBase
{
	/**
	 * Peer limit handed to connectToRoom in onCreate.
	 */
	private static final int MAX_PEERS = 2;
	/**
	 * Static so that launch can pass these values to the new instance outside the intent. onCreate
	 * reads them, so launch has to set them before the activity starts.
	 */
	private static boolean mLandscape;
	private static Rect mLocalArea, mRemoteArea, mCancelRect;
	/**
	 * Each entry is four x,y pairs in the -1..1 square, forming one quad. In landscape the first
	 * quad covers the top band, from y 1.0 down to 0.065. The other two cover the bottom band,
	 * from -0.065 to -1.0, leaving a gap 0.13 high across the middle.
	 */
	private static final FloatBuffer[] mVerticesLandscape = {
			directNativeFloatBuffer(new float[]{-1.0F, 1.0F, -1.0F, 0.065F, 1.0F, 1.0F, 1.0F, 0.065F}),
			directNativeFloatBuffer(new float[]{-1.0F, -0.065F, -1.0F, -1.0F, 1.0F, -0.065F, 1.0F, -1.0F}),
			directNativeFloatBuffer(new float[]{-1.0F, -0.065F, -1.0F, -1.0F, 1.0F, -0.065F, 1.0F, -1.0F})};
	/**
	 * Portrait counterpart: the first quad is the left band, from x -1.0 to -0.065. The other two
	 * are the right band, from 0.065 to 1.0, leaving the same 0.13 gap running vertically.
	 */
	private static final FloatBuffer[] mVerticesPortrait = {
			directNativeFloatBuffer(new float[]{-1.0F, 1.0F, -1.0F, -1.0F, -0.065F, 1.0F, -0.065F, -1.0F}),
			directNativeFloatBuffer(new float[]{0.065F, 1.0F, 0.065F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F}),
			directNativeFloatBuffer(new float[]{0.065F, 1.0F, 0.065F, -1.0F, 1.0F, 1.0F, 1.0F, -1.0F})};
	/**
	 * Holds remote renderers at the remote rectangle; it is attached to vVidLayout only when
	 * addRemotePeer runs.
	 */
	private FrameLayout	vRemoteVidLayout;
	/**
	 * Holds the local preview, the tap frame and the confirmation panel. Padding equal to the
	 * local rectangle's left and top positions them.
	 */
	private RelativeLayout vLocalVidLayout;
	private RelativeLayout vVidLayout;
	/**
	 * Display size in pixels at creation; comparing width with height picks the landscape or
	 * portrait frame sizing.
	 */
	private int mScreenWidth;
	private LinearLayout mFrameConfirmButton;
	private TextView mTextConfirmInfo;
	private SVGButton mSVGMultiCommandButton;
    private int mScreenHeight;
    private LinearLayout mStatusLayout;
    private TextView mStatusText;
    private ImageView mRecordingCircle;
    private Animation mFlashingLiveCircleAnimation;

    /**
     * The static fields are written before the length check. A call with fewer than six params
     * therefore starts nothing but still replaces the values a later onCreate would read. The
     * rectangles are copied, so later changes to the caller's objects do not move the views. The
     * six params become extras in array order, from index 0 as INTENT_CLAIMREF to index 5 as INTENT_AUTHOR.
     */
    public static void launch (Activity activity, ThemePack themePack, String[] strParams, Rect local, Rect remote, Rect cancel, boolean landscape)
    {
        mLocalArea = new Rect (local);
        mRemoteArea = new Rect (remote);
        mLandscape = landscape;
        mThemePack = themePack;
        mCancelRect = new Rect (cancel);

        if (strParams.length < 6)
            return;

        Intent intent = new Intent (activity, Activity_WebRTC_Mini.class);
        intent.putExtra(INTENT_CLAIMREF, strParams[0]);
        intent.putExtra(INTENT_USERNAME, strParams[1]);
        intent.putExtra(INTENT_PASSWORD, strParams[2]);
        intent.putExtra(INTENT_HOST, strParams[3]);
        intent.putExtra(INTENT_TURNSERVER, strParams[4]);
        intent.putExtra(INTENT_AUTHOR, strParams[5]);
        ActivityCompat.startActivity(activity, intent, null);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // connectToRoom below reads this flag, so it has to be set first.
        mCamForwards = true;

        // The caller's landscape or portrait choice is requested last, so it is the one kept.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        if (mLandscape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams winParams = getWindow().getAttributes();

        mContext = this;
        mActivity = this;
        mContextStatic = this;

        // finish only schedules the close, so onCreate still runs to its end. In that case it
        // builds no views, and every view field stays null.
        if (!getIntentInfo ())
            finish ();
        else
        {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;

            if (Build.VERSION.RELEASE.equals ("5.0.2"))
                PeerConnectionFactory.initializeAndroidGlobals(this, true, true, false);
            else
                PeerConnectionFactory.initializeAndroidGlobals(this, true, true, true);

            setContentView(R.layout.activity_webrtc_mini);
            mFlashingLiveCircleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.quick_flash);

            // The theme is built here only when launch supplied none. The scale is the longer
            // screen side divided by 1280, so a 1920x1080 screen in either orientation gives 1920
            // / 1280 = 1.5.
            if (mThemePack == null)
            {
                float widthPerf, scale;
                boolean landscape;

                if (metrics.widthPixels > metrics.heightPixels) { landscape = true; widthPerf = metrics.widthPixels; }
                else { landscape = false; widthPerf = metrics.heightPixels; }
                scale = widthPerf / 1280f;
                mThemePack = new ThemeManager(mContext, landscape, scale).getCurrentThemePack();
            }

            vVidLayout = (RelativeLayout) findViewById (R.id.videoLayout);
            // A square frame over the preview that takes taps for camera switching and holds the
            // recording badge.
            FrameLayout cameraFrame = new FrameLayout (mContext);

            // Container for the confirmation panel; it is sized as the same square as the camera
            // frame.
            mFrameConfirmButton = new LinearLayout (mContext);
            mTextConfirmInfo = new TextView (mContext);
            mTextConfirmInfo.setTextSize (TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
            mTextConfirmInfo.setShadowLayer (1f * mThemePack.mScale, 1f * mThemePack.mScale, 1f * mThemePack.mScale, getResources().getColor (R.color.b2c_colour_dark_alpha));

            if (mThemePack.mTypeFace != null)
                mTextConfirmInfo.setTypeface(mThemePack.mTypeFace);

            mTextConfirmInfo.setTextColor(mThemePack.mTextColourLight);
            mTextConfirmInfo.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mTextConfirmInfo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            mTextConfirmInfo.setSingleLine(false);
            mTextConfirmInfo.setPadding(0, 0, 0, mThemePack.mElementPadding);

            // Both branches pin the window to the top-left and differ only in the side of the
            // square camera and confirmation frames. That side is the local width in landscape and
            // the local height in portrait, so a 400x300 local area gives 400x400 in landscape and
            // 300x300 in portrait.
            if (mScreenWidth > mScreenHeight)
            {
                winParams.gravity  = Gravity.LEFT|Gravity.TOP;
                getWindow().setAttributes(winParams);

                mVideoPointFullScreen = new Point (mLocalArea.width(), mLocalArea.height());
                cameraFrame.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.width(), mLocalArea.width()));
                mFrameConfirmButton.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.width(), mLocalArea.width()));
            }
            else
            {
                winParams.gravity  = Gravity.LEFT|Gravity.TOP;
                getWindow().setAttributes(winParams);

                mVideoPointFullScreen = new Point (mLocalArea.width(), mLocalArea.height());
                cameraFrame.setLayoutParams(new RelativeLayout.LayoutParams(mLocalArea.height(), mLocalArea.height()));
                mFrameConfirmButton.setLayoutParams (new RelativeLayout.LayoutParams(mLocalArea.height(), mLocalArea.height()));
            }

            mFrameConfirmButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            // The badge is 18 theme-scaled pixels square, so 27 px at scale 1.5.
            mRecordingCircle = new ImageView(mContext);
            mRecordingCircle.setImageResource(R.drawable.recording_circle);
            mRecordingCircle.setLayoutParams(new RelativeLayout.LayoutParams((int)(18*mThemePack.mScale), (int)(18*mThemePack.mScale)));

            mStatusText = new TextView(mContext);
            mStatusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
            mStatusText.setShadowLayer(1f * mThemePack.mScale, 1f * mThemePack.mScale, 1f * mThemePack.mScale, getResources().getColor(R.color.b2c_colour_dark_alpha));

            if (mThemePack.mTypeFace != null)
                mStatusText.setTypeface(mThemePack.mTypeFace);

            mStatusText.setTextColor(mThemePack.mTextColourLight);

            // The status row sits at the top-right of the camera frame and stays invisible until
            // STATE_RECORDING_STARTED arrives.
            mStatusLayout = new LinearLayout(mContext);
            mStatusLayout.setOrientation(LinearLayout.HORIZONTAL);
            mStatusLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mStatusLayout.setLayoutParams(layoutParams);
            mStatusLayout.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);
            mStatusText.setPadding(mThemePack.mElementPadding, 0, 0, 0);
            mStatusLayout.addView(mRecordingCircle);
            mStatusLayout.addView(mStatusText);
            mStatusLayout.setVisibility(View.INVISIBLE);

            vLocalVidLayout = new RelativeLayout (this);
            vRemoteVidLayout = new FrameLayout (this);
            // Left and top padding move the children to the rectangle's position, while the layout
            // width and height come from the rectangle's size.
            vLocalVidLayout.setPadding (mLocalArea.left, mLocalArea.top, 0, 0);
            ViewGroup.LayoutParams localParams = new RelativeLayout.LayoutParams(mLocalArea.width(), mLocalArea.height());
            localParams.height = mLocalArea.height ();
            localParams.width = mLocalArea.width ();
            vLocalVidLayout.setLayoutParams (localParams);

            vRemoteVidLayout.setPadding (mRemoteArea.left, mRemoteArea.top, 0, 0);
            ViewGroup.LayoutParams remoteParams = new FrameLayout.LayoutParams(mRemoteArea.width(), mRemoteArea.height());
            remoteParams.height = mRemoteArea.height ();
            remoteParams.width = mRemoteArea.width ();
            vRemoteVidLayout.setLayoutParams (remoteParams);

            // Taps are ignored while mBusy is set, so the camera cannot be switched before
            // recording has started.
            cameraFrame.setOnClickListener(new View.OnClickListener ()
            {
                @Override
                public void onClick (View v)
                {
                    if (mBusy)
                        return;

                    switchWebRTCLocalCam();
                }
            });

            cameraFrame.addView (mStatusLayout);

            vLocalVidLayout.addView (cameraFrame);

            // mTextConfirmInfo must already exist at this point because generateConfirmationLayout
            // adds it to the panel. The panel starts hidden, and only showErrorPopup makes it
            // visible.
            mFrameConfirmButton.addView (generateConfirmationLayout(mContext));

            vLocalVidLayout.addView (mFrameConfirmButton);
            mFrameConfirmButton.setVisibility (View.GONE);

            mVolleyQueue = Volley.newRequestQueue(mContext);

            /// START  OF   WebRTC SETUP /////////

            remoteSFR = new SurfaceViewRenderer(this);
            // Adding the preview at index 0 draws it beneath the camera frame and the confirmation
            // panel. The media-overlay z-order places its surface above ordinary SurfaceView
            // surfaces.
            localSFR = new SurfaceViewRenderer(this);
            EglBase rootEglBase = EglBase.create();
            localSFR.init(rootEglBase.getEglBaseContext(), null);
            localSFR.setZOrderMediaOverlay(true);
            localSFR.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

            vLocalVidLayout.addView (localSFR, 0);

            // mBusy is raised right after connecting. It blocks camera switching, Close, back and
            // the cancel zone until processNewState handles STATE_RECORDING_STARTED.
            connectToRoom (MAX_PEERS, mCamForwards, false, false);
            setFinishOnTouchOutside (false);
            mBusy = true;

            // Once location services connect, every location update is forwarded through
            // sendLocation; Play Services errors are ignored.
            mLocationTracker = new LanlaRaLocationManager (this,
                    new LanlaRaLocationManager.LocationManagerListener ()
                    {
                        @Override
                        public void onConnected () { mLocationTracker.startRecordingLocations(new LanlaRaLocationManager.LocationChangedListener() {
                            @Override public void onLocationChanged (Location location) { sendLocation (location); } }); }

                        @Override
                        public void onGooglePlayServicesError (int errorCode) {}

                    }, 5.0, 2.0);
            if (mLocationTracker != null)
                mLocationTracker.start ();
        }

        // Layout is missing when the intent info was rejected above
        if (vVidLayout != null)
            vVidLayout.addView (vLocalVidLayout);
    }

    private SurfaceViewRenderer createNewRemoteSFR ()
    {
        return new SurfaceViewRenderer(this);
    }

    /**
     * Runs its work on the UI thread, where view changes must happen. Only the stream's first
     * video track is drawn, into a new renderer with its own EGL context, on-top z-order and a
     * 100dp square (200 px at density 2.0). The remote container is attached to vVidLayout when
     * the first peer arrives, so the remote area appears only then.
     */
    @Override
    public void addRemotePeer (final MediaStream stream, final String socketId)
    {
        runOnUiThread(new Runnable ()
        {
            @Override
            public void run()
            {
                EglBase rootEglBase = EglBase.create();
                SurfaceViewRenderer renderer = createNewRemoteSFR ();
                renderer.init(rootEglBase.getEglBaseContext(), null);
                renderer.setZOrderOnTop(true);

                stream.videoTracks.get(0).addRenderer(new VideoRenderer(renderer));
                int height = (int) (TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 100, getResources ().getDisplayMetrics ()));
                int width = (int) (TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 100, getResources ().getDisplayMetrics ()));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

                vRemoteVidLayout.addView(renderer, params);

                if (vRemoteVidLayout.getParent() == null)
                    vVidLayout.addView(vRemoteVidLayout);
                localSFR.setVisibility (View.VISIBLE);
                remoteSFR.setVisibility (View.VISIBLE);
            }
        });
    }

    /**
     * Peer removal, tap changes and UI log messages are ignored in this window.
     */
    @Override
    public void removeRemotePeer (MediaStream stream, String socketId)
    {
    }

    @Override
    public void changeTap (double x, double y)
    {
    }

    @Override
    public void sendLogToUI (String msg)
    {
    }

    /**
     * Handles the new state on the UI thread. Every failure state goes through showErrorPopup,
     * which also ends the activity, while user stop and confirm clean up and finish directly.
     * States not listed fall through and are ignored.
     */
    @Override
    public void processNewState(final WEBRTC_STATE newState)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (newState) {
                    case STATE_START_FAIL:
                        showErrorPopup(0xffffe100, "Call Failed\nPlease try again");
                        break;
                    case STATE_SOCKET_FAILED:
                        showErrorPopup(0xffffe100, "Socket Failed\nPlease try again");
                        break;
                    case STATE_RECORDING_TIMEOUT_FORCE_DISCONNECT:
                        showErrorPopup(0xffffe100, "Recording Failed\nPlease try again");
                        break;
                    // reset plus clearAnimation restarts the flash from its first frame if
                    // recording starts again. Clearing mBusy here is what unlocks the controls.
                    case STATE_RECORDING_STARTED:
                        mStatusLayout.setVisibility(View.VISIBLE);
                        mFlashingLiveCircleAnimation.reset();
                        mRecordingCircle.clearAnimation();
                        mRecordingCircle.startAnimation(mFlashingLiveCircleAnimation);
                        mStatusText.setTextColor(Color.RED);
                        mStatusText.setText("Recording");
                        mBusy = false;
                        break;
                    case STATE_RECORDING_STOPPED:
                        showErrorPopup(0xffffe100, "Recording Stopped\nPlease try again");
                        break;
                    case STATE_RECORDING_FAILED:
                        showErrorPopup(0xffffe100, "Recording Failed.");
                        break;
                    case STATE_USER_STOPPED:
                        cleanUp();
                        finish();
                        break;
                    case STATE_SOCKET_CLOSED:
                        showErrorPopup(0xffffe100, "Socket Closed\nPlease try again");
                        break;
                    case STATE_CONFIRM:
                        cleanUp();
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Puts the colour and message on the confirmation panel, hides the badge and stops location
     * tracking, then cleans up and finishes straight away.
     */
    private void showErrorPopup (int colour, String message)
    {
        mRecordingCircle.setVisibility(View.INVISIBLE);
        mStatusLayout.setVisibility(View.INVISIBLE);
        mTextConfirmInfo.setTextColor (colour);
        mTextConfirmInfo.setText (message);
        mFrameConfirmButton.setVisibility (View.VISIBLE);
        if (mLocationTracker != null) mLocationTracker.stop();
        cleanUp();
        finish();
    }

    /**
     * Only statuses 20 and 30 are handled, and any other value is ignored. Each shows a toast on
     * the UI thread and then calls processNewState, which schedules its own UI work.
     */
    @Override
    public void processNewServerStatus (int status, String msg)
    {
        switch (status){
            case 20:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticPopups.showToastMessage("Recorder Started..", mContext, mThemePack, Toast.LENGTH_LONG);
                    }
                });
                processNewState(WEBRTC_STATE.STATE_RECORDING_STARTED);
                break;
            case 30:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticPopups.showToastMessage("Recorder status : " + msg, mContext, mThemePack, Toast.LENGTH_LONG);
                    }
                });
                // For status 30 the state depends on the client. If it reports that recording
                // never began, the state is STATE_RECORDING_FAILED; otherwise it is
                // STATE_RECORDING_STOPPED.
                if (!mWebRTC_Client.recordingStarted())
                    processNewState(WEBRTC_STATE.STATE_RECORDING_FAILED);
                else
                {
                    processNewState(WEBRTC_STATE.STATE_RECORDING_STOPPED);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the panel that showErrorPopup reveals: the message text above a Close button sized
     * from 120 times the theme scale. It also assigns mSVGMultiCommandButton, and it needs
     * mThemePack and mTextConfirmInfo to be set already.
     */
    private LinearLayout generateConfirmationLayout (Context context)
    {
        LinearLayout confirmationLayout = new LinearLayout (context);
        confirmationLayout.setBackgroundColor (mThemePack.mThemeColourDark);
        LinearLayout.LayoutParams lpar = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        confirmationLayout.setOrientation (LinearLayout.VERTICAL);
        confirmationLayout.setLayoutParams (lpar);
        confirmationLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        mSVGMultiCommandButton = new SVGButton (context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, (int) (mThemePack.mScale * 120), mThemePack.mSVGButtonBack, mThemePack.mElementMargin);
        mSVGMultiCommandButton.addLabel("Close", mThemePack, 1);
        mSVGMultiCommandButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mSVGMultiCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Close is ignored while mBusy is set. Otherwise it plays the theme's button
                // animation, hides the panel and sends STATE_CONFIRM, which cleans up and
                // finishes.
                if (mBusy)
                    return;

                // Show Animation
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_Buttons.mDuration).setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                        .start();
                mFrameConfirmButton.setVisibility(View.GONE);
                processNewState(WEBRTC_STATE.STATE_CONFIRM);
            }
        });

        confirmationLayout.addView(mTextConfirmInfo);
        confirmationLayout.addView(mSVGMultiCommandButton);
        return confirmationLayout;
    }

    /**
     * Only a finger lift inside mCancelRect acts, using the event's own x and y. While busy it
     * returns false, so the touch is not consumed and the default handler is skipped. All other
     * touches go to the default handler.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (mCancelRect.contains ((int) event.getX (), (int) event.getY ()))
            {
                if (mBusy)
                    return false;

                cleanUp ();
                finish();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Leaving the foreground always ends the call: the activity cleans up and finishes instead of
     * staying paused. super.onPause is still called, as Android requires.
     */
    @Override public void onPause ()
    {
        cleanUp();
        finish();
        super.onPause();
    }

    /**
     * Back is swallowed while busy. Otherwise the activity cleans up and finishes itself without
     * calling super.
     */
    @Override
    public void onBackPressed ()
    {
        if (mBusy)
            return;

        cleanUp();
        finish();
    }

    /**
     * Can run more than once in one exit, for example from STATE_CONFIRM and again from onPause
     * after finish. Nulling mWebRTC_Client makes later calls skip the client, while the location
     * tracker is stopped every time. runOnUiThread runs the view reset at once on the UI thread
     * and posts it from any other thread.
     */
    private void cleanUp ()
    {
        runOnUiThread(new Runnable () { @Override public void run() { mFrameConfirmButton.setVisibility(View.GONE);
                mFlashingLiveCircleAnimation.reset(); mRecordingCircle.clearAnimation(); mStatusLayout.setVisibility(View.INVISIBLE); } });
        if (mWebRTC_Client != null)
        {
            mWebRTC_Client.cleanUp ();
            mWebRTC_Client = null;
        }
        if (mLocationTracker != null) mLocationTracker.stop();
        mContextStatic = null;
    }

    /**
     * Flash changes, stop notices and live-recording completion do nothing in this window.
     */
    @Override public void changeFlash (boolean flashOn) {}

    @Override public void stopReceived() {}

    @Override public void liveRecordingComplete(String str) {}
}
