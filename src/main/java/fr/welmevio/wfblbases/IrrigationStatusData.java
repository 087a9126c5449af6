package fr.welmevio.wfblbases;

/**
 * Etat d'arrosage d'un module: marche/arrêt, programme en cours, durée restante, alerte capteur.
 * Il n'est pas enregistré.
 */
public class IrrigationStatusData {

    private int mOffState;              // 0 = en marche, 1..15 = arrêt pour N jours, IRRI_OFF_PERMANENT
    private int mEncoursPgm;            // Programme en cours
    private int mEncoursVoie;           // Station en cours, 1..12; 0 aucune
    private int mDureeRestante;         // En minutes
    private boolean mSensorAlert;

    /** L'état est celui du module entier, quel que soit son nombre de stations. */
    public IrrigationStatusData(int nbStations) {
        mOffState = 0;
        mEncoursPgm = -1;
        mDureeRestante = 0;
        mSensorAlert = false;
    }

    public int getOffState() { return mOffState; }

    public void setOffState(int offState) {
        // Seuls 0..15 et IRRI_OFF_PERMANENT sont retenus, comme dans BLAGMistingStatusData.
        if ((offState >= 0 && offState <= CtesWFBL.IRRI_MAX_RAINDELAY) || offState == CtesWFBL.IRRI_OFF_PERMANENT)
            mOffState = offState;
    }

    public int getEncoursPgm() { return mEncoursPgm; }

    public void setEncoursPgm(int encoursPgm) { mEncoursPgm = encoursPgm; }

    public int getEncoursVoie() { return mEncoursVoie; }

    public void setEncoursVoie(int encoursVoie) { mEncoursVoie = encoursVoie; }

    public int getDureeRestante() { return mDureeRestante; }

    public void setDureeRestante(int dureeRestante) { mDureeRestante = dureeRestante; }

    public boolean getSensorAlert() { return mSensorAlert; }

    public void setSensorAlert(boolean sensorAlert) { mSensorAlert = sensorAlert; }

    public void copyFieldsTo(IrrigationStatusData dst) {
        dst.mOffState = mOffState;
        dst.mEncoursPgm = mEncoursPgm;
        dst.mEncoursVoie = mEncoursVoie;
        dst.mDureeRestante = mDureeRestante;
        dst.mSensorAlert = mSensorAlert;
    }
}
