package fr.welmevio.httplink;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class CtesHTTPWF {
    public static final String APP1FILE_IDENTIFIER = "fr.welmevio.httplink.app1file";
    public static final String APP2FILE_IDENTIFIER = "fr.welmevio.httplink.app2file";
    public static final String WLANFILE_IDENTIFIER = "fr.welmevio.httplink.wlanfile";
    public static final String WEBPACKAGE_IDENTIFIER = "fr.welmevio.httplink.webpackage";
}
