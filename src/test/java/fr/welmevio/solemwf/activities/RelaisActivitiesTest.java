package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.standins.BleModule;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLOL;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.CtesXMLWF;

/** The relay screens against the module stand-ins: a line programmed, sent, read back, then switched on, the lines kept. */
@RunWith(RobolectricTestRunner.class)
public class RelaisActivitiesTest {
    /**
     * Static for the static helpers; demarre sets it again for each test.
     */
    static App app;
    private ModulesWifi modules;
    /**
     * The controller of the last screen opened, so that ouvre can close it before opening another.
     */
    private static ActivityController<? extends Activity> ouvert;

    @Before
    public void setUp() throws IOException {
        modules = demarre();
    }

    /** The application of this test, with no screen open yet, and the Wi-Fi modules. */
    static ModulesWifi demarre() throws IOException {
        app = (App) RuntimeEnvironment.getApplication();
        // The field is static and outlives the previous test, whose screen must not be closed
        // again.
        ouvert = null;
        return ModulesWifi.start(app);
    }

    @After
    public void tearDown() throws IOException {
        modules.stop();
    }

    /** Idles the main looper, with short real sleeps for the link threads, until done. */
    static void attend(BooleanSupplier fait) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!fait.getAsBoolean()) {
            // Unlike ModuleWifiTest.attend, the timeout fails through assertTrue with the message
            // timeout.
            assertTrue("timeout", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** Opens a screen as the module list does (the one opened before is closed). */
    static <A extends Activity> A ouvre(Class<A> ecran, Product org, Product cpy) {
        if (ouvert != null) {
            // The earlier screen runs its lifecycle to the end before the shared products are
            // replaced below.
            ouvert.pause().stop().destroy();
        }
        app.setOrgProduct(org);
        app.setCpyProduct(cpy);
        app.setLastProduct(null);
        ActivityController<A> controller = Robolectric.buildActivity(ecran).setup();
        ouvert = controller;
        return controller.get();
    }

    static AlertDialog dernier() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choisit(int item) {
        // The item click passes no view, only position and id; idle then runs what the click
        // posted.
        dernier().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clique(AlertDialog dialog, int bouton) {
        dialog.getButton(bouton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void cliqueLigne(ListView liste, int position) {
        liste.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Line 2 gets a name, the random mode and a slot 07:30-09:15 on Monday and Wednesday; the
     * copy is sent, a new screen reads it back, then line 1 is switched on for 30 minutes.
     */
    static void programmeRelitAllume(Class<? extends LightHTTPActivity> ecran, Supplier<Product> produit) throws Exception {
        // Each supplier call makes a new product, so the original and the copy are separate
        // objects.
        final LightHTTPActivity a = ouvre(ecran, produit.get(), produit.get());
        // No edit is made until the first read is done and the phase is back to PHASE_NONE.
        attend(() -> a.hasBeenRead && a.mPhase == WFBLActivity.PHASE_NONE);
        ListView lignes = a.findViewById(R.id.section1);
        cliqueLigne(lignes, 1);
        choisit(3);
        AlertDialog ligne = dernier();
        ((EditText) ligne.findViewById(R.id.nameEditText)).setText("Arrosoir");
        ((CheckBox) ligne.findViewById(R.id.randomCheckBox)).setChecked(true);
        // Row 0 of the slot list opens the slot dialog, filled with 07:30 to 09:15.
        cliqueLigne(ligne.findViewById(R.id.slotsListView), 0);
        AlertDialog creneau = dernier();
        TimePicker de = creneau.findViewById(R.id.fromTimePicker);
        de.setCurrentHour(7);
        de.setCurrentMinute(30);
        TimePicker jusqua = creneau.findViewById(R.id.uptoTimePicker);
        jusqua.setCurrentHour(9);
        jusqua.setCurrentMinute(15);
        // Day checkboxes 0 and 2, Monday and Wednesday, give day bits 1 + 4, read back as 0x05.
        LinearLayout jours = creneau.findViewById(R.id.joursLayout);
        ((CheckBox) jours.getChildAt(0)).setChecked(true);
        ((CheckBox) jours.getChildAt(2)).setChecked(true);
        // The slot dialog is confirmed before the line dialog that holds it.
        clique(creneau, DialogInterface.BUTTON_POSITIVE);
        clique(ligne, DialogInterface.BUTTON_POSITIVE);

        View envoi = a.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, envoi.getVisibility());
        envoi.performClick();
        attend(() -> a.mPhase == WFBLActivity.PHASE_NONE);
        assertNotEquals(View.VISIBLE, envoi.getVisibility());

        // A new screen with new products reads the module again, and ouvre closes the first
        // screen.
        final LightHTTPActivity relu = ouvre(ecran, produit.get(), produit.get());
        attend(() -> relu.hasBeenRead && relu.mPhase == WFBLActivity.PHASE_NONE);
        RelayLine lue = app.getOrgProduct().mRD.mLines[1];
        // getTime fills these one-element arrays: 7 * 60 + 30 = 450 and 9 * 60 + 15 = 555 minutes.
        int[] from = new int[1];
        int[] upto = new int[1];
        lue.mSlots[0].getTime(from, upto);
        assertEquals("Arrosoir", lue.getName());
        assertTrue(lue.isRandom());
        assertEquals(7 * 60 + 30, from[0]);
        assertEquals(9 * 60 + 15, upto[0]);
        assertEquals(0x05, lue.mSlots[0].getDays());

        cliqueLigne(relu.findViewById(R.id.section1), 0);
        choisit(0);
        AlertDialog duree = dernier();
        ((EditText) duree.findViewById(R.id.editText)).setText("30");
        clique(duree, DialogInterface.BUTTON_POSITIVE);
        attend(() -> relu.mPhase == WFBLActivity.PHASE_NONE);
        assertEquals(CtesWFBL.REL_LINE_STATEON, app.getOrgProduct().mRSD.getState(0));
        assertEquals(30, app.getOrgProduct().mRSD.getTimeLeft(0));
        assertEquals(CtesWFBL.REL_LINE_STATEON, app.getCpyProduct().mRSD.getState(0));
        // The lines stay as read, with nothing to send
        assertEquals("Arrosoir", app.getCpyProduct().mRD.mLines[1].getName());
        assertNotEquals(View.VISIBLE, relu.findViewById(R.id.sendButton).getVisibility());
    }

    /**
     * ouvre does not set the product online, so this builder does. HTTP gets the app's HTTP link
     * and the other form gets its XML link.
     */
    private Product wfol(ModulesWifi.Module m, boolean http) {
        WFOL p = new WFOL();
        p.mMD.setSN(m.sn);
        p.mMD.setVSoft(m.vsoft);
        p.mCD.setAddress(ModulesWifi.LOCAL);
        p.mCD.setByNet(true);
        p.mCD.setOnline();
        if (http) {
            p.SetHTTPLink(app.mHTTPLink);
        } else {
            p.SetXMLLink(app.mXMLLink);
        }
        return p;
    }

    @Test
    public void wfolOverHttp() throws Exception {
        programmeRelitAllume(LightHTTPActivity.class, () -> wfol(modules.wfol, true));
    }

    @Test
    public void blolOverBluetooth() throws Exception {
        // The adapter must be on for LightBleActivity to reach the module.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BleModule module = new BleModule(CtesWFBL.MTYPE_BLOL, 4, "C8:B9:61:AB:CD:42", 0, "1.11").startAdvertising();
        programmeRelitAllume(LightBleActivity.class, () -> {
            BLOL p = new BLOL();
            // The serial is set directly here, while the colon-free address and the software come
            // from the module.
            p.mMD.setSN("4204ABCD420000");
            p.mMD.setAddress(module.address.replace(":", ""));
            p.mMD.setVSoft(module.software);
            p.mCD.setOnline();
            return p;
        });
    }

    @Test
    public void oldWfolOverTcp() throws Exception {
        // The old relay module listens on its own XML port. The port is written into the settings
        // before the screen opens, and commit stores it at once.
        app.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt(CtesXMLWF.CLE_PORT_XML, modules.portXml(modules.ancienRelais)).commit();
        programmeRelitAllume(LightTcpActivity.class, () -> wfol(modules.ancienRelais, false));
    }
}
