/*
 * Holds a misting programme: a fixed set of start/end ranges, the misting span, the interval, the
 * running days, a misting state and whether the module is in misting mode. The programme part
 * (ranges, span, interval, days) is what isDifferent compares. resetAll clears that part and
 * returns the state to automatic, but it keeps the mode. The data is copied into another instance,
 * stored in JSON under one key set that serves both the local object and the server, and passed in
 * an Android Parcel.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mode brumisation d'un BL-NR: CtesWFBL.IRRI_MAX_MISTING_STARTEND plages, durée de brumisation
 * (span), intervalle en secondes (jours entiers compris) et jours de fonctionnement (bit 0 = lundi).
 */
public class MistingData implements Parcelable {

    public IrrigationStartEnd[] mStartEnds = new IrrigationStartEnd[CtesWFBL.IRRI_MAX_MISTING_STARTEND];
    private int mSpan;
    private int mInterval;
    private int mRunningDays;
    private int mMistingState;          // CtesWFBL.IRRI_MISTING_STATE*
    private boolean mMisting;           // Module en mode brumisation

    // Clés JSON (objet produit, et module du serveur)
    private static final String JSON_CTES_STARTENDS = "MistingStartEnds";
    private static final String JSON_CTES_SPAN = "MistingSpan";
    private static final String JSON_CTES_INTERVAL = "MistingInterval";
    private static final String JSON_CTES_RUNNINGDAYS = "MistingRunningDays";
    private static final String JSON_CTES_STATE = "MistingState";
    private static final String JSON_CTES_MISTING = "IsMisting";

    public MistingData() {
        // The ranges must exist before resetAll runs, because it calls setTime on each of them.
        for (int i = 0; i < mStartEnds.length; i++)
            mStartEnds[i] = new IrrigationStartEnd();
        mMisting = false;
        resetAll();
    }

    /** Remet la programmation à zéro; le mode brumisation est gardé. */
    public void resetAll() {
        for (IrrigationStartEnd startEnd : mStartEnds)
            startEnd.setTime(-1, -1);
        mSpan = 0;
        mInterval = 0;
        mRunningDays = CtesWFBL.IRRI_ALL_JRSPERSO_DANS_BASE;
        mMistingState = CtesWFBL.IRRI_MISTING_STATEAUTO;
    }

    public int getSpan() { return mSpan; }

    public void setSpan(int span) { mSpan = span; }

    public int getInterval() { return mInterval; }

    public void setInterval(int interval) { mInterval = interval; }

    public int getRunningDays() { return mRunningDays; }

    public void setRunningDays(int runningDays) { mRunningDays = runningDays; }

    public int getMistingState() { return mMistingState; }

    public void setMistingState(int state) { mMistingState = state; }

    public boolean isMisting() { return mMisting; }

    public void setMisting(boolean misting) { mMisting = misting; }

    public void copyFieldsToMisting(MistingData dst) {
        for (int i = 0; i < mStartEnds.length; i++)
            dst.mStartEnds[i].setTime(mStartEnds[i].getFromTime(), mStartEnds[i].getUptoTime());
        dst.mSpan = mSpan;
        dst.mInterval = mInterval;
        dst.mRunningDays = mRunningDays;
        dst.mMistingState = mMistingState;
        dst.mMisting = mMisting;
    }

    /** Compare la programmation (plages, span, intervalle, jours). */
    public boolean isDifferent(MistingData toCmp) {
        // State and misting mode are left out, so a change of state alone reports no difference.
        if (toCmp.mSpan != mSpan || toCmp.mInterval != mInterval || toCmp.mRunningDays != mRunningDays)
            return true;
        for (int i = 0; i < mStartEnds.length; i++)
            if (mStartEnds[i].isDifferent(toCmp.mStartEnds[i])) return true;
        return false;
    }

    public void jsonEncode(JSONObject jo) {
        try {
            JSONArray ja = new JSONArray();
            for (IrrigationStartEnd startEnd : mStartEnds) ja.put(startEnd.jsonEncode());
            jo.put(JSON_CTES_STARTENDS, ja);
            jo.put(JSON_CTES_SPAN, mSpan);
            jo.put(JSON_CTES_INTERVAL, mInterval);
            jo.put(JSON_CTES_RUNNINGDAYS, mRunningDays);
            jo.put(JSON_CTES_STATE, mMistingState);
            jo.put(JSON_CTES_MISTING, mMisting);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Une clé absente laisse la valeur courante. */
    public void jsonDecode(JSONObject jo) {
        JSONArray ja = jo.optJSONArray(JSON_CTES_STARTENDS);
        // Only the first min(array length, range count) ranges are read. Extra entries are
        // ignored, and with a short array the remaining ranges keep their values. An entry that is
        // present but missing a bound becomes unused, since IrrigationStartEnd.jsonDecode falls
        // back to -1.
        for (int i = 0; ja != null && i < ja.length() && i < mStartEnds.length; i++)
            mStartEnds[i].jsonDecode(ja.optJSONObject(i));
        mSpan = jo.optInt(JSON_CTES_SPAN, mSpan);
        mInterval = jo.optInt(JSON_CTES_INTERVAL, mInterval);
        mRunningDays = jo.optInt(JSON_CTES_RUNNINGDAYS, mRunningDays);
        mMistingState = jo.optInt(JSON_CTES_STATE, mMistingState);
        mMisting = jo.optBoolean(JSON_CTES_MISTING, mMisting);
    }

    /** Le serveur garde la brumisation sous les mêmes clés que l'enregistrement local. */
    public void jsonIJCEncode(JSONObject jo) {
        jsonEncode(jo);
    }

    public void jsonIJCDecode(JSONObject jo) {
        jsonDecode(jo);
    }

    public static final Parcelable.Creator<MistingData> CREATOR = new Parcelable.Creator<MistingData>() {
        public MistingData createFromParcel(Parcel in) {
            return new MistingData(in);
        }

        public MistingData[] newArray(int size) {
            return new MistingData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeTypedArray writes the array length before the ranges, and the fields follow in the
        // exact order the private constructor reads them.
        out.writeTypedArray(mStartEnds, flags);
        out.writeInt(mSpan);
        out.writeInt(mInterval);
        out.writeInt(mRunningDays);
        out.writeInt(mMistingState);
        out.writeByte((byte) (mMisting ? 1 : 0));
    }

    private MistingData(Parcel in) {
        // The array is rebuilt from the parcel, so its length is whatever was written rather than
        // the one from the field initializer.
        mStartEnds = in.createTypedArray(IrrigationStartEnd.CREATOR);
        mSpan = in.readInt();
        mInterval = in.readInt();
        mRunningDays = in.readInt();
        mMistingState = in.readInt();
        mMisting = in.readByte() != 0;
    }
}
