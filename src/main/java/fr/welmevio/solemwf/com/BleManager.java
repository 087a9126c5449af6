package fr.welmevio.solemwf.com;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.wfblshared.Product;

/**
 * GATT link with one BLE module, driven from the main thread (every GATT callback is brought back to it).
 * Messages to the handler given by setHandler:
 * 4901 link ready (data: int "blemanager_rssi", 0..CtesWFBL.MAX_RSSI_LEVEL), also when connect() finds the link
 * already open; 4902 all the answers of execRequests() came (data: mFrameManager.getResultBundle of them, in order);
 * 4903 the link could not be opened; 4906 the module dropped the link; 4904 nothing came for TIMEOUT_MS
 * (startSecondTimeout() waits once more); 4905 nothing came after the second wait either: the link is closed.
 */
public class BleManager {
    /** The modules' GATT service and its characteristic: request frames are written on it, answers come as its notifications. */
    public static final UUID SERVICE_UUID = UUID.fromString("5e1b0000-7a3c-4f2e-9d61-0c4a8b2e6f10");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("5e1b0001-7a3c-4f2e-9d61-0c4a8b2e6f10");
    /** Client characteristic configuration descriptor, written to turn the notifications on. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int TIMEOUT_MS = 10000;

    /** Builds the frames and reads the answers; connect() binds a new one to the product. */
    public FrameManager mFrameManager = new FrameManager(null);

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Handler mHandler;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mConnected;
    private ArrayList<byte[]> mRequests;        // frames of the exchange in progress, null when none
    private ArrayList<byte[]> mAnswers;
    private int mIndex;
    private boolean mSecondTimeout;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mSecondTimeout) {
                notifie(4904, null);
            } else {
                disconnect();
                notifie(4905, null);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMainHandler.post(() -> connectionChanged(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMainHandler.post(() -> servicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mMainHandler.post(() -> {
                if (gatt != mGatt) return;
                if (status != BluetoothGatt.GATT_SUCCESS) fail(4903);
                else if (!gatt.readRemoteRssi()) ready(-100);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mMainHandler.post(() -> {
                if (gatt == mGatt) ready(rssi);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mMainHandler.post(() -> {
                if ((gatt != mGatt) || (mRequests == null)) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(4906);
                } else if (!FrameManager.isResponseExpected(mRequests.get(mIndex))) {
                    mIndex++;
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) answerReceived(gatt, value.clone());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            answerReceived(gatt, value);
        }
    };

    public BleManager(Context context) {
        mContext = context;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Opens the link with the product's module: the device heard by the last scan, else the one at its address
     * ("AABBCCDDEEFF" or "AA:BB:CC:DD:EE:FF"). Already open with that module: 4901 again.
     */
    public void connect(Product product) {
        mFrameManager = new FrameManager(product);
        BluetoothDevice device = product.mCD.getBluetoothDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = product.mMD.getAddress().replace(":", "").toUpperCase(Locale.US).replaceAll("(..)(?!$)", "$1:");
        if ((device == null) && (adapter != null) && BluetoothAdapter.checkBluetoothAddress(address)) {
            device = adapter.getRemoteDevice(address);
        }
        if ((mGatt != null) && (device != null) && device.getAddress().equals(mGatt.getDevice().getAddress())) {
            if (mConnected && !mGatt.readRemoteRssi()) ready(-100);
            return;
        }
        disconnect();
        if (device == null) {
            notifie(4903, null);
            return;
        }
        startTimeout();
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        if (mGatt == null) fail(4903);
    }

    /** Writes the frames in order, each once the previous command has all its answers, then posts 4902. */
    public void execRequests(ArrayList<byte[]> requests) {
        if (!mConnected) {
            notifie(4903, null);
            return;
        }
        mRequests = new ArrayList<>(requests);
        mAnswers = new ArrayList<>();
        mIndex = 0;
        writeNext();
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** After 4904: waits TIMEOUT_MS more for the link or the answer, then 4905. */
    public void startSecondTimeout() {
        if ((mGatt != null) && (!mConnected || (mRequests != null))) {
            startTimeout();
            mSecondTimeout = true;
        }
    }

    /** Closes the link and drops the exchange in progress, with no message. */
    public void disconnect() {
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mConnected = false;
        mRequests = null;
        if (mGatt != null) {
            BluetoothGatt gatt = mGatt;
            mGatt = null;
            gatt.disconnect();
            gatt.close();
        }
    }

    private void connectionChanged(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mGatt) return;
        if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
            if (!gatt.discoverServices()) fail(4903);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            fail(mConnected ? 4906 : 4903);
        }
    }

    private void servicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != mGatt) return;
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        mCharacteristic = (service == null) ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
        BluetoothGattDescriptor cccd = (mCharacteristic == null) ? null : mCharacteristic.getDescriptor(CCCD_UUID);
        if ((status != BluetoothGatt.GATT_SUCCESS) || (cccd == null)
                || !gatt.setCharacteristicNotification(mCharacteristic, true)
                || !cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) || !gatt.writeDescriptor(cccd)) {
            fail(4903);
        }
    }

    private void ready(int rssi) {
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mConnected = true;
        Bundle data = new Bundle();
        data.putInt("blemanager_rssi", MaitreAction_ScanGeneral.rssiLevel(rssi));
        notifie(4901, data);
    }

    private void writeNext() {
        if (mIndex >= mRequests.size()) {
            ArrayList<byte[]> answers = mAnswers;
            mMainHandler.removeCallbacks(mTimeoutRunnable);
            mRequests = null;
            notifie(4902, mFrameManager.getResultBundle(answers));
            return;
        }
        startTimeout();
        mCharacteristic.setValue(mRequests.get(mIndex));
        if (!mGatt.writeCharacteristic(mCharacteristic)) fail(4906);
    }

    private void answerReceived(BluetoothGatt gatt, byte[] answer) {
        mMainHandler.post(() -> {
            if ((gatt != mGatt) || (mRequests == null) || (answer.length == 0)) return;
            mAnswers.add(answer);
            if (FrameManager.isLastAnswerForCommand(answer)) {
                mIndex++;
                writeNext();
            } else {
                startTimeout();
            }
        });
    }

    private void startTimeout() {
        mSecondTimeout = false;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);
    }

    private void fail(int what) {
        disconnect();
        notifie(what, null);
    }

    private void notifie(int what, Bundle data) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(what);
            if (data != null) message.setData(data);
            mHandler.sendMessage(message);
        }
    }
}
