/*
 * Builds a signed login URL from a claim reference, a password and a base address, sends it as a
 * GET through a shared Volley queue and reports the outcome to a Login_Callback. login picks a
 * brand from the app's package name, which selects the secret mixed into the signature, then hands
 * the URL to one of two request paths. The full login path lets Login_Processor judge the reply,
 * while the auth-only path checks the Status field itself. Both paths map a lost connection to
 * noConnection and other failures to loginFail.
 */
package com.lanlara.b2c.Login.DataManager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanlara.b2c.Login.Login_Callback;
import com.lanlara.b2c.Security.Sha1Hash;
import com.lanlara.b2c.Theme.ThemeManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Login_Connector {

    /**
     * Static, so all instances share one queue, created lazily from the first context.
     */
    private static RequestQueue mQueue;
    private JsonObjectRequest jsObjRequest;
    private Context mContext;
    private String mClaimRef;
    private Login_Callback mCallback;
    /**
     * Appended to the base address taken from loginDetails[2].
     */
    final private String WEBSERVICE_VALIDATE_LOGIN = "/B2CService.svc/ValidateLoginReturnCustomerDetails";
    private ThemeManager.PRESET_BRAND mPresetAppBrand;
    private String urlStageUrl = null;

    public enum LOGIN_TYPE {
        FULL_LOGIN,
        LOGIN_FOR_AUTH,
    }

    public Login_Connector() {

    }

    /**
     * loginDetails holds the claim reference, the plain password and the base address, in that
     * order. A null or shorter array skips the request and reports loginFail at once.
     */
    public void login(Context context, Login_Callback callback, String[] loginDetails, LOGIN_TYPE ltype) {

        mCallback = callback;
        if ((loginDetails != null) && (loginDetails.length >= 3)) {

            mClaimRef = loginDetails[0];
            mContext = context;

            mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA; // Default

            // Unlisted package names keep the default brand set above.
            String packageName = mContext.getPackageName();
            // Base pack uses base colour scheme, others use diff.
            switch(packageName) {
                case "com.lanlara.b2c.crawford":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS;
                    break;
                case "com.lanlara.b2c.tig":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_TIG;
                    break;
                case "com.lanlara.b2c.crawfordiq":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_CRAWFORDS_IQ;
                    break;
                case "com.lanlara.b2c.broadspire":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_BROADSPIRE;
                    break;
                case "com.lanlara.b2c":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_LANLARA;
                    break;
                case "com.lanlara.b2c.imperial":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_IMPERIAL;
                    break;
                case "com.lanlara.b2c.davies":
                    mPresetAppBrand = ThemeManager.PRESET_BRAND.BRAND_DAVIES;
                    break;

            }

            if (mQueue == null)
                mQueue = Volley.newRequestQueue(mContext);

            //Server Secret key for each brand.

            String strSecretKey = "DEFAULT_SECRET_KEY_PLACEHOLDER";

            // Only the TIG brand uses its own secret; all other brands use the default.
            if(mPresetAppBrand == ThemeManager.PRESET_BRAND.BRAND_TIG) {
                strSecretKey = "TIG_SECRET_KEY_PLACEHOLDER";
            }

            //Current UTC timestamp in yyyyMMddHHmmss format.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // Fourteen digits from year to second, in UTC with US digits, so the stamp does not
            // depend on the device's locale or time zone.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            df.setTimeZone(tz);
            String strDateTimeStamp = df.format(new Date());
            String strHashedPassword = Sha1Hash.sha1Hash(loginDetails[1]);
            // The signature is a SHA-1 over the timestamp, the hashed password and the secret,
            // joined in that order. Neither the password nor the secret appears in the URL, only
            // this hash and the stamp.
            String strStage2Hash = Sha1Hash.sha1Hash(strDateTimeStamp + strHashedPassword + strSecretKey);

            try {
                urlStageUrl = loginDetails[2] + WEBSERVICE_VALIDATE_LOGIN;
                // Only the claim reference is URL-encoded. If encoding throws, the URL keeps the
                // path without any query string.
                urlStageUrl += "?r=auth&c=" + URLEncoder.encode(loginDetails[0], "UTF-8") + "&h=" + strStage2Hash + "&d=" + strDateTimeStamp;
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            switch (ltype) {
                case FULL_LOGIN:
                    startLogin(urlStageUrl);
                    break;
                case LOGIN_FOR_AUTH:
                    loginForAuth(urlStageUrl);
                    break;
            }

            // Returning here means the failure call below runs only for bad input.
            return;
        }

        mCallback.loginFail();
    }
    private void startLogin(String urlStageUrl) {
        jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlStageUrl, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Login_Processor decides success. The auth code is then read from
                        // ServiceResult, and optString gives an empty string when AuthCode is
                        // absent.
                        if (Login_Processor.parseForResult(response, mContext, mClaimRef)) {
                            JSONObject obj = response.optJSONObject("ServiceResult");
                            String authCode = obj.optString("AuthCode");
                            mCallback.loginSuccess(authCode);
                        } else {
                            mCallback.loginFail();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only a lost connection is reported separately; timeouts and server errors count
                // as a failed login.
                if (error instanceof NoConnectionError) {
                    mCallback.noConnection();
                } else {
                    mCallback.loginFail();
                }
            }
        });
        // Volley's default timeout, with up to 2 retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(jsObjRequest);
    }

    private void loginForAuth(String strUrl) {

        jsObjRequest = new JsonObjectRequest(Request.Method.GET, strUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject serverResponse) {
                        String strAuthCode = null;
                        String strStatus = null;
                        // Status is read before AuthCode, so a reply with Status but no AuthCode
                        // still reaches the success path with a null code.
                        try {
                            JSONObject jsonServiceResult = serverResponse.getJSONObject("ServiceResult");
                            strStatus = jsonServiceResult.getString("Status");
                            strAuthCode = jsonServiceResult.getString("AuthCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Any other status, or a reply without ServiceResult or Status, fails the
                        // login.
                        if ((strStatus != null) && (strStatus.equals("Successful"))) {
                            try {
                                mCallback.loginForAuthSuccess(strAuthCode);
                            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                                // An encoding error thrown by the callback is turned into
                                // loginFail.
                                mCallback.loginFail();
                            }
                        } else {
                            mCallback.loginFail();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (error instanceof NoConnectionError) {
                    mCallback.noConnection();
                } else {
                    mCallback.loginFail();
                }
            }
        });
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(jsObjRequest);
    }

}
