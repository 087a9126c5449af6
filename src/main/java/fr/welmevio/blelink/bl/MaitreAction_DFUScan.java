package fr.welmevio.blelink.bl;

import android.content.Context;
import android.os.Handler;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class MaitreAction_DFUScan {
    public MaitreAction_DFUScan(Context context, Handler handler, int productType, String address, int timeoutMs) { } // SKELETON
    public boolean startBLEScanDevices() { return false; } // SKELETON
}
