/*
 * Holds one relay line: a name, a random-mode flag, a fixed set of time slots, a server id, and
 * the update and sent timestamps. The content (name, random flag, slots) goes through a single
 * pair of private helpers that take the JSON keys as parameters. As a result, the local and server
 * formats differ only in their keys and in where the content sits: at the top level locally, and
 * inside a programCharacteristics object for the server. The id and timestamps sit at the top
 * level in both formats, while the Parcel carries every field.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Une ligne de relais: son nom, CtesWFBL.REL_MAX_SLOTS créneaux et le mode aléatoire. */
public class RelayLine implements Parcelable {

    public RelaySlot[] mSlots = new RelaySlot[CtesWFBL.REL_MAX_SLOTS];
    private String mName;
    private boolean mRandom;
    private String mId;
    private String mUpdatedAt;
    private String mSentAt;

    // Clés JSON (enregistrement local)
    private static final String JSON_CTES_NAME = "LineName";
    private static final String JSON_CTES_RANDOM = "Random";
    private static final String JSON_CTES_SLOTS = "Slots";
    private static final String JSON_CTES_FROM = "From";
    private static final String JSON_CTES_UPTO = "Upto";
    private static final String JSON_CTES_DAYS = "Days";
    /**
     * The id and timestamp keys are shared by the local object and the server entry.
     */
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";

    // Clés JSON (serveur)
    private static final String JSON_CTES_WEB_CHARAC = "programCharacteristics";
    private static final String JSON_CTES_WEB_TYPE = "programType";
    private static final String JSON_CTES_WEB_NAME = "name";
    private static final String JSON_CTES_WEB_RANDOM = "random";
    private static final String JSON_CTES_WEB_SLOTS = "slots";
    private static final String JSON_CTES_WEB_FROM = "from";
    private static final String JSON_CTES_WEB_UPTO = "upto";
    private static final String JSON_CTES_WEB_DAYS = "days";

    public RelayLine() {
        for (int i = 0; i < mSlots.length; i++)
            mSlots[i] = new RelaySlot();
        // The id and timestamps start empty here because doReset does not touch them.
        mId = "";
        mUpdatedAt = "";
        mSentAt = "";
        doReset();
    }

    /** Remet le nom, les créneaux et le mode aléatoire à zéro. */
    public void doReset() {
        // Clears each slot in place, keeping the slot objects.
        for (RelaySlot slot : mSlots) slot.doReset();
        mName = "";
        mRandom = false;
    }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public boolean isRandom() { return mRandom; }

    public void setRandom(boolean random) { mRandom = random; }

    public String getId() { return mId; }

    public void setId(String id) { mId = id; }

    public String getUpdatedAt() { return mUpdatedAt; }

    public void setUpdatedAt(String updatedAt) { mUpdatedAt = updatedAt; }

    public String getSentAt() { return mSentAt; }

    public void setSentAt(String sentAt) { mSentAt = sentAt; }

    /** Recopie le contenu et les horodatages dans les créneaux de dst; son id est gardé. */
    public void copyFieldsTo(RelayLine dst) {
        // Slots are copied into dst's existing objects, index for index.
        for (int i = 0; i < mSlots.length; i++) mSlots[i].copyFieldsTo(dst.mSlots[i]);
        dst.mName = mName;
        dst.mRandom = mRandom;
        dst.mUpdatedAt = mUpdatedAt;
        dst.mSentAt = mSentAt;
    }

    /** Compare le contenu, pas l'id ni les horodatages. */
    public boolean isDifferent(RelayLine toCmp) {
        if (!toCmp.mName.equals(mName) || toCmp.mRandom != mRandom) return true;
        for (int i = 0; i < mSlots.length; i++)
            if (mSlots[i].isDifferent(toCmp.mSlots[i])) return true;
        return false;
    }

    // Contenu commun aux deux formats JSON
    private void encodeContenu(JSONObject jo, String kName, String kRandom, String kSlots,
                               String kFrom, String kUpto, String kDays) throws JSONException {
        jo.put(kName, mName);
        jo.put(kRandom, mRandom);
        JSONArray ja = new JSONArray();
        // Single-cell arrays receive the slot's start and end from getTime and are reused for
        // every slot.
        int[] from = new int[1];
        int[] upto = new int[1];
        for (RelaySlot slot : mSlots) {
            slot.getTime(from, upto);
            JSONObject js = new JSONObject();
            js.put(kFrom, from[0]);
            js.put(kUpto, upto[0]);
            js.put(kDays, slot.getDays());
            ja.put(js);
        }
        jo.put(kSlots, ja);
    }

    private void decodeContenu(JSONObject jo, String kName, String kRandom, String kSlots,
                               String kFrom, String kUpto, String kDays) {
        mName = jo.optString(kName, mName);
        mRandom = jo.optBoolean(kRandom, mRandom);
        JSONArray ja = jo.optJSONArray(kSlots);
        // Slots past the array's end keep their values, and extra entries are ignored. Within an
        // entry, an absent From or Upto becomes CtesWFBL.REL_TIME_UNUSED and absent days become 0,
        // so a partial entry clears the missing parts instead of keeping them.
        for (int i = 0; ja != null && i < ja.length() && i < mSlots.length; i++) {
            JSONObject js = ja.optJSONObject(i);
            mSlots[i].setTime(js.optInt(kFrom, CtesWFBL.REL_TIME_UNUSED), js.optInt(kUpto, CtesWFBL.REL_TIME_UNUSED));
            mSlots[i].setDays(js.optInt(kDays, 0));
        }
    }

