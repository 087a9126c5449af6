package fr.welmevio.wfblbases;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Programmation d'arrosage d'un module: 12 programmes quel que soit le nombre de stations, les
 * stations, et les réglages globaux (tempo vanne maîtresse, type de programmation, water budget
 * mensuel, jour sans arrosage).
 *
 * Modèle "EU" des anciens modules: une station appartient à au plus un programme, avec une seule
 * durée, rangée dans la durée de cette station de ce programme.
 */
public class IrrigationData {

    /** Réponse de getEUProgramIndexForStationAtIndex pour une station sans programme. */
    private static final int EU_AUCUN_PROGRAMME = 0xFF;

    public IrrigationProgram[] mPrograms = new IrrigationProgram[CtesWFBL.IRRI_MAX_PGMES_NG];
    public IrrigationStation[] mStations;
    public int mTempoMasterValve;
    public int mProgrammationType;              // 0x01: programmes nommés ajoutés au-delà des 3 premiers
    public int[] mMonthWB = new int[12];        // Water budget de chaque mois, en %
    public int mCalendarDayOffDay;
    public int mCalendarDayOffMonth;
    private boolean mJustCreated;               // Programmes tout juste créés sur le serveur

    // Clés JSON (objet produit)
    private static final String JSON_CTES_PROGRAMS = "IrriPrograms";
    private static final String JSON_CTES_STATIONS = "IrriStations";
    private static final String JSON_CTES_TMV = "IrriTempoMasterValve";
    private static final String JSON_CTES_PROGRAMMATIONTYPE = "IrriProgrammationType";
    private static final String JSON_CTES_MONTHWB = "IrriMonthWB";
    private static final String JSON_CTES_DAYOFFDAY = "IrriCalendarDayOffDay";
    private static final String JSON_CTES_DAYOFFMONTH = "IrriCalendarDayOffMonth";
    private static final String JSON_CTES_JUSTCREATED = "IrriJustCreated";

    // Clés JSON (module du serveur)
    private static final String JSON_CTES_WEB_STATIONSNAME = "stationsName";
    private static final String JSON_CTES_WEB_PROGRAMS = "programs";

    public IrrigationData(int nbStations) {
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new IrrigationProgram();
        mStations = new IrrigationStation[nbStations];
        for (int i = 0; i < mStations.length; i++)
            mStations[i] = new IrrigationStation();
        Arrays.fill(mMonthWB, 100);
    }

    public boolean isJustCreated() { return mJustCreated; }

    public void setJustCreated(boolean justCreated) { mJustCreated = justCreated; }

    /**
     * Met la station dans le programme avec cette durée (secondes) et la retire des autres. Un
     * index de programme hors des programmes (0xFF, ou -1 lu d'une trame) la laisse sans programme.
     */
    public void setEUProgramForStationAtIndex(int station, int duree, int program) {
        for (int p = 0; p < mPrograms.length; p++)
            mPrograms[p].setDureeStation(station, (p == program) ? duree : 0);
    }

    /** Le programme de la station, ou 0xFF si elle n'est dans aucun. */
    public int getEUProgramIndexForStationAtIndex(int station) {
        for (int p = 0; p < mPrograms.length; p++)
            if (mPrograms[p].getDureeStations()[station] > 0) return p;
        return EU_AUCUN_PROGRAMME;
    }

    /** La durée (secondes) de la station dans son programme, 0 si elle n'est dans aucun. */
    public int getEUWateringDurationForStationAtIndex(int station) {
        int p = getEUProgramIndexForStationAtIndex(station);
        return (p == EU_AUCUN_PROGRAMME) ? 0 : mPrograms[p].getDureeStations()[station];
    }

    /** Passage au modèle EU: chaque station ne garde que son premier programme. */
    public void convertStationsToEUIIrri() {
        for (int s = 0; s < mPrograms[0].getDureeStations().length; s++)
            setEUProgramForStationAtIndex(s, getEUWateringDurationForStationAtIndex(s),
                    getEUProgramIndexForStationAtIndex(s));
    }

    /** Les 3 programmes fixes, puis les programmes nommés qui les suivent sans interruption. */
    public int numberOfSettedWateringPrograms() {
        int nb = CtesWFBL.IRRI_MAX_PGMES;
        while (nb < mPrograms.length && !mPrograms[nb].getName().isEmpty()) nb++;
        return nb;
    }

    /** Vrai quand l'envoi le plus récent des programmes utilisés n'est pas antérieur à leur dernière modification. */
    public boolean hasBeenSent() {
        long sentAt = 0, updatedAt = 0;
        for (int i = 0; i < numberOfSettedWateringPrograms(); i++) {
            sentAt = Math.max(sentAt, WFBLUtils.getDateMillis(mPrograms[i].getSentAt()));
            updatedAt = Math.max(updatedAt, WFBLUtils.getDateMillis(mPrograms[i].getUpdatedAt()));
        }
        return sentAt != 0 && sentAt >= updatedAt;
    }

    /** Recopie tout dans les objets existants de dst. */
    public void copyFieldsTo(IrrigationData dst) {
        copyFieldsWithoutStationsNameTo(dst);
        copyStationsNameTo(dst);
    }

