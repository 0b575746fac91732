/*
 * Main screen shown after login: it picks a brand preset from the package name, confirms a usable
 * login in the local database, builds the logo area and swaps fragments into a frame container.
 * Fragments report back through processNewEvent, which switches fragments, changes what the logo
 * area shows, or launches the video-call and capture activities. The static mCurrentFragment and
 * mStoredHelpBackFragment outlive each instance, so a re-created activity rebuilds the last
 * fragment rather than Home. Order matters: checkLoggedIn must set mClaimRef before any claim
 * query, the theme manager must exist before initializeViews, and the questionnaire sync starts
 * only after the views exist.
 */
package com.lanlara.b2c;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlara.b2c.Capture.CaptureActivity.Capture;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Fragments.Fragment_CallBack;
import com.lanlara.b2c.Fragments.Fragment_ForwardComms;
import com.lanlara.b2c.Fragments.Help.Fragment_Help;
import com.lanlara.b2c.Fragments.Home.Fragment_Home;
import com.lanlara.b2c.Fragments.Messages.Fragment_Messages;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Callback_Interface;
import com.lanlara.b2c.Fragments.Quest.Quest.DataManager.Quest_Connector;
import com.lanlara.b2c.Fragments.Quest.Quest.Fragment_Quest;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Fragment_Quest_Submission;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Fragment_Quest_Submission2;
import com.lanlara.b2c.Fragments.Status.Fragment_Status;
import com.lanlara.b2c.Login.Activity_Avatar_Login;
import com.lanlara.b2c.Login.DataManager.Login_Processor;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC_Mini;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives fragment events through the Fragment_CallBack methods processNewEvent and
 * submitButtonPressedCallBack.
 */
public class Activity_B2C extends Activity implements Fragment_CallBack {

    public static final boolean ENABLE_AVATAR = false;	// Activate the AI Woman
    /**
     * Read by addAIWoman to decide whether the avatar frame asks its parents not to intercept
     * touches.
     */
    public static final boolean ENABLE_AVATAR_CLICK = true;

    public static final boolean DROP_DB_ON_LOGIN_LAUNCH = false;
    public static final boolean BRAND_CRAWFORDS = false;
    public static final boolean QUESTIONNAIRE_USE_TEST_FILE = false;

    public static final boolean QUESTIONNAIRE_ENABLE_UPLOAD = true;
    public static final boolean ADD_HELP_BUTTON = false;	// Add Help Button
    public boolean ENABLE_THEME_SETTINGS;

    // Fragment management
    private final static byte FRAGMENT_HOME = 1;
    /**
     * These byte IDs, with FRAGMENT_HOME, are the values setDisplay switches on and
     * mCurrentFragment holds; they widen to int when compared with it.
     */
    private final static byte FRAGMENT_QUESTIONNAIRE = 2;
    private final static byte FRAGMENT_QUESTIONNAIRE_SUBMISSION = 3;
    private final static byte FRAGMENT_MESSAGES = 4;
    private final static byte FRAGMENT_STATUS = 5;
    private final static byte FRAGMENT_HELP = 6;
    private final static byte FRAGMENT_LIBRARY = 7;
    /**
     * -1 means nothing has been shown yet. Being static, it survives re-creation, so
     * initializeViews rebuilds the last fragment; LOG_OUT sets it back to -1 so the next instance
     * starts on Home.
     */
    private static int mCurrentFragment = -1;
    /**
     * Written by setDisplay when Help opens, holding the fragment shown just before. Help's back
     * event and back key return there, and onPause promotes it to current.
     */
    private static int mStoredHelpBackFragment = FRAGMENT_HOME;
    /**
     * The fragment last handed to the transaction in setDisplay; onResume checks its class to tell
     * whether Help is still on screen.
     */
    private Fragment mFragment;
    /**
     * Channel for forwarding logo-button presses into the shown fragment. setDisplay sets it only
     * for the questionnaire, submission and help fragments and clears it for every other, so the
     * alternate logo buttons do nothing elsewhere.
     */
    private Fragment_ForwardComms mFragmentForwardComms;

    private Db_Connector mDBCon;
    private Context mContext;
    /**
     * Claim reference from the login row; it keys every database query here and is passed to each
     * fragment.
     */
    private String mClaimRef;
    /**
     * Filled by getServiceData: index 0 claim ref, 1 and 2 SDK username and password, 3 server, 4
     * STUN server, 5 display name. Both WebRTC launchers receive it whole.
     */
    private String[] mWebRTC_Pack = new String[6];
    private Activity mActivity;
    private ThemeManager mThemeManager;
	private ThemePack mThemePack;
    /**
     * Static so other classes can read it through getPresetBrand without a reference to this
     * activity; onCreate sets it, and a package name not in its switch leaves the previous value,
     * null on first launch.
     */
    private static ThemeManager.PRESET_BRAND mPresetAppBrand;
    public static ThemeManager.PRESET_BRAND getPresetBrand() { return mPresetAppBrand; }

