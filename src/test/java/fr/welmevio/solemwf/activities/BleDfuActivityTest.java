/*
 * Drives the module firmware update screen end to end under Robolectric, against a BleModule
 * object that advertises over the shadowed Bluetooth adapter. exchange talks to the module the way
 * a module screen does, first to write settings and later to read them back. run starts the update
 * screen and keeps the main looper turning, starting by hand each DfuService the screen asks for.
 * Each test then checks the screen's result code, the module's new software version, and whether
 * DataManager's two update marker files for that type and address were kept or removed.
 */
package fr.welmevio.solemwf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.solemwf.com.DfuService;
import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.standins.BleModule;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLAG;
import fr.welmevio.wfblshared.blwfproducts.BLIS;

/** BLE firmware update: BleDfuActivity and BLDFU against the stand-in module, Nordic's DFU service in between. */
@RunWith(RobolectricTestRunner.class)
public class BleDfuActivityTest {
    private App app;
    private BleModule module;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // The location permission is granted and the shadow adapter enabled before any screen or
        // manager starts in a test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Output count and address agree with blis(): 6 outputs, and C8:B9:61:AB:CD:EF written
        // without colons as C8B961ABCDEF, so the stored product and the advertising module are the
        // same device. offDays and clockSet are set here so the first test can check they are set
        // again after the update.
        module = new BleModule(34, 6, "C8:B9:61:AB:CD:EF", 0, "4.2");
        module.name = "Potager";
        module.offDays = 255;
        module.clockSet = true;
        module.startAdvertising();
    }

    /** A BL-IS as the list keeps it: plain address, firmware 4.2. */
    private static Product blis(String version) {
        Product p = new BLIS();
        p.mMD.setSN("2206ABCDEF0000");
        p.mMD.setNbOut(6);
        p.mMD.setAddress("C8B961ABCDEF");
        p.mMD.setVSoft(version);
        p.mGD.setName("Potager");
        return p;
    }

    /** As a module screen talks to the module: connect, the frames on 4901; the 4902 bundle. */
    private Bundle exchange(Product p, Function<FrameManager, ArrayList<byte[]>> frames) {
        List<Message> got = new ArrayList<>();
        BleManager ble = app.getBleManager();
        ble.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies each message because the looper recycles the original once
                // handleMessage returns, which would leave got holding reused objects.
                got.add(Message.obtain(msg));
                // On 4901 the frames are built from the manager's own FrameManager and queued with
                // execRequests, so the caller only chooses which request to send.
                if (msg.what == 4901) ble.execRequests(frames.apply(ble.mFrameManager));
            }
        });
        ble.connect(p);
        // A single idle must carry the connection through to its 4902 message; otherwise the
        // assertion below fails on the last message received.
        shadowOf(Looper.getMainLooper()).idle();
        app.stopBleManager();
        assertEquals(4902, got.get(got.size() - 1).what);
        return got.get(got.size() - 1).getData();
    }

    /**
     * Runs the update screen to its end (cut: the module goes out of range in bootloader mode). Robolectric records
     * the start of BLDFU's DfuService but runs none: it is started here as Android starts an IntentService.
     */
    private Activity run(Intent intent, boolean cut) throws InterruptedException {
        Activity screen = Robolectric.buildActivity(BleDfuActivity.class, intent).setup().get();
        DfuService service = null;
        // A 60 s wall-clock limit: the loop ends when the screen finishes or the limit passes, so
        // a stuck update fails on its result code instead of hanging the test.
        long end = System.currentTimeMillis() + 60000;
        while (!screen.isFinishing() && (System.currentTimeMillis() < end)) {
            // Each pass takes at most one started-service intent and builds a DfuService for it,
            // calling onCreate and onStartCommand directly.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service = Robolectric.buildService(DfuService.class, started).get();
                service.onCreate();
                service.onStartCommand(started, 0, 1);
            }
            // With cut set, the module stops advertising as soon as its dfu flag shows bootloader
            // mode, so the transfer loses the module part way through.
            if (cut && module.dfu) module.stopAdvertising();
            // idleFor moves the looper clock on by 100 ms so posted delays and timeouts come due;
            // the short real sleep gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // onDestroy is called once the screen has finished, closing the service's lifecycle as
        // Android would.
        if (service != null) service.onDestroy();
        return screen;
    }

    private Intent launch(Product product) {
        // The intent carries no extras; the product reaches the screen through the app's org
        // product.
        app.setOrgProduct(product);
        return new Intent(app, BleDfuActivity.class);
    }

    @Test
    public void offeredUpdateFlashesTheModuleAndWritesItsSettingsBack() throws InterruptedException {
        Product product = blis("4.2");
        // The start time 360 written to program 0 before the update is checked after it, when the
        // configuration is read back from the new firmware.
        product.mID.mPrograms[0].setStartTimeAtIndex(0, 360);
        exchange(product, fm -> fm.configuration_IP_IS_Request(product));

        // isBleUpdateAvailable returns true for this 4.2 product and shows the offer; its positive
        // button starts the update screen for result, and run takes that screen's intent.
        BaseActivityTest.Screen screen = Robolectric.buildActivity(BaseActivityTest.Screen.class).setup().get();
        assertTrue(screen.isBleUpdateAvailable(product, null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity dfu = run(shadowOf(screen).getNextStartedActivityForResult().intent, false);

        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        assertEquals("5.0.10", module.software);
        // After a complete update both markers are removed, and the stored product reports 5.0
        // while the module reports 5.0.10.
        assertFalse(DataManager.isDfuFileExist(34, "C8B961ABCDEF"));
        assertFalse(DataManager.isDfuProductFileExist(34, "C8B961ABCDEF"));
        assertEquals("5.0", DataManager.loadProduct(34, "2206ABCDEF0000").mMD.getVSoftString());
        // The new firmware started from the factory's settings: what was read before is written back.
        assertEquals(255, module.offDays);
        assertTrue(module.clockSet);
        // A new product at 5.0.10 reads the configuration back through readConfigRequestNG; its
        // "programmes" list still holds the start time written before the update.
        Bundle read = exchange(blis("5.0.10"), FrameManager::readConfigRequestNG);
        assertEquals(360, ((IrrigationProgram) read.getParcelableArrayList("programmes").get(0)).getStartTimes()[0]);
    }

    @Test
    public void cutShortUpdateKeepsTheMarkerAndResumesInBootloader() throws InterruptedException {
        // With cut set, the screen ends with RESULT_DFU_BLE_ERROR, both markers stay and the
        // module keeps 4.2.
        Activity dfu = run(launch(blis("4.2")), true);
        assertEquals(BleDfuActivity.RESULT_DFU_BLE_ERROR, shadowOf(dfu).getResultCode());
        assertTrue(DataManager.isDfuFileExist(34, "C8B961ABCDEF"));
        assertTrue(DataManager.isDfuProductFileExist(34, "C8B961ABCDEF"));
        assertEquals("4.2", module.software);

        // Back in range, still in bootloader mode: the update goes straight to the transfer.
        module.startAdvertising();
        // The same 4.2 product is launched again while the markers remain; this run ends with
        // RESULT_OK and removes both markers.
        dfu = run(launch(blis("4.2")), false);
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        assertEquals("5.0.10", module.software);
        assertTrue(module.clockSet);
        assertFalse(DataManager.isDfuProductFileExist(34, "C8B961ABCDEF"));
        assertFalse(DataManager.isDfuFileExist(34, "C8B961ABCDEF"));
    }

    @Test
    public void blagIsFlashedFromItsZip() throws InterruptedException {
        // The setUp module stops advertising first, so only the new one (type 98, 4 outputs,
        // another address) is found; the BLAG product carries its address and version.
        module.stopAdvertising();
        module = new BleModule(98, 4, "C8:B9:61:AB:CD:E0", 0, "5.0.2");
        module.startAdvertising();
        Product blag = new BLAG();
        blag.mMD.setSN("6204ABCDE00000");
        blag.mMD.setAddress("C8B961ABCDE0");
        blag.mMD.setVSoft("5.0.2");
        Activity dfu = run(launch(blag), false);
        assertEquals(Activity.RESULT_OK, shadowOf(dfu).getResultCode());
        assertEquals("5.1.8", module.software);
        // Only the update marker is checked for this type and address.
        assertFalse(DataManager.isDfuFileExist(98, "C8B961ABCDE0"));
    }
}
