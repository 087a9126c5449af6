package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Mise à jour du logiciel d'un WF-MB par le réseau (CtesWFBL.URL_OTAFU): la lecture demande au
 * module de lancer sa mise à jour; le résultat dit si elle est lancée.
 */
public class URLOtafu extends RequeteHTTP {

    public URLOtafu(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_OTAFU, CtesHTTPWF.CHEMIN_OTAFU);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        return envoie(distant, serverBaseUrl, topic, null);
    }

    @Override
    protected void appliqueReponse(JSONObject rep) {
    }
}