	private int mScreenWidth;
	/**
	 * Ratio of the screen's larger dimension to 1280 pixels; every pixel size below is derived
	 * from it.
	 */
	private float mScale;
	/**
	 * Side of the square logo, 0.205 of the larger dimension.
	 */
	private int mAIWomanLogoSizeInPixels;
	private int mAIWomanLogoSizeInPixels_AltCommands;
	private int mMenuBarButtonSize;
	private SVGButton mHelpButton;
	private LinearLayout mWoman_logo_container;
	private LinearLayout mWomanLayout;
	private LinearLayout mLogoLayout;
	private FrameLayout mAIWomanFrame;
	private FrameLayout mLogoFrame;
	private RelativeLayout mMainLayout;
	private FrameLayout mlogOut_Frame;
	private SVGButton vButtonLogOut;
	private boolean mLandscape;
	private static boolean bAttemptingStartCall;
	private ImageView mLogoImage;
	/**
	 * What the logo frame currently shows; setNewLogoCommand compares against it to skip a swap to
	 * the same command.
	 */
	private Logo_Alt_Commands mCurrentLogoCommand;
	private SVGButton mLogo_Alt_Submit;
	private Animation mFlashingAnimation;
	private SVGButton mLogo_Alt_Back;
	
	/**
	 * The four contents the logo frame can hold, swapped in by setNewLogoCommand.
	 */
	private enum Logo_Alt_Commands {
		COMMAND_LOGO,
		COMMAND_BACK,
		COMMAND_SUBMIT,
		COMMAND_SUBMISSION_COMPLETE,
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mActivity = this;
        mContext = this;
        mFragment = null;

        // Each listed package name maps to one brand preset.
        switch (this.getPackageName()) {
            case "com.lanlara.b2c.crawford":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS;
                break;
            case "com.lanlara.b2c.crawfordiq":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS_IQ;
                break;
            case "com.lanlara.b2c.broadspire":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_BROADSPIRE;
                break;
            case "com.lanlara.b2c.tig":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_TIG;
                break;
            case "com.lanlara.b2c.imperial":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_IMPERIAL;
                break;
            case "com.lanlara.b2c.davies":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;
                break;
            case "com.lanlara.b2c.lv":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LV;
                break;
            case "com.lanlara.b2c":
                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
                break;
        }

		mCurrentLogoCommand = Logo_Alt_Commands.COMMAND_LOGO;
		mFlashingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.flashy_button_subtle);	// Animation for submit button

