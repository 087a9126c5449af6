package fr.welmevio.blelink.bl;

import android.content.Context;
import android.os.Handler;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class MaitreAction_ScanGeneral {
    public MaitreAction_ScanGeneral(Context context, Handler handler, int productType, int durationMs, int clientId) { } // SKELETON
    public boolean startBLEScanDevices() { return false; } // SKELETON
    public void stopBLEScanDevices() { } // SKELETON
}
