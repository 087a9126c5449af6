package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayStatusData;

/**
 * Commande manuelle d'une ligne de relais (CtesWFBL.URL_RELAYCONTROL). L'ordre est un int[]
 * {ligne 0..3, état CtesWFBL.REL_LINE_STATE*, minutes de marche}; la réponse est l'état des
 * lignes qui en résulte.
 */
public class URLRelayControl extends RequeteHTTP {
    private RelayStatusData mRSD;

    public URLRelayControl(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_RELAYCONTROL, CtesHTTPWF.CHEMIN_RELAYCONTROL);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mRSD = mLink.mRSDToUse;
        int[] ordre = (int[]) payload;
        try {
            return envoie(distant, serverBaseUrl, topic, new JSONObject()
                    .put(CtesHTTPWF.JSON_LINE, ordre[0])
                    .put(CtesHTTPWF.JSON_STATE, ordre[1])
                    .put(CtesHTTPWF.JSON_MINUTES, ordre[2]));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        URLRelayState.appliqueEtat(rep, mRSD);
    }
}
