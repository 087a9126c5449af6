/*
 * Holds one watering program and converts it to three forms: a flat local JSON object, the server
 * object, and an Android Parcel. The server object nests the content under programCharacteristics
 * next to the id and timestamps. Both JSON forms share encodeContenu and decodeContenu, which take
 * the key names as parameters. A field added to one form therefore belongs in both helpers and in
 * writeToParcel and the Parcel constructor, in the same order. Decoding updates fields in place
 * and keeps current values for absent keys, except the server timestamps. isDifferent and
 * copyFieldsToProgram work on content, letting IrrigationData compare and copy program sets
 * without replacing objects.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un programme d'arrosage: cycle, jours (bit 0 = lundi), jusqu'à CtesWFBL.IRRI_MAX_START_TIME
 * départs (minutes, -1 = inutilisé) et une durée par station (secondes), pour 12 stations quel
 * que soit le nombre de sorties du module.
 */
public class IrrigationProgram implements Parcelable {

    /**
     * The size is fixed at 12 whatever the module's outputs, so setDureeStation with a station of
     * 12 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final int NB_DUREES_STATIONS = 12;
    /** Noms des chaînes de ressource des cycles, dans l'ordre des valeurs IRRI_PGM_CYCLE_*. */
    private static final String[] CYCLE_TITLES = { "perso", "pairs", "impairs", "impairs31", "periodique" };

    /**
     * Index into CYCLE_TITLES. When set through setCycle it stays within 0..4, which getCycleName
     * relies on.
     */
    private int mCycle;
    /**
     * Bit mask of days with bit 0 for Monday, so Monday plus Wednesday is 1 + 4 = 5. isDifferent
     * compares it only for the personalised cycle.
     */
    private int mWeekDays;
    private int mSynchroDay;
    /**
     * isDifferent compares this, together with mSynchroDay, only for the periodic cycle. It
     * defaults to 2.
     */
    private int mPeriodLength;
    private int mWaterBudget;                   // En %
    private int mTimeInterStation;
    private String mName;
    /**
     * Start times are in minutes, with -1 for an unused slot; for example, 06:30 is stored as 390.
     */
    private int[] mStartTimes = new int[CtesWFBL.IRRI_MAX_START_TIME];
    private int[] mDureeStations = new int[NB_DUREES_STATIONS];
    /**
     * Server id of the program. copyFieldsToProgram leaves the destination's id alone and
     * isDifferent ignores it.
     */
    private String mId;
    private String mUpdatedAt;
    private String mSentAt;

    // Clés JSON (enregistrement local)
    private static final String JSON_CTES_CYCLE = "Cycle";
    private static final String JSON_CTES_WEEKDAYS = "WeekDays";
    private static final String JSON_CTES_SYNCHRODAY = "SynchroDay";
    private static final String JSON_CTES_PERIODLENGTH = "PeriodLength";
    private static final String JSON_CTES_WATERBUDGET = "WaterBudget";
    private static final String JSON_CTES_TIS = "TimeInterStation";
    private static final String JSON_CTES_NAME = "ProgramName";
    private static final String JSON_CTES_ST = "StartTimes";
    private static final String JSON_CTES_DS = "DureeStations";
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";

    // Clés JSON (serveur)
    private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private static final String JSON_CTES_WEB_TYPE = "programType";
    private static final String JSON_CTES_WEB_CYCLE = "cycle";
    private static final String JSON_CTES_WEB_WEEKDAYS = "weekDays";
    private static final String JSON_CTES_WEB_SYNCHRODAY = "synchroDay";
    private static final String JSON_CTES_WEB_PERIODLENGTH = "numberOfDays";
    private static final String JSON_CTES_WEB_WATERBUDGET = "waterBudget";
    private static final String JSON_CTES_WEB_TIS = "timeBetweenStations";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_ST = "startTimes";
    private static final String JSON_CTES_WEB_DS = "stationsDuration";

    /**
     * Defaults are the personalised cycle on every day, period 2, a water budget of 100 %, and no
     * start time. Durations are 0 from the array initialisation.
     */
    public IrrigationProgram() {
        mCycle = CtesWFBL.IRRI_PGM_CYCLE_PERSONNALISE;
        mWeekDays = CtesWFBL.IRRI_ALL_JRSPERSO_DANS_BASE;
        mSynchroDay = 0;
        mPeriodLength = 2;
        mWaterBudget = 100;
        mTimeInterStation = 0;
        mName = "";
        Arrays.fill(mStartTimes, -1);
        mId = "";
        mUpdatedAt = "";
        mSentAt = "";
    }

