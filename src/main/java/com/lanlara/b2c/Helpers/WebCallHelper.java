/*
 * Sends a JSON object to a URL through one shared Volley queue and reports the reply to a
 * WebCallHelperCallback: the response text on success, or a fixed message on any failure.
 */
package com.lanlara.b2c.Helpers;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class WebCallHelper {
    private static RequestQueue mQueue;
    private static JsonObjectRequest jsObjRequest;

    public static void postToURL(String URL, JSONObject jsParams, final WebCallHelperCallback callback , Context context) {
        // The queue is created once, from the first caller's context, and reused by later calls.
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(context);
        // With no explicit method, Volley posts when the body is non-null and uses GET when it is
        // null.
        jsObjRequest = new JsonObjectRequest(URL, jsParams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            callback.serverResponse(response.toString());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                callback.error("Connection Error. Please check internet connection.");

            }
        });
        // 40-second timeout per attempt, with up to 2 retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mQueue.add(jsObjRequest);
    }
}
