package fr.welmevio.wfblbases;

import java.util.ArrayList;

/**
 * Etat d'un module de base WF-MB: la détection de nouveaux modules en cours
 * (CtesWFBL.MB_DETECTE_*, 0 pour aucune) et les numéros de série des modules qu'elle a trouvés,
 * pas encore associés.
 */
public class MBStatusData {

    private int mDetection;
    private final ArrayList<String> mDetectes = new ArrayList<>();

    public int getDetection() { return mDetection; }

    public void setDetection(int detection) { mDetection = detection; }

    /** La liste elle-même. */
    public ArrayList<String> getDetectes() { return mDetectes; }

    public void copyFieldsTo(MBStatusData dst) {
        dst.mDetection = mDetection;
        dst.mDetectes.clear();
        dst.mDetectes.addAll(mDetectes);
    }
}
