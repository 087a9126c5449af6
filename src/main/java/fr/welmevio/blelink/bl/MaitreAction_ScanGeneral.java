package fr.welmevio.blelink.bl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * One round of BLE scanning. Each advert of a module of the given type (0: every type) and client code is sent to
 * the handler as message CtesWFBL.NOTIFIE_NEW_DEVICE with the advert bundle (CtesWFBL.INBUNDLE_* keys: type, nbout,
 * madresse, msn, name, rssi, indfu, ininstall, advertised, bledevice). After durationMs the scan stops and message
 * CtesWFBL.NOTIFIE_FIN_SSACTION (urlaction ACTION_BLE_SCANNER, resultat IRLT_SUCCES) ends the round;
 * stopBLEScanDevices() ends it without a message.
 *
 * A module's advert: its name as local name, and manufacturer specific data under MANUFACTURER_ID laid out as
 * [ADV_TYPE] type, [ADV_NBOUT] number of outputs, [ADV_MAC..+5] Bluetooth address, [ADV_CLIENT] client code high byte,
 * [ADV_CLIENT+1] low byte, [ADV_FLAGS] ADV_FLAG_INSTALL (installation mode) | ADV_FLAG_DFU (bootloader).
 * "madresse" is the address as 12 upper-case hex digits without separator, as FrameManager's "adressemac";
 * "msn" is the serial number as FrameManager's "numeroserie" (type, outputs, end of the address, client code).
 */
public class MaitreAction_ScanGeneral {
    public static final int MANUFACTURER_ID = 0xFFFF;
    public static final int ADV_TYPE = 0;
    public static final int ADV_NBOUT = 1;
    public static final int ADV_MAC = 2;
    public static final int ADV_CLIENT = 8;
    public static final int ADV_FLAGS = 10;
    public static final int ADV_LENGTH = 11;
    public static final int ADV_FLAG_INSTALL = 0x01;
    public static final int ADV_FLAG_DFU = 0x02;

    protected final Handler mHandler;
    /** urlaction of the end-of-round message, and its resultat when the time is up. */
    protected int mAction = CtesWFBL.ACTION_BLE_SCANNER;
    protected int mEndResult = CtesWFBL.IRLT_SUCCES;
    private final int mProductType;
    private final int mDurationMs;
    private final int mClientId;
    private final Handler mTimer = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;

    private final Runnable mEndRunnable = () -> {
        stopBLEScanDevices();
        notifieFin(mEndResult, null);
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Bundle advert = advertBundle(result);
            if ((mScanner != null) && (advert != null)
                    && ((mProductType == 0) || (mProductType == advert.getInt(CtesWFBL.INBUNDLE_TYPE)))) {
                onAdvert(advert);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            stopBLEScanDevices();
            notifieFin(CtesWFBL.IRLT_INTERROMPU, null);
        }
    };

    public MaitreAction_ScanGeneral(Context context, Handler handler, int productType, int durationMs, int clientId) {
        mHandler = handler;
        mProductType = productType;
        mDurationMs = durationMs;
        mClientId = clientId;
    }

    /** False when Bluetooth is off or has no LE scanner. */
    public boolean startBLEScanDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mScanner = ((adapter != null) && adapter.isEnabled()) ? adapter.getBluetoothLeScanner() : null;
        if (mScanner == null) return false;
        mTimer.postDelayed(mEndRunnable, mDurationMs);
        mScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), mScanCallback);
        return true;
    }

    public void stopBLEScanDevices() {
        mTimer.removeCallbacks(mEndRunnable);
        if (mScanner != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth went off: the scan is over anyway
            }
            mScanner = null;
        }
    }

    /** Signal level 0..CtesWFBL.MAX_RSSI_LEVEL of a RSSI in dBm. */
    public static int rssiLevel(int rssi) {
        return Math.max(0, Math.min(CtesWFBL.MAX_RSSI_LEVEL, (rssi + 100) / 10));
    }

    protected void onAdvert(Bundle advert) {
        if (Integer.parseInt(advert.getString(CtesWFBL.INBUNDLE_MSN).substring(10), 16) == mClientId) {
            notifie(CtesWFBL.NOTIFIE_NEW_DEVICE, advert);
        }
    }

    protected void notifieFin(int resultat, BluetoothDevice device) {
        Bundle data = new Bundle();
        data.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION, mAction);
        data.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT, resultat);
        data.putParcelable(CtesWFBL.INBUNDLE_NOTIFICATION_DEVICE, device);
        notifie(CtesWFBL.NOTIFIE_FIN_SSACTION, data);
    }

    private void notifie(int what, Bundle data) {
        Message message = mHandler.obtainMessage(what);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    /** The advert bundle of a module's scan result, null for any other advert. */
    static Bundle advertBundle(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] adv = (record == null) ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
        if ((adv == null) || (adv.length < ADV_LENGTH)) return null;

        String mac = String.format("%02X%02X%02X%02X%02X%02X", adv[ADV_MAC], adv[ADV_MAC + 1], adv[ADV_MAC + 2],
                adv[ADV_MAC + 3], adv[ADV_MAC + 4], adv[ADV_MAC + 5]);
        Bundle advert = new Bundle();
        advert.putInt(CtesWFBL.INBUNDLE_TYPE, adv[ADV_TYPE] & 0xFF);
        advert.putInt(CtesWFBL.INBUNDLE_NBOUT, adv[ADV_NBOUT] & 0xFF);
        advert.putString(CtesWFBL.INBUNDLE_MADRESSE, mac);
        advert.putString(CtesWFBL.INBUNDLE_MSN, String.format("%02X%02X%s%02X%02X", adv[ADV_TYPE], adv[ADV_NBOUT],
                mac.substring(6), adv[ADV_CLIENT], adv[ADV_CLIENT + 1]));
        advert.putString(CtesWFBL.INBUNDLE_NAME, record.getDeviceName());
        advert.putInt(CtesWFBL.INBUNDLE_RSSI, rssiLevel(result.getRssi()));
        advert.putBoolean(CtesWFBL.INBUNDLE_IN_DFU, (adv[ADV_FLAGS] & ADV_FLAG_DFU) != 0);
        advert.putBoolean(CtesWFBL.INBUNDLE_IN_INST, (adv[ADV_FLAGS] & ADV_FLAG_INSTALL) != 0);
        advert.putLong(CtesWFBL.INBUNDLE_ADVERTISED, System.currentTimeMillis());
        advert.putParcelable(CtesWFBL.INBUNDLE_BLEDEVICE, result.getDevice());
        return advert;
    }
}
