/*
 * Keeps the live status of a set of misting programs: for each program index an origin, an off
 * state and a remaining duration in minutes, plus one sensor alert flag. The three arrays share
 * one index, and accessors throw for an index outside them. copyFieldsTo and the Parcel round trip
 * move the same state, the latter in the fixed order alert, remaining durations, off states,
 * origins.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

public class BLAGMistingStatusData implements Parcelable {

    private int[] mProgramsOrigin;
    private int[] mProgramsOffState;
    private int[] mProgramsDureeRestante;           // En minutes
    private boolean mSensorAlert;

    public int getOffState(int index) {
        return mProgramsOffState[index];
    }

    public void setOffState(int i, int offState) {
        // Values outside 0..IRRI_MAX_RAINDELAY other than IRRI_OFF_PERMANENT are dropped silently,
        // keeping the previous state.
        if ( (offState >= 0 && offState <= CtesWFBL.IRRI_MAX_RAINDELAY) || offState == CtesWFBL.IRRI_OFF_PERMANENT) {
            mProgramsOffState[i] = offState;
        }
    }

    public int getOrigin(int index) {
        return mProgramsOrigin[index];
    }

    public void setOrigin(int i, int origin) {
        mProgramsOrigin[i] = origin;
    }

    public int getDureeRestante(int index) {
        return mProgramsDureeRestante[index];
    }

    public void setDureeRestante(int index, int dureeRestante) {
        mProgramsDureeRestante[index] = dureeRestante;
    }

    public boolean getSensorAlert() { return mSensorAlert; }

    public void setSensorAlert(boolean sensorAlert) { mSensorAlert = sensorAlert; }


    /**
     * nbPrograms sets the length of all three arrays; every entry starts at 0 and the alert at
     * false.
     */
    public BLAGMistingStatusData(int nbPrograms) {
        mProgramsOrigin = new int[nbPrograms];
        for (int i = 0; i < mProgramsOrigin.length; i++) mProgramsOrigin[i] = 0;
        mProgramsOffState = new int[nbPrograms];
        for (int i = 0; i < mProgramsOffState.length; i++) mProgramsOffState[i] = 0;
        mProgramsDureeRestante = new int[nbPrograms];
        for (int i = 0; i < mProgramsDureeRestante.length; i++) mProgramsDureeRestante[i] = 0;
        mSensorAlert = false;
    }

    /** copyFieldsTo
     * @param toStatusData
     * */
    public void copyFieldsTo(BLAGMistingStatusData toStatusData) {
        // Copies only up to the shorter of the two lengths per array, so arrays of different sizes
        // leave the destination's extra entries untouched.
        for (int i = 0; i < mProgramsOrigin.length && i < toStatusData.mProgramsOrigin.length; i++) {
            toStatusData.mProgramsOrigin[i] = mProgramsOrigin[i];
        }
        for (int i = 0; i < mProgramsOffState.length && i < toStatusData.mProgramsOffState.length; i++) {
            toStatusData.mProgramsOffState[i] = mProgramsOffState[i];
        }
        for (int i = 0; i < mProgramsDureeRestante.length && i < toStatusData.mProgramsDureeRestante.length; i++) {
            toStatusData.mProgramsDureeRestante[i] = mProgramsDureeRestante[i];
        }
        toStatusData.setSensorAlert(mSensorAlert);
    }


    // const
    public static final Parcelable.Creator<BLAGMistingStatusData> CREATOR
            = new Parcelable.Creator<BLAGMistingStatusData>() {

        @Override
        public BLAGMistingStatusData createFromParcel(Parcel in) {
            return (new BLAGMistingStatusData(in));
        }


        @Override
        public BLAGMistingStatusData[] newArray(int size) {
            return new BLAGMistingStatusData[size];
        }
    };


    @Override
    public int describeContents() {
        return (0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Boolean goes as one byte, 1 or 0; this order must match the Parcel constructor's reads.
        out.writeByte((byte) (mSensorAlert ? 1 : 0));
        out.writeIntArray(mProgramsDureeRestante);
        out.writeIntArray(mProgramsOffState);
        out.writeIntArray(mProgramsOrigin);
    }


    // Constructeur privé
    private BLAGMistingStatusData (Parcel in) {

        mSensorAlert = (in.readByte() != 0);
        // createIntArray reads the length written by writeIntArray, so array sizes come from the
        // parcel, not from a program count.
        mProgramsDureeRestante = in.createIntArray();
        mProgramsOffState = in.createIntArray();
        mProgramsOrigin = in.createIntArray();
    }
}
