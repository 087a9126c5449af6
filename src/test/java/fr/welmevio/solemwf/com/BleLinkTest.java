/*
 * Exercises BleManager and its FrameManager against BleModule objects on the shadowed adapter,
 * along with the general and DFU scans. Each exchange connects and waits for message 4901. It then
 * sends the frames a lambda builds from ble.mFrameManager and returns the bundle of the final 4902
 * message, so tests can chain writes and reads on one module. The handler keeps every message in
 * arrival order, and the assertions index into that list, so each step clears it first.
 */
package fr.welmevio.solemwf.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.welmevio.blelink.bl.MaitreAction_DFUScan;
import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.App;
import fr.welmevio.standins.BleModule;
import fr.welmevio.wfblbases.BLAGMistingProgram;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLAG;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

/** BleManager and FrameManager against the stand-in modules, the way the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    /**
     * Filled by the handler on the main looper, in arrival order, which the assertions rely on.
     */
    private final List<Message> messages = new ArrayList<>();
    private Handler handler;
    private App app;
    private BleManager ble;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once it has been handled, so a copy is kept.
                messages.add(Message.obtain(msg));
            }
        };
        app = (App) RuntimeEnvironment.getApplication();
        ble = app.getBleManager();
        // Every BleManager message of the test goes to this handler.
        ble.setHandler(handler);
    }

    static BleModule module(int type, int nbOut, String software, String address) {
        // Builds a module with 0 as its fourth constructor argument and starts its advertising, so
        // connect and scans can find it.
        return new BleModule(type, nbOut, address, 0, software).startAdvertising();
    }

    /**
     * The product takes the module's type, output count and software, and its address without
     * colons, as in ModuleBleTest.
     */
    static <P extends Product> P product(P p, BleModule m) {
        p.mMD.setType(m.type);
        p.mMD.setNbOut(m.nbOut);
        p.mMD.setVSoft(m.software);
        p.mMD.setAddress(m.address.replace(":", ""));
        return p;
    }

    /** connect, then on 4901 the frames, as the screens do; the 4902 bundle. */
    private Bundle exchange(Product p, Function<FrameManager, List<byte[]>> frames) {
        messages.clear();
        // Frames are sent only after the first message following connect is 4901, as the screens
        // do.
        ble.connect(p);
        idle();
        assertEquals(4901, messages.get(0).what);
        // The lambda gets the manager's own FrameManager. Its list is copied into a new ArrayList
        // before execRequests.
        ble.execRequests(new ArrayList<>(frames.apply(ble.mFrameManager)));
        idle();
        // The last message must be 4902. Its data holds all replies, keyed by section, such as
        // informations and statut.
        assertEquals(4902, messages.get(messages.size() - 1).what);
        return messages.get(messages.size() - 1).getData();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsIdentificationStatusAndConfigurationOfEachFamily() {
        BleModule m = module(226, 6, "5.1.2", "C8:B9:61:AB:CD:E1");
        m.name = "Potager";
        BLIP ip = product(new BLIP(), m);
        Bundle r = exchange(ip, fm -> {
            ArrayList<byte[]> f = fm.installCodeRequest();
            f.addAll(fm.statusRequestNG());
            f.addAll(fm.identificationRequestNG());
            f.addAll(fm.readCaracRequest());
            f.addAll(fm.readConfigRequestNG());
            return f;
        });
        // The 4901 message carries the blemanager_rssi value, 4 for these modules.
        assertEquals(4, messages.get(0).getData().getInt("blemanager_rssi"));
        // One exchange of install-code, status, identification, characteristics and configuration
        // frames fills several sections at once.
        Bundle info = r.getBundle("informations");
        assertEquals("E206ABCDE10000", info.getString("numeroserie"));
        assertEquals("C8B961ABCDE1", info.getString("adressemac"));
        assertEquals("Potager", info.getString("nom"));
        assertEquals("5.1.2", info.getString("software"));
        assertEquals("00000000000000000000C8B961ABCDE1", info.getString("uuid"));
        assertEquals(0, info.getInt("bluetoothkey", -1));
        assertEquals("heure", info.getString("alarme"));
        assertEquals("ON", r.getBundle("statut").getString("etat"));
        assertEquals("4", r.getBundle("statut").getString("batterie"));
        // Twelve monthly water budgets, the last one 100; with no calendar day off, the day reads
        // -1.
        assertEquals(100, r.getIntArray("monthWB")[11]);
        assertEquals(-1, r.getInt("calendarDayOffDay"));
        ArrayList<IrrigationProgram> programs = r.getParcelableArrayList("programmes");
        // Unused start-time slots read -1, here slot 7 of program index 11.
        assertEquals(-1, programs.get(11).getStartTimes()[7]);
        assertEquals("Station 6", ((IrrigationStation) r.getParcelableArrayList("voies").get(5)).getName());

        BleModule is = module(34, 9, "4.2", "C8:B9:61:AB:CD:E2");
        // The older frames on a 9-output module with battery 40 give the alarm pileheure instead
        // of heure.
        is.battery = 40;
        r = exchange(product(new BLIS(), is), fm -> {
            ArrayList<byte[]> f = fm.identificationRequest();
            f.addAll(fm.readConfig_IP_IS_Request(9));
            return f;
        });
        assertEquals("2209ABCDE20000", r.getBundle("informations").getString("numeroserie"));
        assertEquals("4.2", r.getBundle("informations").getString("software"));
        assertEquals("pileheure", r.getBundle("informations").getString("alarme"));
        assertEquals("ON", r.getBundle("statut").getString("etat"));
        assertEquals(100, ((IrrigationProgram) r.getParcelableArrayList("programmes").get(2)).getWaterBudget());

        BleModule nr = module(82, 1, "3.1", "C8:B9:61:AB:CD:E3");
        // A single-output module in misting mode: the status carries the misting flag and the auto
        // state, and there is no alarm string.
        nr.misting = true;
        r = exchange(product(new BLNR(), nr), fm -> {
            ArrayList<byte[]> f = fm.setTimeRequest();
            f.addAll(fm.statusRequest(1));
            f.addAll(fm.readMistingRequest());
            return f;
        });
        assertTrue(r.getBundle("statut").getBoolean("modebrumisation"));
        assertEquals("auto", r.getBundle("statut").getString("etat"));
        assertNull(r.getBundle("informations").getString("alarme"));
        // An unset misting slot reads -1 as its start.
        assertEquals(-1, ((MistingData) r.getParcelable("brumisation")).mStartEnds[0].getFromTime());

        BleModule ol = module(66, 4, "2.0", "C8:B9:61:AB:CD:E4");
        r = exchange(product(new BLOL(), ol), fm -> {
            ArrayList<byte[]> f = fm.identificationRequest();
            f.addAll(fm.readOLRequest());
            return f;
        });
        // For a relay module the statut key holds a list with one bundle per line, 4 here.
        ArrayList<Bundle> lines = r.getParcelableArrayList("statut");
        assertEquals(4, lines.size());
        assertEquals("auto", lines.get(3).getString("etat"));
        assertEquals("Ligne 2", ((RelayLine) r.getParcelableArrayList("lignes").get(1)).getName());

        BleModule ag = module(98, 4, "5.0.1", "C8:B9:61:AB:CD:E5");
        // The NG frames of this 4-output module fill mistingProgrammes and mistingStatus.
        r = exchange(product(new BLAG(), ag), fm -> {
            ArrayList<byte[]> f = fm.statusRequestNG();
            f.addAll(fm.outputStatusRequestNG());
            f.addAll(fm.readCaracRequest());
            f.addAll(fm.readConfigRequestNG());
            f.addAll(fm.readRawData());
            return f;
        });
        // Unused slot 1 of misting program index 3 reads -1, and output 0 is not off.
        assertEquals(-1, ((BLAGMistingProgram) r.getParcelableArrayList("mistingProgrammes").get(3)).mStartEnds[1].getFromTime());
        assertEquals(0, ((BLAGMistingStatusData) r.getParcelable("mistingStatus")).getOffState(0));
    }

    @Test
    public void writtenConfigurationIsReadBack() {
        BleModule m = module(226, 6, "4.3", "C8:B9:61:AB:CD:E6");
        BLIP ip = product(new BLIP(), m);
        // Program index 1 gets budget 120 and a start of 1140 minutes, 19:00, in slot 4. Stations
        // 0 and 1 go into it for 600 and 1200.
        ip.mID.mPrograms[1].setWaterBudget(120);
        ip.mID.mPrograms[1].setStartTimeAtIndex(4, 1140);
        ip.mID.setEUProgramForStationAtIndex(0, 600, 1);
        ip.mID.setEUProgramForStationAtIndex(1, 1200, 1);
        ip.mID.mStations[1].setName("Haie");
        // The reply bundle of the write is ignored; a second exchange reads the configuration of 6
        // stations back.
        exchange(ip, fm -> fm.configuration_IP_IS_Request(ip));
        Bundle r = exchange(ip, fm -> fm.readConfig_IP_IS_Request(6));
        IrrigationProgram p1 = (IrrigationProgram) r.getParcelableArrayList("programmes").get(1);
        assertEquals(120, p1.getWaterBudget());
        assertEquals(1140, p1.getStartTimes()[4]);
        // The third station was never assigned, so its duration stays 0.
        assertArrayEquals(new int[] {600, 1200, 0}, Arrays.copyOf(p1.getDureeStations(), 3));
        assertEquals("Haie", ((IrrigationStation) r.getParcelableArrayList("voies").get(1)).getName());

        BleModule agm = module(98, 2, "5.2.0", "C8:B9:61:AB:CD:E7");
        BLAG ag = product(new BLAG(), agm);
        BLAGMistingProgram prog = ag.mAGMiD.mPrograms[1];
        prog.setName("Serre nord");
        prog.setUseSensor(true);
        prog.mStartEnds[0].setTime(480, 600);
        prog.mStartEnds[0].setMistingTime(4);
        prog.mStartEnds[0].setIntervalTime(24);
        prog.setDebit(2.5f);
        exchange(ag, fm -> {
            // The name frame writes Tunnel 3, which the module then holds as its name.
            ArrayList<byte[]> f = fm.configurationRequestNG(ag, null);
            f.addAll(fm.writeNameRequestNG("Tunnel 3"));
            return f;
        });
        assertEquals("Tunnel 3", agm.name);
        // Reading back takes the characteristics, configuration and raw-data frames together.
        Bundle a = exchange(ag, fm -> {
            ArrayList<byte[]> f = fm.readCaracRequest();
            f.addAll(fm.readConfigRequestNG());
            f.addAll(fm.readRawData());
            return f;
        });
        BLAGMistingProgram back = (BLAGMistingProgram) a.getParcelableArrayList("mistingProgrammes").get(1);
        assertEquals("Serre nord", back.getName());
        assertTrue(back.getUseSensor());
        assertEquals(600, back.mStartEnds[0].getUptoTime());
        assertEquals(24, back.mStartEnds[0].getIntervalTime());
        // The debit is compared with delta 0, so 2.5 must come back unchanged.
        assertEquals(2.5f, back.getDebit(), 0f);

        BleModule nrm = module(82, 1, "3.1", "C8:B9:61:AB:CD:E8");
        BLNR nr = product(new BLNR(), nrm);
        nr.mMiD.setSpan(90);
        // 86400 + 600 = 87000, above 65535, so the check shows the interval comes back whole,
        // along with span 90.
        nr.mMiD.setInterval(86400 + 600);
        nr.mMiD.mStartEnds[2].setTime(600, 720);
        exchange(nr, fm -> fm.configurationRequestNR(nr.mMiD));
        // readMistingRequest alone serves as the frame function here.
        MistingData md = exchange(nr, FrameManager::readMistingRequest).getParcelable("brumisation");
        assertEquals(90, md.getSpan());
        assertEquals(86400 + 600, md.getInterval());
        assertEquals(720, md.mStartEnds[2].getUptoTime());
    }

    @Test
    public void switchesOffAndOnByHand() {
        BleModule m = module(226, 6, "4.3", "C8:B9:61:AB:CD:E9");
        BLIP ip = product(new BLIP(), m);
        Bundle st = exchange(ip, fm -> {
            // Off for 3 days: the module stores 3, and the status shows OFF with delai 3. Back on,
            // delai is gone.
            ArrayList<byte[]> f = fm.manualOffRequest(3, 6);
            f.addAll(fm.statusRequest(6));
            return f;
        }).getBundle("statut");
        assertEquals(3, m.offDays);
        assertEquals("OFF", st.getString("etat"));
        assertEquals("3", st.getString("delai"));
        st = exchange(ip, fm -> fm.manualOnRequest(6)).getBundle("statut");
        assertEquals("ON", st.getString("etat"));
        assertNull(st.getString("delai"));

        BleModule agm = module(98, 12, "5.0.0", "C8:B9:61:AB:CD:EA");
        BLAG ag = product(new BLAG(), agm);
        Bundle r = exchange(ag, fm -> {
            // On this 12-output module, the 2 and 0xFF sent read back as off state 255 at index 1.
            // The valve test of output 8 for 30 reads at index 7 as 1800. It also shows as running
            // station 8 with 00:30 left, of manual origin.
            ArrayList<byte[]> f = fm.manualOffRequestNG(2, 0xFF);
            f.addAll(fm.testValvesRequestNG(8, 30, 2, 6));
            f.addAll(fm.statusRequestNG());
            f.addAll(fm.outputStatusRequestNG());
            return f;
        });
        BLAGMistingStatusData status = r.getParcelable("mistingStatus");
        assertEquals(255, status.getOffState(1));
        assertEquals(1800, status.getDureeRestante(7));
        assertEquals("8", r.getBundle("statut").getString("encoursvoie"));
        assertEquals("00:30", r.getBundle("statut").getString("dureerestante"));
        assertEquals("manuel", r.getBundle("statut").getString("origine"));
        r = exchange(ag, fm -> {
            // Back on and stopped: the off state clears and no station runs.
            ArrayList<byte[]> f = fm.manualOnRequestNG(2);
            f.addAll(fm.manualStopRequestNG(8));
            f.addAll(fm.outputStatusRequestNG());
            return f;
        });
        assertEquals(0, ((BLAGMistingStatusData) r.getParcelable("mistingStatus")).getOffState(1));
        assertEquals("0", r.getBundle("statut").getString("encoursvoie"));
    }

    @Test
    public void checksumNackAndInstallKeyRules() {
        BleModule m = module(82, 1, "3.1", "C8:B9:61:AB:CD:EB");
        // The module holds key 0x123456 and is in install mode.
        m.bluetoothKey = 0x123456;
        m.install = true;
        BLNR nr = product(new BLNR(), m);
        Bundle r = exchange(nr, fm -> {
            ArrayList<byte[]> f = fm.statusRequest(1);
            // Adding one to byte 3 of the first frame breaks it. The module answers with error 3,
            // and no status comes back.
            f.get(0)[3]++;
            return f;
        });
        assertEquals("3", r.getStringArrayList("erreurs").get(0));
        assertNull(r.getBundle("statut"));

        // A key one below the module's, 0x123455, gives error 5 and leaves install mode on.
        r = exchange(nr, fm -> fm.installEndRequest(0x123455));
        assertEquals("5", r.getStringArrayList("erreurs").get(0));
        assertTrue(m.install);
        // installCodeRequest returns the module's key in informations. Ending the install with
        // that key gives no error and ends install mode.
        assertEquals(0x123456, exchange(nr, FrameManager::installCodeRequest).getBundle("informations").getInt("bluetoothkey"));
        assertFalse(exchange(nr, fm -> fm.installEndRequest(0x123456)).containsKey("erreurs"));
        assertFalse(m.install);
    }

    @Test
    public void timesOutTwiceWhenTheModuleIsAway() {
        BleModule m = module(226, 6, "5.1.0", "C8:B9:61:AB:CD:EC");
        // The module stops advertising, so connect finds nothing.
        m.stopAdvertising();
        messages.clear();
        ble.connect(product(new BLIP(), m));
        // After TIMEOUT_MS the first message is 4904. A second timeout started by hand gives 4905,
        // and the manager is left unconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleManager.TIMEOUT_MS));
        assertEquals(4904, messages.get(0).what);
        ble.startSecondTimeout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BleManager.TIMEOUT_MS));
        assertEquals(4905, messages.get(1).what);
        assertFalse(ble.isConnected());
    }

    @Test
    public void scanRoundReportsTheClientsModulesFromTheirAdverts() {
        BleModule ip = module(226, 6, "5.1.0", "C8:B9:61:AB:CD:F1");
        ip.name = "Potager";
        ip.startAdvertising();
        BleModule ag = new BleModule(98, 4, "C8:B9:61:AB:CD:F2", 0, "5.0.0");
        // Install mode is set before this module advertises, and the scan reports it with
        // INBUNDLE_IN_INST.
        ag.install = true;
        ag.startAdvertising();
        // This module differs only by the fourth argument, 4, and it is not among the three
        // reported.
        new BleModule(34, 9, "C8:B9:61:AB:CD:F3", 4, "4.2").startAdvertising();
        // The scan lasts 10000 ms and uses this app's client ID.
        MaitreAction_ScanGeneral scan = new MaitreAction_ScanGeneral(app, handler, 0, 10000, app.getClientID(app.getPackageName()));
        assertTrue(scan.startBLEScanDevices());
        // A module that starts advertising after the scan began is still reported, as the third
        // message.
        module(82, 1, "3.1", "C8:B9:61:AB:CD:F4");
        idle();
        assertEquals(3, messages.size());
        // The first two reports can come in either order, so the one of type 226 is found by its
        // type.
        int first = (messages.get(0).getData().getInt(CtesWFBL.INBUNDLE_TYPE) == 226) ? 0 : 1;
        Bundle a = messages.get(first).getData();
        assertEquals(CtesWFBL.NOTIFIE_NEW_DEVICE, messages.get(0).what);
        assertEquals("C8B961ABCDF1", a.getString(CtesWFBL.INBUNDLE_MADRESSE));
        assertEquals("E206ABCDF10000", a.getString(CtesWFBL.INBUNDLE_MSN));
        assertEquals("Potager", a.getString(CtesWFBL.INBUNDLE_NAME));
        assertEquals(4, a.getInt(CtesWFBL.INBUNDLE_RSSI));
        assertFalse(a.getBoolean(CtesWFBL.INBUNDLE_IN_INST) || a.getBoolean(CtesWFBL.INBUNDLE_IN_DFU));
        assertEquals(ip.address, ((BluetoothDevice) a.getParcelable(CtesWFBL.INBUNDLE_BLEDEVICE)).getAddress());
        assertTrue(messages.get(1 - first).getData().getBoolean(CtesWFBL.INBUNDLE_IN_INST));
        assertEquals(82, messages.get(2).getData().getInt(CtesWFBL.INBUNDLE_TYPE));

        // When the 10000 ms run out, the scan ends with NOTIFIE_FIN_SSACTION and IRLT_SUCCES. With
        // the adapter off, it does not start at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(CtesWFBL.NOTIFIE_FIN_SSACTION, messages.get(3).what);
        assertEquals(CtesWFBL.IRLT_SUCCES, messages.get(3).getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(scan.startBLEScanDevices());
    }

    @Test
    public void dfuScanFindsTheModuleInBootloaderAfterTheRequest() {
        BleModule m = module(226, 6, "5.1.0", "C8:B9:61:AB:CD:F5");
        // The bootloader frame puts the module into DFU.
        exchange(product(new BLIP(), m), FrameManager::bootloaderRequestNG);
        assertTrue(m.dfu);
        messages.clear();
        // Two DFU scans run: the first uses the module's address with colons, the second another
        // address without colons. Only one module is found during the idle.
        new MaitreAction_DFUScan(app, handler, 226, "C8:B9:61:AB:CD:F5", 30000).startBLEScanDevices();
        new MaitreAction_DFUScan(app, handler, 226, "C8B961ABCDF6", 30000).startBLEScanDevices();
        idle();
        assertEquals(1, messages.size());
        Bundle found = messages.get(0).getData();
        assertEquals(CtesWFBL.ACTION_BLE_DFUSCAN, found.getInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION));
        assertEquals(CtesWFBL.IRLT_SUCCES_IN_DFU, found.getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT));
        assertEquals(m.address, ((BluetoothDevice) found.getParcelable(CtesWFBL.INBUNDLE_NOTIFICATION_DEVICE)).getAddress());
        // After 30000 ms only one more message comes, reporting IRLT_INTERROMPU.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertEquals(CtesWFBL.IRLT_INTERROMPU, messages.get(1).getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT));
        assertEquals(2, messages.size());
    }
}
