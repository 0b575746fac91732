/*
 * Drives the login screen. It builds and themes the claim reference and PIN fields, a logo and a
 * server-settings dialog. When the login button is pressed it checks runtime permissions, builds a
 * server URL from the dialog's protocol, separator and address fields, and passes the credentials
 * to a login connector. On success it either shows a terms dialog or records the login locally,
 * opens the main app or a two-way video session depending on the package name, and writes server
 * and service details to secure preferences. initialiseViews rebuilds every view field on create
 * and on each configuration change, and the flags bAttemptingLogin and mAllPermissionsAccepted are
 * shared between the click handler, the login callbacks and the lifecycle methods.
 */
package com.lanlara.b2c.Login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.Database.Db_Connector;
import com.lanlara.b2c.Login.DataManager.Login_Connector;
import com.lanlara.b2c.R;
import com.lanlara.b2c.SDK.WebRTC.Activity_WebRTC;
import com.lanlara.b2c.Security.SecurePreferences;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager;
import com.lanlara.b2c.Theme.ThemePack;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.StaticPopups;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_Avatar_Login extends Activity {

    private static final boolean DROP_DB_ON_LAUNCH = false;
    private static final boolean ENABLE_AVATAR = false;
    /**
     * Request code passed to ActivityCompat.requestPermissions and matched in
     * onRequestPermissionsResult; results carrying any other code go to the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Gates the login click. It is set true when every needed permission is already held, or when
     * a permission result reports all five checked permissions granted; a denied result sets it
     * false again.
     */
    private boolean mAllPermissionsAccepted = false;
    /**
     * Assigned on each accepted login click, then written to preferences by storeSharedPrefs, so
     * it holds the URL of the most recent attempt.
     */
    private String mServerUrl;
    private View vAdvancedLayout;
    private View vThemeSettingsLayout;
    private Activity mActivity;
    private EditText vReference;
    private EditText vClaimPin;
    private EditText vAddress;
    private CheckBox mCheckBoxSecure;
    private FrameLayout mAIWoman;
    private TextView vReference_Label;
    private TextView vClaimPin_Label;
    private SVGButton mSVGSettingsButton;
    private SVGButton mSVGCloseSettings;
    private TextView vVersionNo;
    private LinearLayout mLogoLayout;
    private LinearLayout mWoman_logo_container;
    private LinearLayout mMainLayout;
    private Context mContext;
    private Dialog mDialogSettings;
    private ThemeManager mThemeManager;
    private ThemePack mThemePack;
    private boolean mLandscape;
    private float mScale;
    private boolean bAttemptingLogin;
    private static final String DEFAULT_PROTOCOL = "http";
    private static final String loginMessage = "Logging In..";
    private TextView vAdvancedTitle;
    private TextView vProtocol;
    private TextView vMiddleBit;
    private SVGButton mLoginSVGButton;
    /**
     * Reference loaded from preferences when the views were built; loginSuccess compares the typed
     * reference with it to decide whether the terms dialog must be shown first.
     */
    private String mPreviousClaimRef;
    private TextView vFeatureStatus;
    private TextView vFeatureMessages;
    /**
     * Written by checkIfLocationIsAvailable and read right after it by launch2wayComms; it is
     * false while the location-settings prompt is open.
     */
    private boolean mLocationisEnabled;
    private TextView mSettingsDialog_textTitle;
    /**
     * Seven strings filled by getServiceData in fixed index order: claim reference, sdk username,
     * sdk password, server, websocket address, stun server and display name. The array is handed
     * as-is to Activity_WebRTC.launch, so the index order must stay in step with that reader.
     */
    private String[] mWebRTC_Pack = new String[7];
    private Db_Connector mDBCon;
    /**
     * Set by checkLoggedIn from the reference field, then used as the key for the customer and
     * service-data lookups.
     */
    private String mClaimRef;
    private FrameLayout vLoginStartFrame;
    private SecurePreferences mPrefs;
    private ThemeManager.PRESET_BRAND mPresetAppBrand;
    /**
     * Mixed into the hashed login_auth value in insertNewLoginRecord; changing it changes the hash
     * stored for every new login record.
     */
    public static final String HASH_SALT = "Mh63gYke9LFNETj!";

    /**
     * Builds the display name from title, first initial and surname, each joined by one space and
     * skipped when empty. For example, title "Dr", first name "Ann" and surname "Lee" give "Dr A
     * Lee". If no customer row exists it returns "(Username)". It reuses mDBCon, so checkLoggedIn
     * must have assigned that connector first.
     */
    private String getUserDisplayName() {

        mDBCon.open();

        // Looks the customer up by mClaimRef, so that field must already hold the reference typed
        // in.
        Cursor cursor = mDBCon.getCustomer(mClaimRef);
        String customerName = "";

        if (cursor.moveToFirst()) {

            String customerTitle = cursor.getString(cursor.getColumnIndex("customer_title"));
            String customerFirstName = cursor.getString(cursor.getColumnIndex("customer_firstname"));
            String customerSurname = cursor.getString(cursor.getColumnIndex("customer_surname"));

            // Null columns become empty strings so the length checks and concatenation below never
            // see null.
            if (customerTitle == null) {
                customerTitle = "";
            }

            if (customerFirstName == null) {
                customerFirstName = "";
            }

            if (customerSurname == null) {
                customerSurname = "";
            }

            if (customerTitle != null && customerTitle.length() > 0) {
                customerName += customerTitle;
            }

            if (customerFirstName != null && customerFirstName.length() > 0) {

                if (customerName.length() > 0) {
                    customerName += " ";
                }

                // Only the first character of the first name is kept; the length check above
                // guarantees substring(0, 1) has a character to take.
                customerName += customerFirstName.substring(0, 1);
            }

            if (customerSurname != null && customerSurname.length() > 0) {

                if (customerName.length() > 0) {
                    customerName += " ";
                }

                customerName += customerSurname;
            }

            // Collapses a doubled space, such as the one made by a title stored with a trailing
            // space: "Mr " plus " " plus "J" gives "Mr  J", which becomes "Mr J".
            customerName = customerName.replace("  ", " ");

        } else {

            customerName = "(Username)";
        }

        // The cursor and the connection are closed on both branches before the name is returned.
        cursor.close();
        mDBCon.close();

        return customerName;
    }

    /**
     * Loads the service row for mClaimRef through its own Db_Connector and fills mWebRTC_Pack. It
     * returns true only when that row exists and none of the seven entries is null; an empty or
     * null reference returns false without touching the database.
     */
    public boolean getServiceData() {

        boolean result = false;

        if (mClaimRef == null || mClaimRef.length() <= 0) {

            return false;

        } else {

            Db_Connector connector = new Db_Connector(mContext);
            connector.open();
            Cursor cursor = connector.getServiceData(mClaimRef);

            if (cursor.moveToFirst()) {

                result = true;

                mWebRTC_Pack[0] = mClaimRef;
                mWebRTC_Pack[1] = cursor.getString(cursor.getColumnIndex("sdk_username"));
                mWebRTC_Pack[2] = cursor.getString(cursor.getColumnIndex("sdk_password"));
                mWebRTC_Pack[3] = cursor.getString(cursor.getColumnIndex("server"));
                mWebRTC_Pack[4] = (mCheckBoxSecure.isChecked() ? "wss://" : "ws://") + vAddress.getText().toString().trim() + ":10000";
                mWebRTC_Pack[5] = cursor.getString(cursor.getColumnIndex("stun_server"));
                // This nests a second database access through mDBCon while this method's own
                // connector is still open.
                mWebRTC_Pack[6] = getUserDisplayName();

                //Make sure all the fields have data in.
                for (int n = 0; n < mWebRTC_Pack.length; n++) {

                    // A single null entry fails the whole check; entries already written before
                    // the null stay in the array.
                    if (mWebRTC_Pack[n] == null) {
                        result = false;
                        break;
                    }
                }

                cursor.close();
            } else {

                cursor.close();
            }
            connector.close();
        }

        return result;
    }

    /**
     * Requires a row from getCurrentLogin, but then takes the claim reference from the reference
     * field rather than from that row. It returns false for an empty reference, and otherwise
     * returns the result of getServiceData. It also creates mDBCon, which getUserDisplayName
     * relies on later.
     */
    private boolean checkLoggedIn() {

        //Check if we're logged in and load the service data.
        mDBCon = new Db_Connector(mContext);

        mDBCon.open();

        Cursor cursor = mDBCon.getCurrentLogin();

        if (cursor.moveToFirst()) {

            // EditText.getText() does not return null here, so in practice the empty-length check
            // below is the test that matters.
            mClaimRef = vReference.getText().toString();

            if (mClaimRef == null || mClaimRef.length() == 0) {

                cursor.close();
                mDBCon.close();
                return false;
            }

            cursor.close();
            mDBCon.close();

            return getServiceData();
        }

        cursor.close();
        mDBCon.close();

        return false;
    }

    /**
     * Treats a provider as disabled when the check throws. If neither GPS nor network location is
     * on, it shows a prompt offering the location settings or closing the app. The dialog does not
     * block, so mLocationisEnabled is already false when the caller reads it.
     */
    private void checkIfLocationIsAvailable() {

        LocationManager lm = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // Either provider is enough; the prompt appears only when both are off.
        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setMessage("Please enable location services to proceed");
            dialog.setPositiveButton("Open Location Settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    mContext.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton("Close app", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Set before show() because the caller checks the flag straight after this method
            // returns, while the dialog is still open.
            mLocationisEnabled = false;
            dialog.show();
        } else {
            mLocationisEnabled = true;
        }
    }

    /**
     * Opens the two-way session. The order matters: the location check sets mLocationisEnabled,
     * and checkLoggedIn assigns mDBCon and mClaimRef, which getServiceData then needs. The boolean
     * from checkLoggedIn is not used; service data is re-read in the condition below.
     */
    private void launch2wayComms() {

        checkIfLocationIsAvailable();
        checkLoggedIn();

        // If location is off, nothing launches here; the user must enable it and log in again.
        if (mLocationisEnabled && getServiceData()) {
            Activity_WebRTC.launch(mActivity, mThemePack, mWebRTC_Pack);
        }
    }

    /**
     * Starts the main activity, then finishes this one so Back does not return to the login
     * screen.
     */
    private void launchMainApp() {

        Intent myIntent = new Intent(this, Activity_B2C.class);
        mActivity.startActivity(myIntent);
        finish();
    }

    /**
     * Merges the system's answer into a map that is pre-filled with "granted" for five
     * permissions. Any permission not part of this request, because it was already held, therefore
     * counts as granted. The flag is set only after this callback, so the login tap that triggered
     * the request does not go on to log in; the user has to tap again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {

                // Pre-filling matters for coarse location, which requestPermissions never asks
                // for; without it the lookup below would return null and unboxing it would throw.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // Check for Permissions
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    // Only this branch enables the login button's work; a later tap then passes
                    // the flag check.
                    mAllPermissionsAccepted = true;

                } else {

                    Toast.makeText(this, "Some Permission are Denied", Toast.LENGTH_SHORT).show();
                    // Any single denial blocks login until a later request succeeds.
                    mAllPermissionsAccepted = false;
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Checks four permissions and asks the system only for those not yet held. When a request is
     * made it returns without touching the flag, because the answer arrives later in
     * onRequestPermissionsResult; when nothing is missing it sets the flag at once.
     */
    public void requestPermissions() {

        List<String> permissionList = new ArrayList<>();

        List<String> permissionsNeeded = new ArrayList<>();

        // A false return means the permission was missing and no rationale is due; in every
        // missing case it is still added to permissionsNeeded.
        if (!addPermission(permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionList.add("GPS");
        }
        if (!addPermission(permissionsNeeded, Manifest.permission.CAMERA)) {
            permissionList.add("Camera");
        }
        if (!addPermission(permissionsNeeded, Manifest.permission.RECORD_AUDIO)) {
            permissionList.add("Audio");
        }
        if (!addPermission(permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionList.add("Write/Read external storage");
        }
        // The array size matches the list, so toArray fills it exactly.
        if (permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }

        mAllPermissionsAccepted = true;
    }

    /**
     * Sets up the window, builds the views, starts the permission request early, then stores the
     * Firebase token.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the screen on and starts with the soft keyboard hidden.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = this;

        // Must exist before initialiseViews, because getClaimRef and setupAdvancedView both read
        // preferences.
        mPrefs = new SecurePreferences(mContext);

        initialiseViews();

        // Asking at launch means a later login tap usually finds the permissions already held and
        // the flag already set.
        requestPermissions();

        //Set up notifications.Firebase
        FirebaseApp.initializeApp(this);
        // FirebaseApp.initializeApp must run before getInstance so the instance-id service has an
        // initialised app.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Store the Firebase token.
        mPrefs.edit().putString("firebaseguid", token).apply();
    }

    /**
     * Rebuilds the whole screen for the new orientation. Typed text in the reference and address
     * fields is replaced by the stored values, and bAttemptingLogin is reset.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        initialiseViews();
    }

    /**
     * Builds and themes every view on the screen. Because it also runs from
     * onConfigurationChanged, every view field is replaced each time it runs. The settings dialog
     * is created here before the login button is built, because the button's click handler reads
     * the dialog's protocol, separator and address fields.
     */
    private void initialiseViews() {

        final int use_dim;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The longer screen side sets both orientation and scale. For example, 1920x1080 gives
        // use_dim 1920, landscape and mScale 1.5, while 720x1280 gives 1280, portrait and 1.0.
        if (metrics.widthPixels > metrics.heightPixels) {
            use_dim = metrics.widthPixels;
            mLandscape = true;
        } else {
            use_dim = metrics.heightPixels;
            mLandscape = false;
        }

        // 1280 pixels on the longer side is the reference size; all "n * mScale" sizes below are
        // relative to it.
        mScale = ((float) use_dim / 1280.0f);

        // Default preset; the switch below replaces it based on the package name, and unknown
        // names keep this value.
        mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;

        final String packageName = this.getPackageName();

        switch (packageName) {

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

            case "com.lanlara.b2c":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;

                break;

            case "com.lanlara.b2c.davies":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;

                break;

            case "com.lanlara.b2c.lv":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LV;

                break;

            case "com.lanlara.b2c.eviidassistlite":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_EVIIDASSISTLITE;

                break;

            case "com.lanlara.b2c.prismassistlite":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_PRISMASSISTLITE;

                break;

            case "com.lanlara.b2c.aviva":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_AVIVA;

                break;

            case "com.lanlara.b2c.examworks":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_EXAMWORKS;

                break;

            case "com.lanlara.b2c.coventbridge":
            case "com.lanlara.b2c.coventbridgeuk":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_COVENTBRIDGE;

                break;

            case "com.lanlara.b2c.eviidlive":

                mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_EVIIDLIVE;

                break;

            // Any package name not listed keeps the default preset.
            default:

                //Unknown, go with default.
                break;
        }

        //Initialise the theme settings manager class.
        mThemeManager = new ThemeManager(mContext, mLandscape, mScale);

        //Set up the default theme.
        mThemePack = mThemeManager.getCurrentThemePack();

        //Set the content view to the xml layout.
        setContentView(R.layout.activity_login);

        //Get reference to the advanced settings pop.
        initSettingsDialog();

        // Set up the main layout background.
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);

        // One preset gets a fixed ARGB background colour; every other one uses the theme's
        // background resource.
        if (mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_TIG) {
            mMainLayout.setBackgroundColor(0xff008b99);
        } else {
            mMainLayout.setBackgroundResource(mThemeManager.getCurrentBackgroundResourceID());
        }

        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        //Set the padding of the logon details layout.
        LinearLayout detailsLayout = (LinearLayout) findViewById(R.id.layoutLoginDetails);
        // Shifting left by one doubles the margin, so the side padding is twice the top and bottom
        // padding.
        detailsLayout.setPadding(mThemePack.mElementMargin << 1, mThemePack.mElementMargin,
                mThemePack.mElementMargin << 1, mThemePack.mElementMargin);

        //Generate the login button.
        vLoginStartFrame = (FrameLayout) findViewById(R.id.btnLoginFrame);
        // generateLoginSVG reads mThemePack, so the theme pack must be set before this call.
        vLoginStartFrame.addView(generateLoginSVG(mContext, mScale));

        //Create the all important woman/logo image background layout.
        mWoman_logo_container = (LinearLayout) findViewById(R.id.woman_logo_container);
        mWoman_logo_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The logo is sized from the longer screen side, not from the container.
        setupWomanLogo(mWoman_logo_container, use_dim, this, mLandscape);

        //Set up the text fields for claim reference and password.
        vReference = (EditText) findViewById(R.id.etxReference);
        vClaimPin = (EditText) findViewById(R.id.etxClaimPin);

        vReference_Label = (TextView) findViewById(R.id.lblReference);
        vClaimPin_Label = (TextView) findViewById(R.id.lblClaimPin);

        // Both fields get the theme's small minimum width; the PIN field gets fresh params below
        // with a doubled bottom margin.
        LinearLayout.LayoutParams wrapWrap
                = new LinearLayout.LayoutParams(mThemePack.mMinViewWidthSmall, LinearLayout.LayoutParams.WRAP_CONTENT);

        vReference_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vReference.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        wrapWrap.setMargins(0, 0, 0, mThemePack.mElementMargin);
        vReference_Label.setTypeface(mThemePack.mTypeFace);
        vReference.setLayoutParams(wrapWrap);

        // Pre-fills the reference stored after the last successful login; empty when none is
        // stored.
        mPreviousClaimRef = getClaimRef();
        vReference.setText(mPreviousClaimRef);

        //Get position of cursor and set focus to end of any leftover text.
        vReference.setSelection(vReference.getText().length());

        vReference.setTypeface(mThemePack.mTypeFace);

        wrapWrap = new LinearLayout.LayoutParams(mThemePack.mMinViewWidthSmall, LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapWrap.setMargins(0, 0, 0, mThemePack.mElementMargin << 1);
        vClaimPin.setLayoutParams(wrapWrap);

        vClaimPin_Label.setTypeface(mThemePack.mTypeFace);
        vClaimPin_Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);

        vClaimPin.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeLarge);
        vClaimPin.setTypeface(mThemePack.mTypeFace);

        // One package uses the primary colour resource for the field text and labels; all others
        // use white.
        if (packageName.equals("com.lanlara.b2c.abacus")) {

            vClaimPin.setTextColor(this.getResources().getColor(R.color.b2c_colour_primary));
            vClaimPin_Label.setTextColor(this.getResources().getColor(R.color.b2c_colour_primary));
            vReference.setTextColor(this.getResources().getColor(R.color.b2c_colour_primary));
            vReference_Label.setTextColor(this.getResources().getColor(R.color.b2c_colour_primary));
        } else {

            vClaimPin.setTextColor(Color.WHITE);
            vClaimPin_Label.setTextColor(Color.WHITE);
            vReference.setTextColor(Color.WHITE);
            vReference_Label.setTextColor(Color.WHITE);
        }

        //Showing version no.
        PackageInfo pInfo;
        // Cleared first so the styling below is skipped if the package lookup throws.
        vVersionNo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vVersionNo = (TextView) findViewById(R.id.versionNo);
            vVersionNo.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Styling is skipped when vVersionNo is still null.
        if (vVersionNo != null) {
            vVersionNo.setTypeface(mThemePack.mTypeFace, Typeface.BOLD);
            vVersionNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeTiny);
            vVersionNo.setTextColor(this.getResources().getColor(R.color.textColor));
        }

        FrameLayout settingsButtonFrame = (FrameLayout) findViewById(R.id.advancedSettingButton_Frame);
        settingsButtonFrame.setPadding(0, 0, mThemePack.mElementMargin, 0);
        // The settings button is 80 pixels at the 1280 reference size, scaled like everything
        // else.
        mSVGSettingsButton = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_SETTINGS, (int) (mScale * 80.0f), mThemePack.mSVGButtonBack, "svg_inner_cog.svg");
        settingsButtonFrame.addView(mSVGSettingsButton);

        mSVGSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Plays the theme's press animation starting from its "from" values, then opens
                // the settings dialog without waiting for the animation.
                v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                v.animate()
                        .scaleX(mThemePack.mAnim_Buttons.mScaleTo)
                        .scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                        .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                        .alpha(mThemePack.mAnim_Buttons.mAlphaTo)
                        .alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_Buttons.mDuration)
                        .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                        .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                        .start();

                mDialogSettings.show();
            }
        });

        // Clears any in-progress marker left over from before a rebuild, so the new button accepts
        // taps.
        bAttemptingLogin = false;

        vReference.requestFocus();

        // The details block starts invisible and at 80% size, then fades and grows in after 640 ms
        // over 750 ms.
        detailsLayout.setAlpha(0f);
        detailsLayout.setScaleX(0.8f);
        detailsLayout.setScaleY(0.8f);

        detailsLayout.animate()
                .setStartDelay(640)
                .scaleX(1.0f)
                .scaleXBy(0.2f)
                .scaleY(1.0f)
                .scaleYBy(0.2f)
                .alpha(1.0f)
                .alphaBy(1.0f)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(750)
                .start();
    }

    /**
     * Builds the login button inside a centred container that does not clip its children. A tap
     * runs requestPermissions and continues only if all permissions are accepted. It then rejects
     * repeat taps and checks the fields before sending the login. Empty reference or PIN fields
     * stop the tap silently; an empty server address shows a message.
     */
    private LinearLayout generateLoginSVG(final Context context, final float scale) {

        LinearLayout loginBackground = new LinearLayout(context);
        loginBackground.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        loginBackground.setClipChildren(false);

        // The login button is 120 pixels at the 1280 reference size.
        mLoginSVGButton = new SVGButton(context, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, (int) (120.0f * scale), mThemePack.mSVGButtonBack, 0);
        mLoginSVGButton.addLabel("Login", mThemePack, 1.0f);

        mLoginSVGButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Request permissions - for camera, location, audio as well as read/write to storage.
                requestPermissions();

                // requestPermissions returns before the user answers, so on a tap that triggers a
                // request this usually still reads the old flag.
                if (mAllPermissionsAccepted) {

                    v.setAlpha(mThemePack.mAnim_Buttons.mAlphaFrom);
                    v.setScaleX(mThemePack.mAnim_Buttons.mScaleFrom);
                    v.setScaleY(mThemePack.mAnim_Buttons.mScaleFrom);

                    v.animate()
                            .scaleX(mThemePack.mAnim_Buttons.mScaleTo)
                            .scaleXBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .scaleY(mThemePack.mAnim_Buttons.mScaleTo)
                            .scaleYBy(mThemePack.mAnim_Buttons.mScaleAmount)
                            .alpha(mThemePack.mAnim_Buttons.mAlphaTo)
                            .alphaBy(mThemePack.mAnim_Buttons.mAlphaAmount)
                            .setDuration(mThemePack.mAnim_Buttons.mDuration)
                            .setStartDelay(mThemePack.mAnim_Buttons.mStartOffset)
                            .setInterpolator(mThemePack.mAnim_Buttons.mInterpolator)
                            .start();

                    // The flag prevents a second request while one is in flight. The result
                    // callbacks, onPause and initialiseViews clear it.
                    if (bAttemptingLogin) {
                        StaticPopups.showToastMessage("Please wait..", mContext, mThemePack, Toast.LENGTH_LONG);
                    } else {

                        // EditText.length() is the length of the current text; the missing
                        // reference or PIN shows no message.
                        if (vReference.length() <= 0) {
                            return;
                        }

                        if (vClaimPin.length() <= 0) {
                            return;
                        }

                        // The address lives in the settings dialog, so this message tells the user
                        // to look there.
                        if (vAddress.length() <= 0) {
                            StaticPopups.showToastMessage("Please enter server address.", mContext, mThemePack, Toast.LENGTH_LONG);
                            return;
                        }

                        // Set before the asynchronous login starts so that repeat taps hit the
                        // "Please wait" branch.
                        bAttemptingLogin = true;

                        // Joins the three settings fields exactly as typed, adding no separators
                        // of its own; only the address is trimmed.
                        mServerUrl = vProtocol.getText().toString() + vMiddleBit.getText().toString() + vAddress.getText().toString().trim();

                        // Cannot be cancelled, so it stays until a callback dismisses it. Its
                        // gravity puts it at the bottom centre.
                        final Dialog loginSpinner = new AlertDialog.Builder(mContext, R.style.ProgressDialogTheme).create();
                        loginSpinner.setCancelable(false);

                        Window window = loginSpinner.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();

                        wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        window.setAttributes(wlp);

                        loginSpinner.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                // Content is set in onShow because the dialog window only exists
                                // once it is shown.
                                loginSpinner.setContentView(R.layout.dialog_spinner);

                                TextView busyText = (TextView) loginSpinner.findViewById(R.id.txtBusyText);
                                busyText.setText(loginMessage);

                                View dialogLayout = loginSpinner.findViewById(R.id.progressLayout);

                                // Theme styling is applied only when a theme pack is present;
                                // otherwise the layout's own look is kept.
                                if (mThemePack != null) {

                                    View spinner = dialogLayout.findViewById(R.id.busySpinner);
                                    // The spinner is 32 pixels square at the 1280 reference size.
                                    spinner.setLayoutParams(new LinearLayout.LayoutParams((int) (32.0f * scale), (int) (32.0f * scale)));

                                    dialogLayout.setBackgroundColor(mThemePack.mThemeColour);
                                    dialogLayout.setPadding(mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin, mThemePack.mElementMargin);
                                    busyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
                                    busyText.setPadding(mThemePack.mElementMargin, 0, 0, 0);
                                    busyText.setTextColor(mThemePack.mTextColourLight);
                                    busyText.setTypeface(mThemePack.mTypeFace);
                                }
                            }
                        });

                        loginSpinner.show();

                        // Create the login connector
                        Login_Connector login_connector = new Login_Connector();

                        // Each result path below clears bAttemptingLogin and dismisses the
                        // spinner, except loginForAuthSuccess.
                        Login_Callback loginCallback = new Login_Callback() {

                            @Override
                            public void loginSuccess(final String authentication_GUID) {

                                // Saves the returned authentication GUID. If the typed reference
                                // differs from the one stored at view build, which happens on a
                                // first login or with a new claim, the terms dialog takes over and
                                // its Accept button finishes the work. Otherwise the login is
                                // recorded and the next screen opens at once.
                                bAttemptingLogin = false;

                                mPrefs.edit().putString("authGUID", authentication_GUID).apply();

                                if (!vReference.getText().toString().equals(mPreviousClaimRef)) {
                                    loginSpinner.dismiss();
                                    showTermsDialog();
                                } else {

                                    insertNewLoginRecord();

                                    // Six listed package names go to the two-way video session;
                                    // every other package opens the main app.
                                    if (getPackageName().equals("com.lanlara.b2c.aviva")
                                            || getPackageName().equals("com.lanlara.b2c.examworks")
                                            || getPackageName().equals("com.lanlara.b2c.eviidlive")
                                            || getPackageName().equals("com.lanlara.b2c.coventbridge")
                                            || getPackageName().equals("com.lanlara.b2c.coventbridgeuk")
                                            || getPackageName().equals("com.lanlara.b2c.abacus")
                                            ) {
                                        launch2wayComms();
                                    } else {
                                        launchMainApp();
                                    }

                                    // Runs after the launch calls because startActivity and finish
                                    // do not stop this method. It writes store_claim_ref, which
                                    // the next view build reads back as mPreviousClaimRef.
                                    storeSharedPrefs(vReference.getText().toString());
                                    loginSpinner.dismiss();
                                }
                            }

                            @Override
                            public void loginForAuthSuccess(String authentication_GUID) {

                            }

                            // Rejected credentials: the flag is cleared so the user can retry
                            // straight away.
                            @Override
                            public void loginFail() {

                                bAttemptingLogin = false;
                                loginSpinner.dismiss();
                                StaticPopups.showToastMessage("Wrong claim or PIN please try again", mContext, mThemePack, Toast.LENGTH_LONG);
                            }

                            // No message is shown here; the flag and spinner are cleared the same
                            // way as on failure.
                            @Override
                            public void noConnection() {
                                bAttemptingLogin = false;
                                loginSpinner.dismiss();
                            }
                        };

                        // Arguments go in the order reference, PIN, server URL; the URL is built
                        // the same way as mServerUrl above.
                        login_connector.login(mContext, loginCallback, new String[]{vReference.getText().toString(), vClaimPin.getText().toString(), vProtocol.getText().toString() + vMiddleBit.getText().toString() + vAddress.getText().toString().trim()}, Login_Connector.LOGIN_TYPE.FULL_LOGIN);
                    }
                }
            }
        });

        loginBackground.addView(mLoginSVGButton);

        return loginBackground;
    }

    /**
     * The border is 1% of the longer screen side and the logo is 20.5% of it, with padding of half
     * the border. For example, 1280 gives a border of 12, a 262-pixel logo and padding of 6.
     */
    private void setupWomanLogo(LinearLayout logoBackground, int width, Context context, boolean landscape) {

        int horizontalBorder = (int) (0.01f * width);

        logoBackground.addView(addLogo(context, (int) (0.205f * width), horizontalBorder >> 1, horizontalBorder, horizontalBorder, landscape));
    }

    /**
     * Wraps the brand image in a transparent layout and stores that layout in mLogoLayout,
     * replacing any earlier one. The image is a square of image_height, plays the theme's avatar
     * animation when tapped, and fades in after one second.
     */
    private LinearLayout addLogo(
            final Context context,
            final int image_height,
            final int image_padding,
            final int horizontal_margin,
            final int gap_to_children,
            final boolean landscape) {

        mLogoLayout = new LinearLayout(context);
        mLogoLayout.setBackgroundColor(0x00000000);
        mLogoLayout.setPadding(image_padding, image_padding, image_padding, image_padding);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.gravity = Gravity.TOP;
        layoutParams.setMargins(horizontal_margin, horizontal_margin, horizontal_margin, gap_to_children);
        mLogoLayout.setLayoutParams(layoutParams);

        ImageView image = new ImageView(context);

        // The image comes from the current theme pack, so the theme must be loaded before this is
        // called.
        image.setImageResource(mThemePack.mBrandResourceID);
        image.setAdjustViewBounds(true);

        LinearLayout.LayoutParams preferredParams =
                new LinearLayout.LayoutParams(image_height, image_height);

        mLogoLayout.addView(image, preferredParams);

        mLogoLayout.setGravity(Gravity.TOP);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                v.setAlpha(mThemePack.mAnim_AvatarClick.mAlphaFrom);
                v.setScaleX(mThemePack.mAnim_AvatarClick.mScaleFrom);
                v.setScaleY(mThemePack.mAnim_AvatarClick.mScaleFrom);

                v.animate()
                        .scaleX(mThemePack.mAnim_AvatarClick.mScaleTo)
                        .scaleXBy(mThemePack.mAnim_AvatarClick.mScaleAmount)
                        .scaleY(mThemePack.mAnim_AvatarClick.mScaleTo)
                        .scaleYBy(mThemePack.mAnim_AvatarClick.mScaleAmount)
                        .alpha(mThemePack.mAnim_AvatarClick.mAlphaTo)
                        .alphaBy(mThemePack.mAnim_AvatarClick.mAlphaAmount)
                        .setDuration(mThemePack.mAnim_AvatarClick.mDuration)
                        .setStartDelay(mThemePack.mAnim_AvatarClick.mStartOffset)
                        .setInterpolator(mThemePack.mAnim_AvatarClick.mInterpolator)
                        .start();
            }
        });

        // Starts fully transparent so the delayed fade-in below is visible.
        image.setAlpha(0.0f);
        image.animate()
                .setDuration(1700)
                .setStartDelay(1000)
                .setInterpolator(new DecelerateInterpolator())
                .alpha(1.0f)
                .alphaBy(1.0f)
                .start();

        return mLogoLayout;
    }

    /**
     * Writes the server and service details for claimRef to secure preferences, but only if a
     * service row exists for that reference; otherwise nothing is stored. Each value is applied on
     * its own editor.
     */
    private void storeSharedPrefs(String claimRef) {

        Db_Connector connector = new Db_Connector(mContext);
        connector.open();

        Cursor cursor = connector.getServiceData(claimRef);

        // With no service row, store_claim_ref is not written, so the next login with this
        // reference shows the terms again.
        if (cursor.moveToFirst()) {

            // Store strings we need in prefs.
            mPrefs.edit().putString("inet_server_addr", mServerUrl).apply();
            mPrefs.edit().putString("inet_server_address_middle", vAddress.getText().toString().trim()).apply();
            mPrefs.edit().putBoolean("LGN_SET_SEC_SET", mCheckBoxSecure.isChecked()).apply();

            // Same scheme, address and port as mWebRTC_Pack[4], keyed off the same checkbox.
            if (mCheckBoxSecure.isChecked()) {
                // SSL
                mPrefs.edit().putString("yrf_ws_address", "wss://" + vAddress.getText().toString().trim() + ":10000").apply();
            } else {
                mPrefs.edit().putString("yrf_ws_address", "ws://" + vAddress.getText().toString().trim() + ":10000").apply();
            }

            mPrefs.edit().putString("inet_user", cursor.getString(cursor.getColumnIndex("sdk_username"))).apply();
            mPrefs.edit().putString("inet_password", cursor.getString(cursor.getColumnIndex("sdk_password"))).apply();
            mPrefs.edit().putString("inet_pincode", vClaimPin.getText().toString()).apply();
            // The reference is stored under two keys; store_claim_ref is the one getClaimRef reads
            // back.
            mPrefs.edit().putString("textfield6", claimRef).apply();
            mPrefs.edit().putString("store_claim_ref", claimRef).apply();
        }

        cursor.close();
        connector.close();
    }

    /**
     * Adds a login row with the typed reference, the current Date.toString() text and a SHA-1 hash
     * of that text plus HASH_SALT plus a fixed suffix. checkLoggedIn, reached through
     * launch2wayComms, later needs a row from getCurrentLogin.
     */
    private void insertNewLoginRecord() {

        Db_Connector connector = new Db_Connector(mActivity);

        connector.open();

        ContentValues values = new ContentValues();

        // The same date string is stored and hashed, so the hash can only be matched with exactly
        // that text.
        String date = new Date().toString();

        values.put("claim_ref", vReference.getText().toString());
        values.put("login_date", date);
        values.put("login_auth", Sha1Hash.sha1Hash(date + HASH_SALT + "Success!"));

        connector.insertNewLogin(values);

        connector.close();
    }

    /**
     * Returns the stored reference, or the empty string when none is saved; both branches give the
     * same result as returning the preference directly.
     */
    private String getClaimRef() {

        String claim_ref = mPrefs.getString("store_claim_ref", "");

        if (!claim_ref.equals("")) {

            return claim_ref;
        }

        return "";
    }

    /**
     * Back closes the activity outright instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Clears the in-progress flag so the button works after the user returns, even if a callback
     * has not arrived yet.
     */
    @Override
    public void onPause() {

        super.onPause();

        bAttemptingLogin = false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates a new settings dialog on each view build. It can be cancelled by Back or an outside
     * touch, hides the keyboard at first and builds the server fields. The theme section is
     * hidden, and a Back button only dismisses the dialog.
     */
    private void initSettingsDialog() {

        mDialogSettings = new Dialog(mContext, R.style.AppThemeTransparent);
        mDialogSettings.setContentView(R.layout.dialog_settings);
        mDialogSettings.setCancelable(true);
        mDialogSettings.setCanceledOnTouchOutside(true);

        mDialogSettings.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        vAdvancedLayout = mDialogSettings.findViewById(R.id.layoutAdvancedSettings);
        vThemeSettingsLayout = mDialogSettings.findViewById(R.id.layoutThemeSettings);

        setupAdvancedView(vAdvancedLayout);

        // The theme section stays hidden; only the server section is visible.
        this.vThemeSettingsLayout.setVisibility(View.GONE);

        FrameLayout closeSettingsButtonFrame = (FrameLayout) mDialogSettings.findViewById(R.id.closeButton_Frame);
        closeSettingsButtonFrame.setPadding(0, 0, mThemePack.mElementMargin << 1, mThemePack.mElementMargin << 1);
        // Sized from mThemePack.mScale rather than this class's mScale.
        mSVGCloseSettings = new SVGButton(mContext, SVGButton.MENU_BUTTON_COMMANDS.SVG_BUTTON_COMMAND_YOURCLAIM, (int) (100.0f * mThemePack.mScale), mThemePack.mSVGButtonBack, 0);
        mSVGCloseSettings.addLabel("Back", mThemePack, 0.9f);
        closeSettingsButtonFrame.addView(mSVGCloseSettings);

        mSVGCloseSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogSettings.dismiss();
            }
        });

        vThemeSettingsLayout.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding, mThemePack.mElementPadding);

        vAdvancedLayout.setPadding(mThemePack.mElementPadding,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding,
                mThemePack.mElementPadding);

        vAdvancedLayout.setMinimumWidth(mThemePack.mMinViewWidthSmall);
    }

    /**
     * Adds the permission to the list when it is not granted and returns whether the system
     * advises showing a rationale. It returns true when the permission is already held.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {

        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);

            return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }

        return true;
    }

    /**
     * Styles the server section and fills its fields. The address comes from the value saved by
     * storeSharedPrefs, or from the default string resource when none is saved. The secure
     * checkbox defaults to checked and drives the protocol label.
     */
    private void setupAdvancedView(View view) {

        vAdvancedTitle = (TextView) view.findViewById(R.id.lblSectionServer);
        vAdvancedTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeNormal);
        vAdvancedTitle.setTypeface(mThemePack.mTypeFace);
        // Shifting right by one halves the padding, so the title is half as tall vertically as it
        // is wide on each side.
        vAdvancedTitle.setPadding(mThemePack.mElementPadding, mThemePack.mElementPadding >> 1, mThemePack.mElementPadding, mThemePack.mElementPadding >> 1);
        vAdvancedTitle.setTextColor(mThemePack.mTextColourLight);
        vAdvancedTitle.setBackgroundColor(mThemePack.mThemeColourLight);
        vAdvancedTitle.setMinimumWidth(mThemePack.mMinViewWidthSmall);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(0, 0, 0, mThemePack.mElementPadding);

        vAdvancedTitle.setLayoutParams(titleParams);

        vProtocol = (TextView) view.findViewById(R.id.serverProtocol);
        vMiddleBit = (TextView) view.findViewById(R.id.serverMiddleBit);
        vAddress = (EditText) view.findViewById(R.id.serverAddress);

        vProtocol.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vProtocol.setTypeface(mThemePack.mTypeFace);

        vMiddleBit.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vMiddleBit.setTypeface(mThemePack.mTypeFace);
        vMiddleBit.setPadding(0, 0, mThemePack.mElementPadding, 0);

        vAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        vAddress.setTypeface(mThemePack.mTypeFace);
        // Narrower than the small minimum width by one margin so it fits beside the protocol
        // label.
        vAddress.setMaxWidth(mThemePack.mMinViewWidthSmall - mThemePack.mElementMargin);

        vProtocol.setText(DEFAULT_PROTOCOL);

        String address;

        // A null default means "never saved", which selects the resource fallback below.
        if ((address = mPrefs.getString("inet_server_address_middle", null)) != null) {
            vAddress.setText(address);
        } else {

            // This fallback is used until a successful login stores an address.
            address = mContext.getResources().getString(R.string.default_server_address);
            vAddress.setText(address);
        }

        mCheckBoxSecure = (CheckBox) view.findViewById(R.id.checkSecure);
        // The checkbox is 38 pixels square at the 1280 reference size; its margins are a quarter
        // and a half of the element margin.
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams((int) (38.0f * mScale), (int) (38.0f * mScale));
        checkBoxParams.setMargins(mThemePack.mElementMargin >> 2, 0, mThemePack.mElementMargin >> 1, 0);
        mCheckBoxSecure.setLayoutParams(checkBoxParams);
        mCheckBoxSecure.setChecked(mPrefs.getBoolean("LGN_SET_SEC_SET", true));

        // Overrides DEFAULT_PROTOCOL set above, so the label always follows the checkbox state.
        if (mCheckBoxSecure.isChecked()) {
            vProtocol.setText("https");
        } else {
            vProtocol.setText("http");
        }

        // Updates the label live; the URL is rebuilt from this label on the next login tap.
        mCheckBoxSecure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    vProtocol.setText("https");
                } else {
                    vProtocol.setText("http");
                }
            }
        });
    }

    /**
     * Shows a terms dialog styled from the theme pack. Accept repeats the success path: record the
     * login, open the screen for this package and store the preferences, which makes this
     * reference the stored one so the next login skips the terms. Decline only closes the dialog;
     * the authentication GUID is already saved but no login is recorded.
     */
    private void showTermsDialog() {

        final Dialog dialogTerms = new Dialog(mContext, R.style.AppThemeFloating);
        dialogTerms.setContentView(R.layout.dialog_yesno);
        RelativeLayout layout = (RelativeLayout) dialogTerms.findViewById(R.id.dialogLayout);
        TextView txtTitle = (TextView) dialogTerms.findViewById(R.id.txtDialogTitle);
        TextView txtInfo = (TextView) dialogTerms.findViewById(R.id.txtDialogInfo);
        TextView txtYes = (TextView) dialogTerms.findViewById(R.id.txtDialogYes);
        TextView txtNo = (TextView) dialogTerms.findViewById(R.id.txtDialogNo);

        txtTitle.setText("Terms & Conditions");
        txtInfo.setText(R.string.termsandconditions);

        txtTitle.setTextColor(mThemePack.mTextColourLight);
        txtInfo.setTextColor(mThemePack.mTextColourLight);
        txtYes.setTextColor(mThemePack.mTextColourLight);
        txtNo.setTextColor(mThemePack.mTextColourLight);

        txtTitle.setBackgroundColor(mThemePack.mThemeColour);
        txtYes.setBackgroundColor(mThemePack.mThemeColour);
        txtNo.setBackgroundColor(mThemePack.mThemeColour);

        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeSmall);
        txtYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);
        txtNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mThemePack.mFontSizeXLarge);

        txtYes.setText("Accept");
        txtNo.setText("Decline");

        txtTitle.setTypeface(mThemePack.mTypeFace);
        txtInfo.setTypeface(mThemePack.mTypeFace);
        txtYes.setTypeface(mThemePack.mTypeFace);
        txtNo.setTypeface(mThemePack.mTypeFace);

        layout.setPadding(mThemePack.mElementMargin,
                mThemePack.mElementMargin,
                mThemePack.mElementMargin,
                mThemePack.mElementMargin);

        // Both buttons start the bounce animation and then dismiss the dialog at once, so the
        // animation runs on a view that is going away.
        txtYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.setScaleX(0.7f);
                view.setScaleY(0.7f);

                view.animate()
                        .scaleX(1.0f).scaleXBy(0.3f)
                        .scaleY(1.0f).scaleYBy(0.3f)
                        .setDuration(520)
                        .setStartDelay(380)
                        .setInterpolator(new BounceInterpolator()).start();

                // User hit OK.
                dialogTerms.dismiss();

                // Same order as the matching branch in loginSuccess: record the login first, then
                // launch, then store preferences.
                insertNewLoginRecord();

                // The package list must match the one in loginSuccess, or the same claim would
                // open different screens depending on whether the terms were shown.
                if (getPackageName().equals("com.lanlara.b2c.aviva")
                        || getPackageName().equals("com.lanlara.b2c.examworks")
                        || getPackageName().equals("com.lanlara.b2c.eviidlive")
                        || getPackageName().equals("com.lanlara.b2c.coventbridge")
                        || getPackageName().equals("com.lanlara.b2c.coventbridgeuk")
                        || getPackageName().equals("com.lanlara.b2c.abacus")
                        ) {
                    launch2wayComms();
                } else {
                    launchMainApp();
                }

                // Stores this reference as the previous one, so the terms are not shown again for
                // it.
                storeSharedPrefs(vReference.getText().toString());
            }
        });

        // Declining leaves the stored reference unchanged, so the terms appear again on the next
        // login with this claim.
        txtNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                view.setScaleX(0.7f);
                view.setScaleY(0.7f);

                view.animate()
                        .scaleX(1.0f).scaleXBy(0.3f)
                        .scaleY(1.0f).scaleYBy(0.3f)
                        .setDuration(520)
                        .setStartDelay(380)
                        .setInterpolator(new BounceInterpolator()).start();

                // User hit cancel.
                dialogTerms.dismiss();
            }
        });

        // The login spinner is dismissed before this dialog opens, so only the terms are on
        // screen.
        dialogTerms.show();
    }

    /**
     * Consumes every touch that reaches the activity itself without passing it to the superclass.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Back finishes the activity, the same as onBackPressed; every other key reports unhandled
     * without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                finish();
                return true;
        }
        return false;
    }
}
