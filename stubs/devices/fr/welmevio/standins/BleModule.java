/*
 * Plays a BLE module for the app under Robolectric's Bluetooth shadows. Its bootloader side
 * answers each DFU step without checking the image, unlike a Nordic legacy DFU bootloader.
 */
package fr.welmevio.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Stand-in for a physical BLE module (BL-NR 82, BL-IS 34, BL-IP 226, BL-OL 66, BL-AG 98), running inside Robolectric
 * through its Bluetooth shadows. startAdvertising() puts its advert (the layout MaitreAction_ScanGeneral reads) in
 * ShadowBluetoothLeScanner and accepts GATT links on its BluetoothDevice (unless in bootloader mode); on a link it
 * offers BleManager's service and characteristic, takes every frame written there and notifies the answer frames that
 * FrameManager reads. It keeps its name, Bluetooth key, modes, state and every configuration block the app writes
 * (as written), so what the app writes is what it reads back. Time runs on SystemClock.uptimeMillis().
 * Legacy firmware checks the frames' checksums; a bad one, an unknown command or a wrong key gets a NACK.
 * In bootloader mode (after the bootloader request) it offers Nordic's legacy DFU service instead, takes the image
 * the Nordic DFU library sends there, and on "activate and reset" runs it: the image holds the version it reports,
 * the configuration, the clock and the off state start again from the factory's, and it leaves bootloader mode.
 */
public class BleModule {
    public static final int ERR_CHECKSUM = 3;
    public static final int ERR_UNKNOWN_CMD = 4;
    public static final int ERR_BAD_KEY = 5;

    public final int type;
    public final int nbOut;
    public final String address;             // "AA:BB:CC:DD:EE:FF"
    public final int clientCode;             // the last two bytes of the serial number
    public String software;                  // "M.m" or "M.m.p"
    public boolean ng;                       // BL-AG, or BL-IS / BL-IP firmware 5 and later

    public String name = "";
    public int bluetoothKey;                 // 24 bits, 0: none
    public boolean install;                  // installation mode
    public boolean dfu;                      // bootloader mode: advertises, takes no app link
    public boolean misting;                  // BL-NR in misting mode
    public boolean clockSet;                 // until the app sets the time, the status reports the clock alarm
    public boolean sensorOpen;
    public int battery = 75;                 // raw battery byte; under 50 the status reports the battery alarm
    public int rssi = -55;                   // dBm
    public int faults;                       // valve faults, bit i: station i+1
    public int offDays;                      // 0 on, 1..15 days off, 255 off until switched on
    public final int[] outputOffDays = new int[12];     // BL-AG outputs, same values
    public final int[] lineMode = {3, 3, 3, 3};         // BL-OL lines: 1 on, 2 off, 3 auto

    private final long[] runEnd = new long[12];          // output i runs until then (Long.MAX_VALUE: until stopped)
    private final int[] runOrigin = new int[12];         // 1 manual, 2 program
    private final long[] lineEnd = new long[4];
    private int running;                                 // last output started, 1..12
    private int runCommand;                              // NG manual command that started it
    private int program;                                 // program started by hand
    private final Map<String, byte[]> memory = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean advertising;
    private ScanResult advert;

    public BleModule(int type, int nbOut, String address, int clientCode, String software) {
        this.type = type;
        this.nbOut = nbOut;
        this.address = address;
        this.clientCode = clientCode;
        firmware(software);
    }

    private void firmware(String version) {
        software = version;
        ng = (type == CtesWFBL.MTYPE_BLAG) || (((type == CtesWFBL.MTYPE_BLIS) || (type == CtesWFBL.MTYPE_BLIP)) && (version(0) >= 5));
    }

