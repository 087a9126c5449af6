package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayStatusData;

/**
 * Etat des lignes d'un module relais (CtesWFBL.URL_RELAYSTATE): état, origine, temps restant et
 * durée de marche forcée de chaque ligne. L'écriture envoie l'état et la durée de marche forcée
 * des lignes de la RelayStatusData donnée (celle du produit sinon).
 */
public class URLRelayState extends RequeteHTTP {
    private RelayStatusData mRSD;

    public URLRelayState(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_RELAYSTATE, CtesHTTPWF.CHEMIN_RELAYSTATE);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mRSD = mLink.mRSDToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mRSD = mLink.mRSDToUse;
        RelayStatusData aEcrire = (payload instanceof RelayStatusData) ? (RelayStatusData) payload : mRSD;
        JSONArray lignes = new JSONArray();
        try {
            for (int l = 0; l < CtesWFBL.REL_MAX_LIGNES; l++) {
                lignes.put(new JSONObject().put(CtesHTTPWF.JSON_STATE, aEcrire.getState(l))
                        .put(CtesHTTPWF.JSON_ONTIME, aEcrire.getONTime(l)));
            }
            return envoie(distant, serverBaseUrl, topic, new JSONObject().put(CtesHTTPWF.JSON_LINES, lignes));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        appliqueEtat(rep, mRSD);
    }

    /** L'état lu, aussi réponse de URLRelayControl. */
    static void appliqueEtat(JSONObject rep, RelayStatusData rsd) throws JSONException {
        JSONArray lignes = rep.getJSONArray(CtesHTTPWF.JSON_LINES);
        for (int l = 0; l < lignes.length() && l < CtesWFBL.REL_MAX_LIGNES; l++) {
            JSONObject jl = lignes.getJSONObject(l);
            rsd.setState(l, jl.getInt(CtesHTTPWF.JSON_STATE), jl.getInt(CtesHTTPWF.JSON_ORIGIN),
                    jl.getInt(CtesHTTPWF.JSON_TIMELEFT));
            rsd.setONTime(l, jl.getInt(CtesHTTPWF.JSON_ONTIME));
        }
    }
}