    /**
     * Returns a new list on each call, so callers may change it without touching CYCLE_TITLES.
     */
    public ArrayList<String> getCycleTitles() {
        return new ArrayList<>(Arrays.asList(CYCLE_TITLES));
    }

    /** Le nom de la chaîne de ressource du cycle. */
    public String getCycleName() {
        // Indexes the array directly, so mCycle must be within 0..4 or this throws
        // ArrayIndexOutOfBoundsException.
        return CYCLE_TITLES[mCycle];
    }

    public int getCycle() { return mCycle; }

    /**
     * For example, setCycle(5) or setCycle(-1) leaves the previous cycle in place. decodeContenu
     * also goes through here.
     */
    public void setCycle(int cycle) {
        // Une valeur hors des cycles connus est ignorée.
        if (cycle >= 0 && cycle < CYCLE_TITLES.length) mCycle = cycle;
    }

    public int getWeekDays() { return mWeekDays; }

    public void setWeekDays(int weekDays) { mWeekDays = weekDays; }

    public int getSynchroDay() { return mSynchroDay; }

    public void setSynchroDay(int synchroDay) { mSynchroDay = synchroDay; }

    public int getPeriodLength() { return mPeriodLength; }

    public void setPeriodLength(int periodLength) { mPeriodLength = periodLength; }

    public int getWaterBudget() { return mWaterBudget; }

    public void setWaterBudget(int waterBudget) { mWaterBudget = waterBudget; }

    public int getTimeInterStation() { return mTimeInterStation; }

    public void setTimeInterStation(int time) { mTimeInterStation = time; }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    /** Le tableau lui-même: les lecteurs de trames écrivent dedans. */
    public int[] getStartTimes() { return mStartTimes; }

    /**
     * There is no range check, so the index must be below CtesWFBL.IRRI_MAX_START_TIME.
     */
    public void setStartTimeAtIndex(int index, int minutes) { mStartTimes[index] = minutes; }

    /** Le tableau lui-même (12 durées en secondes). */
    public int[] getDureeStations() { return mDureeStations; }

    public void setDureeStation(int station, int secondes) { mDureeStations[station] = secondes; }

    public String getId() { return mId; }

    public void setId(String id) { mId = id; }

    public String getUpdatedAt() { return mUpdatedAt; }

    public void setUpdatedAt(String updatedAt) { mUpdatedAt = updatedAt; }

    public String getSentAt() { return mSentAt; }

    public void setSentAt(String sentAt) { mSentAt = sentAt; }

    /** Recopie le contenu et les horodatages dans les tableaux de dstPgm; son id est gardé. */
    public void copyFieldsToProgram(IrrigationProgram dstPgm) {
        // Arrays are copied with System.arraycopy into the destination's own arrays rather than
        // shared. Arrays obtained earlier from dstPgm therefore stay live, and the two programs
        // remain independent afterwards.
        dstPgm.mCycle = mCycle;
        dstPgm.mWeekDays = mWeekDays;
        dstPgm.mSynchroDay = mSynchroDay;
        dstPgm.mPeriodLength = mPeriodLength;
        dstPgm.mWaterBudget = mWaterBudget;
        dstPgm.mTimeInterStation = mTimeInterStation;
        dstPgm.mName = mName;
        System.arraycopy(mStartTimes, 0, dstPgm.mStartTimes, 0, mStartTimes.length);
        System.arraycopy(mDureeStations, 0, dstPgm.mDureeStations, 0, mDureeStations.length);
        // Timestamps travel with the content, so the destination's send state, as read by
        // IrrigationData.hasBeenSent, follows the source.
        dstPgm.mUpdatedAt = mUpdatedAt;
        dstPgm.mSentAt = mSentAt;
    }

