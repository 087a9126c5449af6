package fr.welmevio.blelink.bl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.Locale;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Scans for one module (type and address, "AABBCCDDEEFF" or "AA:BB:CC:DD:EE:FF") and tells what mode it advertises in:
 * one message CtesWFBL.NOTIFIE_FIN_SSACTION, urlaction ACTION_BLE_DFUSCAN, with resultat IRLT_SUCCES_IN_DFU
 * (bootloader), IRLT_SUCCES_IN_I (installation mode) or IRLT_SUCCES_IN_N (normal) and its bledevice as soon as it is
 * heard, or IRLT_INTERROMPU and no device when it is not heard within timeoutMs (or Bluetooth is off).
 * The scan stops itself either way.
 */
public class MaitreAction_DFUScan extends MaitreAction_ScanGeneral {
    private final String mAddress;

    public MaitreAction_DFUScan(Context context, Handler handler, int productType, String address, int timeoutMs) {
        super(context, handler, productType, timeoutMs, 0);
        mAction = CtesWFBL.ACTION_BLE_DFUSCAN;
        mEndResult = CtesWFBL.IRLT_INTERROMPU;
        mAddress = address.replace(":", "").toUpperCase(Locale.US);
    }

    @Override
    public boolean startBLEScanDevices() {
        if (super.startBLEScanDevices()) return true;
        notifieFin(mEndResult, null);
        return false;
    }

    @Override
    protected void onAdvert(Bundle advert) {
        if (mAddress.equals(advert.getString(CtesWFBL.INBUNDLE_MADRESSE))) {
            stopBLEScanDevices();
            int result = advert.getBoolean(CtesWFBL.INBUNDLE_IN_DFU) ? CtesWFBL.IRLT_SUCCES_IN_DFU
                    : advert.getBoolean(CtesWFBL.INBUNDLE_IN_INST) ? CtesWFBL.IRLT_SUCCES_IN_I : CtesWFBL.IRLT_SUCCES_IN_N;
            notifieFin(result, advert.getParcelable(CtesWFBL.INBUNDLE_BLEDEVICE));
        }
    }
}
