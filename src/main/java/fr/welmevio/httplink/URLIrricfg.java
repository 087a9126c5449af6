/*
 * Reads or writes the irrigation programming: station names, programming type and programs.
 * ecriture builds the JSON body from the given IrrigationData, or otherwise from the link's
 * mIDToUse. appliqueReponse writes the reply into the captured mID, so a read or write must come
 * before it. The station and program arrays in the reply are clipped to the lengths of the local
 * arrays.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;

/**
 * Programmation d'arrosage (CtesWFBL.URL_IRRICFG): noms des stations, type de programmation et
 * programmes utilisés. L'écriture envoie l'IrrigationData donnée (celle du produit sinon); la
 * réponse, la programmation que le module garde, remplit celle du produit.
 */
public class URLIrricfg extends RequeteHTTP {
    private IrrigationData mID;

    public URLIrricfg(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_IRRICFG, CtesHTTPWF.CHEMIN_IRRICFG);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mID = mLink.mIDToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mID = mLink.mIDToUse;
        // Any payload that is not an IrrigationData, null included, falls back to the product's
        // data, so ecriture with null resends the current programming.
        IrrigationData aEcrire = (payload instanceof IrrigationData) ? (IrrigationData) payload : mID;
        JSONObject corps = new JSONObject();
        try {
            JSONArray stations = new JSONArray();
            for (int i = 0; i < aEcrire.mStations.length; i++) {
                stations.put(aEcrire.mStations[i].getName());
            }
            corps.put(CtesHTTPWF.JSON_STATIONS, stations);
            corps.put(CtesHTTPWF.JSON_PROGRAMMATIONTYPE, aEcrire.mProgrammationType);
            JSONArray programmes = new JSONArray();
            // Only the first numberOfSettedWateringPrograms() entries of mPrograms are sent, in
            // array order. With 2 set programs, mPrograms[0] and mPrograms[1] go out and the rest
            // are left off.
            for (int i = 0; i < aEcrire.numberOfSettedWateringPrograms(); i++) {
                IrrigationProgram p = aEcrire.mPrograms[i];
                JSONObject jp = new JSONObject();
                jp.put(CtesHTTPWF.JSON_NAME, p.getName());
                jp.put(CtesHTTPWF.JSON_CYCLE, p.getCycle());
                jp.put(CtesHTTPWF.JSON_WEEKDAYS, p.getWeekDays());
                jp.put(CtesHTTPWF.JSON_PERIOD, p.getPeriodLength());
                jp.put(CtesHTTPWF.JSON_SYNCHRO, p.getSynchroDay());
                jp.put(CtesHTTPWF.JSON_WATERBUDGET, p.getWaterBudget());
                jp.put(CtesHTTPWF.JSON_TIS, p.getTimeInterStation());
                jp.put(CtesHTTPWF.JSON_STARTTIMES, new JSONArray(p.getStartTimes()));
                jp.put(CtesHTTPWF.JSON_DURATIONS, new JSONArray(p.getDureeStations()));
                programmes.put(jp);
            }
            corps.put(CtesHTTPWF.JSON_PROGRAMS, programmes);
        } catch (JSONException e) {
            return false;
        }
        return envoie(distant, serverBaseUrl, topic, corps);
    }

    /** Les programmes au-delà de ceux du module perdent leur nom, et ne comptent plus. */
    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        JSONArray stations = rep.getJSONArray(CtesHTTPWF.JSON_STATIONS);
        // Names are copied up to the shorter of the two arrays: extra names in the reply are
        // ignored, and stations the reply does not cover keep their name.
        for (int i = 0; i < stations.length() && i < mID.mStations.length; i++) {
            mID.mStations[i].setName(stations.getString(i));
        }
        // A missing programming type keeps the current value, while a missing stations or programs
        // array throws JSONException.
        mID.mProgrammationType = rep.optInt(CtesHTTPWF.JSON_PROGRAMMATIONTYPE, mID.mProgrammationType);
        JSONArray programmes = rep.getJSONArray(CtesHTTPWF.JSON_PROGRAMS);
        for (int i = 0; i < mID.mPrograms.length; i++) {
            IrrigationProgram p = mID.mPrograms[i];
            JSONObject jp = programmes.optJSONObject(i);
            if (jp == null) {
                p.setName("");
                continue;
            }
            // For a program present in the reply, every scalar field is required. A missing one
            // throws JSONException after the earlier programs and fields have already been
            // updated.
            p.setName(jp.getString(CtesHTTPWF.JSON_NAME));
            p.setCycle(jp.getInt(CtesHTTPWF.JSON_CYCLE));
            p.setWeekDays(jp.getInt(CtesHTTPWF.JSON_WEEKDAYS));
            p.setPeriodLength(jp.getInt(CtesHTTPWF.JSON_PERIOD));
            p.setSynchroDay(jp.getInt(CtesHTTPWF.JSON_SYNCHRO));
            p.setWaterBudget(jp.getInt(CtesHTTPWF.JSON_WATERBUDGET));
            p.setTimeInterStation(jp.getInt(CtesHTTPWF.JSON_TIS));
            JSONArray debuts = jp.getJSONArray(CtesHTTPWF.JSON_STARTTIMES);
            // Both loops stop at the shorter length. With 6 start times received and 4 slots
            // locally, only the first 4 are set; with 2 received, slots 2 and 3 keep their old
            // values.
            for (int d = 0; d < debuts.length() && d < p.getStartTimes().length; d++) {
                p.setStartTimeAtIndex(d, debuts.getInt(d));
            }
            JSONArray durees = jp.getJSONArray(CtesHTTPWF.JSON_DURATIONS);
            for (int s = 0; s < durees.length() && s < p.getDureeStations().length; s++) {
                p.setDureeStation(s, durees.getInt(s));
            }
        }
    }
}
