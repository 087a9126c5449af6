package fr.welmevio.httplink;

import android.os.Handler;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class URLInformation {
    public URLInformation(HTTP_BaseLink link, Handler doneHandler) { } // SKELETON

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) { return false; } // SKELETON

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, String payload) { return false; } // SKELETON
}
