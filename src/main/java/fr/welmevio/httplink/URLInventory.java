package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.MBTableauAssociation;

/**
 * Table d'association d'un WF-MB (CtesWFBL.URL_INVENTORY): ses CtesWFBL.MB_MAX_WFXIP emplacements
 * de WF-IP. L'écriture envoie la table donnée (celle du produit sinon): numéro de série et nom de
 * chaque emplacement, "" pour le libérer. La réponse, la table que le module garde, remplit celle
 * du produit.
 */
public class URLInventory extends RequeteHTTP {
    private MBTableauAssociation mMBTA;

    public URLInventory(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_INVENTORY, CtesHTTPWF.CHEMIN_INVENTORY);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mMBTA = mLink.mMBTAToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mMBTA = mLink.mMBTAToUse;
        MBTableauAssociation aEcrire = (payload instanceof MBTableauAssociation) ? (MBTableauAssociation) payload : mMBTA;
        JSONArray emplacements = new JSONArray();
        try {
            for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++) {
                emplacements.put(new JSONObject().put(CtesHTTPWF.JSON_SN, aEcrire.getSN(i))
                        .put(CtesHTTPWF.JSON_NAME, aEcrire.getNom(i)));
            }
            return envoie(distant, serverBaseUrl, topic, new JSONObject().put(CtesHTTPWF.JSON_DEVICES, emplacements));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        JSONArray emplacements = rep.getJSONArray(CtesHTTPWF.JSON_DEVICES);
        for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++) {
            JSONObject e = emplacements.optJSONObject(i);
            mMBTA.setSN(i, e == null ? "" : e.getString(CtesHTTPWF.JSON_SN));
            mMBTA.setNom(i, e == null ? "" : e.getString(CtesHTTPWF.JSON_NAME));
            mMBTA.setNbOut(i, e == null ? 0 : e.getInt(CtesHTTPWF.JSON_NBOUT));
        }
    }
}
