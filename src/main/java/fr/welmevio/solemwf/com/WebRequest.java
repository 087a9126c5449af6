package fr.welmevio.solemwf.com;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONObject;

import java.util.HashMap;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class WebRequest extends Request<JSONObject> {
    public WebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener); // SKELETON
    }

    public void addHeaders(HashMap<String, String> headers) { } // SKELETON
    public void addParams(JSONObject params) { } // SKELETON

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) { return null; } // SKELETON
    @Override
    protected void deliverResponse(JSONObject response) { } // SKELETON
}
