package fr.welmevio.solemwf.com;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import fr.welmevio.wfblshared.Product;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class BleManager {
    public FrameManager mFrameManager;

    public BleManager(Context context) { } // SKELETON

    public void connect(Product product) { mFrameManager = new FrameManager(product); } // SKELETON
    public void setHandler(Handler handler) { } // SKELETON
    public void execRequests(ArrayList<byte[]> requests) { } // SKELETON
    public boolean isConnected() { return false; } // SKELETON
    public void startSecondTimeout() { } // SKELETON
    public void disconnect() { } // SKELETON
}
