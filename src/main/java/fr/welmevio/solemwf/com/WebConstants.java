package fr.welmevio.solemwf.com;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class WebConstants {
    public static String getBaseUrl(Context context) { return ""; } // SKELETON

    public static WebRequest createWebRequest(Context context, int code, Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        return new WebRequest(com.android.volley.Request.Method.GET, getBaseUrl(context), listener, errorListener); // SKELETON
    }
}