    JSONObject jsonEncode() {
        JSONObject jo = new JSONObject();
        try {
            encodeContenu(jo, JSON_CTES_NAME, JSON_CTES_RANDOM, JSON_CTES_SLOTS, JSON_CTES_FROM, JSON_CTES_UPTO, JSON_CTES_DAYS);
            // The id and timestamps are written beside the content, at the same level.
            jo.put(JSON_CTES_WEB_ID, mId);
            jo.put(JSON_CTES_UPDATED_AT, mUpdatedAt);
            jo.put(JSON_CTES_SENT_AT, mSentAt);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
        return jo;
    }

    void jsonDecode(JSONObject jo) {
        decodeContenu(jo, JSON_CTES_NAME, JSON_CTES_RANDOM, JSON_CTES_SLOTS, JSON_CTES_FROM, JSON_CTES_UPTO, JSON_CTES_DAYS);
        mId = jo.optString(JSON_CTES_WEB_ID, mId);
        mUpdatedAt = jo.optString(JSON_CTES_UPDATED_AT, mUpdatedAt);
        mSentAt = jo.optString(JSON_CTES_SENT_AT, mSentAt);
    }

    /** Remplit jo avec la ligne au format du serveur (programType 2 = relais). */
    public void jsonIJCEncode(JSONObject jo) {
        try {
            JSONObject charac = new JSONObject();
            // The programme type goes first into the nested object, and the content then fills it
            // under the server's lower-case keys.
            charac.put(JSON_CTES_WEB_TYPE, CtesWFBL.PRG_ECL);
            encodeContenu(charac, JSON_CTES_WEB_NAME, JSON_CTES_WEB_RANDOM, JSON_CTES_WEB_SLOTS,
                    JSON_CTES_WEB_FROM, JSON_CTES_WEB_UPTO, JSON_CTES_WEB_DAYS);
            jo.put(JSON_CTES_WEB_ID, mId);
            jo.put(JSON_CTES_UPDATED_AT, mUpdatedAt);
            jo.put(JSON_CTES_SENT_AT, mSentAt);
            jo.put(JSON_CTES_WEB_CHARAC, charac);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Lit une entrée du serveur entière (id, horodatages et programCharacteristics). */
    public void jsonIJCDecode(JSONObject jo) {
        mId = jo.optString(JSON_CTES_WEB_ID, mId);
        // These two reads have no fallback, so an absent timestamp becomes an empty string instead
        // of keeping the current one, unlike the id just above.
        mUpdatedAt = jo.optString(JSON_CTES_UPDATED_AT);
        mSentAt = jo.optString(JSON_CTES_SENT_AT);
        JSONObject charac = jo.optJSONObject(JSON_CTES_WEB_CHARAC);
        // Without a programCharacteristics object, the name, random flag and slots are left as
        // they are.
        if (charac != null)
            decodeContenu(charac, JSON_CTES_WEB_NAME, JSON_CTES_WEB_RANDOM, JSON_CTES_WEB_SLOTS,
                    JSON_CTES_WEB_FROM, JSON_CTES_WEB_UPTO, JSON_CTES_WEB_DAYS);
    }

    public static final Parcelable.Creator<RelayLine> CREATOR = new Parcelable.Creator<RelayLine>() {
        public RelayLine createFromParcel(Parcel in) {
            return new RelayLine(in);
        }

        public RelayLine[] newArray(int size) {
            return new RelayLine[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // L'ordre d'écriture doit suivre celui du constructeur privé.
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        // The flag goes as a byte, 1 or 0, and each slot follows as three ints: start, end and
        // days.
        out.writeByte((byte) (mRandom ? 1 : 0));
        int[] from = new int[1];
        int[] upto = new int[1];
        for (RelaySlot slot : mSlots) {
            slot.getTime(from, upto);
            out.writeInt(from[0]);
            out.writeInt(upto[0]);
            out.writeInt(slot.getDays());
        }
        out.writeString(mId);
        out.writeString(mUpdatedAt);
        out.writeString(mSentAt);
    }

    private RelayLine(Parcel in) {
        mName = in.readString();
        mRandom = in.readByte() != 0;
        // The slot array from the field initializer holds no objects yet, so each slot is created
        // before its values are set. Slots are read in the same number as were written, fixed by
        // CtesWFBL.REL_MAX_SLOTS.
        for (int i = 0; i < mSlots.length; i++) {
            mSlots[i] = new RelaySlot();
            mSlots[i].setTime(in.readInt(), in.readInt());
            mSlots[i].setDays(in.readInt());
        }
        mId = in.readString();
        mUpdatedAt = in.readString();
        mSentAt = in.readString();
    }
}