		// Must be built before checkLoggedIn, which queries through it.
		mDBCon = new Db_Connector(mContext);
		// Without a login row holding a claim ref and complete service data, the login screen
		// opens and no views are built here.
		if (!checkLoggedIn()) {
			launchLogin();
			finish();
		} else {
			// Construct the UI
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int screenWidth;
			// The larger dimension is used whatever the orientation, e.g. 1080x1920 portrait gives
			// screenWidth 1920 and mScale 1.5, while mScreenWidth keeps the real width of 1080.
			if (metrics.widthPixels > metrics.heightPixels) {
				mLandscape = true;
				screenWidth = metrics.widthPixels;
			} else {
				mLandscape = false;
				screenWidth = metrics.heightPixels;
			}
			mScreenWidth = metrics.widthPixels;
			mScale = screenWidth / 1280f;	// Scale relative to a 1280 pixel baseline
			// With mScale 1.5 this is 270 pixels, the size used for the Submit and Back buttons.
			mAIWomanLogoSizeInPixels_AltCommands = (int) (180 * mScale);

            // initializeViews reads the theme pack from this manager, so it has to exist first.
            mThemeManager = new ThemeManager(mContext, mLandscape, mScale);

			initializeViews(screenWidth);

			// Runs after the views exist because the sync shows a busy spinner over the activity.
			checkQuestionnaire();
		}

	}

	/**
	 * Inflates the layout, shows the first or the restored fragment, then builds the logo area and
	 * the two alternate logo buttons.
	 */
	private void initializeViews(int screenWidth) {
		setContentView(R.layout.activity_b2clv);
		// Menu-bar button size, e.g. 120 pixels at mScale 1.5.
		mMenuBarButtonSize = (int) (80 * mScale);
		mThemePack = mThemeManager.getCurrentThemePack();

		mMainLayout = (RelativeLayout) findViewById(R.id.frame_container_logo);
        // The one preset checked here gets a flat colour in place of the theme background image.
        if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_TIG) {
            mMainLayout.setBackgroundColor(0xFF008B99);
        } else {
            mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
        }
        mWoman_logo_container = (LinearLayout) findViewById(R.id.woman_logo_container);

        // Restoring calls setDisplay directly because displayFragment ignores an ID equal to
        // mCurrentFragment, which here is the very fragment to rebuild.
        if (mCurrentFragment == -1) {
            displayFragment(FRAGMENT_HOME);
		} else {
        	setDisplay(mCurrentFragment, mClaimRef);
		}

		mWoman_logo_container.setGravity(Gravity.CENTER);

		// Creates mLogoLayout, mLogoFrame and mLogoImage, which setNewLogoCommand and the zoom
		// handler rely on.
		setupWomanLogo(mWoman_logo_container, screenWidth, this, mLandscape);
        setupLogoAlt_Submit(mContext, mScale);
		setupLogoAlt_Back(mContext, mScale);
	}
	
	/**
	 * Clearing table_login makes the next checkLoggedIn fail, sending the user to the login
	 * screen. A local connector is used, leaving mDBCon alone.
	 */
	private void logout() {
		// Clear the memory
		Db_Connector connector = new Db_Connector(mContext);	// Just use a local connector here
		connector.open();
		connector.clearTable("table_login");
		connector.close();
	}

	/**
	 * Returns true only when the first login row has a non-empty claim_ref and getServiceData then
	 * succeeds; the cursor and connection are closed on every path.
	 */
	private boolean checkLoggedIn() {
		mDBCon.open();
    	Cursor cursor = mDBCon.getCurrentLogin();
		if (cursor.moveToFirst()) {
    		mClaimRef = cursor.getString(cursor.getColumnIndex("claim_ref"));
            if (mClaimRef != null && mClaimRef.length() != 0) {
				cursor.close();
                // mDBCon is closed before getServiceData because that path, through
                // getUserDisplayName, opens mDBCon itself.
                mDBCon.close();
				return getServiceData();
			}
			cursor.close();
			mDBCon.close();
			return false;
    	}
		cursor.close();
    	mDBCon.close();
		return false;
	}

	/**
	 * Fills mWebRTC_Pack for the current claim and reports whether it is complete. A partly filled
	 * pack stays in the array when false is returned.
	 */
	public boolean getServiceData() {
		// Make sure this is not null
		if (mClaimRef != null && mClaimRef.length() > 0) {
			Db_Connector connector = new Db_Connector(mContext);	// Just use a local connector here
			connector.open();
			Cursor cursor = connector.getServiceData(mClaimRef);

			// Fill the array
			if (cursor.moveToFirst()) {
				mWebRTC_Pack[0] = mClaimRef;
				mWebRTC_Pack[1] = cursor.getString(cursor.getColumnIndex("sdk_username"));
				mWebRTC_Pack[2] = cursor.getString(cursor.getColumnIndex("sdk_password"));
				mWebRTC_Pack[3] = cursor.getString(cursor.getColumnIndex("server"));
				mWebRTC_Pack[4] = cursor.getString(cursor.getColumnIndex("stun_server"));
				// Called while the local connector is still open; getUserDisplayName works through
				// mDBCon, a separate connector.
				mWebRTC_Pack[5] = getUserDisplayName();
				cursor.close();
				connector.close();
				// Index 5 always holds a string from getUserDisplayName, so in effect this checks
				// the four database columns, e.g. a null stun_server returns false and onCreate
				// sends the user to login.
				for (int i = 0; i < mWebRTC_Pack.length; i++) {
					if (mWebRTC_Pack [i] == null) {
						return false;
					}
				}
				return true;
			}
			cursor.close();
			connector.close();
			return false;
		}
		return false;
	}

	/**
	 * Downloads the questionnaire once per claim. It reads the stored auth code, requests the
	 * questionnaire with the claim ref and that code, and on arrival passes the stored
	 * personal-details answers to Login_Processor.parseCustomer; the spinner is cancelled on every
	 * exit path.
	 */
	private void checkQuestionnaire() {

	    // Ensure the questionnaire has not already been downloaded
        if (!checkQuestDownloaded()) {
            // Kick it off here if not
            StaticPopups.showBusySpinner("Syncing Questionnaire..", false, mActivity, mThemePack);

            mDBCon.open();
            Cursor cursor = mDBCon.getAuth(mClaimRef);
            // With no auth row the method stops here, and takes the busy spinner shown above away.
            if (!cursor.moveToFirst()) {
                cursor.close();
                mDBCon.close();
                StaticPopups.cancelBusySpinner();
                return;
            }

            String authCode = cursor.getString(cursor.getColumnIndex("auth_code"));
            cursor.close();
            mDBCon.close();

            Quest_Connector connector = new Quest_Connector(mContext);
            connector.getInitialQuestionnaire(new Quest_Callback_Interface() {

                @Override
                public void questionAvailable(String questJSON) throws JSONException {
                    // Questionnaire now available so process
                    mDBCon.open();
                    // Reads the PersonalDetails elements for this claim, passing the parent id
                    // argument 3 as shown.
                    Cursor cursor = mDBCon.getQuest_ElementsForSectionWithParentId("PersonalDetails", mClaimRef, 3);
                    if (cursor.moveToFirst()) {
                        // Construct a pack to send to the processor
                        JSONObject obj = new JSONObject();
                        JSONArray array = new JSONArray();

                        do {
                            // Only the Title, Firstname and Surname rows are copied; other rows
                            // are skipped, and a repeated element name adds a second entry.
                            if (cursor.getString(cursor.getColumnIndex("element")).equals("Title")) {

                                JSONObject element = new JSONObject();
                                String elementResponse = cursor.getString(cursor.getColumnIndex("element_values"));
                                // The title is sent under the key Handle while its label stays
                                // Title.
                                element.put("Key", "Handle");
                                element.put("Label", "Title");
                                element.put("Value", elementResponse);
                                array.put(element);
                            }
                            if (cursor.getString(cursor.getColumnIndex("element")).equals("Firstname")) {

                                JSONObject element = new JSONObject();
                                String elementResponse = cursor.getString(cursor.getColumnIndex("element_values"));
                                element.put("Key", "Firstname");
                                element.put("Label", "Firstname");
                                element.put("Value", elementResponse);
                                array.put(element);
                            }
                            if (cursor.getString(cursor.getColumnIndex("element")).equals("Surname")) {

                                JSONObject element = new JSONObject();
                                String elementResponse = cursor.getString(cursor.getColumnIndex("element_values"));
                                element.put("Key", "Surname");
                                element.put("Label", "Surname");
                                element.put("Value", elementResponse);
                                array.put(element);
                            }
                        } while (cursor.moveToNext());

                        obj.put("Elements", array);
                        cursor.close();
                        mDBCon.close();

                        // The built pack goes in wrapped under the Elements key, with null as the
                        // second argument.
                        Login_Processor.parseCustomer(obj, null, mContext, mClaimRef);
                    }
                    cursor.close();
                    mDBCon.close();
                    StaticPopups.cancelBusySpinner();
                }

                @Override
                public void error(String theError) {
                    // On a failed download the login screen opens, the error is shown in a long
                    // toast, and this activity finishes.
                    StaticPopups.cancelBusySpinner();
                    // Auto logout
                    launchLogin();
                    StaticPopups.showToastMessage("(Auto Logout) " + theError, mContext, mThemePack, Toast.LENGTH_LONG);
                    finish();
                }

            }, new String[]{mClaimRef, authCode});
        } else {
            Log.i("LANLARA B2C", "ALREADY GOT QA");
        }
	}

    /**
     * True as soon as any questionnaire row exists for the claim; the row's content is not
     * checked.
     */
    private boolean checkQuestDownloaded() {
        mDBCon.open();
        Cursor cursor = mDBCon.getQuest(mClaimRef);
        if (cursor.moveToFirst()) {
            cursor.close();
            mDBCon.close();
            return true;
        }

        cursor.close();
        mDBCon.close();
        return false;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // Re-locks portrait whenever a configuration change reaches the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * The Submit button is built here but only shown when setNewLogoCommand puts it into the logo
	 * frame. Taps act only while a fragment has supplied forward comms, playing the theme's press
	 * animation before forwarding the event.
	 */
	private void setupLogoAlt_Submit(Context context, float scale) {
		mLogo_Alt_Submit = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mAIWomanLogoSizeInPixels_AltCommands, mThemePack.mSVGButtonBack, 0);
		mLogo_Alt_Submit.addLabel("Submit", mThemePack, 1.1f);
		mLogo_Alt_Submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mFragmentForwardComms != null) {
                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                            .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration)
                            .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

                    submitButtonPressed();
                }
			}
		});
	}

    /**
     * Dereferences mFragmentForwardComms directly, so callers must only call it while a
     * forward-comms fragment is shown.
     */
    public void submitButtonPressed() {
        mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.LOGO_BUTTON_PRESSED);
    }

	/**
	 * Same construction as Submit with a Back label; it forwards the same LOGO_BUTTON_PRESSED
	 * event, so the two differ only in their label.
	 */
	private void setupLogoAlt_Back(Context context, float scale) {
		mLogo_Alt_Back = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mAIWomanLogoSizeInPixels_AltCommands, mThemePack.mSVGButtonBack, 0);
		mLogo_Alt_Back.addLabel("Back", mThemePack, 1.1f);
		mLogo_Alt_Back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mFragmentForwardComms != null) {
                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                            .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration)
                            .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();

                    mFragmentForwardComms.processNewEvent(Fragment_ForwardComms.EVENT.LOGO_BUTTON_PRESSED);
                }
			}
		});
	}
	
	/**
	 * Wraps a Help button sized to the menu bar; tapping it opens Help unless Help is already
	 * current.
	 */
	private LinearLayout addHelpButton(Context context, float scale) {
		LinearLayout result = new LinearLayout(context);
		result.setGravity(Gravity.CENTER);
		result.setClipChildren(false);
		mHelpButton = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, mMenuBarButtonSize, mThemePack.mSVGButtonBack, 0);
		mHelpButton.addLabel("Help", mThemePack, 0.7f);
		mHelpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
				v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
				v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);
				v.animate().scaleX(mThemePack.mAnim_Buttons.mScaleTo).scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount).scaleY(mThemePack.mAnim_Buttons.mScaleTo).scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
						.alpha(mThemePack.mAnim_Buttons.mAlphaTo).alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount).setDuration(mThemePack.mAnim_Buttons.mDuration)
						.setStartDelay(mThemePack.mAnim_Buttons.mStartOffset).setInterpolator(mThemePack.mAnim_Buttons.mInterpolator).start();
			
				if (mCurrentFragment != FRAGMENT_HELP) {
                    displayFragment(FRAGMENT_HELP);
				}
			}
		});
		result.addView(mHelpButton);

		return result;
	}

	/**
	 * Finishes this activity as well, so callers do not return to it.
	 */
	private void launchLogin() {
		Intent intent = new Intent(this, Activity_Avatar_Login.class);
		startActivity(intent);
		finish();
	}

	/**
	 * At a larger dimension of 1280 the logo is 262 pixels square, the margins are 12 and the
	 * inner padding is 6 (padding shifted right by one).
	 */
	private void setupWomanLogo(LinearLayout layout, int screenWidth, Context context, boolean landscape) {
		mAIWomanLogoSizeInPixels = (int) (0.205f * screenWidth);
		int padding = (int) (0.01f * screenWidth);	// Want the logo to be square so padding is the same all round

		layout.addView(addLogo(context, mAIWomanLogoSizeInPixels, padding >> 1, padding, padding, landscape));
	}

	/**
	 * Builds title, first initial and surname, e.g. "Mr", "Sam", "Lee" gives "Mr S Lee"; a missing
	 * part is skipped with its space, and no customer row gives "(Username)".
	 */
	private String getUserDisplayName() {
		String result = "";
		mDBCon.open();
		Cursor cursor = mDBCon.getCustomer(mClaimRef);
		if (cursor.moveToFirst()) {
			String elementTitle = cursor.getString(cursor.getColumnIndex("customer_title"));
			String elementForename = cursor.getString(cursor.getColumnIndex("customer_firstname"));
			String elementSurname = cursor.getString(cursor.getColumnIndex("customer_surname"));

			//<editor-fold desc="Just make sure these are valid Strings!">
			if (elementTitle == null) {
				elementTitle = "";
			}
			if (elementForename == null) {
				elementForename = "";
			}
			if (elementSurname == null) {
				elementSurname = "";
			}
			//</editor-fold>

			if (elementTitle != null && elementTitle.length() > 0) {
				result += elementTitle;
			}
			if (elementForename != null && elementForename.length() > 0) {
				if (result.length() > 0) {
					result += " ";
				}
				// Only the first letter of the forename is used.
				result += elementForename.substring(0, 1);
			}
			if (elementSurname != null && elementSurname.length() > 0) {
				if (result.length() > 0) {
					result += " ";
				}
				result += elementSurname;
			}

			// Tidy up..
			result = result.replace("  ", " ");
		} else {
		    result = "(Username)";
        }

		cursor.close();
		mDBCon.close();
		
		return result;
	}

	/**
	 * Saves nothing and skips the super call, so the restore after re-creation relies on the
	 * static fragment fields.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	} 

	@Override
	public void onPause() {
		// While Help is shown, the fragment it would return to is marked current, so a re-created
		// activity rebuilds that one in its place.
		if (mCurrentFragment == FRAGMENT_HELP && mStoredHelpBackFragment >= 0) {
			mCurrentFragment = mStoredHelpBackFragment;
		}

		bAttemptingStartCall = false;
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Clears the zoom guard so a call can be started again after returning from another
		// screen.
		bAttemptingStartCall = false;	// Make sure we're not locked out
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
	    // setDisplay has given every fragment it shows to mFragment. onPause recorded Help's back
	    // target as current; while Help is still shown it is current again.
	    if (mFragment.getClass() == Fragment_Help.class) {
	        mCurrentFragment = FRAGMENT_HELP;
	    }
	}
	
	/**
	 * Ignores a request for the fragment already shown; setDisplay, called directly, always
	 * rebuilds.
	 */
	private void displayFragment(int selectedFragment) {
		// Ensure we're not trying to display the same one
		if (selectedFragment == mCurrentFragment) return;
		
		setDisplay(selectedFragment, mClaimRef);
	}

	@Override
	public void processNewEvent(EVENT theEvent) {
		switch (theEvent) {
			case SWITCH_FRAGMENT_HOME:
				// Going Home also restores the plain logo, undoing any Submit or Back swap.
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);
				displayFragment(FRAGMENT_HOME);
				break;
			case SWITCH_FRAGMENT_QUESTIONNAIRE:
				// Called directly, so the questionnaire is rebuilt even when it is already
				// current; the library case below does the same.
				setDisplay(FRAGMENT_QUESTIONNAIRE, mClaimRef);
				break;
			case SWITCH_FRAGMENT_QUESTIONNAIRE_SUBMISSION:
	            displayFragment(FRAGMENT_QUESTIONNAIRE_SUBMISSION);
				break;
			case SWITCH_FRAGMENT_LIBRARY:
				setDisplay(FRAGMENT_LIBRARY, mClaimRef);
				break;
			case SWITCH_FRAGMENT_MESSAGES:
	            displayFragment(FRAGMENT_MESSAGES);
				break;
			case SWITCH_FRAGMENT_STATUS:
	            displayFragment(FRAGMENT_STATUS);
				break;
			case SWITCH_FRAGMENT_HELP:
	            displayFragment(FRAGMENT_HELP);
				break;
			case SWITCH_FRAGMENT_HELP_BACK:
				// Returns to the fragment that was current when Help opened.
				if (mStoredHelpBackFragment >= 0) {
					displayFragment(mStoredHelpBackFragment);
				}
				break;
            case LOGO_BUTTON_SET_COMMAND_BACK:
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_BACK);
				break;
            case LOGO_BUTTON_SET_COMMAND_SUBMIT:

				// One package name shows the layout's own submit button in place of swapping the
				// logo frame; its taps reach submitButtonPressed through
				// submitButtonPressedCallBack.
				switch (getPackageName()) {
					case "com.lanlara.b2c.imperial":
                        final Button submitButton = (Button) this.findViewById(R.id.submitButton);
                        if (submitButton != null) {
                            submitButton.setVisibility(View.VISIBLE);
                            submitButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
									submitButtonPressedCallBack();
                                }
                            });
                        }
						break;
					default:
						setNewLogoCommand(Logo_Alt_Commands.COMMAND_SUBMIT);
				}
				break;
            case LOGO_BUTTON_SET_COMMAND_DEFAULT:
				// Looked up for both branches; findViewById returns null when the layout has no
				// such view, and the null checks cover that.
				final Button submitButton = (Button) this.findViewById(R.id.submitButton);

				switch (getPackageName()) {
					case "com.lanlara.b2c.imperial":
						if (submitButton != null) {
							submitButton.setVisibility(View.INVISIBLE);
							submitButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									submitButtonPressedCallBack();
								}
							});
						}
						break;
					default:
						setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);
						if (submitButton != null) {
							submitButton.setVisibility(View.INVISIBLE);
							submitButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									submitButtonPressedCallBack();
								}
							});
						}
				}
				break;
            case LOGO_BUTTON_SET_COMMAND_SUBMISSION_COMPLETE:
				setNewLogoCommand(Logo_Alt_Commands.COMMAND_SUBMISSION_COMPLETE);
				break;
            case LAUNCH_VIRTUAL_VISIT:
				// Opens the full video call with the service pack filled at login.
				Activity_WebRTC.launch(mActivity, mThemePack, mWebRTC_Pack);
				break;
			case LAUNCH_CAPTURE_PHOTO:
				Intent intent = new Intent(this, CaptureActivity.class);
				Bundle extras = new Bundle();
				// The capture mode travels as its enum ordinal, so the receiver must read it back
				// against the same Capture.CaptureMode order.
				extras.putInt("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.STILL_PHOTO.ordinal());
				extras.putString("com.lanlara.CLAIMREF", mClaimRef);
				intent.putExtras(extras);
				startActivity(intent);
				break;
			case LAUNCH_CAPTURE_VIDEO:
				intent = new Intent(this, CaptureActivity.class);
				extras = new Bundle();
				extras.putInt("com.lanlara.CAPTURE_MODE", Capture.CaptureMode.MOVIE_FILE.ordinal());
				extras.putString("com.lanlara.CLAIMREF", mClaimRef);
				intent.putExtras(extras);
				startActivity(intent);
				break;
            // Clears the stored login, opens the login screen and resets mCurrentFragment so the
            // next instance starts on Home.
            case LOG_OUT:
        		logout();
				launchLogin();
				mCurrentFragment = -1;
				finish();
				break;
		}
	}

	@Override
	public void processNewEvent(EVENT theEvent, Rect theViewPortRect) {
		switch (theEvent) {
			case VIRTUAL_VISIT_ZOOM:
					// A second zoom event before the guard is cleared returns here, so only one
					// mini call is launched.
					if (bAttemptingStartCall) return;
					bAttemptingStartCall = true;
					
					// For the UI transitions, we need start rects for the SDK view and the viewport the animation is constrained to.
					int[] locationWoman = new int[2];
					int[] locationLogo = new int[2];
					mAIWomanFrame.getLocationOnScreen(locationWoman);
					mLogoFrame.getLocationOnScreen(locationLogo);
					Rect rectWoman = new Rect();
					Rect rectLogo = new Rect();
					
					if (mLandscape) {
						// Right and bottom edges add the logo layout's size times mScale, e.g. a
						// 274 pixel wide layout at mScale 1.5 adds 411 pixels.
						rectWoman.set(locationLogo[0], locationLogo[1], locationLogo[0] + (int) (mLogoLayout.getWidth() * mScale), locationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
						rectLogo.set(locationWoman[0], locationWoman[1], locationWoman[0] + (int) (mLogoLayout.getWidth() * mScale), locationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
					} else {
						rectWoman.set(locationLogo[0], locationLogo[1], locationLogo[0] + (int) (mLogoLayout.getWidth() * mScale), locationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
						rectLogo.set(locationWoman[0], locationWoman[1], locationLogo[0] + (int) (mLogoLayout.getWidth() * mScale), locationLogo[1] + (int) (mLogoLayout.getHeight() * mScale));
					}
					
					Activity_WebRTC_Mini.launch(this, mThemePack, mWebRTC_Pack, rectWoman, rectLogo, theViewPortRect, mLandscape);
				break;

        }
	}

	@Override
	public void submitButtonPressedCallBack() {
		this.submitButtonPressed();
	}

	/**
	 * Does nothing when the command is unchanged; otherwise empties the logo frame and adds the
	 * view for the new command with a 1000 ms fade-in.
	 */
	private void setNewLogoCommand(Logo_Alt_Commands theNewCommand) {
		if (mCurrentLogoCommand == theNewCommand) return;
		mCurrentLogoCommand = theNewCommand;
		
		// A view can have only one parent, so the frame is emptied before mLogoImage or a button
		// is added back.
		mLogoFrame.removeAllViews();
		
		switch (mCurrentLogoCommand) {
			case COMMAND_LOGO:
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					params.gravity = Gravity.CENTER;
					mLogoImage.setAlpha(0.0f);
					mLogoFrame.addView(mLogoImage, params);
					mLogoImage.animate().setDuration(1000).setStartDelay(0).alpha(1.0f).alphaBy(1.0f).setInterpolator(new DecelerateInterpolator()).start();
					mLogoLayout.setBackgroundColor(0x0);	// Transparent
				break;
			case COMMAND_BACK:
					params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					mFlashingAnimation.reset();
                    mLogo_Alt_Back.setAlpha(0.0f);
					mLogoFrame.addView(mLogo_Alt_Back, params);
					mLogo_Alt_Back.animate().setDuration(1000).alpha(1.0f).alphaBy(1.0f).setInterpolator(new DecelerateInterpolator()).start();
					mLogoLayout.setBackgroundColor(0x0);	// Transparent
				break;
			case COMMAND_SUBMIT:
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					mLogo_Alt_Submit.setAlpha(0.0f);
					mLogoFrame.addView(mLogo_Alt_Submit, params);
					mLogo_Alt_Submit.animate().setDuration(1000).alpha(1.0f).alphaBy(1.0f).setInterpolator(new DecelerateInterpolator()).start();
					mFlashingAnimation.reset();
					// The Submit button also pulses with the animation loaded in onCreate, reset
					// first so it restarts from its first frame.
					mLogo_Alt_Submit.startOuterAnimation(mFlashingAnimation);
					mLogoLayout.setBackgroundColor(0x0);	// Transparent
				break;
			case COMMAND_SUBMISSION_COMPLETE:
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					params.gravity = Gravity.CENTER;
					mLogoImage.setAlpha(0.0f);

					TextView text = new TextView(mContext);
					text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
					text.setText("Submission\nComplete");
					text.setTextColor(mThemePack.mTextColourSilver);
					text.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
					text.setGravity(Gravity.CENTER);

					mLogoFrame.addView(text, params);
					mLogoImage.animate().setDuration(1000).setStartDelay(0).alpha(1.0f).alphaBy(1.0f).setInterpolator(new DecelerateInterpolator()).start();
					// The completion state puts its text label on the dark theme colour in place
					// of a transparent background.
					mLogoLayout.setBackgroundColor(mThemePack.mThemeColourDark);
				break;
		}
	}
	
	/**
	 * Builds the fragment for the ID, links forward comms where the fragment offers them, records
	 * Help's back target, then replaces the container's content.
	 */
	private void setDisplay(int fragmentType, String claimRef) {
		Fragment localFragment = null;

		mFragmentForwardComms = null;

		switch (fragmentType) {
			case FRAGMENT_HOME:
				localFragment = Fragment_Home.createFragment(this, mThemePack, claimRef);
				break;
			case FRAGMENT_QUESTIONNAIRE:
				localFragment = Fragment_Quest.createFragment(this, mThemePack, claimRef);
                mFragmentForwardComms = ((Fragment_Quest)localFragment).getForwardComms();
				break;
			case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
				localFragment = Fragment_Quest_Submission.createFragment(this, mThemePack, claimRef);
                mFragmentForwardComms = ((Fragment_Quest_Submission)localFragment).getForwardComms();
				break;
			case FRAGMENT_LIBRARY:
				localFragment = Fragment_Quest_Submission2.createFragment(this, mThemePack, claimRef);
				break;
			case FRAGMENT_MESSAGES:
				localFragment = Fragment_Messages.createFragment(this, mThemePack, claimRef);
				break;
			case FRAGMENT_STATUS:
				localFragment = Fragment_Status.createFragment(this, mThemePack, claimRef);
				break;
			case FRAGMENT_HELP:
				// Must run before mCurrentFragment is overwritten below, or Help would record
				// itself as its own back target.
				mStoredHelpBackFragment = mCurrentFragment;
				localFragment = Fragment_Help.createFragment(this, mThemePack, claimRef);
                mFragmentForwardComms = ((Fragment_Help)localFragment).getForwardComms();
				break;
		}
		
		mFragment = localFragment;
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The first display has no enter and exit animation; later switches animate.
		if (mCurrentFragment != -1) {
			transaction.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit);
		}

		mCurrentFragment = fragmentType;
		transaction.replace(R.id.frame_container, localFragment);
		transaction.commit();	
	}
	
	/**
	 * Back moves from a sub-screen toward Home; from Home, or with no fragment shown, it logs out
	 * and closes the activity.
	 */
	@Override
	public void onBackPressed() {
		switch (mCurrentFragment) {
		case FRAGMENT_HOME:
			super.onBackPressed();
			logout();
			finish();
			break;
		case FRAGMENT_QUESTIONNAIRE:
			setNewLogoCommand(Logo_Alt_Commands.COMMAND_LOGO);	// In case we had the back command swapped
			displayFragment(FRAGMENT_HOME);
			break;
		case FRAGMENT_QUESTIONNAIRE_SUBMISSION:
			// From the submission screen, back returns to the questionnaire rather than to Home.
			displayFragment(FRAGMENT_QUESTIONNAIRE);
			break;
		case FRAGMENT_MESSAGES:
			displayFragment(FRAGMENT_HOME);
			break;
		case FRAGMENT_STATUS:
			displayFragment(FRAGMENT_HOME);
			break;
		case FRAGMENT_HELP:
			if (mStoredHelpBackFragment >= 0) {
				displayFragment(mStoredHelpBackFragment);
			} else {
				displayFragment(FRAGMENT_HOME);
			}
			break;
		case FRAGMENT_LIBRARY:
			displayFragment(FRAGMENT_HOME);
			break;
		default:
			super.onBackPressed();
			logout();
			finish();
			break;
		}
		
		// Make sure that we can re-start a call
		bAttemptingStartCall = false;
	}
	
	/**
	 * Public with a single View parameter, the signature a layout's onClick attribute needs; it
	 * opens Help through the event path.
	 */
	public void onHelpClicked(View theButton) {
		processNewEvent(EVENT.SWITCH_FRAGMENT_HELP);
	}

	/**
	 * Builds the avatar square on the dark theme colour; portrait uses half the vertical margin at
	 * the bottom, landscape doubles the left margin.
	 */
	private LinearLayout addAIWoman(Context context, int padding, int xMargin, int yMargin, boolean landscape) {
		mWomanLayout = new LinearLayout(context);
		
		// set background
		mWomanLayout.setBackgroundColor(mThemePack.mThemeColourDark);
		mWomanLayout.setPadding(padding, padding, padding, padding);
		mWomanLayout.setGravity(Gravity.CENTER);
		mWomanLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams womanLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (!landscape) {
			womanLayoutParams.setMargins(xMargin, yMargin, xMargin, yMargin >> 1);
		} else {
			womanLayoutParams.setMargins(2 * xMargin, yMargin, yMargin, yMargin);
		}
		mWomanLayout.setLayoutParams(womanLayoutParams);
		
		mAIWomanFrame = new FrameLayout(context);
		
		RelativeLayout.LayoutParams frameLayoutLayoutParam = new RelativeLayout.LayoutParams(mAIWomanLogoSizeInPixels, mAIWomanLogoSizeInPixels);
		 mAIWomanFrame.setLayoutParams(frameLayoutLayoutParam);
		 if (ENABLE_AVATAR_CLICK) {
			 mAIWomanFrame.requestDisallowInterceptTouchEvent(true);
			 mAIWomanFrame.setBackgroundColor(0xFFFF0000);
		 }
		 mAIWomanFrame.setBackgroundResource(R.drawable.ai_woman);

		mWomanLayout.addView(mAIWomanFrame);
		
		// Makes the avatar layout focusable in touch mode and takes focus for it.
		mWomanLayout.setFocusableInTouchMode(true);
		mWomanLayout.requestFocus();
				
		return mWomanLayout;		
	}

	/**
	 * Re-applies theme colours to views already built, so it must run after initializeViews.
	 */
	private void updateThemedViews() {
		// Re-colour background elements
		mWomanLayout.setBackgroundColor(mThemePack.mThemeColourDark);
		mLogoLayout.setBackgroundColor(0x0000);
		mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
	}

	/**
	 * Builds the transparent logo container holding a square frame whose first child is the brand
	 * image.
	 */
	private LinearLayout addLogo(Context context, int diameter, int padding, int xMargin, int yMargin, boolean landscape) {
		mLogoLayout = new LinearLayout(context);
		
		// set background
		mLogoLayout.setBackgroundColor(0x0000);
		mLogoLayout.setPadding(padding, padding, padding, padding);
		mLogoLayout.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		if (!landscape) {
			logoLayoutParams.setMargins(xMargin, yMargin, xMargin, yMargin >> 1);
		} else {
			logoLayoutParams.setMargins(2 * xMargin, yMargin, yMargin, yMargin);
		}
		mLogoLayout.setLayoutParams(logoLayoutParams);
		
		mLogoFrame = new FrameLayout(context);

		mLogoImage = new ImageView(context);
		mLogoImage.setAdjustViewBounds(true);
		mLogoImage.setLayoutParams(new LinearLayout.LayoutParams(diameter, diameter));
		mLogoImage.setImageResource(mThemePack.mBrandResourceID);
		mLogoFrame.addView(mLogoImage);
		
		// Width and height both use the diameter so the logo keeps a square frame.
		LinearLayout.LayoutParams frameLayoutLayoutParam = new LinearLayout.LayoutParams(diameter, diameter);	// Note, use the diameter value for both here the the logo could be distorted
		mLogoLayout.addView(mLogoFrame, frameLayoutLayoutParam);
		
		// Setting a listener makes the frame clickable, so its taps are consumed even though the
		// handler is empty.
		mLogoFrame.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		// Animate the logo image in always
		mLogoImage.setAlpha(0.0f);
		// Fades the logo in over 1700 ms after a 1000 ms delay.
		mLogoImage.animate().setDuration(1700).setStartDelay(1000).setInterpolator(new DecelerateInterpolator()).alpha(1.0f).alphaBy(1.0f).start();
		
		return mLogoLayout;
	}

	/**
	 * Results from launched activities are not handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
