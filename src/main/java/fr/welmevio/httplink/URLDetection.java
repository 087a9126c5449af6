package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.MBStatusData;

/**
 * Détection de nouveaux modules par un WF-MB (CtesWFBL.URL_DETECTION). L'écriture lance la
 * détection d'un genre (Integer CtesWFBL.MB_DETECTE_*) ou l'arrête (0); la lecture et la réponse
 * donnent la détection en cours et les modules trouvés, non encore associés.
 */
public class URLDetection extends RequeteHTTP {
    private MBStatusData mMBSD;

    public URLDetection(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_DETECTION, CtesHTTPWF.CHEMIN_DETECTION);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mMBSD = mLink.mMBSDToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mMBSD = mLink.mMBSDToUse;
        try {
            return envoie(distant, serverBaseUrl, topic,
                    new JSONObject().put(CtesHTTPWF.JSON_DETECTION, ((Number) payload).intValue()));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        mMBSD.setDetection(rep.getInt(CtesHTTPWF.JSON_DETECTION));
        JSONArray trouves = rep.getJSONArray(CtesHTTPWF.JSON_DETECTED);
        mMBSD.getDetectes().clear();
        for (int i = 0; i < trouves.length(); i++) {
            mMBSD.getDetectes().add(trouves.getString(i));
        }
    }
}
