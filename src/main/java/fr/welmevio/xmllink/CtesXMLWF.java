package fr.welmevio.xmllink;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class CtesXMLWF {
    public static final int HRSTEMPS_XML_SECTEUR = 5000; // SKELETON
}
