/*
 * Reads the irrigation status or sends a stop setting, then applies the module's reply. lecture
 * and ecriture capture the link's IrrigationStatusData and GeneralData, and appliqueReponse passes
 * them to appliqueEtat, which URLIrriControl also uses for its own reply.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationStatusData;

/**
 * Etat d'arrosage (CtesWFBL.URL_IRRISTATE): marche / arrêt, programme en cours, durée restante,
 * station en cours, alerte capteur, niveaux radio et pile. L'écriture envoie l'arrêt voulu (Integer: 0 en marche,
 * 1..15 jours, CtesWFBL.IRRI_OFF_PERMANENT).
 */
public class URLIrriState extends RequeteHTTP {
    private IrrigationStatusData mISD;
    private GeneralData mGD;

    public URLIrriState(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_IRRISTATE, CtesHTTPWF.CHEMIN_IRRISTATE);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mISD = mLink.mISDToUse;
        mGD = mLink.mGDToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mISD = mLink.mISDToUse;
        mGD = mLink.mGDToUse;
        try {
            // Any Number is accepted and truncated to int by intValue. A non-Number payload throws
            // ClassCastException, which is not caught here.
            return envoie(distant, serverBaseUrl, topic,
                    new JSONObject().put(CtesHTTPWF.JSON_OFFSTATE, ((Number) payload).intValue()));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        appliqueEtat(rep, mISD, mGD);
    }

    /** L'état lu, aussi réponse de URLIrriControl. */
    static void appliqueEtat(JSONObject rep, IrrigationStatusData isd, GeneralData gd) throws JSONException {
        // Off state, program, remaining time and sensor alert are required: get* throws on a
        // missing key, and fields set before it stay set. The station defaults to 0, and radio
        // level and battery keep their current values when absent.
        isd.setOffState(rep.getInt(CtesHTTPWF.JSON_OFFSTATE));
        isd.setEncoursPgm(rep.getInt(CtesHTTPWF.JSON_PROGRAM));
        isd.setEncoursVoie(rep.optInt(CtesHTTPWF.JSON_STATION, 0));
        isd.setDureeRestante(rep.getInt(CtesHTTPWF.JSON_REMAINING));
        isd.setSensorAlert(rep.getBoolean(CtesHTTPWF.JSON_SENSORALERT));
        gd.setRssi(rep.optInt(CtesHTTPWF.JSON_RSSI, gd.getRssi()));
        gd.setBatterie(rep.optInt(CtesHTTPWF.JSON_BATTERY, gd.getBatterie()));
    }
}
