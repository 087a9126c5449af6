package fr.welmevio.wfblbases;

/**
 * Un créneau d'une ligne de relais: de/jusqu'à (minutes; CtesWFBL.REL_TIME_UNUSED pour un créneau
 * inutilisé) et les jours (bit 0 = lundi). Les heures sont gardées telles que données.
 */
public class RelaySlot {

    private int mFromTime;
    private int mUptoTime;
    private int mDays;

    public RelaySlot() {
        doReset();
    }

    void doReset() {
        mFromTime = CtesWFBL.REL_TIME_UNUSED;
        mUptoTime = CtesWFBL.REL_TIME_UNUSED;
        mDays = 0;
    }

    public void setTime(int fromTime, int uptoTime) {
        mFromTime = fromTime;
        mUptoTime = uptoTime;
    }

    /** Les résultats vont à l'index 0 de tableaux d'un élément. */
    public void getTime(int[] fromTime, int[] uptoTime) {
        fromTime[0] = mFromTime;
        uptoTime[0] = mUptoTime;
    }

    public int getDays() { return mDays; }

    public void setDays(int days) { mDays = days; }

    void copyFieldsTo(RelaySlot dst) {
        dst.mFromTime = mFromTime;
        dst.mUptoTime = mUptoTime;
        dst.mDays = mDays;
    }

    boolean isDifferent(RelaySlot toCmp) {
        return toCmp.mFromTime != mFromTime || toCmp.mUptoTime != mUptoTime || toCmp.mDays != mDays;
    }
}
