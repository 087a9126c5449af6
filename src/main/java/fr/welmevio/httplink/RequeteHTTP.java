/*
 * Base of every HTTP request to a module. A subclass stores the product data it needs, then calls
 * envoie, which builds either the direct URL (module address and port) or the relayed one (server,
 * CHEMIN_RELAIS and topic) and runs echange on a new thread. The outcome is mapped to a result
 * code, and termine posts to the done handler's thread. There, appliqueReponse runs only on
 * success, and a NOTIFICATION_END_WORKURL message carries the action and the result. The product
 * data objects are therefore only changed on the handler's thread.
 */
package fr.welmevio.httplink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Une requête à un module, directe ou relayée par le serveur web (voir CtesHTTPWF), faite sur un
 * fil à part. La réponse est appliquée aux données du produit sur le fil du Handler, puis le
 * Handler reçoit NOTIFICATION_END_WORKURL avec le code d'action et le résultat (IRLT_SUCCES, ou
 * un code IECHEC_*).
 */
abstract class RequeteHTTP {
    protected final HTTP_BaseLink mLink;
    private final Handler mDoneHandler;
    private final int mAction;
    private final String mChemin;

    RequeteHTTP(HTTP_BaseLink link, Handler doneHandler, int action, String chemin) {
        mLink = link;
        mDoneHandler = doneHandler;
        mAction = action;
        mChemin = chemin;
    }

    /** Applique la réponse du module aux données retenues à l'envoi. */
    protected abstract void appliqueReponse(JSONObject reponse) throws JSONException;

    /**
     * GET sans corps, POST avec. Faux quand rien n'est parti: pas d'adresse de module en local,
     * pas de serveur en distant.
     */
    protected boolean envoie(boolean distant, String serveur, String topic, final JSONObject corps) {
        final String url;
        try {
            String sn = "?" + CtesHTTPWF.PARAM_SN + "=" + URLEncoder.encode(mLink.mMDToUse.getSN(), "UTF-8");
            if (distant) {
                if (serveur == null || serveur.isEmpty()) {
                    return false;
                }
                url = serveur.replaceAll("/+$", "") + CtesHTTPWF.CHEMIN_RELAIS + URLEncoder.encode(topic, "UTF-8")
                        + mChemin + sn;
            } else {
                String adresse = mLink.mCDToUse.getAddress();
                if (adresse.isEmpty()) {
                    return false;
                }
                url = "http://" + mLink.donneHote(adresse) + ":"
                        + mLink.mReglages.getInt(CtesHTTPWF.CLE_PORT_HTTP, CtesHTTPWF.PORT_HTTP) + mChemin + sn;
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int resultat = CtesWFBL.IRLT_SUCCES;
                JSONObject reponse = null;
                try {
                    reponse = echange(url, corps);
                    if (reponse == null) {
                        // A non-200 reply arrives as null and is reported as a refused action, not
                        // as a link failure.
                        resultat = CtesWFBL.IECHEC_PBACTION;
                    }
                } catch (SocketTimeoutException e) {
                    resultat = CtesWFBL.IECHEC_HRSTPS;
                } catch (IOException e) {
                    resultat = CtesWFBL.IECHEC_PBLIAISON;
                } catch (JSONException e) {
                    resultat = CtesWFBL.IECHEC_CODAGE_HTTP;
                }
                termine(resultat, reponse);
            }
        }).start();
        // True means that exactly one NOTIFICATION_END_WORKURL message will follow.
        return true;
    }

    /** La réponse du module, null s'il refuse la requête. */
    private static JSONObject echange(String url, JSONObject corps) throws IOException, JSONException {
        // The connection and the read each have their own 10 s limit. A body makes the request a
        // POST; without one, HttpURLConnection sends a GET.
        HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
        try {
            cnx.setConnectTimeout(CtesHTTPWF.HRSTEMPS_HTTP);
            cnx.setReadTimeout(CtesHTTPWF.HRSTEMPS_HTTP);
            if (corps != null) {
                cnx.setRequestMethod("POST");
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = cnx.getOutputStream();
                os.write(corps.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            // Any code other than 200, including another 2xx, counts as a refusal.
            if (cnx.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;        // le module refuse la requête
            }
            InputStream is = cnx.getInputStream();
            ByteArrayOutputStream lu = new ByteArrayOutputStream();
            byte[] tampon = new byte[4096];
            for (int n; (n = is.read(tampon)) > 0; ) {
                lu.write(tampon, 0, n);
            }
            is.close();
            // The body must be one JSON object; anything else throws a JSONException, reported as
            // IECHEC_CODAGE_HTTP.
            return new JSONObject(new String(lu.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            cnx.disconnect();
        }
    }

    private void termine(final int resultat, final JSONObject reponse) {
        mDoneHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing or mistyped field in appliqueReponse turns the success into
                // IECHEC_CODAGE_HTTP; fields the subclass set before the failure stay changed.
                int rlt = resultat;
                if (rlt == CtesWFBL.IRLT_SUCCES) {
                    try {
                        appliqueReponse(reponse);
                    } catch (JSONException e) {
                        rlt = CtesWFBL.IECHEC_CODAGE_HTTP;
                    }
                }
                Message msg = mDoneHandler.obtainMessage(CtesWFBL.NOTIFICATION_END_WORKURL);
                Bundle data = new Bundle();
                data.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION, mAction);
                data.putInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT, rlt);
                msg.setData(data);
                mDoneHandler.sendMessage(msg);
            }
        });
    }
}
