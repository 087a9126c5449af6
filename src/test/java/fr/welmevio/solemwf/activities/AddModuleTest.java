package fr.welmevio.solemwf.activities;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.standins.BleModule;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLNR;

/** Adding a module, from WelcomeActivity, against the module stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddModuleTest {
    private ModulesWifi modules;
    private WelcomeActivity welcome;

    @Before
    public void setUp() throws Exception {
        modules = ModulesWifi.start(RuntimeEnvironment.getApplication());
        // Fully created and resumed, so its views can be clicked; the Bluetooth tests replace it
        // through bluetooth().
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        modules.stop();
    }

    private static void attend(BooleanSupplier condition) throws InterruptedException {
        // The 15 s deadline is wall-clock time; fail throws, which ends the loop.
        long fin = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) fail("timeout");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Taps a module of the welcome screen: the help screen it opens for that request code. */
    private <T extends Activity> T choisit(int viewId, int requestCode, Class<T> screen) {
        welcome.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap only records the intent; the screen is built from it by hand, after its request
        // code has been checked.
        ShadowActivity.IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    private static ListView liste(Activity help) {
        return (ListView) help.findViewById(R.id.helpListView);
    }

    /** The row of the module with this SN once the search lists it (in installation mode or not), -1 until then. */
    private static int ligne(Activity help, String sn, boolean installation) {
        ListView liste = liste(help);
        // Rows may be null and are skipped; a module listed both in and out of installation mode
        // shows up as two rows, and the flag picks one.
        for (int i = 0; i < liste.getAdapter().getCount(); i++) {
            Bundle b = (Bundle) liste.getAdapter().getItem(i);
            if (b != null && sn.equals(b.getString(CtesWFBL.INBUNDLE_MSN))
                    && b.getBoolean(CtesWFBL.INBUNDLE_IN_INST) == installation) {
                return i;
            }
        }
        return -1;
    }

    private static void touche(Activity help, String sn, boolean installation) throws InterruptedException {
        attend(() -> ligne(help, sn, installation) >= 0);
        // The row is looked up again because the waiting lambda cannot return it.
        int row = ligne(help, sn, installation);
        // Clicking with a null view is enough, since only the position is passed to the list's
        // listener.
        liste(help).performItemClick(null, row, row);
    }

    @Test
    public void wifiModuleFoundOnTheLanIsIdentifiedSavedAndTheWelcomeCloses() throws Exception {
        // The WF-IS text view must start the help screen with request code 3841.
        HelpWFActivity help = choisit(R.id.wfisTextView, 3841, HelpWFActivity.class);
        // A module that does not answer its identification: the list is usable again, the search
        // runs again and finds it anew, nothing is saved
        attend(() -> ligne(help, modules.wfis.sn, false) >= 0);
        int row = ligne(help, modules.wfis.sn, false);
        // The same bundle is kept so the test can later tell whether the search has replaced the
        // row.
        Bundle wfis = (Bundle) liste(help).getAdapter().getItem(row);
        wfis.putString(CtesWFBL.INBUNDLE_ADRESSEIP, "127.0.0.2");
        liste(help).performItemClick(null, row, row);
        // The list stays disabled while the identification is running.
        assertFalse(liste(help).isEnabled());
        attend(() -> liste(help).isEnabled());
        // Once the failure is over, the search lists the row again with a new bundle.
        attend(() -> liste(help).getAdapter().getItem(row) != wfis);
        assertNull(DataManager.loadProduct(18, modules.wfis.sn));

        wfis.putString(CtesWFBL.INBUNDLE_ADRESSEIP, ModulesWifi.LOCAL);
        // This clicks the same position, which now holds the bundle from the new search.
        liste(help).performItemClick(null, row, row);
        attend(help::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        Product saved = DataManager.loadProduct(18, modules.wfis.sn);
        assertEquals("Jardin", saved.mGD.getName());
        assertEquals(modules.wfis.mid, saved.mMD.getIDWeb());

        // When the help screen's OK result reaches the welcome screen, the welcome screen also
        // finishes with OK.
        shadowOf(welcome).receiveResult(help.getIntent(), Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
    }

    @Test
    public void moduleInInstallationModeJoinsTheNetworkAndIsThenAdded() throws Exception {
        // The image view of the same module leads to the same help screen and request code as its
        // text view.
        HelpWFActivity help = choisit(R.id.wfisImageView, 3841, HelpWFActivity.class);
        touche(help, modules.installation.sn, true);
        Intent installIntent = shadowOf(help).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), installIntent.getComponent().getClassName());
        assertEquals("1.0", installIntent.getStringExtra("fr.welmevio.solemwf.vsoft"));

        // Firmware 4 and later over HTTP: a network the module does not find fails, the screen stays
        Intent http = new Intent(installIntent).putExtra("fr.welmevio.solemwf.vsoft", "4.0.0");
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, http).setup().get();
        install.findViewById(R.id.installButton).performClick();
        // With an empty SSID, a toast is shown before anything is sent.
        assertEquals(install.getString(R.string.ssidvide), ShadowToast.getTextOfLatestToast());
        ((EditText) install.findViewById(R.id.ssidEditText)).setText("Voisin");
        install.findViewById(R.id.installButton).performClick();
        // The button is enabled again once the attempt is over.
        attend(() -> install.findViewById(R.id.installButton).isEnabled());
        assertFalse(install.isFinishing());

        // Older firmware over XML: the module joins the phone's network
        InstallActivity xml = Robolectric.buildActivity(InstallActivity.class, installIntent).setup().get();
        ((EditText) xml.findViewById(R.id.ssidEditText)).setText("Maison");
        ((EditText) xml.findViewById(R.id.pwdEditText)).setText("clé \"&<");
        xml.findViewById(R.id.installButton).performClick();
        attend(xml::isFinishing);
        assertEquals("Maison", modules.reseauInstalle);
        assertEquals("clé \"&<", modules.cleInstallee);
        assertTrue(BaseActivity.mApp.mbXMLLastInstalledWF);

        // Back on the help screen, the search finds it on the LAN; it is added at once (firmware 1)
        getInstrumentation().callActivityOnPause(help);
        // Pausing and resuming the help screen starts its search again, and this time the module
        // is outside installation mode.
        getInstrumentation().callActivityOnResume(help);
        touche(help, modules.installation.sn, false);
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        // With no name given, the module is saved under this default name.
        assertEquals("WF6IS-A1B2C7", DataManager.loadProduct(18, modules.installation.sn).mGD.getName());
    }

    @Test
    public void demoRowOpensTheDemoScreenOfTheType() throws Exception {
        HelpWFActivity help = choisit(R.id.wfolTextView, 3841, HelpWFActivity.class);
        ListView demo = (ListView) help.findViewById(R.id.demoListView);
        demo.performItemClick(null, 0, 0);
        assertEquals(LightHTTPActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(BaseActivity.mApp.getOrgProduct().isDemo());
        // The copied demo product is of type 67.
        assertEquals(67, BaseActivity.mApp.getCpyProduct().mMD.getType());
        assertTrue(help.isFinishing());
    }

    /** The welcome screen of a phone with Bluetooth LE, on or off. */
    private void bluetooth(boolean on) {
        App app = (App) RuntimeEnvironment.getApplication();
        // The feature is declared to the package manager and also set on App's own flag, since the
        // Bluetooth tests need both.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.mBleFeature = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // A new welcome screen is built so that it reads the new Bluetooth state; the one from
        // setUp was created before it was set.
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @Test
    public void bluetoothModuleInInstallationModeIsInstalledFromItsAdvert() throws Exception {
        bluetooth(true);
        HelpBlActivity help = choisit(R.id.blisImageView, 4846, HelpBlActivity.class);
        BleModule installe = new BleModule(34, 6, "C8:B9:61:AB:CD:E1", 0, "5.0.10").startAdvertising();
        BleModule nouveau = new BleModule(34, 6, "C8:B9:61:AB:CD:E2", 0, "5.0.10");
        nouveau.install = true;
        nouveau.startAdvertising();
        String sn = "2206ABCDE20000";
        // Only a module in installation mode can be added
        touche(help, "2206ABCDE10000", false);
        // Touching the row of the module outside installation mode does nothing: the list stays
        // enabled and the screen stays open.
        assertTrue(liste(help).isEnabled());
        touche(help, sn, true);
        attend(help::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        Product saved = DataManager.loadProduct(34, sn);
        assertEquals("C8B961ABCDE2", saved.mMD.getAddress());
        assertEquals("5.0.10", saved.mMD.getVSoftString());
        assertTrue(saved.mGD.getBluetoothKey() != 0);
        // The key saved is the one the advertiser holds, not just any non-zero value.
        assertEquals(nouveau.bluetoothKey, saved.mGD.getBluetoothKey());
        assertEquals(saved.mGD.getName(), nouveau.name);
        assertFalse(nouveau.install);
        // Installing also takes the module out of installation mode and sets its clock.
        assertTrue(nouveau.clockSet);
    }

    @Test
    public void recoveryStoresTheAddressOfTheModuleWithThatSerialNumber() throws Exception {
        bluetooth(true);
        BLNR connu = new BLNR();
        connu.mMD.setSN("5201ABCDE30000");
        connu.mMD.setIdIJC("42");
        // The stored product gives the SN and IJC id that the recovery extras name.
        DataManager.saveProduct(connu);
        Intent intent = new Intent(welcome, HelpBlActivity.class).putExtra("fr.welmevio.solemwf.type", 82)
                .putExtra("fr.welmevio.solemwf.recovery", connu.mMD.getSN()).putExtra("fr.welmevio.solemwf.id", "42")
                .putExtra("fr.welmevio.solemwf.defaultName", "BL-NR");
        HelpBlActivity help = Robolectric.buildActivity(HelpBlActivity.class, intent).setup().get();
        // Nothing is touched: as soon as this advertiser is found, the help screen finishes on its
        // own.
        new BleModule(82, 1, "C8:B9:61:AB:CD:E3", 0, "2.11").startAdvertising();
        attend(help::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        assertEquals("C8B961ABCDE3", DataManager.loadProduct(82, connu.mMD.getSN()).mMD.getAddress());
        // The address is added while the stored IJC id is kept.
        assertEquals("42", DataManager.loadProduct(82, connu.mMD.getSN()).mMD.getIdIJC());
    }

    @Test
    public void bluetoothOffAsksForItBeforeTheBluetoothHelp() throws Exception {
        bluetooth(false);

        // With Bluetooth off, the BL-IS text view opens the ask screen with request code 4141
        // instead of the help screen.
        AskBleActivity ask = choisit(R.id.blisTextView, 4141, AskBleActivity.class);
        Intent request = shadowOf(ask).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The adapter is switched on before the OK result is delivered, as the system would do
        // when the user agrees.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(ask).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());

        shadowOf(welcome).receiveResult(ask.getIntent(), Activity.RESULT_OK, null);
        // The welcome screen starts the Bluetooth help screen only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult blHelp = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(4846, blHelp.requestCode);
        assertEquals(34, blHelp.intent.getIntExtra("fr.welmevio.solemwf.type", 0));
        assertEquals(HelpBlActivity.class.getName(), blHelp.intent.getComponent().getClassName());
    }
}
