package fr.welmevio.wfblbases;

/**
 * Les WF-IP associés à un module de base WF-MB: CtesWFBL.MB_MAX_WFXIP emplacements, "" comme
 * numéro de série pour un emplacement libre.
 */
public class MBTableauAssociation {

    private String[] mSN = new String[CtesWFBL.MB_MAX_WFXIP];
    private String[] mNom = new String[CtesWFBL.MB_MAX_WFXIP];
    private int[] mNbOut = new int[CtesWFBL.MB_MAX_WFXIP];

    public MBTableauAssociation() {
        for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++) {
            mSN[i] = "";
            mNom[i] = "";
        }
    }

    public String getSN(int i) { return mSN[i]; }

    public void setSN(int i, String sn) { mSN[i] = sn; }

    public String getNom(int i) { return mNom[i]; }

    public void setNom(int i, String nom) { mNom[i] = nom; }

    public int getNbOut(int i) { return mNbOut[i]; }

    public void setNbOut(int i, int nbOut) { mNbOut[i] = nbOut; }

    /** Le type (242 EU, 250 US) est celui que porte le numéro de série de l'emplacement. */
    public int getType(int i) {
        return WFBLUtils.getWFMTypeFromMSN(mSN[i]);
    }

    public void copyFieldsTo(MBTableauAssociation dst) {
        for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++) {
            dst.mSN[i] = mSN[i];
            dst.mNom[i] = mNom[i];
            dst.mNbOut[i] = mNbOut[i];
        }
    }
}