    /** Recopie tout dans les objets existants de dst, sauf les noms de ses stations. */
    public void copyFieldsWithoutStationsNameTo(IrrigationData dst) {
        for (int i = 0; i < mPrograms.length && i < dst.mPrograms.length; i++)
            mPrograms[i].copyFieldsToProgram(dst.mPrograms[i]);
        for (int i = 0; i < mStations.length && i < dst.mStations.length; i++) {
            String nom = dst.mStations[i].getName();
            mStations[i].copyFieldsToValve(dst.mStations[i]);
            dst.mStations[i].setName(nom);
        }
        dst.mTempoMasterValve = mTempoMasterValve;
        dst.mProgrammationType = mProgrammationType;
        System.arraycopy(mMonthWB, 0, dst.mMonthWB, 0, Math.min(mMonthWB.length, dst.mMonthWB.length));
        dst.mCalendarDayOffDay = mCalendarDayOffDay;
        dst.mCalendarDayOffMonth = mCalendarDayOffMonth;
    }

    public void copyStationsNameTo(IrrigationData dst) {
        for (int i = 0; i < mStations.length && i < dst.mStations.length; i++)
            dst.mStations[i].setName(mStations[i].getName());
    }

    public boolean areStationsNameDifferent(IrrigationData toCmp) {
        for (int i = 0; i < mStations.length && i < toCmp.mStations.length; i++)
            if (!mStations[i].getName().equals(toCmp.mStations[i].getName())) return true;
        return false;
    }

    public boolean isProgramDifferent(IrrigationData toCmp) {
        for (int i = 0; i < mPrograms.length && i < toCmp.mPrograms.length; i++)
            if (mPrograms[i].isDifferent(toCmp.mPrograms[i])) return true;
        return false;
    }

    /** Programmes, réglages des stations et réglages globaux; les noms des stations sont exclus. */
    public boolean isProgrammingDifferent(IrrigationData toCmp) {
        if (isProgramDifferent(toCmp)
                || mTempoMasterValve != toCmp.mTempoMasterValve
                || mProgrammationType != toCmp.mProgrammationType
                || !Arrays.equals(mMonthWB, toCmp.mMonthWB)
                || mCalendarDayOffDay != toCmp.mCalendarDayOffDay
                || mCalendarDayOffMonth != toCmp.mCalendarDayOffMonth)
            return true;
        for (int i = 0; i < mStations.length && i < toCmp.mStations.length; i++)
            if (mStations[i].isSettingDifferent(toCmp.mStations[i])) return true;
        return false;
    }

    public void jsonEncode(JSONObject jo) {
        try {
            JSONArray jp = new JSONArray();
            for (IrrigationProgram program : mPrograms) jp.put(program.jsonEncode());
            jo.put(JSON_CTES_PROGRAMS, jp);
            JSONArray js = new JSONArray();
            for (IrrigationStation station : mStations) js.put(station.jsonEncode());
            jo.put(JSON_CTES_STATIONS, js);
            jo.put(JSON_CTES_TMV, mTempoMasterValve);
            jo.put(JSON_CTES_PROGRAMMATIONTYPE, mProgrammationType);
            jo.put(JSON_CTES_MONTHWB, new JSONArray(mMonthWB));
            jo.put(JSON_CTES_DAYOFFDAY, mCalendarDayOffDay);
            jo.put(JSON_CTES_DAYOFFMONTH, mCalendarDayOffMonth);
            jo.put(JSON_CTES_JUSTCREATED, mJustCreated);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Une clé absente laisse la valeur courante; les entrées en trop sont ignorées. */
    public void jsonDecode(JSONObject jo) {
        JSONArray jp = jo.optJSONArray(JSON_CTES_PROGRAMS);
        for (int i = 0; jp != null && i < jp.length() && i < mPrograms.length; i++)
            mPrograms[i].jsonDecode(jp.optJSONObject(i));
        JSONArray js = jo.optJSONArray(JSON_CTES_STATIONS);
        for (int i = 0; js != null && i < js.length() && i < mStations.length; i++)
            mStations[i].jsonDecode(js.optJSONObject(i));
        mTempoMasterValve = jo.optInt(JSON_CTES_TMV, mTempoMasterValve);
        mProgrammationType = jo.optInt(JSON_CTES_PROGRAMMATIONTYPE, mProgrammationType);
        JSONArray jm = jo.optJSONArray(JSON_CTES_MONTHWB);
        for (int i = 0; jm != null && i < jm.length() && i < mMonthWB.length; i++)
            mMonthWB[i] = jm.optInt(i, mMonthWB[i]);
        mCalendarDayOffDay = jo.optInt(JSON_CTES_DAYOFFDAY, mCalendarDayOffDay);
        mCalendarDayOffMonth = jo.optInt(JSON_CTES_DAYOFFMONTH, mCalendarDayOffMonth);
        mJustCreated = jo.optBoolean(JSON_CTES_JUSTCREATED, mJustCreated);
    }

    /** Les noms des stations et les programmes utilisés, au format du serveur. */
    public void jsonIJCEncode(JSONObject jo) {
        try {
            JSONArray js = new JSONArray();
            for (IrrigationStation station : mStations) js.put(station.getName());
            jo.put(JSON_CTES_WEB_STATIONSNAME, js);
            JSONArray jp = new JSONArray();
            for (int i = 0; i < numberOfSettedWateringPrograms(); i++) jp.put(mPrograms[i].jsonIJCEncode());
            jo.put(JSON_CTES_WEB_PROGRAMS, jp);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    public void jsonIJCDecode(JSONObject jo) {
        JSONArray js = jo.optJSONArray(JSON_CTES_WEB_STATIONSNAME);
        for (int i = 0; js != null && i < js.length() && i < mStations.length; i++)
            mStations[i].setName(js.optString(i, mStations[i].getName()));
        JSONArray jp = jo.optJSONArray(JSON_CTES_WEB_PROGRAMS);
        for (int i = 0; jp != null && i < jp.length() && i < mPrograms.length; i++)
            mPrograms[i].jsonIJCDecode(jp.optJSONObject(i));
    }
}
