package fr.welmevio.wfblbases;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Outils communs aux produits: conversions des jours de la semaine, horodatages, libellés et
 * décodage du numéro de série des modules Wi-Fi.
 */
public class WFBLUtils {

    /**
     * Format "07" (celui des programmes: bit 0 = lundi ... bit 6 = dimanche) vers le format "71"
     * des trames des anciens modules (bit 7 = lundi ... bit 1 = dimanche, bit 0 inutilisé).
     */
    public static int week07to71(int week07) {
        int week71 = 0;
        for (int jour = 0; jour < 7; jour++)
            if ((week07 & (1 << jour)) != 0) week71 |= 1 << (7 - jour);
        return week71;
    }

    /** Inverse de week07to71: le bit 0 du format "71" est ignoré. */
    public static byte week71to07(byte week71) {
        int week07 = 0;
        for (int jour = 0; jour < 7; jour++)
            if ((week71 & (1 << (7 - jour))) != 0) week07 |= 1 << jour;
        return (byte) week07;
    }

    // Horodatages au format CtesWFBL.SZ_FORMAT_DATEHEURE, en UTC pour que le téléphone et le
    // serveur lisent la même heure.
    private static SimpleDateFormat donneFormatDate() {
        SimpleDateFormat format = new SimpleDateFormat(CtesWFBL.SZ_FORMAT_DATEHEURE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** L'heure courante, au format que getDateMillis relit. */
    public static String getTimeRepresentation() {
        return donneFormatDate().format(new Date());
    }

    /**
     * Millisecondes d'un horodatage; 0 pour une chaîne vide ou illisible. Ce qui suit les secondes
     * (millisecondes, "Z" d'un horodatage serveur) est ignoré.
     */
    public static long getDateMillis(String dateHeure) {
        if (dateHeure == null || dateHeure.isEmpty()) return 0;
        try {
            return donneFormatDate().parse(dateHeure).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Vrai pour les modules alimentés par pile. */
    public static boolean isBattery(int type) {
        switch (type) {
            case CtesWFBL.MTYPE_BLNR:
            case CtesWFBL.MTYPE_BLIS:
            case CtesWFBL.MTYPE_BLIP:
            case CtesWFBL.MTYPE_BLAG:
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US:
                return true;
            default:
                return false;
        }
    }

    /** Libellé commercial d'un type de module; "" pour un type inconnu. */
    public static String DonneLibelleManufacturerType(int type) {
        switch (type) {
            case CtesWFBL.MTYPE_BLNR: return "BL-NR";
            case CtesWFBL.MTYPE_BLIS: return "BL-IS";
            case CtesWFBL.MTYPE_BLIP: return "BL-IP";
            case CtesWFBL.MTYPE_BLOL: return "BL-OL";
            case CtesWFBL.MTYPE_BLAG: return "BL-AG";
            case CtesWFBL.MTYPE_WFIS: return "WF-IS";
            case CtesWFBL.MTYPE_WFOL: return "WF-OL";
            case CtesWFBL.MTYPE_WFIP_EU:
            case CtesWFBL.MTYPE_WFIP_US: return "WF-IP";
            case CtesWFBL.MTYPE_WFMB_EU:
            case CtesWFBL.MTYPE_WFMB_US: return "WF-MB";
            default: return "";
        }
    }

    /** Type du module: les 2 premiers caractères hexadécimaux du numéro de série. */
    public static int getWFMTypeFromMSN(String msn) {
        return Integer.parseInt(msn.substring(0, 2), 16);
    }

    /** Nombre de sorties: les caractères hexadécimaux 3 et 4 du numéro de série. */
    public static int getWFNbOutFromMSN(String msn) {
        return Integer.parseInt(msn.substring(2, 4), 16);
    }
}
