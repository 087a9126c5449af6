/*
 * Holds a relay module's programme as a fixed array of lines plus a flag marking lines just
 * created on the server. It copies and compares the programme line by line and decides from the
 * lines' timestamps whether the programme has been sent. It encodes the lines to the local JSON
 * object or to the server's programs array, with each line handling its own format.
 */
package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Programmation d'un module relais: CtesWFBL.REL_MAX_LIGNES lignes. */
public class RelayData {

    public RelayLine[] mLines = new RelayLine[CtesWFBL.REL_MAX_LIGNES];
    private boolean mJustCreated;               // Lignes tout juste créées sur le serveur

    // Clés JSON (objet produit)
    private static final String JSON_CTES_LINES = "RelayLines";
    private static final String JSON_CTES_JUSTCREATED = "RelayJustCreated";

    // Clés JSON (module du serveur)
    private static final String JSON_CTES_WEB_PROGRAMS = "programs";

    public RelayData() {
        for (int i = 0; i < mLines.length; i++)
            mLines[i] = new RelayLine();
    }

    public boolean isJustCreated() { return mJustCreated; }

    public void setJustCreated(boolean justCreated) { mJustCreated = justCreated; }

    /** Recopie les lignes dans les lignes existantes de dst. */
    public void copyFieldsTo(RelayData dst) {
        // Lines are copied into dst's existing objects, index for index; the just-created flag is
        // not copied.
        for (int i = 0; i < mLines.length; i++)
            mLines[i].copyFieldsTo(dst.mLines[i]);
    }

    public boolean isProgramDifferent(RelayData toCmp) {
        for (int i = 0; i < mLines.length; i++)
            if (mLines[i].isDifferent(toCmp.mLines[i])) return true;
        return false;
    }

    /** Même règle que GeneralData.hasBeenSent, sur les horodatages les plus récents des lignes. */
    public boolean hasBeenSent() {
        // Takes the latest sent time and the latest update time across all lines. Example: sent
        // times 100 and 200 with update times 150 and 120 give 200 >= 150, so the result is true.
        // If every sent time converts to 0, the result is false.
        long sentAt = 0, updatedAt = 0;
        for (RelayLine line : mLines) {
            sentAt = Math.max(sentAt, WFBLUtils.getDateMillis(line.getSentAt()));
            updatedAt = Math.max(updatedAt, WFBLUtils.getDateMillis(line.getUpdatedAt()));
        }
        return sentAt != 0 && sentAt >= updatedAt;
    }

    public void jsonEncode(JSONObject jo) {
        try {
            JSONArray ja = new JSONArray();
            for (RelayLine line : mLines) ja.put(line.jsonEncode());
            jo.put(JSON_CTES_LINES, ja);
            jo.put(JSON_CTES_JUSTCREATED, mJustCreated);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Une clé absente laisse la valeur courante. */
    public void jsonDecode(JSONObject jo) {
        JSONArray ja = jo.optJSONArray(JSON_CTES_LINES);
        // Only the first min(array length, line count) lines are updated; extra entries are
        // ignored, and lines with no entry stay unchanged.
        for (int i = 0; ja != null && i < ja.length() && i < mLines.length; i++)
            mLines[i].jsonDecode(ja.optJSONObject(i));
        mJustCreated = jo.optBoolean(JSON_CTES_JUSTCREATED, mJustCreated);
    }

    public void jsonIJCEncode(JSONObject jo) {
        try {
            JSONArray ja = new JSONArray();
            for (RelayLine line : mLines) {
                JSONObject jl = new JSONObject();
                line.jsonIJCEncode(jl);
                ja.put(jl);
            }
            jo.put(JSON_CTES_WEB_PROGRAMS, ja);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    public void jsonIJCDecode(JSONObject jo) {
        JSONArray ja = jo.optJSONArray(JSON_CTES_WEB_PROGRAMS);
        // Reads lines under the same bound as jsonDecode, but touches only the lines and leaves
        // the just-created flag as it is.
        for (int i = 0; ja != null && i < ja.length() && i < mLines.length; i++)
            mLines[i].jsonIJCDecode(ja.optJSONObject(i));
    }
}
