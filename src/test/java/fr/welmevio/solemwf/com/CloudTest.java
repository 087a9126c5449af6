/*
 * Tests the app against a ServeurCloud server that CloudTestBase starts before each test with one
 * account. They cover the login page with a refused and an accepted password, the account page and
 * logout, push registration, module updates and sent reports made through BaseActivityTest.Screen,
 * the serial blacklist fetch with no user logged in, and a request to a ModulesWifi module that
 * goes through the server relay. Every asynchronous step is awaited with attend, which runs the
 * main looper until a callback flag, counter or stored value changes.
 */
package fr.welmevio.solemwf.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.BaseActivityTest;
import fr.welmevio.solemwf.activities.WFBLActivity;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

/** Log in, account page, push registration, module reports and the server relay, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends CloudTestBase {

    @Test
    public void loginStoresTokenAndUserAndLogoutClearsThem() throws Exception {
        // A wrong password comes first; the test treats the login button being enabled again as
        // the sign that the refused answer has been handled.
        View page = connecte("mauvais");
        attend(() -> page.findViewById(R.id.loginButton).isEnabled());
        assertEquals(app.getString(R.string.identifiantsincorrects),
                ((TextView) page.findViewById(R.id.loginMessage)).getText().toString());
        // A refused login posts no UserEvent, which onUserEvent in the base class counts, and
        // stores no token.
        assertEquals(0, userEvents);
        assertFalse(prefs().contains("token"));

        // connecte() returns only after the first UserEvent, so the count is exactly 1 here.
        connecte();
        assertEquals(1, userEvents);
        // The token is stored with its "Bearer " prefix, and requete later sends it unchanged as
        // the Authorization header.
        assertTrue(prefs().getString("token", "").startsWith("Bearer "));
        JSONObject user = new JSONObject(prefs().getString("user", ""));
        assertEquals(uid, user.getString("id"));
        assertFalse(user.has("modules"));

        // AccountFragment shows the stored user; the expected avatar is the first letter of the
        // name, "Marie" giving "M".
        View compte = affiche(new AccountFragment()).getView();
        assertEquals("Marie", ((TextView) compte.findViewById(R.id.accountName)).getText().toString());
        assertEquals("M", ((TextView) compte.findViewById(R.id.accountAvatar)).getText().toString());
        // Logout posts a second UserEvent and removes both the token and the user.
        compte.findViewById(R.id.accountLogout).performClick();
        assertEquals(2, userEvents);
        assertFalse(prefs().contains("token"));
        assertFalse(prefs().contains("user"));
    }

    @Test
    public void registrationServiceRegistersItsTokenAndStoresIt() throws Exception {
        // enregistre needs a logged-in app, so connecte() must run first.
        connecte();
        enregistre();
        // InstanceID is asked again with the same sender id and scope, and the test expects the
        // very token the service stored.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_senderId_prod),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, prefs().getString("regId", ""));
        // The server must hold exactly one push token for the account, the one just registered.
        assertEquals(1, serveur.jetonsPush(uid).size());
        assertEquals(token, serveur.jetonsPush(uid).get(0));
    }

    @Test
    public void moduleUpdateAndSentReportReachTheServerOnlyWhenItMatches() throws Exception {
        connecte();
        // Screen supplies updateIJCModule and IJCReportModuleDatasSent, each taking a success and
        // a failure callback.
        BaseActivityTest.Screen screen = Robolectric.buildActivity(BaseActivityTest.Screen.class).setup().get();
        WFIS p = new WFIS();
        p.mMD.setSN("120CA1B2C30000");
        p.mMD.setVSoft("4.2.5");
        p.mMD.setIDWeb("120CA1B2C30000000000000000000000");
        // The module is first created through requete with code 10, and the id in the answer
        // becomes the product's IdIJC, so the later calls reach that server record.
        p.mMD.setIdIJC(requete(10, new JSONObject().put("module", DataManager.convertProductToIJCModule(p))).getString("id"));
        // fait[0] counts success callbacks and fait[1] failure callbacks; each attend waits for
        // the next count, so a step only passes on its own callback.
        int[] fait = new int[2];
        Runnable ok = () -> fait[0]++, ko = () -> fait[1]++;

        p.mGD.setName("Potager");
        screen.updateIJCModule(p, ok, ko);
        attend(() -> fait[0] == 1);
        JSONObject module = serveur.module(p.mMD.getIdIJC());
        assertEquals("Potager", module.getString("name"));
        // After the update, the product's updatedAt equals the server's realyUpdatedAt field,
        // spelled as the server returns it.
        assertEquals(module.getString("realyUpdatedAt"), p.mGD.getUpdatedAt());

        screen.IJCReportModuleDatasSent(p, ok, ko);
        attend(() -> fait[0] == 2);
        String sentAt = serveur.module(p.mMD.getIdIJC()).getString("sentAt");
        // The server's sentAt must be later than updatedAt, and the product reloaded from
        // DataManager carries the same sentAt, so the report also saves the product locally.
        assertTrue(WFBLUtils.getDateMillis(sentAt) > WFBLUtils.getDateMillis(p.mGD.getUpdatedAt()));
        assertEquals(sentAt, DataManager.loadProduct(p.mMD.getType(), p.mMD.getSN()).mGD.getSentAt());

        // A name the server does not hold: the module is not marked sent there
        p.mGD.setName("Verger");
        screen.IJCReportModuleDatasSent(p, ok, ko);
        // A mismatched name calls the failure callback, and the server's sentAt stays as it was.
        attend(() -> fait[1] == 1);
        assertEquals(sentAt, serveur.module(p.mMD.getIdIJC()).getString("sentAt"));
    }

    /**
     * Ecran adds nothing to WFBLActivity except a way for the test to call checkSnBlacklist with a
     * completion callback.
     */
    public static class Ecran extends WFBLActivity {
        void verifieListeNoire(Runnable apres) {
            checkSnBlacklist(apres);
        }
    }

    @Test
    public void blacklistFetchedWithTheAppCredentialWithoutUser() throws Exception {
        // No connecte() runs in this test, so no user token is stored; the serial is put on the
        // server's list before the fetch.
        serveur.listeNoire.add("120CA1B2C30000");
        boolean[] fait = new boolean[1];
        Robolectric.buildActivity(Ecran.class).setup().get().verifieListeNoire(() -> fait[0] = true);
        attend(() -> fait[0]);
        assertTrue(DataManager.checkBlacklisted("120CA1B2C30000"));
    }

    @Test
    public void distantModuleRequestGoesThroughTheServerRelay() throws Exception {
        // The ModulesWifi module is stopped in the finally block, so a failing assertion does not
        // leave it running into the next test.
        ModulesWifi modules = ModulesWifi.start(app);
        try {
            Bundle[] fin = new Bundle[1];
            WFIS p = new WFIS();
            p.mMD.setSN(modules.wfis.sn);
            p.SetHTTPLink(app.mHTTPLink);
            // The test expects Identifie to return true; its result then arrives as a Message on
            // the main looper, whose Bundle the handler keeps, returning true to mark the message
            // handled.
            assertTrue(p.Identifie(new Handler(Looper.getMainLooper(), m -> {
                fin[0] = m.getData();
                return true;
            }), true, WebConstants.getBaseUrl(app), "groupe"));
            attend(() -> fin[0] != null);
            // Success is read from the Bundle's result code, and the module's name is expected in
            // the product's general data.
            assertEquals(CtesWFBL.IRLT_SUCCES, fin[0].getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT));
            assertEquals(modules.wfis.nom, p.mGD.getName());
        } finally {
            modules.stop();
        }
    }
}
