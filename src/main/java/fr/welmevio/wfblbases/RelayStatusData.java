/*
 * Holds the status of each relay line in four parallel arrays indexed by line number and sized by
 * CtesWFBL.REL_MAX_LIGNES. setState writes state, origin and time left together, while the
 * forced-on duration is set on its own. copyFieldsTo copies every array element into another
 * instance, which keeps its own arrays.
 */
package fr.welmevio.wfblbases;

/**
 * Etat des lignes de relais: état (CtesWFBL.REL_LINE_STATEOFF/ON/AUTO), origine
 * (REL_LINE_ORIGINE_*), temps restant de l'action courante et durée de marche forcée (minutes).
 */
public class RelayStatusData {

    private int[] mState = new int[CtesWFBL.REL_MAX_LIGNES];
    private int[] mOrigin = new int[CtesWFBL.REL_MAX_LIGNES];
    private int[] mTimeLeft = new int[CtesWFBL.REL_MAX_LIGNES];
    private int[] mONTime = new int[CtesWFBL.REL_MAX_LIGNES];

    /**
     * line must lie in 0..REL_MAX_LIGNES-1, or the array access throws
     * ArrayIndexOutOfBoundsException; mONTime is not touched here.
     */
    public void setState(int line, int state, int origin, int timeLeft) {
        mState[line] = state;
        mOrigin[line] = origin;
        mTimeLeft[line] = timeLeft;
    }

    public int getState(int line) { return mState[line]; }

    public int getOrigin(int line) { return mOrigin[line]; }

    public int getTimeLeft(int line) { return mTimeLeft[line]; }

    public int getONTime(int line) { return mONTime[line]; }

    public void setONTime(int line, int minutes) { mONTime[line] = minutes; }

    /**
     * Both instances build their arrays from the same constant, so the lengths match and each
     * arraycopy covers every line.
     */
    public void copyFieldsTo(RelayStatusData dst) {
        System.arraycopy(mState, 0, dst.mState, 0, mState.length);
        System.arraycopy(mOrigin, 0, dst.mOrigin, 0, mOrigin.length);
        System.arraycopy(mTimeLeft, 0, dst.mTimeLeft, 0, mTimeLeft.length);
        System.arraycopy(mONTime, 0, dst.mONTime, 0, mONTime.length);
    }
}
