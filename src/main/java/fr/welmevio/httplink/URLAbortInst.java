package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Abandon de l'installation (CtesWFBL.URL_ABORTINST): la lecture dit au module en mode installation
 * que l'installation n'aura pas lieu.
 */
public class URLAbortInst extends RequeteHTTP {

    public URLAbortInst(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_ABORTINST, CtesHTTPWF.CHEMIN_ABORTINST);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        return envoie(distant, serverBaseUrl, topic, null);
    }

    @Override
    protected void appliqueReponse(JSONObject rep) {
    }
}
