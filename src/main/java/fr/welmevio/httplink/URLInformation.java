/*
 * Reads and writes the module's identification over HTTP. lecture and ecriture both capture the
 * manufacturer and general data the link currently points at, then call envoie: with no body for a
 * read, and with either the new name or the web server settings for a write. appliqueReponse
 * copies the reply into those captured objects, so one of the two calls must run first.
 */
package fr.welmevio.httplink;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.ManufacturerData;

/**
 * Identification du module (CtesWFBL.URL_INFORMATION): ses données de fabrication, son nom, son
 * niveau radio et les réglages du serveur web. L'écriture envoie le nom, ou les réglages du
 * serveur web du produit quand le nom est CtesHTTPWF.NOM_INTERNET.
 */
public class URLInformation extends RequeteHTTP {
    private ManufacturerData mMD;
    private GeneralData mGD;

    public URLInformation(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_INFORMATION, CtesHTTPWF.CHEMIN_INFORMATION);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        mMD = mLink.mMDToUse;
        mGD = mLink.mGDToUse;
        return envoie(distant, serverBaseUrl, topic, null);
    }

    public boolean ecriture(boolean distant, String serverBaseUrl, String topic, String payload) {
        mMD = mLink.mMDToUse;
        mGD = mLink.mGDToUse;
        JSONObject corps = new JSONObject();
        try {
            // A payload equal to NOM_INTERNET sends the four web settings held in mGD instead of a
            // name; any other payload, null included, is sent as the new name.
            if (CtesHTTPWF.NOM_INTERNET.equals(payload)) {
                corps.put(CtesHTTPWF.JSON_WEBSRV, mGD.getWebSrv());
                corps.put(CtesHTTPWF.JSON_WEBURL, mGD.getWebURL());
                corps.put(CtesHTTPWF.JSON_WEBSITE, mGD.getWebSite());
                corps.put(CtesHTTPWF.JSON_WEBGID, mGD.getWebGID());
            } else {
                corps.put(CtesHTTPWF.JSON_NAME, payload);
            }
        } catch (JSONException e) {
            return false;
        }
        return envoie(distant, serverBaseUrl, topic, corps);
    }

    @Override
    protected void appliqueReponse(JSONObject rep) throws JSONException {
        // getString makes the serial number, and further down the name, mandatory: a missing key
        // throws JSONException. Each opt* field falls back to its current value, so an absent key
        // leaves that field unchanged.
        mMD.setSN(rep.getString(CtesHTTPWF.JSON_SN));
        mMD.setType(rep.optInt(CtesHTTPWF.JSON_TYPE, mMD.getType()));
        mMD.setNbOut(rep.optInt(CtesHTTPWF.JSON_NBOUT, mMD.getNbOut()));
        mMD.setVSoft(rep.optString(CtesHTTPWF.JSON_VSOFT, mMD.getVSoftString()));
        // optString gives an empty string for a missing key, and only the first character is kept:
        // "B2" sets 'B', and an empty value leaves the hardware index as it was.
        String iHard = rep.optString(CtesHTTPWF.JSON_IHARD);
        if (!iHard.isEmpty()) {
            mMD.setIHard(iHard.charAt(0));
        }
        mMD.setAddress(rep.optString(CtesHTTPWF.JSON_MAC, mMD.getAddress()));
        mMD.setIDWeb(rep.optString(CtesHTTPWF.JSON_MID, mMD.getIDWeb()));
        mGD.setName(rep.getString(CtesHTTPWF.JSON_NAME));
        mGD.setRssi(rep.optInt(CtesHTTPWF.JSON_RSSI, mGD.getRssi()));
        mGD.setBatterie(rep.optInt(CtesHTTPWF.JSON_BATTERY, mGD.getBatterie()));
        mGD.setWebSrv(rep.optInt(CtesHTTPWF.JSON_WEBSRV, mGD.getWebSrv()));
        mGD.setWebURL(rep.optString(CtesHTTPWF.JSON_WEBURL, mGD.getWebURL()));
        mGD.setWebSite(rep.optString(CtesHTTPWF.JSON_WEBSITE, mGD.getWebSite()));
        mGD.setWebGID(rep.optString(CtesHTTPWF.JSON_WEBGID, mGD.getWebGID()));
    }
}
