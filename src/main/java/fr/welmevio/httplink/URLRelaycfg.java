/*
 * Reads or writes each relay line's name, random flag and time slots. ecriture serialises the
 * given RelayData, or otherwise the link's mRDToUse, line by line and slot by slot.
 * appliqueReponse writes the reply into the captured mRD, so a read or write must come first. The
 * reply is clipped to the local numbers of lines and slots.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayLine;

/**
 * Programmation des lignes d'un module relais (CtesWFBL.URL_RELAYCFG): nom, mode aléatoire et
 * créneaux de chaque ligne. L'écriture envoie la RelayData donnée (celle du produit sinon); la
 * réponse, la programmation que le module garde, remplit celle du produit.
 */
public class URLRelaycfg extends RequeteHTTP {
    private RelayData mRD;

    public URLRelaycfg(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_RELAYCFG, CtesHTTPWF.CHEMIN_RELAYCFG);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mRD = mLink.mRDToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mRD = mLink.mRDToUse;
        RelayData aEcrire = (payload instanceof RelayData) ? (RelayData) payload : mRD;
        JSONArray lignes = new JSONArray();
        // These one-element arrays act as out parameters for getTime. They are reused for every
        // slot, and each put reads them right after the call that fills them.
        int[] de = new int[1];
        int[] a = new int[1];
        try {
            // Every local line and every slot is sent with no count limit, unlike the reply, which
            // is clipped.
            for (RelayLine ligne : aEcrire.mLines) {
                JSONArray creneaux = new JSONArray();
                for (int s = 0; s < ligne.mSlots.length; s++) {
                    ligne.mSlots[s].getTime(de, a);
                    creneaux.put(new JSONObject().put(CtesHTTPWF.JSON_FROM, de[0]).put(CtesHTTPWF.JSON_UPTO, a[0])
                            .put(CtesHTTPWF.JSON_DAYS, ligne.mSlots[s].getDays()));
                }
                lignes.put(new JSONObject().put(CtesHTTPWF.JSON_NAME, ligne.getName())
                        .put(CtesHTTPWF.JSON_RANDOM, ligne.isRandom()).put(CtesHTTPWF.JSON_SLOTS, creneaux));
            }
            return envoie(distant, serverBaseUrl, topic, new JSONObject().put(CtesHTTPWF.JSON_LINES, lignes));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        JSONArray lignes = rep.getJSONArray(CtesHTTPWF.JSON_LINES);
        // Lines and slots beyond either side's count are skipped. Local lines or slots that the
        // reply lacks keep their previous settings, and each field that is present is required.
        for (int l = 0; l < lignes.length() && l < mRD.mLines.length; l++) {
            JSONObject jl = lignes.getJSONObject(l);
            RelayLine ligne = mRD.mLines[l];
            ligne.setName(jl.getString(CtesHTTPWF.JSON_NAME));
            ligne.setRandom(jl.getBoolean(CtesHTTPWF.JSON_RANDOM));
            JSONArray creneaux = jl.getJSONArray(CtesHTTPWF.JSON_SLOTS);
            for (int s = 0; s < creneaux.length() && s < ligne.mSlots.length; s++) {
                JSONObject js = creneaux.getJSONObject(s);
                ligne.mSlots[s].setTime(js.getInt(CtesHTTPWF.JSON_FROM), js.getInt(CtesHTTPWF.JSON_UPTO));
                ligne.mSlots[s].setDays(js.getInt(CtesHTTPWF.JSON_DAYS));
            }
        }
    }
}
