package fr.welmevio.wfblbases;

/**
 * Etat d'un module de base WF-MB, tenu par ses liens. Aucun champ n'est encore lu ou écrit par
 * l'application: les liens Wi-Fi y ajoutent l'état de détection (CtesWFBL.MB_DETECTE_*).
 */
public class MBStatusData {

    public void copyFieldsTo(MBStatusData dst) {
    }
}
