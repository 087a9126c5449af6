/*
 * Holds one start/end time range in minutes, kept either fully valid or marked unused with -1 on
 * both bounds. The range is filled through setTime, from JSON through jsonDecode, or from an
 * Android Parcel, and is compared field by field with isDifferent.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Une plage de brumisation: minutes depuis minuit (0..1439), -1/-1 pour une plage inutilisée. */
public class IrrigationStartEnd implements Parcelable {

    private int mFromTime;
    private int mUptoTime;

    // Clés JSON
    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";

    public IrrigationStartEnd() {
        mFromTime = -1;
        mUptoTime = -1;
    }

    /** Une borne hors de 0..1439 (valeur brute d'une trame) rend la plage inutilisée. */
    public void setTime(int fromTime, int uptoTime) {
        // Both bounds are reset together when either is out of range: setTime(480, 540) keeps
        // both, but setTime(480, -5) stores -1/-1. A start later than the end is kept as given.
        if ((fromTime < 0) || (fromTime >= CtesWFBL.REL_TIME_MAXONEDAY) ||
                (uptoTime < 0) || (uptoTime >= CtesWFBL.REL_TIME_MAXONEDAY)) {
            mFromTime = -1;
            mUptoTime = -1;
        } else {
            mFromTime = fromTime;
            mUptoTime = uptoTime;
        }
    }

    public int getFromTime() { return mFromTime; }

    public int getUptoTime() { return mUptoTime; }

    boolean isDifferent(IrrigationStartEnd toCmp) {
        return toCmp.mFromTime != mFromTime || toCmp.mUptoTime != mUptoTime;
    }

    JSONObject jsonEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(JSON_CTES_FROMTIME, mFromTime);
            jo.put(JSON_CTES_UPTOTIME, mUptoTime);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
        return jo;
    }

    void jsonDecode(JSONObject jo) {
        // An absent key reads as -1, so a missing bound makes the whole range unused instead of
        // keeping the current one.
        setTime(jo.optInt(JSON_CTES_FROMTIME, -1), jo.optInt(JSON_CTES_UPTOTIME, -1));
    }

    public static final Parcelable.Creator<IrrigationStartEnd> CREATOR = new Parcelable.Creator<IrrigationStartEnd>() {
        public IrrigationStartEnd createFromParcel(Parcel in) {
            return new IrrigationStartEnd(in);
        }

        public IrrigationStartEnd[] newArray(int size) {
            return new IrrigationStartEnd[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mFromTime);
        out.writeInt(mUptoTime);
    }

    /**
     * Reads the two ints in the order writeToParcel wrote them; the values are taken as written,
     * without going through setTime.
     */
    private IrrigationStartEnd(Parcel in) {
        mFromTime = in.readInt();
        mUptoTime = in.readInt();
    }
}
