package fr.welmevio.wfblbases;

import android.bluetooth.BluetoothDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Etat de communication d'un module: en ligne ou non, par quel chemin (réseau local, serveur web,
 * Bluetooth), adresse. Seuls l'adresse et la dernière version proposée à la mise à jour sont
 * enregistrées; l'état en ligne est reconstruit à chaque rafraîchissement de la liste.
 */
public class CommunicationData {

    private boolean mOnline;
    private boolean mByNet;
    private boolean mByWebSrv;
    private boolean mByBluetooth;
    private String mAddress;                        // IP en Wi-Fi, MAC en Bluetooth
    private BluetoothDevice mBluetoothDevice;
    private String mLastVersionAskedForUpdate;
    private boolean mBleDfu;                        // Module vu en mode DFU
    private boolean mIsQueried;
    private long mStatusDate;                       // Date de lecture de l'état (ms)

    // Clés JSON
    private static final String JSON_CTES_ADDRESS = "CAddress";
    private static final String JSON_CTES_LASTVERSIONASKED = "CLastVersionAskedForUpdate";

    public CommunicationData() {
        mAddress = "";
        mLastVersionAskedForUpdate = "";
    }

    public boolean isOnline() { return mOnline; }

    public void setOnline() { mOnline = true; }

    public void setOffLine() { mOnline = false; }

    public boolean isByNet() { return mByNet; }

    public void setByNet(boolean byNet) { mByNet = byNet; }

    public boolean isByWebSrv() { return mByWebSrv; }

    public void setByWebSrv(boolean byWebSrv) { mByWebSrv = byWebSrv; }

    public void setByBluetooth(boolean byBluetooth) { mByBluetooth = byBluetooth; }

    public String getAddress() { return mAddress; }

    public void setAddress(String address) { mAddress = address; }

    public BluetoothDevice getBluetoothDevice() { return mBluetoothDevice; }

    /** Un module Bluetooth est en ligne tant qu'un appareil le représente (null: hors ligne). */
    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
        mOnline = (device != null);
    }

    public String getLastVersionAskedForUpdate() { return mLastVersionAskedForUpdate; }

    public void setLastVersionAskedForUpdate(String version) { mLastVersionAskedForUpdate = version; }

    public void setBleDfu(boolean bleDfu) { mBleDfu = bleDfu; }

    public void setIsQueried(boolean isQueried) { mIsQueried = isQueried; }

    public void setStatusDate(long statusDate) { mStatusDate = statusDate; }

    public void copyFieldsTo(CommunicationData dst) {
        dst.mOnline = mOnline;
        dst.mByNet = mByNet;
        dst.mByWebSrv = mByWebSrv;
        dst.mByBluetooth = mByBluetooth;
        dst.mAddress = mAddress;
        dst.mBluetoothDevice = mBluetoothDevice;
        dst.mLastVersionAskedForUpdate = mLastVersionAskedForUpdate;
        dst.mBleDfu = mBleDfu;
        dst.mIsQueried = mIsQueried;
        dst.mStatusDate = mStatusDate;
    }

    public void jsonEncode(JSONObject jo) {
        try {
            jo.put(JSON_CTES_ADDRESS, mAddress);
            jo.put(JSON_CTES_LASTVERSIONASKED, mLastVersionAskedForUpdate);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    public void jsonDecode(JSONObject jo) {
        mAddress = jo.optString(JSON_CTES_ADDRESS, mAddress);
        mLastVersionAskedForUpdate = jo.optString(JSON_CTES_LASTVERSIONASKED, mLastVersionAskedForUpdate);
    }

    /** L'état de communication reste local: rien n'est échangé avec le serveur. */
    public void jsonIJCEncode(JSONObject jo) {
    }

    public void jsonIJCDecode(JSONObject jo) {
    }
}
