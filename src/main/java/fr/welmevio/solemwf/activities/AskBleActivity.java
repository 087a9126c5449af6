package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

/**
 * Demande à l'utilisateur d'allumer le Bluetooth (demande du système); rend RESULT_OK seulement si
 * le Bluetooth est allumé au retour.
 */
public class AskBleActivity extends BaseActivity {

    private static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(mApp.isBluetoothLEStarted() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }
}
