/*
 * Tests BaseActivity's Bluetooth dialogs through Screen, a minimal subclass that counts stop calls
 * instead of doing its own. A test triggers a dialog or an update check, presses a button of the
 * latest dialog, runs the looper, and checks stops, the version that DataManager recorded, or the
 * DFU screen started with request code 4641.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIS;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A bare screen: BaseActivity as every module screen extends it. */
    public static class Screen extends BaseActivity {
        /**
         * The number of bleTimeoutStop calls, read directly by the tests.
         */
        int stops;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it applies to what is created there.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void bleTimeoutStop() {
            stops++;
        }
    }

    private Screen screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    /**
     * Each call returns the dialog shown most recently, so it has to be read again after any click
     * that opens another dialog.
     */
    private static AlertDialog shown() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted, such as a follow-up dialog or the start of an
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Product blis(String version) {
        Product p = new BLIS();
        // The SN and address let DataManager save the product and find it again under type 34.
        p.mMD.setSN("2206ABCDEF0001");
        p.mMD.setAddress("C8B961ABCDEF");
        p.mMD.setVSoft(version);
        return p;
    }

    @Test
    public void bleTimeoutDialogsContinueOrStop() {
        screen.showMsgBleTimeout1();
        // The negative button of the first timeout dialog stops the screen once.
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, screen.stops);

        screen.showMsgBleTimeout1();
        AlertDialog first = shown();
        click(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, screen.stops);
        // The positive button stops nothing and opens a new dialog in its place.
        assertNotEquals(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        screen.showMsgBleTimeout2();
        click(shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, screen.stops);
    }

    @Test
    public void optionalUpdateIsRecordedAndCanWait() {
        final boolean[] later = { false };
        Product product = blis("5.0.2");
        assertTrue(screen.isBleUpdateAvailable(product, new Runnable() {
            public void run() { later[0] = true; }
        }));
        // Version 5.0.10 is recorded as asked as soon as the dialog is shown, before any button is
        // pressed.
        assertEquals("5.0.10", DataManager.loadProduct(34, "2206ABCDEF0001").mCD.getLastVersionAskedForUpdate());
        click(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(later[0]);
        // The second check finds 5.0.10 already recorded, so it offers nothing.
        assertFalse(screen.isBleUpdateAvailable(product, null));
    }

    @Test
    public void mandatoryUpdateOrDfuMarkerLeadsToTheDfuScreen() {
        Product product = blis("4.2");
        assertTrue(screen.isBleUpdateAvailable(product, null));
        AlertDialog dialog = shown();
        // An obligatory update offers only the positive button.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BleDfuActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4641, started.requestCode);
        // The screen keeps the same product instance, for the DFU screen to use.
        assertSame(product, BaseActivity.mApp.getOrgProduct());

        // An interrupted update restarts without asking.
        Product resumed = blis("5.1");
        // A DFU file for this type and address causes an update to start even for 5.1, which
        // otherwise gets no offer.
        DataManager.createDfuFile(34, "C8:B9:61:AB:CD:EF");
        assertTrue(screen.isBleUpdateAvailable(resumed, null));
        shadowOf(Looper.getMainLooper()).idle();
        // The DFU screen starts after the looper runs, with no dialog shown first.
        assertEquals(4641, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertSame(resumed, BaseActivity.mApp.getOrgProduct());
    }
}
