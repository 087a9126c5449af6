/*
 * Tests push messages sent by the ServeurCloud server to the account's registered token. Before
 * each test the app logs in and runs push registration, so the server holds one token. The first
 * test creates a module and a program through requete, saves the product locally, changes the
 * program on the server as if another phone had sent it, then pushes updatedModulePrograms and
 * checks both the MessageEvent and the merged stored product. The second test pushes a plain alert
 * text and checks the resulting notification.
 */
package fr.welmevio.solemwf.com;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

/** Push messages from the cloud server stand-in to MyGcmListenerService, after RegistrationIntentService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends CloudTestBase {

    /**
     * Order matters: enregistre needs the token stored by connecte().
     */
    @Before
    public void registered() throws Exception {
        connecte();
        enregistre();
    }

    @Test
    public void updatedProgramsPushMergesTheServerProgramsIntoTheStoredProduct() throws Exception {
        WFIS p = new WFIS();
        p.mMD.setSN("120CA1B2C30000");
        p.mMD.setVSoft("4.2.5");
        p.mMD.setIDWeb("120CA1B2C30000000000000000000000");
        // The answer to code 10 gives the module id that the program request and the push refer
        // to.
        p.mMD.setIdIJC(requete(10, new JSONObject().put("module", DataManager.convertProductToIJCModule(p))).getString("id"));
        IrrigationProgram program = p.mID.mPrograms[0];
        program.setName("Matin");
        JSONObject json = program.jsonIJCEncode();
        // The encoded program is sent without its id key and with the module id added; the id in
        // the server's answer becomes the program's id.
        json.remove("id");
        program.setId(requete(12, new JSONObject().put("program", json.put("module", p.mMD.getIdIJC()))).getString("id"));
        // The product is saved locally, so the push has a stored product to merge into.
        DataManager.saveProduct(p);

        // Another phone of the account changed the program and sent it to the module
        IrrigationProgram ailleurs = new IrrigationProgram();
        // The copy starts from the current program and changes only the name and a water budget of
        // 150; only its programCharacteristics go to the server.
        program.copyFieldsToProgram(ailleurs);
        ailleurs.setName("Soir");
        ailleurs.setWaterBudget(150);
        serveur.programmeEnvoyeAilleurs(program.getId(), ailleurs.jsonIJCEncode().getJSONObject("programCharacteristics"));
        // The test expects 1 from pousse, matching the single token registered in the @Before
        // step.
        assertEquals(1, serveur.pousse(uid, new JSONObject().put("action", "updatedModulePrograms")
                .put("module", p.mMD.getIdIJC()), null));
        // The stored product is checked only after the MessageEvent arrives, so the merge must be
        // complete by the time that event is posted.
        attend(() -> !messages.isEmpty());

        assertEquals("updateModule", messages.get(0).type);
        assertEquals(p.mMD.getIdIJC(), messages.get(0).message);
        Product stored = DataManager.loadProduct(p.mMD.getType(), p.mMD.getSN());
        assertEquals("Soir", stored.mID.mPrograms[0].getName());
        assertEquals(150, stored.mID.mPrograms[0].getWaterBudget());
    }

    @Test
    public void alertPushShowsANotification() throws Exception {
        // There is no wait here, so the notification must already be posted when pousse returns.
        assertEquals(1, serveur.pousse(uid, null, "Arrosage terminé"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Arrosage terminé", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
