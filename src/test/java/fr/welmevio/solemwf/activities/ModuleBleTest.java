/*
 * Drives ModuleBleActivity through user clicks against BleModule objects that answer over the
 * shadowed Bluetooth adapter, one test per module family or case. Each test builds a product that
 * carries a module's identity and opens the screen with the helpers of ModuleWifiTest, which need
 * ModuleWifiTest.app set first. The test then edits and sends. Finally it reads the module again
 * in a fresh screen and checks that the module and the product read back both hold the edits.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.ModuleWifiTest.attend;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.change;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.choose;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.click;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.dialog;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.list;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.ok;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.open;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.send;
import static fr.welmevio.solemwf.activities.ModuleWifiTest.setText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.standins.BleModule;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;

/** The irrigation module screen over Bluetooth, driven as a user does, against the BLE module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModuleBleTest {

    @Before
    public void setUp() {
        // The imported helpers all work on ModuleWifiTest.app, so it must point at this run's
        // application before any of them is called.
        ModuleWifiTest.app = (App) RuntimeEnvironment.getApplication();
        // Without an enabled adapter the screen cannot reach the BleModule objects at all.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Copies the module's type, output count and software into the product's module data. It also
     * copies the address with its colons removed, so C8:B9:61:AB:CD:01 becomes C8B961ABCD01, and
     * the screen connects to that module. Returns the same product for chaining.
     */
    private static <P extends Product> P product(P p, BleModule m) {
        p.mMD.setType(m.type);
        p.mMD.setNbOut(m.nbOut);
        p.mMD.setVSoft(m.software);
        p.mMD.setAddress(m.address.replace(":", ""));
        return p;
    }

    /** Reads the module again in a new screen: what it holds now. */
    private static Product readBack(Product org, Product cpy) throws InterruptedException {
        // open waits until the new screen has read the module. That read fills org, which is
        // returned; cpy only serves as the new screen's copy.
        open(ModuleBleActivity.class, org, cpy);
        return org;
    }

    /**
     * Checks what change(c, name) made. The name must be on both the module and the product, and
     * station 1 must be named Pelouse. Program A must have cycle 4, period 3 and synchro 1, plus a
     * 21:30 start, which is 21 * 60 + 30 = 1290 minutes. Station 2 must have 1500 seconds, the 25
     * minutes chosen in change.
     */
    private static void assertKept(BleModule m, Product p, String name) {
        assertEquals(name, m.name);
        assertEquals(name, p.mGD.getName());
        assertEquals("Pelouse", p.mID.mStations[0].getName());
        IrrigationProgram a = p.mID.mPrograms[0];
        assertEquals(4, a.getCycle());
        assertEquals(3, a.getPeriodLength());
        assertEquals(1, a.getSynchroDay());
        assertTrue(Arrays.stream(a.getStartTimes()).anyMatch(t -> t == 21 * 60 + 30));
        assertEquals(1500, a.getDureeStations()[1]);
    }

    @Test
    public void ngBlisIsReadChangedSentAndRunByHand() throws Exception {
        // A module with 12 outputs and software 5.1.2; the name set below is the one the screen
        // reads from it.
        BleModule m = new BleModule(34, 12, "C8:B9:61:AB:CD:01", 0, "5.1.2").startAdvertising();
        m.name = "Verger";
        ActivityController<? extends ModuleActivity> c = open(ModuleBleActivity.class, product(new BLIS(), m), new BLIS());
        final ModuleActivity screen = c.get();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));    // a good battery: no alarm
        // change and send run the shared edits of program A, the stations and the name, then wait
        // for the status that follows the write.
        change(c, "Verger Est");
        send(screen);

        // Station 2's row, item 0: a manual watering set to 5 minutes. Once the phase is back to
        // 0, the row shows it as Manuel 00:05.
        click(list(screen, R.id.section2), 1);
        choose(0);
        ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(5);
        ok();
        attend(() -> screen.mPhase == 0);
        ListView stations = list(screen, R.id.section2);
        View row = stations.getAdapter().getView(1, null, stations);
        assertEquals("Manuel 00:05", ((TextView) row.findViewById(R.id.infoTextView)).getText().toString());
        // Row 2 of the first section offers the manual actions. Its last item stops the watering,
        // after which the original product reports no running station.
        click(list(screen, R.id.section1), 2);
        choose(dialog().getListView().getAdapter().getCount() - 1);
        attend(() -> screen.mPhase == 0);
        assertEquals(0, ModuleWifiTest.app.getOrgProduct().mISD.getEncoursVoie());

        // A fresh product and screen read the module again, so the checks see what the module
        // holds rather than what the first screen kept.
        assertKept(m, readBack(product(new BLIS(), m), new BLIS()), "Verger Est");
    }

    @Test
    public void legacyBlipIsReadChangedSentAndOffersItsUpdate() throws Exception {
        // Software 4.3 with 6 outputs; the information screen below offers an update for this
        // module.
        BleModule m = new BleModule(226, 6, "C8:B9:61:AB:CD:02", 0, "4.3").startAdvertising();
        m.name = "Haie";
        ActivityController<? extends ModuleActivity> c = open(ModuleBleActivity.class, product(new BLIP(), m), new BLIP());
        ModuleActivity screen = c.get();
        // The read has already put the module's name into the original product.
        assertEquals("Haie", ModuleWifiTest.app.getOrgProduct().mGD.getName());
        change(c, "Haie Nord");
        send(screen);

        // The information screen is started for a result, which Robolectric does not run. The test
        // builds it from the intent and hands its result code back to the module screen.
        screen.onClickInfo(null);
        ShadowActivity.IntentForResult forInfo = shadowOf(screen).getNextStartedActivityForResult();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, forInfo.intent).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.updateButton).getVisibility());
        info.findViewById(R.id.updateButton).performClick();
        shadowOf(screen).receiveResult(forInfo.intent, shadowOf(info).getResultCode(), null);
        // Given the result left by the update button, the module screen starts BleDfuActivity for
        // a result.
        assertEquals(BleDfuActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        assertKept(m, readBack(product(new BLIP(), m), new BLIP()), "Haie Nord");
    }

    @Test
    public void blnrOffersItsProgramAOnlyAndKeepsIt() throws Exception {
        // A single-output module: both its manual menu and the program list of its station offer
        // only two items.
        BleModule m = new BleModule(82, 1, "C8:B9:61:AB:CD:04", 0, "2.11").startAdvertising();
        ModuleActivity screen = open(ModuleBleActivity.class, product(new BLNR(), m), new BLNR()).get();
        click(list(screen, R.id.section1), 2);
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        // Dismissing the manual menu makes dialog() find the station menu next, not this one.
        dialog().dismiss();
        click(list(screen, R.id.section2), 0);
        // Item 2 opens the program list; its item 0, program A, gets 25 minutes.
        choose(2);
        assertEquals(2, dialog().getListView().getAdapter().getCount());
        choose(0);
        ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(25);
        ok();
        send(screen);
        Product back = readBack(product(new BLNR(), m), new BLNR());
        // The module keeps station 1 in program index 0 for 25 minutes, that is 1500 seconds.
        assertEquals(0, back.mID.getEUProgramIndexForStationAtIndex(0));
        assertEquals(1500, back.mID.getEUWateringDurationForStationAtIndex(0));
    }

    @Test
    public void wrongBluetoothKeyIsAskedAgain() throws Exception {
        BleModule m = new BleModule(34, 6, "C8:B9:61:AB:CD:03", 0, "5.1.2").startAdvertising();
        // The module expects key 4242 while the product carries none, so the screen must ask for
        // the key before it can read.
        m.bluetoothKey = 4242;
        // open cannot be used here because it waits for a finished read, which needs the key
        // first. Its setup is therefore repeated by hand.
        Product org = product(new BLIS(), m);
        org.mCD.setOnline();
        ModuleWifiTest.app.setOrgProduct(org);
        ModuleWifiTest.app.setCpyProduct(new BLIS());
        ModuleWifiTest.app.setLastProduct(null);
        ModuleActivity screen = Robolectric.buildActivity(ModuleBleActivity.class).setup().get();
        // Phase 14 with the editText field shown is the state in which the screen waits for the
        // key.
        attend(() -> screen.mPhase == 14 && dialog().findViewById(R.id.editText) != null);
        // A wrong key brings the same dialog back, now titled with the cleferronee string.
        setText("1234");
        TextView title = (TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals(screen.getString(R.string.cleferronee), title.getText().toString());
        // The right key lets the read finish. The product keeps 4242, and the screen's key-error
        // flag stays set from the first attempt.
        setText("4242");
        attend(() -> screen.hasBeenRead);
        assertEquals(4242, org.mGD.getBluetoothKey());
        assertTrue(screen.mbluetoothKeyError);
    }
}
