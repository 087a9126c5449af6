/*
 * Holds one irrigation output's name and two flags: whether the output follows the sensor and
 * whether it drives the master valve. A new station is unnamed, uses the sensor and leaves the
 * master valve off. The data moves to JSON and back with jsonEncode/jsonDecode, to an Android
 * Parcel through CREATOR and writeToParcel, and into another instance with copyFieldsToValve,
 * while isSettingDifferent compares only the two flags.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** Une station (sortie) d'arrosage: son nom et l'usage du capteur et de la vanne maîtresse. */
public class IrrigationStation implements Parcelable {

    private String mName;
    private boolean mUseSensor;
    private boolean mUseMasterValve;

    // Clés JSON
    private static final String JSON_CTES_NAME = "StationName";
    private static final String JSON_CTES_USESENSOR = "UseSensor";
    private static final String JSON_CTES_USEMASTERVALVE = "UseMasterValve";

    public IrrigationStation() {
        mName = "";
        mUseSensor = true;
        mUseMasterValve = false;
    }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public boolean getUseSensor() { return mUseSensor; }

    public void setUseSensor(boolean useSensor) { mUseSensor = useSensor; }

    public boolean getUseMasterValve() { return mUseMasterValve; }

    public void setUseMasterValve(boolean useMasterValve) { mUseMasterValve = useMasterValve; }

    /**
     * Copies the name too, unlike isSettingDifferent, which ignores it.
     */
    public void copyFieldsToValve(IrrigationStation dst) {
        dst.mName = mName;
        dst.mUseSensor = mUseSensor;
        dst.mUseMasterValve = mUseMasterValve;
    }

    /** Les réglages, sans le nom. */
    boolean isSettingDifferent(IrrigationStation toCmp) {
        return toCmp.mUseSensor != mUseSensor || toCmp.mUseMasterValve != mUseMasterValve;
    }

    JSONObject jsonEncode() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(JSON_CTES_NAME, mName);
            jo.put(JSON_CTES_USESENSOR, mUseSensor);
            jo.put(JSON_CTES_USEMASTERVALVE, mUseMasterValve);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
        return jo;
    }

    void jsonDecode(JSONObject jo) {
        // Each absent key keeps the current value, so a partial object updates only the fields it
        // carries.
        mName = jo.optString(JSON_CTES_NAME, mName);
        mUseSensor = jo.optBoolean(JSON_CTES_USESENSOR, mUseSensor);
        mUseMasterValve = jo.optBoolean(JSON_CTES_USEMASTERVALVE, mUseMasterValve);
    }

    public static final Parcelable.Creator<IrrigationStation> CREATOR = new Parcelable.Creator<IrrigationStation>() {
        public IrrigationStation createFromParcel(Parcel in) {
            return new IrrigationStation(in);
        }

        public IrrigationStation[] newArray(int size) {
            return new IrrigationStation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The name and the two flags, as bytes 1 or 0, are written in the order the private
        // constructor reads them back; changing one side alone would shift every later field.
        out.writeString(mName);
        out.writeByte((byte) (mUseSensor ? 1 : 0));
        out.writeByte((byte) (mUseMasterValve ? 1 : 0));
    }

    private IrrigationStation(Parcel in) {
        mName = in.readString();
        mUseSensor = in.readByte() != 0;
        mUseMasterValve = in.readByte() != 0;
    }
}
