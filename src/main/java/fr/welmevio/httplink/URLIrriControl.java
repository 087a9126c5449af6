/*
 * Sends a manual watering order and applies the irrigation status that results. ecriture captures
 * the link's status and general data and sends the int[] as order, number and minutes.
 * appliqueReponse hands the reply to URLIrriState.appliqueEtat, so both requests parse the status
 * the same way.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationStatusData;

/**
 * Commande manuelle d'arrosage (CtesWFBL.URL_IRRICONTROL). L'ordre est un int[] {ordre, numéro,
 * minutes}, ordre parmi CtesHTTPWF.ORDRE_*; la réponse est l'état d'arrosage qui en résulte.
 */
public class URLIrriControl extends RequeteHTTP {
    private IrrigationStatusData mISD;
    private GeneralData mGD;

    public URLIrriControl(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_IRRICONTROL, CtesHTTPWF.CHEMIN_IRRICONTROL);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, Object payload) {
        mISD = mLink.mISDToUse;
        mGD = mLink.mGDToUse;
        // The payload must be an int[] of at least three items. Any other type throws
        // ClassCastException and a shorter array throws ArrayIndexOutOfBoundsException; neither is
        // caught here.
        int[] ordre = (int[]) payload;
        try {
            return envoie(distant, serverBaseUrl, topic, new JSONObject()
                    .put(CtesHTTPWF.JSON_ORDER, ordre[0])
                    .put(CtesHTTPWF.JSON_NUMBER, ordre[1])
                    .put(CtesHTTPWF.JSON_MINUTES, ordre[2]));
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        URLIrriState.appliqueEtat(rep, mISD, mGD);
    }
}
