package fr.welmevio.solemwf.com;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;

import org.json.JSONObject;

import java.util.HashMap;

import fr.welmevio.httplink.CtesHTTPWF;

/**
 * Les requêtes au serveur web: la méthode et le chemin de chaque code, sous l'URL de base lue dans
 * les réglages. Le corps est un objet JSON (WebRequest.addParams), la réponse aussi; le serveur
 * signale un échec par une clé "err". Chaque requête porte l'en-tête Authorization: le jeton
 * enregistré ("Basic" + identifiant de l'application pour le code 1).
 */
public class WebConstants {

    // Réglage (fichier CtesHTTPWF.SETTINGS) de l'URL de base du serveur, et sa valeur par défaut
    public static final String CLE_URL_SERVEUR = "url_serveur";
    public static final String URL_SERVEUR = "http://127.0.0.1";

    /** La méthode (com.android.volley.Request.Method) et le chemin d'un code de requête. */
    public static class Requete {
        public final int methode;
        public final String chemin;

        Requete(int methode, String chemin) {
            this.methode = methode;
            this.chemin = chemin;
        }
    }

    public static final HashMap<Integer, Requete> REQUETES = new HashMap<>();

    static {
        // {"grant_type": "client_credentials" ou "password" (+ "username", "password"), "scope"}
        // -> {"token_type", "access_token"}
        REQUETES.put(1, new Requete(Method.POST, "/oauth/token"));
        REQUETES.put(9, new Requete(Method.GET, "/user"));                       // -> l'utilisateur, "modules"
        REQUETES.put(10, new Requete(Method.POST, "/modules"));                  // {"module"} -> le module
        REQUETES.put(12, new Requete(Method.POST, "/programs"));                 // {"program"} -> le programme
        REQUETES.put(14, new Requete(Method.POST, "/modules/programs"));         // {"id"} -> {"values"}
        REQUETES.put(15, new Requete(Method.POST, "/push-tokens"));              // {"token"}
        REQUETES.put(16, new Requete(Method.POST, "/push-tokens/delete"));       // {"token"}
        REQUETES.put(18, new Requete(Method.POST, "/modules/remove"));           // {"module", "user"}
        REQUETES.put(22, new Requete(Method.PUT, "/modules"));                   // {"module"} -> le module
        REQUETES.put(25, new Requete(Method.POST, "/backups"));                  // {"name", "module"}
        REQUETES.put(27, new Requete(Method.PUT, "/programs"));                  // {"programs"} -> {"values"}
        REQUETES.put(28, new Requete(Method.POST, "/modules/get"));              // {"module"} -> le module
        REQUETES.put(29, new Requete(Method.GET, "/blacklist"));                 // -> {"values"}
        REQUETES.put(30, new Requete(Method.POST, "/modules/sent"));             // {"module"} -> le module
        REQUETES.put(31, new Requete(Method.POST, "/programs/sent"));            // {"programs"} -> {"values"}
    }

    public static String getBaseUrl(Context context) {
        return context.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE)
                .getString(CLE_URL_SERVEUR, URL_SERVEUR);
    }

    public static WebRequest createWebRequest(Context context, int code, Response.Listener<JSONObject> listener,
                                              Response.ErrorListener errorListener) {
        Requete requete = REQUETES.get(code);
        return new WebRequest(requete.methode, getBaseUrl(context).replaceAll("/+$", "") + requete.chemin,
                listener, errorListener);
    }
}
