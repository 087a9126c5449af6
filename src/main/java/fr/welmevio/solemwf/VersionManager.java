package fr.welmevio.solemwf;

import android.content.Context;

import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

/**
 * Les mises à jour de firmware proposées: celles des modules BLE, contre le firmware embarqué
 * (BLDFU.donneVersions), et celles qu'il faut faire pour piloter un module à distance.
 */
public class VersionManager {

    /** Réponse de BLDFU.donneVersions pour un type sans firmware embarqué. */
    private static final String AUCUNE_VERSION = "??.??.??";

    /** Compare deux versions pointées partie par partie ("5.1" > "5.0.10"); une partie absente vaut 0. */
    private static int compareVersions(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int diff = partie(p1, i) - partie(p2, i);
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int partie(String[] parties, int index) {
        try {
            return Integer.parseInt(parties[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String embarquee(Context context, Product product, String packageName) {
        return BLDFU.donneVersions(context, product.mMD.getType(), packageName);
    }

    /** Un module BLE dont le firmware est plus ancien que celui embarqué pour son type. */
    public static boolean isBleUpdateAvailable(Context context, Product product, String packageName) {
        String version = embarquee(context, product, packageName);
        return !version.equals(AUCUNE_VERSION) && compareVersions(product.mMD.getVSoftString(), version) < 0;
    }

    /** Obligatoire quand le firmware embarqué change de version majeure. */
    public static boolean isUpdateObligatory(Context context, Product product) {
        String version = embarquee(context, product, context.getPackageName());
        return !version.equals(AUCUNE_VERSION)
                && product.mMD.getMajorVSoft() < partie(version.split("\\."), 0);
    }

    /** A proposer quand elle est obligatoire, ou quand cette version n'a pas encore été proposée. */
    public static boolean mustAskForUpdate(Context context, Product product, String packageName) {
        return isUpdateObligatory(context, product)
                || !embarquee(context, product, packageName).equals(product.mCD.getLastVersionAskedForUpdate());
    }

    /**
     * Le pilotage à distance demande l'API HTTP (version 4) des modules Wi-Fi et le protocole NG
     * (version 5) des BL-IS et BL-IP; la mise à jour est signalée une fois par version du module.
     */
    public static boolean isUpdateAvailable(Context context, Product product, String packageName) {
        int type = product.mMD.getType();
        int major = product.mMD.getMajorVSoft();
        boolean tropAncien = ((type == CtesWFBL.MTYPE_WFMB_EU || type == CtesWFBL.MTYPE_WFMB_US || type == CtesWFBL.MTYPE_WFIS || type == CtesWFBL.MTYPE_WFOL) && major < 4)
                || ((type == CtesWFBL.MTYPE_BLIS || type == CtesWFBL.MTYPE_BLIP) && major < 5);
        return tropAncien && !product.mMD.getVSoftString().equals(product.mCD.getLastVersionAskedForUpdate());
    }
}
