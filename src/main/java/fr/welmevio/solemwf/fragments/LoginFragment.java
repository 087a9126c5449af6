/*
 * Signs a user in with two chained requests. login posts the email and password as code 1 under
 * the application's Basic credentials. Its listener passes the returned token to getUser, which
 * reads code 9 with that token. Token and user are stored, and UserEvent posted, only when both
 * requests succeed. Every failure goes through echec, which shows a message and enables the button
 * again.
 */
package fr.welmevio.solemwf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.UserEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;

/**
 * Page 1 de l'accueil sans utilisateur: connexion au serveur web. Le jeton d'accès (request 1,
 * grant "password", avec l'identifiant de l'application) lit l'utilisateur (request 9); "token"
 * (token_type + " " + access_token, l'en-tête Authorization des requêtes) et "user" (sans ses
 * modules) sont alors enregistrés dans les préférences App.getKey(), et UserEvent refait les pages.
 */
public class LoginFragment extends Fragment {

    private EditText mEmail;
    private EditText mPassword;
    private Button mConnect;
    private TextView mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        mEmail = (EditText) view.findViewById(R.id.loginEmail);
        mPassword = (EditText) view.findViewById(R.id.loginPassword);
        mMessage = (TextView) view.findViewById(R.id.loginMessage);
        mConnect = (Button) view.findViewById(R.id.loginButton);
        mConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        return view;
    }

    private void login() {
        final App app = (App) getActivity().getApplication();
        // The button stays disabled until echec runs or the pages are rebuilt, so a second login
        // cannot start while one is running.
        mConnect.setEnabled(false);
        mMessage.setText(R.string.connexionencours);

        WebRequest request = WebConstants.createWebRequest(app, 1, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An "err" key in the parsed body means the credentials were refused.
                if (response.opt("err") != null) {
                    echec(R.string.identifiantsincorrects);
                } else {
                    // The header value is the token type and token joined by one space, for
                    // example "Bearer abc" when token_type is Bearer.
                    getUser(app, response.optString("token_type") + " " + response.optString("access_token"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                echec(R.string.errorInternetNotAvailable);
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        // The application's string resource, encoded in Base64 without line breaks so that the
        // header value stays on one line.
        headers.put("Authorization", "Basic " + Base64.encodeToString(
                getString(R.string.codeUtf8_prod).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("grant_type", "password");
            // The email is trimmed; the password is sent exactly as typed.
            params.put("username", mEmail.getText().toString().trim());
            params.put("password", mPassword.getText().toString());
            params.put("scope", "*");
        } catch (JSONException e) {
        }
        request.addParams(params);

        // Volley delivers the answer on the main thread, possibly after the fragment has left its
        // activity, and echec checks for that case.
        app.addToRequestQueue(request);
    }

    private void getUser(final App app, final String token) {
        WebRequest request = WebConstants.createWebRequest(app, 9, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A body with no "id" counts as a failed login too.
                if (response.opt("err") != null || response.optString("id").isEmpty()) {
                    echec(R.string.identifiantsincorrects);
                } else {
                    // Drops the module list so that "user" keeps only the account fields, which
                    // AccountFragment reads.
                    response.remove("modules");
                    // Token and user are committed together before UserEvent is posted, so
                    // whatever reacts to the event finds both.
                    app.getSharedPreferences(app.getKey(), Context.MODE_PRIVATE).edit()
                            .putString("token", token)
                            .putString("user", response.toString())
                            .commit();
                    EventBus.getDefault().post(new UserEvent());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                echec(R.string.errorInternetNotAvailable);
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        // The token passed in is the complete header value, type included.
        headers.put("Authorization", token);
        request.addHeaders(headers);

        app.addToRequestQueue(request);
    }

    private void echec(int message) {
        // Results that arrive after the fragment has left its activity are ignored.
        if (isAdded()) {
            mMessage.setText(message);
            mConnect.setEnabled(true);
        }
    }
}
