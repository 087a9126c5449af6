/*
 * Robolectric tests that drive MainActivity's home list against the modules and cloud that the
 * Start helper prepares. Each test launches through lance and waits on conditions with
 * Start.attend, because discovery and replies arrive asynchronously. The tests cover the module
 * rows and their online state, the Bluetooth and location prompts, opening and removing a module,
 * an old XML hub's WF-IP driven by hand and renamed, and the login page. Results from other
 * screens are delivered between controleur.pause() and resume(), as when the app returns from
 * another activity.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.solemwf.activities.ModuleHttpActivity;
import fr.welmevio.solemwf.activities.ModuleTcpActivity;
import fr.welmevio.solemwf.com.gcm.RegistrationIntentService;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.LoginFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.xmllink.CtesXMLWF;

/** The home screen from the manifest's launcher, against the stand-ins of the start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Start prepares the app and its modules before each test and releases them after.
     */
    private final Start start = new Start();
    private ActivityController<? extends Activity> controleur;
    private MainActivity main;

    @Before
    public void standIns() throws Exception {
        // Must run before lance, so that the app starts against what Start has prepared.
        start.standIns();
    }

    @After
    public void stop() throws Exception {
        start.stop();
    }

    /**
     * Keeps the controller for the later pause, resume and result steps, and idles the main looper
     * so that work posted at startup runs before the asserts.
     */
    private void lance() throws Exception {
        controleur = start.lance();
        main = (MainActivity) controleur.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ProductFragment liste() {
        // Page 0 of the pager is the module list.
        return (ProductFragment) ((MainActivity.PagerAdapter) MainActivity.mViewPager.getAdapter()).getItem(0);
    }

    /** The row that shows this module's name. */
    private static View ligne(String nom) {
        // Returns null when no row shows that name, which lets a test check that a row is gone.
        ViewGroup rows = (ViewGroup) liste().getView().findViewById(R.id.homelist);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString().equals(nom)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static int image(View ligne, int id) {
        // Gives the drawable resource the image was created from, for comparison with R.drawable
        // ids.
        return shadowOf(((ImageView) ligne.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String etat(String nom) {
        // The info line reads "type - state", for example "WF-IS - Hors ligne".
        return ((TextView) ligne(nom).findViewById(R.id.infoTextView)).getText().toString();
    }

    private static AlertDialog dialogue() throws InterruptedException {
        // Waits until the newest dialog is an AlertDialog that is showing, because dialogs open
        // asynchronously.
        Start.attend(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void storedModulesAreListedAndTheRefreshBringsThemOnline() throws Exception {
        // An old module (XML firmware) that got another address on the LAN
        Product potager = new WFIS();
        // The old module is stored at an address where nothing answers, with firmware "1.17",
        // under the serial number of Start's old Wi-Fi module.
        potager.mCD.setAddress("127.0.0.9");
        Start.stocke(potager, start.wifi.ancien.sn, "1.17", "Potager");
        lance();
        // Five rows are listed from storage before any module is found, and all of them start
        // offline.
        assertEquals(5, ((ViewGroup) liste().getView().findViewById(R.id.homelist)).getChildCount());
        assertEquals("WF-IS - Hors ligne", etat("Jardin"));
        assertEquals("BL-NR - Hors ligne", etat("Pelouse"));

        // DNS-SD finds the Wi-Fi modules, the hub gives its WF-IP; the old one is not seen: a LAN scan is offered
        AlertDialog scan = dialogue();
        assertTrue(start.enLigne("Jardin") && start.enLigne("Massif"));
        // Accepting the offered LAN scan is what finds the old module; the Bluetooth module comes
        // online as well.
        scan.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.attend(() -> start.enLigne("Potager") && start.enLigne("Pelouse"));
        assertEquals("WF-IS - En ligne", etat("Jardin"));
        assertEquals("WF-IP - En ligne", etat("Verger"));
        assertEquals("BL-NR - En ligne", etat("Pelouse"));

        // Pull to refresh: offline until found again
        start.pelouse.stopAdvertising();
        // A refresh first marks the rows offline, which the asserts check right after idling.
        // Jardin comes back on its own, while Pelouse comes back only once it advertises again.
        liste().onClickRefresh(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WF-IS - Hors ligne", etat("Jardin"));
        assertEquals("BL-NR - Hors ligne", etat("Pelouse"));
        Start.attend(() -> start.enLigne("Jardin"));
        start.pelouse.startAdvertising();
        Start.attend(() -> start.enLigne("Pelouse"));
    }

    @Test
    public void bluetoothAndLocationRequestsComeBackToTheList() throws Exception {
        // Bluetooth is off and GPS is off before launch, so the list first asks for Bluetooth and
        // then for location.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(start.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lance();
        // The start of AskBleActivity for a result is posted, so the test waits for it.
        Start.attend(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult askBle = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("fr.welmevio.solemwf.activities.AskBleActivity", askBle.intent.getComponent().getClassName());
        controleur.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(askBle.intent, Activity.RESULT_OK, null);
        // The app must record that it has just asked for Bluetooth to be turned on.
        assertTrue(start.app.mJustAskedBTActivation);
        controleur.resume();

        // Location off: the list asks for it, and scans once back from the settings
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        controleur.pause();
        shadowOf(main.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null);
        controleur.resume();
        Start.attend(() -> start.enLigne("Pelouse"));
    }

    @Test
    public void tapOpensTheModuleScreenAndLongPressRemovesTheModule() throws Exception {
        lance();
        Start.attend(() -> start.enLigne("Massif") && start.enLigne("Pelouse"));
        // Index 0 of mProductArray is expected to hold Jardin's product.
        Product jardin = start.app.mProductArray.get(0);
        ligne("Jardin").performClick();
        ShadowActivity.IntentForResult ecran = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ModuleHttpActivity.class.getName(), ecran.intent.getComponent().getClassName());
        // The mask keeps the low 16 bits, where the support library keeps a fragment's own request
        // code.
        assertEquals(4342, ecran.requestCode & 0xffff);
        // The original is the list's own instance, while the copy only shares its serial number.
        assertSame(jardin, start.app.getOrgProduct());
        assertEquals(jardin.mMD.getSN(), start.app.getCpyProduct().mMD.getSN());
        // the list opens one screen at a time
        ligne("Terrasse").performClick();
        // While a module screen is open, a second tap starts nothing.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        controleur.pause();
        shadowOf(main).receiveResult(ecran.intent, Activity.RESULT_OK, null);
        controleur.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // A Bluetooth module's screen reads its levels; back on the list, its row shows them
        ligne("Pelouse").performClick();
        ecran = shadowOf(main).getNextStartedActivityForResult();
        Product pelouse = start.app.getOrgProduct();
        // setup takes the Bluetooth screen through create, start and resume, and the screen then
        // reads the module's levels into the original product.
        ActivityController<ModuleBleActivity> module = Robolectric.buildActivity(ModuleBleActivity.class, ecran.intent).setup();
        // The Bluetooth module reports battery level 4.
        Start.attend(() -> pelouse.mGD.getBatterie() == 4);
        module.pause().stop().destroy();
        controleur.pause();
        shadowOf(main).receiveResult(ecran.intent, Activity.RESULT_OK, null);
        controleur.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the list, the row shows level-4 images for both battery and RSSI.
        assertEquals(R.drawable.battery4, image(ligne("Pelouse"), R.id.batteryImageView));
        assertEquals(R.drawable.rssi4, image(ligne("Pelouse"), R.id.rssiImageView));
        // A long press opens a context menu whose first item, "Enlever", removes Terrasse both
        // from storage under type 67 and from the list.
        ligne("Terrasse").performLongClick();
        // the context menu: "Enlever"
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(main.getString(R.string.enlever), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DataManager.loadProduct(67, start.wifi.wfol.sn));
        assertNull(ligne("Terrasse"));
    }

    @Test
    public void oldHubsWfipIsReadRunByHandRenamedAndSent() throws Exception {
        // An old hub (XML firmware) on the LAN; its WF-IP answers through it
        ModulesWifi.Module haie = start.wifi.ancienBase.enfants[0];
        // The old hub's XML port is stored in the shared preferences before launch, so the app
        // reaches the hub on that port.
        start.app.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt(CtesXMLWF.CLE_PORT_XML, start.wifi.portXml(start.wifi.ancienBase)).commit();
        Product abri = new WFMB_EU();
        abri.mCD.setAddress(ModulesWifi.LOCAL);
        // The old hub is stored at ModulesWifi.LOCAL with firmware "1.8" under the name "Abri".
        Start.stocke(abri, start.wifi.ancienBase.sn, "1.8", "Abri");
        lance();
        Start.attend(() -> start.enLigne("Haie"));
        // Each WF-IP of the inventory in its own slot of the hub
        Product hub = start.app.mProductArray.stream().filter(p -> p.mMD.getSN().equals(abri.mMD.getSN())).findFirst().get();
        // The hub's inventory puts each child's serial number in its own slot, in the order the
        // hub gives them.
        assertEquals(haie.sn, hub.mMBTA.getSN(0));
        assertEquals(start.wifi.ancienBase.enfants[1].sn, hub.mMBTA.getSN(1));
        // The row count is kept to check that the rename adds no row.
        int lignes = ((ViewGroup) liste().getView().findViewById(R.id.homelist)).getChildCount();
        ligne("Haie").performClick();
        ShadowActivity.IntentForResult ecran = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ModuleTcpActivity.class.getName(), ecran.intent.getComponent().getClassName());
        controleur.pause();
        // The TCP screen is built from the intent while the list is paused.
        ModuleTcpActivity module = Robolectric.buildActivity(ModuleTcpActivity.class, ecran.intent).setup().get();
        // Waits until the copy holds the WF-IP's configuration, with station 4 named "Voie 4".
        Start.attend(() -> "Voie 4".equals(start.app.getCpyProduct().mID.mStations[3].getName()));
        assertEquals(haie.sn, start.app.getOrgProduct().mMD.getSN());

        // Station 2 for 5 minutes, then the name
        ListView stations = module.findViewById(R.id.section2);
        // Position 1 is the second station; the assert on haie.voie shows the WF-IP receives it as
        // station 2.
        stations.performItemClick(stations.getAdapter().getView(1, null, stations), 1, 1);
        // The first menu entry starts manual watering, then the picker sets 5 minutes.
        dialogue().getListView().performItemClick(null, 0, 0);
        ((NumberPicker) dialogue().findViewById(R.id.minutePicker)).setValue(5);
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The station row shows the manual run as "Manuel 00:05".
        Start.attend(() -> ((TextView) stations.getAdapter().getView(1, null, stations).findViewById(R.id.infoTextView))
                .getText().toString().equals("Manuel 00:05"));
        assertEquals(2, haie.voie);
        // A tap on the header opens the name dialog.
        module.findViewById(R.id.enteteTextView).performClick();
        ((EditText) dialogue().findViewById(R.id.editText)).setText("Haie Nord");
        dialogue().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        module.findViewById(R.id.sendButton).performClick();
        // Sending must rename the WF-IP and hide the send button, while the hub keeps the name
        // "Abri".
        Start.attend(() -> haie.nom.equals("Haie Nord") && !module.findViewById(R.id.sendButton).isShown());
        assertEquals("Abri", start.wifi.ancienBase.nom);

        // Back on the list: the same rows
        module.finish();
        // Back on the list, the renamed WF-IP comes online and the row count is unchanged.
        shadowOf(main).receiveResult(ecran.intent, Activity.RESULT_OK, null);
        controleur.resume();
        Start.attend(() -> start.enLigne("Haie Nord"));
        assertEquals(lignes, ((ViewGroup) liste().getView().findViewById(R.id.homelist)).getChildCount());
    }

    @Test
    public void loggedInTheSecondPageIsTheAccountPage() throws Exception {
        // Creates a cloud account and keeps its uid, which is used later to count its push tokens.
        String uid = start.cloud.ajouteUtilisateur("marie@exemple.fr", "arrosoir", "Marie");
        lance();
        MainActivity.PagerAdapter pages = (MainActivity.PagerAdapter) MainActivity.mViewPager.getAdapter();
        View login = pages.getItem(1).getView();
        // Before login, page 1 is the login page.
        assertTrue(pages.getItem(1) instanceof LoginFragment);
        ((EditText) login.findViewById(R.id.loginEmail)).setText("marie@exemple.fr");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("arrosoir");
        login.findViewById(R.id.loginButton).performClick();
        Start.attend(() -> ((MainActivity.PagerAdapter) MainActivity.mViewPager.getAdapter()).getItem(1) instanceof AccountFragment);

        // the second tab shows it
        LinearLayout onglets = (LinearLayout) ((ViewGroup) main.findViewById(R.id.main_sliding_tabs)).getChildAt(0);
        onglets.getChildAt(1).performClick();
        // Idling one second lets the delayed work of the tab switch run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        assertEquals(main.getString(R.string.myAccount), ((TextView) main.findViewById(R.id.enteteTextView)).getText().toString());
        View compte = ((MainActivity.PagerAdapter) MainActivity.mViewPager.getAdapter()).getItem(1).getView();
        assertEquals("Marie", ((TextView) compte.findViewById(R.id.accountName)).getText().toString());

        // Logged in, the app registers for push messages, and starts again on the home
        Intent registration = shadowOf(start.app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        Start.attend(() -> start.cloud.jetonsPush(uid).size() == 1);
        // A new launch while logged in starts on the modules home page.
        lance();
        assertEquals(main.getString(R.string.Modules), ((TextView) main.findViewById(R.id.enteteTextView)).getText().toString());
    }
}
