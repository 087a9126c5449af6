/*
 * Builds one Volley request whose body and response are both JSON objects, as created by
 * WebConstants.createWebRequest. The caller creates it, calls addHeaders and addParams, then
 * queues it. Volley reads getHeaders, getBodyContentType and getBody when sending. It calls
 * parseNetworkResponse off the main thread, and the JSONObject built there is handed to
 * deliverResponse and then to the listener.
 */
package fr.welmevio.solemwf.com;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Une requête au serveur web (voir WebConstants): en-têtes ajoutés par addHeaders, corps JSON
 * donné par addParams, réponse JSON ({} pour une réponse vide) rendue au Listener, échec de
 * transport à l'ErrorListener. Rien n'est mis en cache.
 */
public class WebRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> mListener;
    /**
     * Headers accumulate over several addHeaders calls, with a later value for the same key
     * replacing the earlier one; getHeaders returns this very map.
     */
    private final HashMap<String, String> mHeaders = new HashMap<>();
    /**
     * Stays null until addParams is called; getBody then sends no body.
     */
    private JSONObject mParams;

    public WebRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        setShouldCache(false);
    }

    public void addHeaders(HashMap<String, String> headers) {
        mHeaders.putAll(headers);
    }

    /**
     * Replaces any earlier body. The object is only turned into text when Volley asks for the
     * body, so changes made to it after this call are still sent.
     */
    public void addParams(JSONObject params) {
        mParams = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A request without params sends no body at all, as with the GET of code 9.
        return mParams == null ? null : mParams.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response Content-Type, defaulting to utf-8. Trimming
            // makes a blank or whitespace-only body count as empty, so it yields {}.
            String texte = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8")).trim();
            return Response.success(texte.isEmpty() ? new JSONObject() : new JSONObject(texte),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Malformed JSON or an unknown charset reaches the ErrorListener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
