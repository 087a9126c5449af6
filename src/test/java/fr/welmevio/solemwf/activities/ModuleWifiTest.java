/*
 * Drives the Wi-Fi module screens, ModuleHttpActivity and ModuleTcpActivity, against the modules
 * that ModulesWifi starts before each test and stops after it. It also holds the static helpers
 * ModuleBleTest uses. The helpers act on the latest dialog or on list rows, then idle the main
 * looper so posted work runs, and attend repeats that while link threads answer. open puts the
 * products into the shared app and waits for a read, change walks the program, start-time and
 * station screens, send waits for the write, and assertKept checks the module's JSON form.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

/**
 * The irrigation module screens over Wi-Fi, driven as a user does, against the Wi-Fi module
 * stand-in: a WF-IS over HTTP and a firmware-1 WF-IS over XML on TCP. The helpers are shared with
 * the Bluetooth test.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleWifiTest {
    /**
     * The running Wi-Fi modules, stopped after each test so that the next test starts fresh ones.
     */
    private ModulesWifi modules;
    /**
     * Static so that the static helpers and ModuleBleTest can reach the application; each setUp
     * sets it again.
     */
    static App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        modules = ModulesWifi.start(app);
    }

    @After
    public void tearDown() throws Exception {
        modules.stop();
    }

    static void idle() {
        // Advances the main looper by 20 ms, enough for the work that a click or button posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Answers come from other threads (or the BLE stand-in's clock): idle until the condition holds. */
    static void attend(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time, because the answers come from other threads. Each pass
        // advances the looper 100 ms and sleeps 5 ms so those threads can run.
        long fin = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) fail("time out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    static AlertDialog dialog() {
        // Every helper below works on the most recently shown dialog, so the dialog a click opens
        // becomes the target of the next helper.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(ListView list, int row) {
        // getView builds a fresh row view for the item click, and the row number serves as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    static void choose(int item) {
        // Clicks an item of the latest dialog's list; that click can open the next dialog in turn.
        click(dialog().getListView(), item);
    }

    static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void setText(String text) {
        ((EditText) dialog().findViewById(R.id.editText)).setText(text);
        ok();
    }

    static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /** The next screen a screen started, built from its intent. */
    static <A extends Activity> A next(Activity from, Class<A> screen) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is checked
        // once, in start order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the module screen on org (as the product list does) and waits for its read. */
    static ActivityController<? extends ModuleActivity> open(Class<? extends ModuleActivity> screen, Product org, Product cpy)
            throws InterruptedException {
        // The product must be online for the screen to read it, and no last product is set.
        org.mCD.setOnline();
        app.setOrgProduct(org);
        app.setCpyProduct(cpy);
        app.setLastProduct(null);
        final ActivityController<? extends ModuleActivity> c = Robolectric.buildActivity(screen).setup();
        // The wait covers both the end of the read and the return to phase 0.
        attend(() -> c.get().hasBeenRead && c.get().mPhase == 0);
        return c;
    }

    /**
     * The user's changes: program A periodic every 3 days from tomorrow, a 21:30 start, station 2
     * in program A for 25 minutes, station 1 and the module renamed.
     */
    static void change(ActivityController<? extends ModuleActivity> c, String name) {
        ModuleActivity screen = c.get();
        // Row 0 of the first section opens program A. Item 4 of its first row's list starts
        // PeriodActivity for a result, with extra periode 0.
        click(list(screen, R.id.section1), 0);
        ProgramActivity prog = next(screen, ProgramActivity.class);
        click(list(prog, R.id.section1), 0);
        choose(4);
        ShadowActivity.IntentForResult forPeriod = shadowOf(prog).getNextStartedActivityForResult();
        assertEquals(0, forPeriod.intent.getIntExtra("fr.welmevio.solemwf.periode", -1));
        // Robolectric does not run started screens, so the period screen is built from the intent
        // and its result is handed back to ProgramActivity. The period is 3 days with synchro 1.
        PeriodActivity period = Robolectric.buildActivity(PeriodActivity.class, forPeriod.intent).setup().get();
        ((NumberPicker) period.findViewById(R.id.periodPicker)).setValue(3);
        ((NumberPicker) period.findViewById(R.id.synchroPicker)).setValue(1);
        period.findViewById(R.id.validButton).performClick();
        shadowOf(prog).receiveResult(forPeriod.intent, shadowOf(period).getResultCode(), shadowOf(period).getResultIntent());

        click(list(prog, R.id.section2), 0);
        ProgramStartTimesActivity times = next(prog, ProgramStartTimesActivity.class);
        ListView timesList = list(times, R.id.timesListView);
        // The last row of the start-time list opens a time picker. It is set to 21:30, which
        // assertKept expects as 1290 minutes.
        click(timesList, timesList.getAdapter().getCount() - 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pausing and resuming the module screen runs its onResume, as when the user comes back
        // from the program screens.
        c.pause().resume();

        // Station 2's row, items 2 then 0, puts the station in program A. The minutes are then set
        // to 25, stored as 1500 seconds.
        click(list(screen, R.id.section2), 1);
        choose(2);
        choose(0);
        ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(25);
        ok();
        // Station 1 is renamed Pelouse, then a click on the header opens the module-name dialog.
        click(list(screen, R.id.section2), 0);
        choose(1);
        setText("Pelouse");
        screen.findViewById(R.id.enteteTextView).performClick();
        idle();
        setText(name);
        // The edits now differ from what was read, so the send button shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sendButton).getVisibility());
    }

    /** Sends and waits for the status that follows. */
    static void send(ModuleActivity screen) throws InterruptedException {
        // After the write, the screen returns to phase 0, the copy no longer differs, and the send
        // button hides.
        screen.findViewById(R.id.sendButton).performClick();
        attend(() -> screen.mPhase == 0);
        assertFalse(screen.isDifferent());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sendButton).getVisibility());
    }

    /** What the module keeps (the HTTP form of the stand-in) is what change() made. */
    private static void assertKept(ModulesWifi.Module m, String name) throws Exception {
        // m.nom and m.irricfg are the module's own data, so this checks what the module received,
        // not the app's product.
        assertEquals(name, m.nom);
        assertEquals("Pelouse", m.irricfg.getJSONArray(CtesHTTPWF.JSON_STATIONS).getString(0));
        JSONObject a = m.irricfg.getJSONArray(CtesHTTPWF.JSON_PROGRAMS).getJSONObject(0);
        assertEquals(4, a.getInt(CtesHTTPWF.JSON_CYCLE));
        assertEquals(3, a.getInt(CtesHTTPWF.JSON_PERIOD));
        assertEquals(1, a.getInt(CtesHTTPWF.JSON_SYNCHRO));
        // Eight start-time slots. 360 is the start the module held before, 1290 is 21:30, and -1
        // marks each unused slot.
        assertEquals("[360,1290,-1,-1,-1,-1,-1,-1]", a.getJSONArray(CtesHTTPWF.JSON_STARTTIMES).toString());
        assertEquals(1500, a.getJSONArray(CtesHTTPWF.JSON_DURATIONS).getInt(1));
    }

    /**
     * Builds a WF-IS product matching the module's serial, software and output count, reached on
     * the local address over the network. Only the HTTP form gets the app's HTTP link.
     */
    private WFIS wfis(ModulesWifi.Module m, boolean http) {
        WFIS p = new WFIS();
        p.mMD.setSN(m.sn);
        p.mMD.setVSoft(m.vsoft);
        p.mMD.setNbOut(m.nbOut);
        p.mCD.setAddress(ModulesWifi.LOCAL);
        p.mCD.setByNet(true);
        if (http) p.SetHTTPLink(app.mHTTPLink);
        return p;
    }

    @Test
    public void wfisOverHttpIsReadChangedAndSent() throws Exception {
        ActivityController<? extends ModuleActivity> c = open(ModuleHttpActivity.class, wfis(modules.wfis, true), new WFIS());
        // The header shows the name read. The copy holds the station names, with Voie 12 at index
        // 11.
        assertEquals("Jardin", ((TextView) c.get().findViewById(R.id.enteteTextView)).getText().toString());
        assertEquals("Voie 12", app.getCpyProduct().mID.mStations[11].getName());
        change(c, "Jardin Ouest");
        send(c.get());
        assertKept(modules.wfis, "Jardin Ouest");
    }

    @Test
    public void oldModuleOverTcpIsReadChangedAndSent() throws Exception {
        ActivityController<? extends ModuleActivity> c = open(ModuleTcpActivity.class, wfis(modules.ancien, false), new WFIS());
        assertEquals("Potager", app.getOrgProduct().mGD.getName());
        // The old module shows 6 station rows, and its program A starts at 360 minutes.
        assertEquals(6, list(c.get(), R.id.section2).getAdapter().getCount());
        assertEquals(360, app.getOrgProduct().mID.mPrograms[0].getStartTimes()[0]);
        change(c, "Potager Sud");
        send(c.get());
        assertKept(modules.ancien, "Potager Sud");
    }

    @Test
    public void rainDelayManualWateringAndUnsentEditsOverHttp() throws Exception {
        // Both products match the module here, so the copy carries the module's identity too.
        ActivityController<? extends ModuleActivity> c = open(ModuleHttpActivity.class, wfis(modules.wfis, true), wfis(modules.wfis, true));
        ModuleActivity screen = c.get();

        click(list(screen, R.id.section1), 1);
        final OnOffHttpActivity onOff = next(screen, OnOffHttpActivity.class);
        onOff.findViewById(R.id.offRadioButton).performClick();
        NumberPicker days = (NumberPicker) onOff.findViewById(R.id.offDaysPicker);
        // The days picker's listener is called directly, since NumberPicker.setValue does not call
        // it: 3 days off.
        shadowOf(days).getOnValueChangeListener().onValueChange(days, 0, 3);
        onOff.findViewById(R.id.sendButton).performClick();
        // The off state must reach both the module and the original product.
        attend(() -> modules.wfis.offState == 3 && app.getOrgProduct().mISD.getOffState() == 3);
        // Switching back on is sent at once, with no send button, and clears the off state on both
        // sides.
        onOff.findViewById(R.id.onRadioButton).performClick();
        attend(() -> app.getOrgProduct().mISD.getOffState() == 0);
        assertEquals(0, modules.wfis.offState);

        // Station 2 is watered by hand for 5 minutes. The module then runs station 2, and the row
        // shows Manuel 00:05.
        click(list(screen, R.id.section2), 1);
        choose(0);
        ((NumberPicker) dialog().findViewById(R.id.minutePicker)).setValue(5);
        ok();
        attend(() -> screen.mPhase == 0);
        assertEquals(2, modules.wfis.voie);
        ListView stations = list(screen, R.id.section2);
        View row = stations.getAdapter().getView(1, null, stations);
        assertEquals("Manuel 00:05", ((TextView) row.findViewById(R.id.infoTextView)).getText().toString());

        // The last item of the manual menu stops the watering, both on the module and in the
        // product.
        click(list(screen, R.id.section1), 2);
        choose(dialog().getListView().getAdapter().getCount() - 1);
        attend(() -> screen.mPhase == 0);
        assertEquals(0, modules.wfis.voie);
        assertEquals(0, app.getOrgProduct().mISD.getEncoursVoie());

        // Station 1 is renamed without sending. Finishing and destroying the screen still saves
        // the rename, as loading the product by serial shows.
        click(list(screen, R.id.section2), 0);
        choose(1);
        setText("Haie");
        screen.finish();
        c.pause().stop().destroy();
        assertEquals("Haie", DataManager.loadCurrentProduct(modules.wfis.sn).mID.mStations[0].getName());
    }

    @Test
    public void programAddedWithDurationsIsKeptInTheCopy() {
        WFIS cpy = new WFIS();
        cpy.mID.mProgrammationType = 0x01;
        app.setOrgProduct(new WFIS());
        app.setCpyProduct(cpy);
        // No module is involved here: ProgramActivity works on the copy set above.
        ProgramActivity prog = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        // The add button asks for a name. The new program shows as the fourth radio button, index
        // 3, visible and checked.
        prog.findViewById(R.id.addButton).performClick();
        setText("Potager");
        RadioGroup radios = (RadioGroup) prog.findViewById(R.id.radioGroup);
        RadioButton added = (RadioButton) radios.getChildAt(3);
        assertEquals(View.VISIBLE, added.getVisibility());
        assertEquals("Potager", added.getText().toString());
        assertTrue(added.isChecked());

        // Row 1 of the second section opens the per-station durations. Row 2, station 3, gets 1
        // hour, that is 3600 seconds.
        click(list(prog, R.id.section2), 1);
        ProgramDureesStationActivity durees = next(prog, ProgramDureesStationActivity.class);
        click(list(durees, R.id.timesListView), 2);
        ((NumberPicker) dialog().findViewById(R.id.hourPicker)).setValue(1);
        ok();
        // Going back writes the durations and the given name into the copy's program index 3.
        durees.onBackPressed();
        assertEquals(3600, cpy.mID.mPrograms[3].getDureeStations()[2]);
        assertEquals("Potager", cpy.mID.mPrograms[3].getName());
    }
}