    /**
     * Compare le contenu, pas l'id ni les horodatages. Les jours ne comptent que pour le cycle
     * personnalisé, la période et le jour de synchronisation que pour le cycle périodique.
     */
    public boolean isDifferent(IrrigationProgram toCmp) {
        // The cycle of this object decides which fields count. Two periodic programs differing
        // only in week days are equal, and so are two personalised ones differing only in period
        // length. Names compare case-sensitively and arrays element by element.
        return toCmp.mCycle != mCycle
                || (mCycle == CtesWFBL.IRRI_PGM_CYCLE_PERSONNALISE && toCmp.mWeekDays != mWeekDays)
                || (mCycle == CtesWFBL.IRRI_PGM_CYCLE_PERIODIQUE
                        && (toCmp.mPeriodLength != mPeriodLength || toCmp.mSynchroDay != mSynchroDay))
                || toCmp.mWaterBudget != mWaterBudget
                || toCmp.mTimeInterStation != mTimeInterStation
                || !toCmp.mName.equals(mName)
                || !Arrays.equals(toCmp.mStartTimes, mStartTimes)
                || !Arrays.equals(toCmp.mDureeStations, mDureeStations);
    }

    // Contenu commun aux deux formats JSON
    private void encodeContenu(JSONObject jo, String kCycle, String kWeekDays, String kSynchroDay,
                               String kPeriodLength, String kWaterBudget, String kTis, String kName,
                               String kStartTimes, String kDurees) throws JSONException {
        // Every field is written whatever the cycle, and each array becomes a JSONArray of the
        // same length.
        jo.put(kCycle, mCycle);
        jo.put(kWeekDays, mWeekDays);
        jo.put(kSynchroDay, mSynchroDay);
        jo.put(kPeriodLength, mPeriodLength);
        jo.put(kWaterBudget, mWaterBudget);
        jo.put(kTis, mTimeInterStation);
        jo.put(kName, mName);
        jo.put(kStartTimes, new JSONArray(mStartTimes));
        jo.put(kDurees, new JSONArray(mDureeStations));
    }

    private void decodeContenu(JSONObject jo, String kCycle, String kWeekDays, String kSynchroDay,
                               String kPeriodLength, String kWaterBudget, String kTis, String kName,
                               String kStartTimes, String kDurees) {
        // The cycle goes through setCycle, so an unknown value in the JSON keeps the current cycle
        // and getCycleName keeps working.
        setCycle(jo.optInt(kCycle, mCycle));
        mWeekDays = jo.optInt(kWeekDays, mWeekDays);
        mSynchroDay = jo.optInt(kSynchroDay, mSynchroDay);
        mPeriodLength = jo.optInt(kPeriodLength, mPeriodLength);
        mWaterBudget = jo.optInt(kWaterBudget, mWaterBudget);
        mTimeInterStation = jo.optInt(kTis, mTimeInterStation);
        mName = jo.optString(kName, mName);
        // Arrays are filled in place, so [360, 720] sets the first two start times and leaves the
        // rest. Entries beyond the array length are ignored.
        decodeTableau(jo.optJSONArray(kStartTimes), mStartTimes);
        decodeTableau(jo.optJSONArray(kDurees), mDureeStations);
    }

    private static void decodeTableau(JSONArray ja, int[] dst) {
        // A null array changes nothing, and an element that is not a number keeps its previous
        // value.
        for (int i = 0; ja != null && i < ja.length() && i < dst.length; i++)
            dst[i] = ja.optInt(i, dst[i]);
    }

