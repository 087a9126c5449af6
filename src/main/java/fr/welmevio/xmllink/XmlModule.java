package fr.welmevio.xmllink;

import android.os.Bundle;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class XmlModule {
    public String identificationRequest() { return ""; } // SKELETON
    public Bundle parseXml(String xml) { return new Bundle(); } // SKELETON
}
