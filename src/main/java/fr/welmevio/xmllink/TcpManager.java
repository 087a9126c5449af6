package fr.welmevio.xmllink;

import android.os.Handler;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class TcpManager implements Runnable {
    public TcpManager(Handler replyTo, String ip) { } // SKELETON
    public void setCommand(String xml, int timeout) { } // SKELETON
    @Override
    public void run() { } // SKELETON
}