    /**
     * Package-private form used by IrrigationData.jsonEncode: a flat object holding the content,
     * id and timestamps.
     */
    JSONObject jsonEncode() {
        JSONObject jo = new JSONObject();
        try {
            encodeContenu(jo, JSON_CTES_CYCLE, JSON_CTES_WEEKDAYS, JSON_CTES_SYNCHRODAY,
                    JSON_CTES_PERIODLENGTH, JSON_CTES_WATERBUDGET, JSON_CTES_TIS, JSON_CTES_NAME,
                    JSON_CTES_ST, JSON_CTES_DS);
            // id, realyUpdatedAt and sentAt are the same keys as in the server form, so both forms
            // carry them identically.
            jo.put(JSON_CTES_WEB_ID, mId);
            jo.put(JSON_CTES_UPDATED_AT, mUpdatedAt);
            jo.put(JSON_CTES_SENT_AT, mSentAt);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
        return jo;
    }

    /** Une clé absente laisse la valeur courante. */
    void jsonDecode(JSONObject jo) {
        decodeContenu(jo, JSON_CTES_CYCLE, JSON_CTES_WEEKDAYS, JSON_CTES_SYNCHRODAY,
                JSON_CTES_PERIODLENGTH, JSON_CTES_WATERBUDGET, JSON_CTES_TIS, JSON_CTES_NAME,
                JSON_CTES_ST, JSON_CTES_DS);
        mId = jo.optString(JSON_CTES_WEB_ID, mId);
        mUpdatedAt = jo.optString(JSON_CTES_UPDATED_AT, mUpdatedAt);
        mSentAt = jo.optString(JSON_CTES_SENT_AT, mSentAt);
    }

    /** Le programme au format du serveur (programType 1 = arrosage). */
    public JSONObject jsonIJCEncode() {
        JSONObject jo = new JSONObject();
        try {
            JSONObject charac = new JSONObject();
            // programType is written only here, and jsonIJCDecode never reads it back.
            charac.put(JSON_CTES_WEB_TYPE, CtesWFBL.PRG_IRRI);
            encodeContenu(charac, JSON_CTES_WEB_CYCLE, JSON_CTES_WEB_WEEKDAYS, JSON_CTES_WEB_SYNCHRODAY,
                    JSON_CTES_WEB_PERIODLENGTH, JSON_CTES_WEB_WATERBUDGET, JSON_CTES_WEB_TIS,
                    JSON_CTES_WEB_NAME, JSON_CTES_WEB_ST, JSON_CTES_WEB_DS);
            jo.put(JSON_CTES_WEB_ID, mId);
            jo.put(JSON_CTES_UPDATED_AT, mUpdatedAt);
            jo.put(JSON_CTES_SENT_AT, mSentAt);
            // The content sits in a nested object while the id and timestamps stay at top level,
            // which is the layout jsonIJCDecode reads.
            jo.put(JSON_CTES_WEB_CHARAC, charac);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
        return jo;
    }

    /** Lit une entrée du serveur entière (id, horodatages et programCharacteristics). */
    public void jsonIJCDecode(JSONObject jo) {
        // The id keeps its value when absent, but the timestamps reset to empty strings, so the
        // program then carries only the server's send state.
        mId = jo.optString(JSON_CTES_WEB_ID, mId);
        mUpdatedAt = jo.optString(JSON_CTES_UPDATED_AT);
        mSentAt = jo.optString(JSON_CTES_SENT_AT);
        JSONObject charac = jo.optJSONObject(JSON_CTES_WEB_CHARAC);
        // Without programCharacteristics, only the id and timestamps change and the content stays
        // as it was.
        if (charac != null)
            decodeContenu(charac, JSON_CTES_WEB_CYCLE, JSON_CTES_WEB_WEEKDAYS, JSON_CTES_WEB_SYNCHRODAY,
                    JSON_CTES_WEB_PERIODLENGTH, JSON_CTES_WEB_WATERBUDGET, JSON_CTES_WEB_TIS,
                    JSON_CTES_WEB_NAME, JSON_CTES_WEB_ST, JSON_CTES_WEB_DS);
    }

    /**
     * Android calls createFromParcel to rebuild a program written by writeToParcel, and newArray
     * to create typed arrays for it.
     */
    public static final Parcelable.Creator<IrrigationProgram> CREATOR = new Parcelable.Creator<IrrigationProgram>() {
        public IrrigationProgram createFromParcel(Parcel in) {
            return new IrrigationProgram(in);
        }

        public IrrigationProgram[] newArray(int size) {
            return new IrrigationProgram[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    // L'ordre d'écriture doit suivre celui du constructeur privé.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mCycle);
        out.writeInt(mWeekDays);
        out.writeInt(mSynchroDay);
        out.writeInt(mPeriodLength);
        out.writeInt(mWaterBudget);
        out.writeInt(mTimeInterStation);
        out.writeString(mName);
        // writeIntArray writes the length before the elements, and createIntArray reads that
        // length back to size the new arrays.
        out.writeIntArray(mStartTimes);
        out.writeIntArray(mDureeStations);
        out.writeString(mId);
        out.writeString(mUpdatedAt);
        out.writeString(mSentAt);
    }

    /**
     * Every field, arrays included, comes from the stream, not from the defaults of the public
     * constructor.
     */
    private IrrigationProgram(Parcel in) {
        mCycle = in.readInt();
        mWeekDays = in.readInt();
        mSynchroDay = in.readInt();
        mPeriodLength = in.readInt();
        mWaterBudget = in.readInt();
        mTimeInterStation = in.readInt();
        mName = in.readString();
        mStartTimes = in.createIntArray();
        mDureeStations = in.createIntArray();
        mId = in.readString();
        mUpdatedAt = in.readString();
        mSentAt = in.readString();
    }
}
