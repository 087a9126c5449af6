package fr.welmevio.httplink;

import android.os.Handler;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Mise à jour du logiciel d'un WF-MB par le réseau (CtesWFBL.URL_OTAFU): la lecture envoie au
 * module les fichiers du lien (mOtafuFilesToUse), qu'il reconnaît à leur nom (app1, app2, wlan),
 * et lui demande de lancer sa mise à jour; sans fichier, elle ne fait que la demander. Le
 * résultat dit si elle est lancée.
 */
public class URLOtafu extends RequeteHTTP {

    public URLOtafu(HTTP_BaseLink link, Handler doneHandler) {
        super(link, doneHandler, CtesWFBL.URL_OTAFU, CtesHTTPWF.CHEMIN_OTAFU);
    }

    public boolean lecture(boolean distant, String serverBaseUrl, String topic) {
        JSONObject corps = null;
        try {
            if (!mLink.mOtafuFilesToUse.isEmpty()) {
                JSONObject fichiers = new JSONObject();
                for (String chemin : mLink.mOtafuFilesToUse) {
                    File fichier = new File(chemin);
                    byte[] contenu = new byte[(int) fichier.length()];
                    DataInputStream is = new DataInputStream(new FileInputStream(fichier));
                    try {
                        is.readFully(contenu);
                    } finally {
                        is.close();
                    }
                    fichiers.put(fichier.getName(), Base64.encodeToString(contenu, Base64.NO_WRAP));
                }
                corps = new JSONObject().put(CtesHTTPWF.JSON_FILES, fichiers);
            }
        } catch (IOException | JSONException e) {
            return false;
        }
        return envoie(distant, serverBaseUrl, topic, corps);
    }

    @Override
    protected void appliqueReponse(JSONObject rep) {
    }
}
