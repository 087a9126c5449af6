/*
 * Gets a GCM registration token for this install and keeps the app's server in step with it.
 * onCreate caches the App instance, whose getKey() names the preferences file holding both the
 * last registered token under "regId" and the auth value under "token". onHandleIntent fetches the
 * current token. When the stored token differs from it, onHandleIntent asks the server to delete
 * the stored one, then always asks it to register the current one. Only a successful register
 * response writes the new token locally through storeRegistrationId, so getInternalRegistrationId
 * keeps returning the old value until then.
 */
package fr.welmevio.solemwf.com.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Set in onCreate and read by every other method, so the preference helpers depend on onCreate
     * having run first.
     */
    private App mApp;

    @Override
    public void onCreate(){
        super.onCreate();
        mApp = (App) getApplicationContext();
    }

    /**
     * Saves the token under "regId" in the preferences file named by mApp.getKey(); commit writes
     * it synchronously. Called only from the register request's success listener.
     */
    public void storeRegistrationId(String token) {
        final SharedPreferences regPrefInfo = mApp.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = regPrefInfo.edit();
        edit.putString("regId", token);
        edit.commit();
    }

    /**
     * Returns "" when nothing has been stored yet, which onHandleIntent treats as a first
     * registration and so skips the delete request.
     */
    public String getInternalRegistrationId() {
        return mApp.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("regId", "");
    }

    /**
     * IntentService needs a no-argument constructor here; TAG is passed as the name of its worker
     * thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The whole registration is skipped unless the package name contains this substring.
        if(mApp.getPackageName().contains("welmevio.solemwf")) {
            try {
                // Locking on the TAG string keeps two runs in this process from interleaving the
                // token fetch and the building of requests.
                synchronized (TAG) {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    String senderId = getString(R.string.gcm_senderId_prod);
                    // getToken blocks on the network; a failure lands in the outer catch and no
                    // request is built.
                    String token = instanceID.getToken(senderId,
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                    Log.e(TAG, "GCM Registration Token received");

                    // If the token changed, delete the old one on the server
                    Response.Listener<JSONObject> responseListenerEmpty = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    };
                    // Shared by both requests; it only logs, so a failed request is not retried
                    // here.
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(error.getMessage() != null)
                                Log.e("error", error.getMessage());
                        }
                    };
                    String regId = getInternalRegistrationId();
                    // Example: a stored "" (first run) or a value equal to the new token skips the
                    // delete; only a non-empty, different stored value is sent for deletion.
                    if (!regId.equals(token) && !regId.isEmpty()) {
                        // Request 16: delete the old registration id
                        WebRequest request = WebConstants.createWebRequest(mApp, 16, responseListenerEmpty, errorListener);
                        HashMap<String, String> headers = new HashMap<>();
                        // Authorization is the stored "token" preference, or "" if none is stored.
                        headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                        request.addHeaders(headers);
                        JSONObject obj = new JSONObject();
                        try {
                            // Reads "regId" again, the same value as regId above, as the token to
                            // delete.
                            obj.put("token", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("regId", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        request.addParams(obj);
                        mApp.addToRequestQueue(request);
                    }

                    // Register the token on the server
                    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Store the token locally
                            storeRegistrationId(token);
                        }
                    };
                    // Request 15: register the registration id
                    WebRequest request = WebConstants.createWebRequest(mApp, 15, responseListener,errorListener);
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("token", token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    request.addParams(obj);
                    mApp.addToRequestQueue(request);
                }
            } catch (Exception e) {
                // Any exception, including one from getToken, is only logged and no stored value
                // changes.
                Log.e(TAG, "GCM Registration failed: " + e);
            }
        }
    }

}
