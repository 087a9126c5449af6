/*
 * Walks the misting screens as a user would, against BleModule objects that advertise over the
 * shadowed Bluetooth adapter. stored builds a product that matches a module, and open saves it and
 * sets the app's org, last and copy products before starting a screen. tap, click, next and shown
 * drive lists, buttons, started screens and dialogs, and each step then runs the main looper so
 * the module exchange completes. The tests edit values on the screens and send them, then open a
 * fresh stored product to read them back from the module. They also check the module's own fields,
 * the stored products and the error dialogs.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.solemwf.dialogs.MistingIntervalDialog;
import fr.welmevio.solemwf.dialogs.MistingStartEndDialog;
import fr.welmevio.solemwf.dialogs.PluviometryDialog;
import fr.welmevio.standins.BleModule;
import fr.welmevio.wfblbases.BLAGMistingStartEnd;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLAG;
import fr.welmevio.wfblshared.blwfproducts.BLNR;

/** The misting screens against the BLE module stand-in, opened as the module list opens them. */
@RunWith(RobolectricTestRunner.class)
public class MistingScreensTest {

    @Before
    public void setUp() {
        // The shadow adapter is enabled in every test before any screen starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stored module as the list holds it once its advert was seen. */
    private static <P extends Product> P stored(P p, BleModule m) {
        // Worked serial: type 98, 4 outputs and address C8:B9:61:AB:CD:01 give mac C8B961ABCD01;
        // its last six characters ABCD01 follow hex 62 and 04, so the serial is 6204ABCD010000.
        String mac = m.address.replace(":", "");
        // Output count, version and address are taken from the module so they agree with what it
        // reports.
        p.mMD.setNbOut(m.nbOut);
        p.mMD.setVSoft(m.software);
        p.mMD.setAddress(mac);
        p.mMD.setSN(String.format("%02X%02X%s0000", m.type, m.nbOut, mac.substring(6)));
        p.mGD.setName("Module");
        p.mCD.setOnline();
        return p;
    }

    /** ProductFragment.handleListClick: org, last and cpy, then the screen. */
    private static <A extends Activity> ActivityController<A> open(Class<A> screen, Product org) {
        // The product is saved first because the last and copy products are then loaded back from
        // DataManager by serial number and type.
        DataManager.saveProduct(org);
        app().setOrgProduct(org);
        app().setLastProduct(DataManager.loadCurrentProduct(org.mMD.getSN()));
        app().setCpyProduct(DataManager.loadProduct(org.mMD.getType(), org.mMD.getSN()));
        // setup takes the screen through create, start and resume; idle then runs what it posted
        // on the main looper, including the module exchange.
        ActivityController<A> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /** The screen the given one started last, running. */
    private static <A extends Activity> A next(Activity from, Class<A> screen) {
        // Fails if the screen started a different class; the started intent is then used to build
        // and set up the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Clicks a row through performItemClick with no row view and id 0, then runs the main looper.
     */
    private static void tap(Activity screen, int list, int row) {
        ((ListView) screen.findViewById(list)).performItemClick(null, row, 0);
        idle();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static <D extends Dialog> D shown(Class<D> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the newest dialog back, skipping dismissed ones, so an earlier closed
        // dialog of the same type is never returned; null when none of that type is showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
        }
        return null;
    }

    private static String title(Dialog dialog) {
        // The title is read from the appcompat alert title view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /**
     * Times are minutes since midnight split into hour and minute: 480 gives 8:00, 600 gives 10:00
     * and 450 gives 7:30.
     */
    private static void setTimes(Dialog dialog, int from, int upto) {
        TimePicker debut = dialog.findViewById(R.id.debutTimePicker);
        debut.setHour(from / 60);
        debut.setMinute(from % 60);
        TimePicker fin = dialog.findViewById(R.id.finTimePicker);
        fin.setHour(upto / 60);
        fin.setMinute(upto % 60);
    }

    private static String info(ListView list, int row) {
        // The row is inflated from the adapter and its info text returned.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.infoTextView)).getText().toString();
    }

    @Test
    public void outputWindowAndPluviometryAreSentAndReadBack() {
        BleModule m = new BleModule(98, 4, "C8:B9:61:AB:CD:01", 0, "5.1.8").startAdvertising();
        // Off days set on the module's output 1 show as "Off 3 jours" on row 1 after the read.
        m.outputOffDays[1] = 3;
        ActivityController<AgricoleBleActivity> controller = open(AgricoleBleActivity.class, stored(new BLAG(), m));
        AgricoleBleActivity agri = controller.get();
        ListView outputs = agri.findViewById(R.id.section1);
        assertEquals(4, outputs.getAdapter().getCount());
        assertEquals("Off 3 jours", info(outputs, 1));

        // Row 0 opens the station screen; its section 2 row 0 opens the window screen, whose row 0
        // shows the start and end dialog.
        tap(agri, R.id.section1, 0);
        AgricoleStationActivity station = next(agri, AgricoleStationActivity.class);
        tap(station, R.id.section2, 0);
        AgricoleFenetreBleActivity window = next(station, AgricoleFenetreBleActivity.class);
        tap(window, R.id.section1, 0);
        MistingStartEndDialog times = shown(MistingStartEndDialog.class);
        setTimes(times, 480, 600);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView rows = window.findViewById(R.id.section1);
        // The switch in row 1 is clicked on an inflated row view; afterwards the copy's first
        // window has misting time 2.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.internetSwitch).performClick();
        // optionTextView closes the window screen; so far the edits, such as end time 600, are
        // only in the app's copy product.
        click(window, R.id.optionTextView);
        assertTrue(window.isFinishing());
        BLAGMistingStartEnd edited = app().getCpyProduct().mAGMiD.mPrograms[0].mStartEnds[0];
        assertEquals(600, edited.getUptoTime());
        assertEquals(2, edited.getMistingTime());

        tap(station, R.id.section3, 0);
        PluviometryActivity pluvio = next(station, PluviometryActivity.class);
        tap(pluvio, R.id.section1, 0);
        PluviometryDialog debit = shown(PluviometryDialog.class);
        // A lone separator is no number: the flow stays as it was
        String avant = info(pluvio.findViewById(R.id.section1), 0);
        ((EditText) debit.findViewById(R.id.editText)).setText(",");
        debit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The info text of the flow row is the same as before the lone separator was entered.
        assertEquals(avant, info(pluvio.findViewById(R.id.section1), 0));
        tap(pluvio, R.id.section1, 0);
        debit = shown(PluviometryDialog.class);
        ((EditText) debit.findViewById(R.id.editText)).setText("2,5");
        debit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The expected text is built with String.format and the default locale rather than written
        // out, so the check follows that locale's decimal separator.
        assertEquals(String.format("%.2f L/h", 2.5f), info(pluvio.findViewById(R.id.section1), 0));

        // Pause and resume take the main screen through onResume again; after that its send button
        // is visible.
        controller.pause().resume();
        idle();
        View send = agri.findViewById(R.id.sendButton);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        idle();
        // Sending moves the edits into the org product, whose first window now starts at 480.
        assertEquals(480, app().getOrgProduct().mAGMiD.mPrograms[0].mStartEnds[0].getFromTime());

        // A fresh stored product is opened so the values come from the module: end time 600,
        // interval 6 and flow 2.5; the earlier screen's send button is hidden afterwards.
        open(AgricoleBleActivity.class, stored(new BLAG(), m));
        Product back = app().getOrgProduct();
        assertEquals(600, back.mAGMiD.mPrograms[0].mStartEnds[0].getUptoTime());
        assertEquals(6, back.mAGMiD.mPrograms[0].mStartEnds[0].getIntervalTime());
        assertEquals(2.5f, back.mAGMiD.mPrograms[0].getDebit(), 0f);
        assertEquals(View.INVISIBLE, agri.findViewById(R.id.sendButton).getVisibility());
    }

    @Test
    public void manualCommandRunsAndStopsAnOutputAndSurvivesALostModule() {
        BleModule m = new BleModule(98, 4, "C8:B9:61:AB:CD:02", 0, "5.1.8").startAdvertising();
        open(AgricoleBleActivity.class, stored(new BLAG(), m));
        // The station screen is built directly, with station number 1 in its intent, instead of
        // through the list.
        Intent numStation = new Intent().putExtra("fr.welmevio.solemwf.numStation", 1);
        AgricoleStationActivity station = Robolectric.buildActivity(AgricoleStationActivity.class, numStation).setup().get();
        // Section 4 row 0 opens the window screen used for manual commands.
        tap(station, R.id.section4, 0);
        AgricoleFenetreBleActivity manual = next(station, AgricoleFenetreBleActivity.class);
        Product org = app().getOrgProduct();

        click(manual, R.id.sendButton);
        // Sending starts output 1 with origin 1 and 60 remaining; stop brings the remaining
        // duration to 0.
        assertEquals(1, org.mAGMiSD.getOrigin(1));
        assertEquals(60, org.mAGMiSD.getDureeRestante(1));
        click(manual, R.id.stopButton);
        assertEquals(0, org.mAGMiSD.getDureeRestante(1));

        // Once the module stops advertising, the send cannot reach it. Moving the clock on by
        // BleManager.TIMEOUT_MS brings up an alert, and after its negative button is clicked both
        // buttons are enabled again.
        m.stopAdvertising();
        click(manual, R.id.sendButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleManager.TIMEOUT_MS));
        shown(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(manual.findViewById(R.id.sendButton).isEnabled());
        assertTrue(manual.findViewById(R.id.stopButton).isEnabled());
    }

    @Test
    public void wrongKeyIsAskedAgainThenKept() {
        BleModule m = new BleModule(98, 2, "C8:B9:61:AB:CD:03", 0, "5.1.8").startAdvertising();
        // The module's key 123456 differs from the one in the stored product, so opening the
        // screen asks for the key.
        m.bluetoothKey = 123456;
        open(AgricoleBleActivity.class, stored(new BLAG(), m));
        AlertDialog ask = shown(AlertDialog.class);
        assertEquals("La clé de sécurité du module a changé", title(ask));
        ((EditText) ask.findViewById(R.id.editText)).setText("123455");
        // 123455 does not match and is asked for again under "Clé erronée"; 123456 matches and is
        // saved with the stored product.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ask = shown(AlertDialog.class);
        assertEquals("Clé erronée", title(ask));
        ((EditText) ask.findViewById(R.id.editText)).setText("123456");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(123456, DataManager.loadProduct(98, app().getOrgProduct().mMD.getSN()).mGD.getBluetoothKey());
        // With the key accepted the read carries on, and the org product holds program 1's first
        // window with from time -1.
        assertEquals(-1, app().getOrgProduct().mAGMiD.mPrograms[1].mStartEnds[0].getFromTime());
    }

    @Test
    public void mistingNrWindowIntervalStateAndMode() {
        // Type 82, one output, software 2.11.0; offDays 255 is set before the module starts
        // advertising.
        BleModule m = new BleModule(82, 1, "C8:B9:61:AB:CD:04", 0, "2.11.0");
        m.offDays = 255;
        m.startAdvertising();
        BLNR nr = stored(new BLNR(), m);
        ModuleBleActivity irrigation = open(ModuleBleActivity.class, nr).get();
        tap(irrigation, R.id.section3, 0);
        // Confirming the dialog opened from section 3 switches the module to misting, finishes the
        // irrigation screen and saves misting in the stored product.
        shown(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(m.misting);
        assertTrue(irrigation.isFinishing());
        assertTrue(DataManager.loadProduct(82, nr.mMD.getSN()).mMiD.isMisting());
        MistingNrActivity screen = open(MistingNrActivity.class, nr).get();
        // With offDays 255 on the module, the misting screen opens with the off button checked.
        assertTrue(((RadioButton) screen.findViewById(R.id.offRadioButton)).isChecked());

        tap(screen, R.id.section1, 0);
        MistingStartEndDialog times = shown(MistingStartEndDialog.class);
        // The window runs from 360 to 450 minutes, 6:00 to 7:30.
        setTimes(times, 360, 450);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(screen, R.id.section2, 1);
        MistingIntervalDialog interval = shown(MistingIntervalDialog.class);
        ((NumberPicker) interval.findViewById(R.id.minutePicker)).setValue(10);
        ((NumberPicker) interval.findViewById(R.id.secondPicker)).setValue(0);
        // 10 minutes and 0 seconds show as 00h 10min 00s and read back as an interval of 600,
        // counted in seconds.
        interval.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00h 10min 00s", info(screen.findViewById(R.id.section2), 1));
        click(screen, R.id.sendButton);

        // A fresh stored product reads the sent window and interval back from the module.
        screen = open(MistingNrActivity.class, stored(new BLNR(), m)).get();
        Product back = app().getOrgProduct();
        assertTrue(back.mMiD.isMisting());
        assertEquals(360, back.mMiD.mStartEnds[0].getFromTime());
        assertEquals(450, back.mMiD.mStartEnds[0].getUptoTime());
        assertEquals(600, back.mMiD.getInterval());

        click(screen, R.id.autoRadioButton);
        // Choosing auto sets the module's offDays to 0 and the read-back product's state to
        // IRRI_MISTING_STATEAUTO.
        assertEquals(0, m.offDays);
        assertEquals(CtesWFBL.IRRI_MISTING_STATEAUTO, back.mMiD.getMistingState());

        tap(screen, R.id.section3, 0);
        // The same section 3 confirmation switches misting off, closes the screen and clears
        // misting in the stored product.
        shown(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(m.misting);
        assertTrue(screen.isFinishing());
        assertFalse(DataManager.loadProduct(82, back.mMD.getSN()).mMiD.isMisting());
    }

    @Test
    public void demoOnOffOfAnIrrigationModuleSetsItsOwnState() {
        // A demo product of type 34 is created and marked online; no BleModule is started in this
        // test.
        Product demo = DataManager.createDemoProductWithManufacturerType(34, app().getPackageName());
        demo.mCD.setOnline();
        OnOffBleActivity screen = open(OnOffBleActivity.class, demo).get();
        click(screen, R.id.offRadioButton);
        click(screen, R.id.sendButton);
        // idleFor 2000 ms runs the delayed main-looper tasks posted after sending; the demo
        // product then holds IRRI_OFF_PERMANENT, its mAGMiSD stays null and the send button is no
        // longer visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(CtesWFBL.IRRI_OFF_PERMANENT, demo.mISD.getOffState());
        assertNull(demo.mAGMiSD);
        assertFalse(screen.findViewById(R.id.sendButton).getVisibility() == View.VISIBLE);
    }
}