    /** Advertises (again, with the current name and modes) and accepts links. Bluetooth must be on. */
    public BleModule startAdvertising() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::linked);
        advertising = true;
        withdraw();
        byte[] data = concat(bytes(type, nbOut), mac(), bytes(clientCode >> 8, clientCode,
                (install ? MaitreAction_ScanGeneral.ADV_FLAG_INSTALL : 0) | (dfu ? MaitreAction_ScanGeneral.ADV_FLAG_DFU : 0)));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int id = MaitreAction_ScanGeneral.MANUFACTURER_ID;
        byte[] record = concat(bytes(2, 0x01, 0x06, data.length + 3, 0xFF, id, id >> 8), data,
                bytes(nameBytes.length + 1, 0x09), nameBytes);
        advert = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = scanner();
        scanner.addScanResult(advert);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
        return this;
    }

    /** Out of range: no advert, no new link. */
    public void stopAdvertising() {
        advertising = false;
        withdraw();
    }

    /** The answer frames to one request frame, with the module's state changed as the request asks. */
    public List<byte[]> answer(byte[] f) {
        List<byte[]> out = new ArrayList<>();
        int cmd = f[0];
        int it = (f.length > 2) ? f[2] : 0;
        if (!ng && !checksumOk(f)) {
            out.add(nack(cmd, ERR_CHECKSUM));
            return out;
        }
        byte[] data = ng ? Arrays.copyOfRange(f, 2, f.length) : Arrays.copyOfRange(f, 3, f.length - 2);
        switch (f[0]) {
            case FrameManager.CMD_ID:
                if (it == 0) {
                    out.add(legacy(2, it, concat(mac(), bytes(type, nbOut, 'A', version(0), version(1), clientCode, clientCode >> 8))));
                } else if (it == 1) {
                    out.add(legacy(2, it, text(name, 15)));
                } else {
                    out.add(legacy(2, it, (type == CtesWFBL.MTYPE_BLOL) ? statusOL() : status(((type == CtesWFBL.MTYPE_BLIS) && ((nbOut == 9) || (nbOut == 12))) ? 7 : 6)));
                }
                break;
            case FrameManager.CMD_ID_V2:
                out.add(ng(16, concat(bytes(1), mac(), bytes(type, nbOut, 'A', version(0), version(1), version(2), clientCode, clientCode >> 8))));
                out.add(ng(16, concat(bytes(0), text(name, 15))));
                break;
            case FrameManager.CMD_RD_UUID:
                out.add(ng(0xE4, concat(new byte[10], mac())));
                break;
            case FrameManager.CMD_SET_TIME:
                clockSet = true;
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_WRITE_NAME:
            case FrameManager.CMD_INSTALL_NAME:
                name = new String(Arrays.copyOfRange(f, ng ? 2 : 3, ng ? 17 : 18), StandardCharsets.UTF_8).split("\0", 2)[0];
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_INSTALL_CODE:
                byte[] key = bytes(bluetoothKey >> 16, bluetoothKey >> 8, bluetoothKey);
                out.add(ng ? ng(0xF8, key) : legacy(0xF8, 0, key));
                break;
            case FrameManager.CMD_WR_CODE:
                bluetoothKey = be(data, 0, 3);
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_INSTALL_END:
                if (be(data, 0, 3) != bluetoothKey) {
                    out.add(nack(cmd, ERR_BAD_KEY));
                    break;
                }
                install = false;
                out.add(ack(cmd, it));
                if (advertising) startAdvertising();
                break;
            case FrameManager.CMD_MODE_INSTALL:
            case FrameManager.CMD_BOOTLOADER:
                out.add(ack(cmd, it));
                install |= (f[0] == FrameManager.CMD_MODE_INSTALL);
                dfu |= (f[0] == FrameManager.CMD_BOOTLOADER);
                if (advertising) startAdvertising();
                break;
            case FrameManager.CMD_MODE_NR:
                misting = (data[0] == 1);
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_STATUT:
            case FrameManager.CMD_STATUT_9_12:
            case FrameManager.CMD_MANUAL:
            case FrameManager.CMD_MANUAL_9_12:
                if ((cmd == FrameManager.CMD_MANUAL) || (cmd == FrameManager.CMD_MANUAL_9_12)) {
                    manual(data[0], data[1] & 0xFF, be(data, 2, 2));
                }
                out.add(legacy(cmd + 1, 0, status((cmd == FrameManager.CMD_STATUT_9_12) || (cmd == FrameManager.CMD_MANUAL_9_12) ? 7 : 6)));
                break;
            case FrameManager.CMD_MAN_BRUM:
                offDays = (data[0] == 2) ? 255 : 0;
                stop(0);
                if (data[0] == 1) start(1, 0, 1, 0);
                out.add(legacy(cmd + 1, 0, status(6)));
                break;
            case FrameManager.CMD_MANUAL_NG:
                manualNG(data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, be(data, 3, 2));
                // fall through: the answer is the status
            case FrameManager.CMD_STATUT_NG:
                out.addAll(statusNG(cmd + 1));
                break;
            case FrameManager.CMD_OUT_STATUT_NG:
                byte[] offs = new byte[12];
                for (int i = 0; i < 12; i++) offs[i] = (byte) ((outputOffDays[i] > 15) ? 63 : outputOffDays[i]);
                out.add(ng(72, offs));
                break;
            case FrameManager.CMD_RESET_VALVE_IS:
                if (data[0] == 1) faults = 0;
                byte[] valves = bytes(data[0], faults >> 8, faults);
                out.add(ng ? ng(26, valves) : legacy(26, 0, valves));
                break;
            case FrameManager.CMD_WRITE_CONFIG_IP_IS:
            case FrameManager.CMD_WRITE_CONFIG_NR:
            case FrameManager.CMD_WR_CONFIG_BRUM:
            case FrameManager.CMD_WR_OL:
                memory.put(cmd + "/" + it, data);
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_READ_CONFIG_IP_IS:
            case FrameManager.CMD_READ_CONFIG_NR:
            case FrameManager.CMD_RD_CONFIG_BRUM:
                out.add(legacy(cmd + 1, it, block(cmd - 2, it)));
                break;
            case FrameManager.CMD_RD_OL:
                out.add(legacy(cmd + 1, f[3], block(cmd - 2, f[3])));
                break;
            case FrameManager.CMD_RD_STAT_OL:
            case FrameManager.CMD_MAN_OL:
                if (cmd == FrameManager.CMD_MAN_OL) manualOL(data);
                out.add(legacy(cmd + 1, 0, statusOL()));
                break;
            case FrameManager.CMD_WR_CARAC:
            case FrameManager.CMD_WR_RAW_DATA:
                memory.put(cmd + "/" + it, Arrays.copyOfRange(f, 3, f.length));
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_RD_CARAC:
                out.add(ng(cmd + 1, concat(bytes(1), block(cmd - 2, 0))));
                out.add(ng(cmd + 1, concat(bytes(0), block(cmd - 2, 1))));
                break;
            case FrameManager.CMD_RD_RAW_DATA:
                out.add(ng(cmd + 1, concat(bytes(data[0]), block(cmd - 2, data[0]))));
                break;
            case FrameManager.CMD_WR_PRG_NAME:
            case FrameManager.CMD_WR_PRG_NG:
            case FrameManager.CMD_WR_OUTPUT_NAME_NG:
                memory.put(cmd + "/" + f[3] + "/" + it, Arrays.copyOfRange(f, 4, f.length));
                out.add(ack(cmd, it));
                break;
            case FrameManager.CMD_RD_PRG_NG:            // each program: its name, then its program frames
            case FrameManager.CMD_RD_OUTPUT_NAME_NG:    // each output: its name
                boolean programs = (cmd == FrameManager.CMD_RD_PRG_NG);
                int kind = (type == CtesWFBL.MTYPE_BLAG) ? 3 : 1;
                int count = programs ? ((type == CtesWFBL.MTYPE_BLAG) ? nbOut : 12) : ((type == CtesWFBL.MTYPE_BLOL) ? 4 : nbOut);
                List<byte[]> items = new ArrayList<>();
                for (int p = 0; p < count; p++) {
                    int a = programs ? ((kind << 4) | p) : p;
                    for (int part = 0; part < 2; part++) {
                        items.add(concat(bytes(a), block(programs ? FrameManager.CMD_WR_PRG_NAME : FrameManager.CMD_WR_OUTPUT_NAME_NG, a, part)));
                    }
                    for (int part = 0; programs && (part < ((kind == 1) ? 5 : 3)); part++) {
                        items.add(concat(bytes(a), block(FrameManager.CMD_WR_PRG_NG, a, part)));
                    }
                }
                // IT counts down over the whole reply: IT 0 ends it
                for (int i = 0; i < items.size(); i++) out.add(ng(cmd + 1, concat(bytes(items.size() - 1 - i), items.get(i))));
                break;
            default:
                out.add(nack(cmd, ERR_UNKNOWN_CMD));
                break;
        }
        return out;
    }

    /** A configuration block as last written, or the module's factory one. */
    private byte[] block(int writeCmd, int... item) {
        StringBuilder key = new StringBuilder().append(writeCmd);
        for (int i : item) key.append('/').append(i);
        byte[] stored = memory.get(key.toString());
        if (stored != null) return stored;
        int it = item[item.length - 1];
        switch (writeCmd) {
            case FrameManager.CMD_WRITE_CONFIG_IP_IS:
            case FrameManager.CMD_WRITE_CONFIG_NR:
                if ((it == 0) || ((it < 6) && (it % 2 == 0) && (writeCmd == FrameManager.CMD_WRITE_CONFIG_IP_IS))) {
                    return concat(bytes(100, 0, 0xFE, 0, 0, 0, 0, 0, 0), starts(3));
                }
                if ((it < 6) && (it % 2 == 1)) return concat(starts(5), new byte[5]);
                return new byte[(writeCmd == FrameManager.CMD_WRITE_CONFIG_NR) ? 12 : 15];
            case FrameManager.CMD_WR_CONFIG_BRUM:
                return (it == 0) ? concat(new byte[7], bytes(0xFE), starts(2)) : starts((it == 3) ? 2 : 6);
            case FrameManager.CMD_WR_OL:
                return new byte[(it % 4 == 2) ? 11 : 15];
            case FrameManager.CMD_WR_CARAC:
                if (type == CtesWFBL.MTYPE_BLAG) return new byte[16 - it];
                byte[] monthWB = new byte[2 * (7 - 2 * it)];       // 100 % for months 1..7, then 8..12
                for (int i = 1; i < monthWB.length; i += 2) monthWB[i] = 100;
                return (it == 0) ? concat(bytes(0, 0), monthWB) : concat(monthWB, bytes(0, 0, 0, 0xFF, 0xFF));
            case FrameManager.CMD_WR_PRG_NG:
                if ((item[0] >> 4) == 3) return (it == 0) ? bytes(0, 0x7F, 0, 0, 0, 0, 0, 0) : concat(starts(2), new byte[4], starts(2), new byte[4]);
                return (it == 0) ? bytes(0, 0, 0, 100, 0, 0x7F, 0, 0, 0, 0, 0, 0) : (it == 1) ? starts(8) : new byte[(it == 4) ? 6 : 15];
            default:
                return new byte[16];
        }
    }

    private void manual(int kind, int p, int minutes) {
        switch (kind) {
            case 0x01: offDays = 0; break;
            case 0x02: offDays = (p == 0) ? 255 : p; stop(0); break;
            case 0x08: stop(0); break;
            case 0x09: start(p, minutes * 60, 1, 0); break;
            case 0x0A: start(1, minutes * 60, 1, 0); break;
            case 0x0B: program = p; start(1, 0, 2, 0); break;
        }
    }

    private void manualNG(int kind, int index, int delay, int minutes) {
        int days = (delay == 0) ? 255 : delay;
        switch (kind) {
            case 0x80: if (index == 0) offDays = 0; else if (index <= 12) outputOffDays[index - 1] = 0; break;
            case 0xC0: if (index == 0) offDays = days; else if (index <= 12) outputOffDays[index - 1] = days; stop(index); break;
            case 0x10: stop(index); break;
            case 0x11: start(1, minutes * 60, 1, kind); break;
            case 0x12:
            case 0x13: start(index, minutes * 60, 1, kind); break;
            case 0x14: program = index; start((type == CtesWFBL.MTYPE_BLAG) ? index : 1, 0, 2, 0); break;
        }
    }

    private void manualOL(byte[] data) {
        for (int n = 0; n < 4; n++) {
            int minutes = ((data[2 * n] & 0x0F) << 8) | (data[2 * n + 1] & 0xFF);
            lineMode[n] = (data[2 * n] >> 4) & 0x0F;
            lineEnd[n] = (minutes == 0) ? Long.MAX_VALUE : SystemClock.uptimeMillis() + minutes * 60000L;
        }
    }

    private void start(int output, int seconds, int origin, int command) {
        if ((output < 1) || (output > 12)) return;
        runEnd[output - 1] = (seconds == 0) ? Long.MAX_VALUE : SystemClock.uptimeMillis() + seconds * 1000L;
        runOrigin[output - 1] = origin;
        running = output;
        runCommand = command;
    }

    /** Stops one output (1..12), or all (0). */
    private void stop(int output) {
        for (int i = 0; i < 12; i++) if ((output == 0) || (output == i + 1)) runEnd[i] = 0;
    }

    private boolean active(int output) {
        return (output > 0) && (runEnd[output - 1] > SystemClock.uptimeMillis());
    }

    private int remainingSeconds(int i) {
        long left = runEnd[i] - SystemClock.uptimeMillis();
        return ((runEnd[i] == Long.MAX_VALUE) || (left <= 0)) ? 0 : (int) ((left + 999) / 1000);
    }

    /** Legacy status, 6 bytes (7 for 9 and 12 stations). */
    private byte[] status(int length) {
        int run = active(running) ? running : 0;
        int origin = (run > 0) ? runOrigin[run - 1] : 0;
        int minutes = (run > 0) ? (remainingSeconds(run - 1) + 59) / 60 : 0;
        int delay = (offDays <= 15) ? offDays : 0;
        int s0 = (sensorOpen ? 0x80 : 0) | (clockSet ? 0 : 0x10);
        if (misting) {
            s0 |= 0x08 | ((offDays != 0) ? 2 : (run > 0) ? 1 : 3);
        } else {
            s0 |= ((offDays == 0) ? 0x40 : 0x20) | ((origin == 2) ? 0x03 : 0);
        }
        int manual = (origin == 1) ? 0x20 : 0;
        if (length == 6) {
            return bytes(s0, manual | (run << 2), (delay << 4) | (minutes >> 8), minutes, battery, 0);
        }
        return bytes(s0, run, manual, (delay << 4) | (minutes >> 8), minutes, battery, 0);
    }

    /** NG status: frames IT 2, 1, 0. */
    private List<byte[]> statusNG(int code) {
        int run = active(running) ? running : 0;
        byte[] s = new byte[45];
        s[0] = (byte) ((sensorOpen ? 0x80 : 0) | ((offDays == 0) ? 0x40 : 0) | (clockSet ? 0 : 0x20)
                | (((run > 0) && (runOrigin[run - 1] == 1)) ? (runCommand & 0x0F) : 0));
        s[1] = (byte) ((offDays <= 15) ? offDays : 0);
        for (int i = 0; i < 12; i++) {
            if (active(i + 1)) s[2 + i / 4] |= (byte) (runOrigin[i] << (6 - 2 * (i % 4)));
            int at = (i < 2) ? 9 + 3 * i : 15 + 3 * (i - 2);
            int seconds = active(i + 1) ? remainingSeconds(i) : 0;
            s[at] = (byte) ((seconds >> 16) & 0x0F);
            s[at + 1] = (byte) (seconds >> 8);
            s[at + 2] = (byte) seconds;
        }
        s[5] = (byte) (((run > 0) && (runOrigin[run - 1] == 2)) ? program : 0);
        s[6] = (byte) run;
        s[7] = (byte) battery;
        List<byte[]> frames = new ArrayList<>();
        for (int it = 2; it >= 0; it--) frames.add(ng(code, concat(bytes(it), Arrays.copyOfRange(s, 15 * (2 - it), 15 * (3 - it)))));
        return frames;
    }

    /** BL-OL status: clock alarm, then mode and minutes left of each line. */
    private byte[] statusOL() {
        byte[] s = new byte[9];
        s[0] = (byte) (clockSet ? 0 : 1);
        for (int n = 0; n < 4; n++) {
            long left = lineEnd[n] - SystemClock.uptimeMillis();
            if ((lineMode[n] == 1) && (left <= 0)) lineMode[n] = 3;
            int minutes = ((lineMode[n] != 1) || (lineEnd[n] == Long.MAX_VALUE)) ? 0 : (int) ((left + 59999) / 60000);
            s[1 + 2 * n] = (byte) ((lineMode[n] << 4) | (minutes >> 8));
            s[2 + 2 * n] = (byte) minutes;
        }
        return s;
    }

    private void linked(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (dfu) {
            bootloader(shadow);
            return;
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BleManager.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BleManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setRssi(rssi);
        shadow.setGattCallback(new Link(shadow, shadow.getGattCallback()));
        if (advertising && !dfu) handler.post(() -> shadow.notifyConnection(address));
    }

    /** Nordic's legacy DFU service: control point (notifies the answers) and packet. */
    private static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    private static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    private static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123");

    private void bootloader(ShadowBluetoothGatt shadow) {
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(DFU_CONTROL_POINT_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(BleManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(controlPoint);
        service.addCharacteristic(new BluetoothGattCharacteristic(DFU_PACKET_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(controlPoint);
        shadow.setGattCallback(new Bootloader(shadow, shadow.getGattCallback(), controlPoint));
        if (advertising) handler.post(() -> shadow.notifyConnection(address));
    }

    /**
     * The bootloader's side of a DFU link. Control point op codes: 1 start (then the image sizes on the packet
     * characteristic, application size last), 2 init packet (2 0 start, 2 1 complete), 3 receive the image,
     * 4 validate, 5 activate and reset; each is answered by a notification 0x10, op code, 1 (success).
     */
    private class Bootloader extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic controlPoint;
        private final ByteArrayOutputStream image = new ByteArrayOutputStream();
        private int opCode;
        private int imageSize = -1;

        Bootloader(ShadowBluetoothGatt shadow, BluetoothGattCallback app, BluetoothGattCharacteristic controlPoint) {
            this.shadow = shadow;
            this.app = app;
            this.controlPoint = controlPoint;
        }

        // Robolectric calls back at once, from within the call; Android calls back later: the DFU library waits
        // for some callbacks only after its call returns.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = shadow.getLatestWrittenBytes().clone();
            handler.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (!characteristic.getUuid().equals(DFU_PACKET_UUID)) {
                opCode = value[0];
                if (opCode == 3) image.reset();
                // Validate always gets success here, whatever was received. A Nordic legacy DFU
                // bootloader checks the image at this step and answers with an error status when
                // the check fails.
                if ((opCode == 4) || ((opCode == 2) && (value.length > 1) && (value[1] == 1))) respond(gatt);
                if (opCode == 5) handler.post(this::reset);
            } else if ((opCode == 1) && (imageSize < 0)) {
                imageSize = le(value, value.length - 4);
                respond(gatt);
            } else if (opCode == 3) {
                image.write(value, 0, value.length);
                if (image.size() >= imageSize) respond(gatt);
            }
        }

        private void respond(BluetoothGatt gatt) {
            byte[] answer = bytes(0x10, opCode, 1);
            handler.post(() -> {
                controlPoint.setValue(answer);
                app.onCharacteristicChanged(gatt, controlPoint, answer);
            });
        }

        /** Runs the new image: its version, the factory's settings, out of bootloader mode. */
        private void reset() {
            firmware(new String(image.toByteArray(), StandardCharsets.US_ASCII).split("\0", 2)[0]);
            memory.clear();
            clockSet = false;
            offDays = 0;
            Arrays.fill(outputOffDays, 0);
            dfu = false;
            shadow.notifyDisconnection(address);
            if (advertising) startAdvertising();
        }
    }

    /** The module's side of one GATT link: passes the app's callbacks on and answers what the app writes. */
    private class Link extends BluetoothGattCallback {
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private boolean notifying;

        Link(ShadowBluetoothGatt shadow, BluetoothGattCallback app) {
            this.shadow = shadow;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            for (byte[] answer : answer(shadow.getLatestWrittenBytes())) {
                handler.post(() -> {
                    if (notifying && shadow.isConnected()) {
                        characteristic.setValue(answer);
                        app.onCharacteristicChanged(gatt, characteristic, answer);
                    }
                });
            }
        }
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private void withdraw() {
        if (advert != null) {
            Set<ScanResult> results = ReflectionHelpers.getField(scanner(), "scanResults");
            results.remove(advert);
            advert = null;
        }
    }

    private byte[] legacy(int code, int it, byte[] data) {
        byte[] frame = concat(bytes(code, data.length, it), data, new byte[2]);
        int sum = 0;
        for (int i = 0; i < frame.length - 2; i++) sum += frame[i] & 0xFF;
        frame[frame.length - 2] = (byte) (sum % 256);
        frame[frame.length - 1] = (byte) (sum / 256);
        return frame;
    }

    private static byte[] ng(int code, byte[] payload) {
        return concat(bytes(code, payload.length), payload);
    }

    private byte[] ack(int cmd, int it) {
        return ng ? bytes(cmd + 1, 0, 0) : legacy(cmd + 1, it, new byte[0]);
    }

    private byte[] nack(int cmd, int error) {
        byte[] frame = bytes(cmd + 1, 1, 0xF0, error);
        return ng ? frame : legacy(cmd + 1, 0xF0, bytes(error));
    }

    private static boolean checksumOk(byte[] f) {
        if (f.length < 5) return false;
        int sum = 0;
        for (int i = 0; i < f.length - 2; i++) sum += f[i] & 0xFF;
        return ((f[f.length - 2] & 0xFF) == sum % 256) && ((f[f.length - 1] & 0xFF) == (sum / 256 & 0xFF));
    }

    private int version(int part) {
        String[] parts = software.split("\\.");
        return (part < parts.length) ? Integer.parseInt(parts[part]) : 0;
    }

    private byte[] mac() {
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) mac[i] = (byte) Integer.parseInt(address.substring(3 * i, 3 * i + 2), 16);
        return mac;
    }

    private static byte[] text(String s, int length) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), length);
    }

    /** Unset times (1440 minutes), big-endian. */
    private static byte[] starts(int count) {
        byte[] times = new byte[2 * count];
        for (int i = 0; i < count; i++) {
            times[2 * i] = 1440 >> 8;
            times[2 * i + 1] = (byte) (1440 & 0xFF);
        }
        return times;
    }

    private static int le(byte[] b, int from) {
        return (b[from] & 0xFF) | ((b[from + 1] & 0xFF) << 8) | ((b[from + 2] & 0xFF) << 16) | ((b[from + 3] & 0xFF) << 24);
    }

    private static int be(byte[] b, int from, int length) {
        int value = 0;
        for (int i = from; i < from + length; i++) value = (value << 8) | (b[i] & 0xFF);
        return value;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] all = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
