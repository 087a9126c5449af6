package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Installation d'un module en mode installation (CtesWFBL.URL_INSTALLATION): l'écriture lui donne
 * le réseau Wi-Fi à rejoindre (String[] {ssid, mot de passe}); il quitte alors son point d'accès.
 */
public class URLInstallation extends RequeteHTTP {

    public URLInstallation(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_INSTALLATION, CtesHTTPWF.CHEMIN_INSTALLATION);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, String[] payload) {
        try {
            return envoie(distant, serverBaseUrl, topic, new JSONObject().put(CtesHTTPWF.JSON_SSID, payload[0])
                    .put(CtesHTTPWF.JSON_PASSWORD, payload[1]));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) {
    }
}
