/*
 * Base class for tests that run the app against a ServeurCloud server. Before each test it starts
 * the server with the application, adds one account and registers the instance on the default
 * EventBus; after each test it unregisters and stops the server. Its subscribers count UserEvents
 * and keep MessageEvents, so tests can wait on them. The helpers drive the app: attend runs the
 * main looper until a condition holds or fails after 10 seconds, affiche hosts a fragment,
 * connecte logs in, enregistre runs push registration, and requete sends a request with the stored
 * token. enregistre and requete rely on connecte() having run first.
 */
package fr.welmevio.solemwf.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.com.gcm.RegistrationIntentService;
import fr.welmevio.solemwf.fragments.LoginFragment;
import fr.welmevio.standins.ServeurCloud;

/** The app against the cloud server stand-in, with one account; EventBus events are recorded. */
public abstract class CloudTestBase {
    protected App app;
    protected ServeurCloud serveur;
    protected String uid;
    /**
     * JUnit creates a fresh instance for each test method, so this count always starts at 0.
     */
    protected int userEvents;
    protected final ArrayList<MessageEvent> messages = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        serveur = ServeurCloud.start(app, app.getString(R.string.codeUtf8_prod));
        // ajouteUtilisateur returns the account's id, which tests use to read the server's push
        // tokens and to target pushes.
        uid = serveur.ajouteUtilisateur("marie@exemple.fr", "arrosoir", "Marie");
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        // The default EventBus is shared by every test, so this instance is unregistered before
        // the server stops, and later tests' events never reach it.
        EventBus.getDefault().unregister(this);
        serveur.stop();
    }

    @Subscribe
    public void onUserEvent(UserEvent event) {
        userEvents++;
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        messages.add(event);
    }

    /**
     * This is the same preferences file the app itself uses, named by app.getKey(), where the
     * token, the user and regId are stored.
     */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences(app.getKey(), Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds. */
    protected static void attend(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds of wall time, after which the test fails with "timeout".
        long fin = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) fail("timeout");
            // idleFor advances the main looper clock by 50 ms and runs the tasks that fall due,
            // delayed ones included; the 5 ms sleep lets background threads, such as the HTTP
            // exchange with the server, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    protected static <F extends Fragment> F affiche(F fragment) {
        // A plain FragmentActivity hosts the fragment, and commitNow adds it synchronously, so
        // getView() is set once the method returns.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Types the account's e-mail and this password on the login page, and taps the button. */
    protected View connecte(String motDePasse) {
        View page = affiche(new LoginFragment()).getView();
        ((EditText) page.findViewById(R.id.loginEmail)).setText("marie@exemple.fr");
        ((EditText) page.findViewById(R.id.loginPassword)).setText(motDePasse);
        // The click only starts the login; the no-argument connecte() waits for the result, and
        // callers of this overload do their own waiting.
        page.findViewById(R.id.loginButton).performClick();
        return page;
    }

    protected void connecte() throws InterruptedException {
        connecte("arrosoir");
        // A successful login is recognised only by the first UserEvent.
        attend(() -> userEvents > 0);
    }

    /** MainActivity, started logged in, starts RegistrationIntentService: its work, until the token is stored. */
    protected void enregistre() throws InterruptedException {
        // Robolectric records a started service without running it, so the intent is read back and
        // checked to target RegistrationIntentService.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, and the method then waits until
        // regId is stored.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
        attend(() -> !prefs().getString("regId", "").isEmpty());
    }

    /** A request as the app sends it, with the stored token; the server's answer. */
    protected JSONObject requete(int code, JSONObject corps) throws InterruptedException {
        JSONObject[] reponse = new JSONObject[1];
        // The success callback keeps the answer, and any error fails the test at once.
        WebRequest request = WebConstants.createWebRequest(app, code, r -> reponse[0] = r, e -> fail(e.toString()));
        HashMap<String, String> headers = new HashMap<>();
        // The token comes from the login; without one the header is an empty string.
        headers.put("Authorization", prefs().getString("token", ""));
        request.addHeaders(headers);
        request.addParams(corps);
        app.addToRequestQueue(request);
        attend(() -> reponse[0] != null);
        // An answer that carries an "err" key fails the test.
        assertTrue(reponse[0].opt("err") == null);
        return reponse[0];
    }
}
