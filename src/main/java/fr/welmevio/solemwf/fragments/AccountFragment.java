/*
 * Shows the account stored as JSON under "user" in the application's preferences. refreshAvatar
 * fills the three text views and can be called again after that preference changes. Logout only
 * edits the preferences and posts UserEvent; whatever receives the event decides which page is
 * shown next.
 */
package fr.welmevio.solemwf.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.UserEvent;

/**
 * Page 1 de l'accueil avec un utilisateur: son nom, son adresse et son avatar (l'initiale du
 * nom), lus dans la préférence "user"; la déconnexion efface "token" et "user" et poste UserEvent.
 */
public class AccountFragment extends Fragment {

    private TextView mAvatar;
    private TextView mName;
    private TextView mEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_fragment, container, false);
        mAvatar = (TextView) view.findViewById(R.id.accountAvatar);
        mName = (TextView) view.findViewById(R.id.accountName);
        mEmail = (TextView) view.findViewById(R.id.accountEmail);
        view.findViewById(R.id.accountLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
        refreshAvatar();
        return view;
    }

    private SharedPreferences prefs() {
        App app = (App) getActivity().getApplication();
        return app.getSharedPreferences(app.getKey(), Context.MODE_PRIVATE);
    }

    public void refreshAvatar() {
        // Returns early before the view has been created or after the fragment is detached, since
        // both the views and the preferences are needed.
        if (mAvatar == null || getActivity() == null) return;
        JSONObject user;
        try {
            // A missing user reads as an empty string, which does not parse. It falls back to an
            // empty object, so every field shows blank.
            user = new JSONObject(prefs().getString("user", ""));
        } catch (JSONException e) {
            user = new JSONObject();
        }
        String name = user.optString("name");
        String email = user.optString("email");
        // The initial comes from the name, or from the email when the name is empty: no name and
        // email "abc@x" give "A".
        String initiale = name.isEmpty() ? email : name;
        mAvatar.setText(initiale.isEmpty() ? "" : initiale.substring(0, 1).toUpperCase());
        mName.setText(name);
        mEmail.setText(email);
    }

    private void logout() {
        // commit finishes the write before UserEvent is posted.
        prefs().edit().remove("token").remove("user").commit();
        EventBus.getDefault().post(new UserEvent());
    }
}
