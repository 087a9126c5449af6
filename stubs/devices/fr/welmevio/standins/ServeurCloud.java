package fr.welmevio.standins;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.gcm.GcmListenerService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblbases.CtesWFBL;

/**
 * Stand-in for the cloud server (a server that commands other machines, not rebuilt): the requests
 * that fr.welmevio.solemwf.com.WebConstants defines, served from memory by the JDK's HttpServer on
 * 127.0.0.1, with the module and program keys of the data model (jsonIJCEncode/Decode). It keeps the
 * users and their access tokens, each user's modules and their programs with the "realyUpdatedAt"
 * (content changed) and "sentAt" (sent to the module) stamps, the backups, the serial-number
 * blacklist and the push tokens. Failures are answered {"err": {"code": ...}}.
 *
 * It relays the "distant" module requests (/relais/topic/path?sn=) to the Wi-Fi module stand-in, at
 * the port_http of the settings, and pousse() delivers a push message to the app the way GCM would:
 * an Intent of GcmListenerService.ACTION_RECEIVE, resolved through the manifest.
 *
 * start(context, credential) also writes the base URL setting; credential is the client credential
 * that the app's "Basic" header must carry for request 1.
 */
public class ServeurCloud {
    public static final String LOCAL = "127.0.0.1";
    private static final String[] METHODES = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final Context mContexte;
    private final String mIdentifiantClient;
    private HttpServer mHttp;
    private long mIds;
    private long mDernierTampon;

    private final Map<String, JSONObject> mUtilisateurs = new LinkedHashMap<>();    // id -> id, email, name
    private final Map<String, String> mMotsDePasse = new HashMap<>();                // id -> mot de passe
    private final Map<String, String> mJetons = new HashMap<>();                     // jeton -> id ("" = client)
    private final Map<String, JSONObject> mModules = new LinkedHashMap<>();          // id -> module
    private final Map<String, String> mProprietaires = new HashMap<>();              // module -> utilisateur
    private final Map<String, JSONObject> mProgrammes = new LinkedHashMap<>();       // id -> programme
    private final Map<String, String> mJetonsPush = new LinkedHashMap<>();           // jeton push -> utilisateur
    public final ArrayList<JSONObject> sauvegardes = new ArrayList<>();
    public final Set<String> listeNoire = new LinkedHashSet<>();

    private ServeurCloud(Context contexte, String identifiantClient) {
        mContexte = contexte;
        mIdentifiantClient = identifiantClient;
    }

    public static ServeurCloud start(Context context, String identifiantClient) throws IOException {
        ServeurCloud s = new ServeurCloud(context, identifiantClient);
        s.mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOCAL), 0), 0);
        s.mHttp.createContext("/", s::traite);
        s.mHttp.start();
        context.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(WebConstants.CLE_URL_SERVEUR, "http://" + LOCAL + ":" + s.mHttp.getAddress().getPort())
                .commit();
        return s;
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** A new account; its id. */
    public synchronized String ajouteUtilisateur(String email, String motDePasse, String nom) throws JSONException {
        String id = nouvelId();
        mUtilisateurs.put(id, new JSONObject().put("id", id).put("email", email).put("name", nom));
        mMotsDePasse.put(id, motDePasse);
        return id;
    }

    public synchronized JSONObject module(String id) throws JSONException {
        return copie(mModules.get(id));
    }

    /** The programs of a module, in their order. */
    public synchronized JSONArray programmes(String module) throws JSONException {
        JSONArray values = new JSONArray();
        for (JSONObject p : mProgrammes.values()) {
            if (p.optString("module").equals(module)) values.put(copie(p));
        }
        return values;
    }

    /** Another device of the owner changed a program's characteristics, then sent them to the module. */
    public synchronized void programmeEnvoyeAilleurs(String id, JSONObject caracteristiques) throws JSONException {
        JSONObject p = mProgrammes.get(id);
        p.put("programCharacteristics", caracteristiques).put("realyUpdatedAt", tampon()).put("sentAt", tampon());
    }

    /** The push tokens the user registered. */
    public synchronized ArrayList<String> jetonsPush(String utilisateur) {
        ArrayList<String> jetons = new ArrayList<>();
        for (Map.Entry<String, String> e : mJetonsPush.entrySet()) {
            if (e.getValue().equals(utilisateur)) jetons.add(e.getKey());
        }
        return jetons;
    }

    /** Sends a push to each push token the user registered, as GCM would deliver it; how many were sent. */
    public int pousse(String utilisateur, JSONObject payload, String alerte) throws ClassNotFoundException {
        ArrayList<String> jetons = jetonsPush(utilisateur);
        for (String jeton : jetons) {
            Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(mContexte.getPackageName());
            intent.putExtra(GcmListenerService.EXTRA_FROM, jeton.split(":")[0]);
            if (payload != null) intent.putExtra("payload", payload.toString());
            if (alerte != null) intent.putExtra("alert", alerte);
            ResolveInfo service = mContexte.getPackageManager().resolveService(intent, 0);
            Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
        }
        return jetons.size();
    }

    // HTTP ----------------------------------------------------------------------------------------

    private void traite(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith(CtesHTTPWF.CHEMIN_RELAIS)) {
            relaie(ex);
            return;
        }
        int code = 0;
        for (Map.Entry<Integer, WebConstants.Requete> r : WebConstants.REQUETES.entrySet()) {
            if (METHODES[r.getValue().methode].equals(ex.getRequestMethod())
                    && r.getValue().chemin.equals(ex.getRequestURI().getPath())) {
                code = r.getKey();
            }
        }
        JSONObject reponse;
        try {
            String texte = lit(ex.getRequestBody()).trim();
            reponse = code == 0 ? null : repond(code, ex.getRequestHeaders().getFirst("Authorization"),
                    texte.isEmpty() ? new JSONObject() : new JSONObject(texte));
        } catch (JSONException e) {
            reponse = erreur("bad_request");
        }
        envoie(ex, reponse == null ? 404 : 200, (reponse == null ? "{}" : reponse.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject repond(int code, String autorisation, JSONObject corps) throws JSONException {
        autorisation = autorisation == null ? "" : autorisation;
        if (code == 1) {
            return jeton(autorisation, corps);
        }
        String uid = mJetons.get(autorisation.replaceFirst("^Bearer ", ""));
        if (uid == null || (uid.isEmpty() && code != 29)) {
            return erreur("unauthorized");
        }
        switch (code) {
            case 9: {
                JSONArray modules = new JSONArray();
                for (String id : mModules.keySet()) {
                    if (mProprietaires.get(id).equals(uid)) modules.put(moduleEnLigne(id));
                }
                return copie(mUtilisateurs.get(uid)).put("modules", modules);
            }
            case 10: {
                JSONObject module = corps.optJSONObject("module");
                if (module == null) return erreur("bad_request");
                String id = nouvelId();
                module = copie(module);
                module.remove("programs");
                mModules.put(id, module.put("id", id).put("realyUpdatedAt", "").put("sentAt", ""));
                mProprietaires.put(id, uid);
                return moduleEnLigne(id);
            }
            case 12: {
                JSONObject programme = corps.optJSONObject("program");
                if (programme == null || !aLui(programme.optString("module"), uid)) return erreur("not_found");
                String id = nouvelId();
                mProgrammes.put(id, new JSONObject().put("id", id).put("module", programme.optString("module"))
                        .put("realyUpdatedAt", "").put("sentAt", "")
                        .put("programCharacteristics", programme.optJSONObject("programCharacteristics")));
                return copie(mProgrammes.get(id));
            }
            case 14:
                if (!aLui(corps.optString("id"), uid)) return erreur("not_found");
                return new JSONObject().put("values", programmes(corps.optString("id")));
            case 15:
                if (corps.optString("token").isEmpty()) return erreur("bad_request");
                mJetonsPush.put(corps.optString("token"), uid);
                return new JSONObject().put("token", corps.optString("token"));
            case 16:
                if (uid.equals(mJetonsPush.get(corps.optString("token")))) mJetonsPush.remove(corps.optString("token"));
                return new JSONObject();
            case 18: {
                String id = corps.optString("module");
                if (!aLui(id, uid) || !corps.optString("user").equals(uid)) return erreur("not_found");
                mModules.remove(id);
                mProprietaires.remove(id);
                mProgrammes.values().removeIf(p -> p.optString("module").equals(id));
                return new JSONObject();
            }
            case 22: {
                JSONObject module = corps.optJSONObject("module");
                if (module == null || !aLui(module.optString("id"), uid)) return erreur("not_found");
                JSONObject garde = mModules.get(module.optString("id"));
                boolean change = false;
                for (java.util.Iterator<String> it = module.keys(); it.hasNext(); ) {
                    String cle = it.next();
                    if (cle.equals("id") || cle.equals("realyUpdatedAt") || cle.equals("sentAt") || cle.equals("programs")) continue;
                    if ((cle.equals("name") || cle.equals("stationsName")) && !egal(garde.opt(cle), module.opt(cle))) {
                        change = true;
                    }
                    garde.put(cle, module.opt(cle));
                }
                if (change) garde.put("realyUpdatedAt", tampon());
                return copie(garde);
            }
            case 25: {
                String id = corps.optString("module");
                if (!aLui(id, uid)) return erreur("not_found");
                JSONObject sauvegarde = new JSONObject().put("id", nouvelId()).put("name", corps.optString("name"))
                        .put("module", id).put("createdAt", tampon())
                        .put("data", copie(mModules.get(id)).put("programs", programmes(id)));
                sauvegardes.add(sauvegarde);
                return copie(sauvegarde);
            }
            case 27: {
                JSONArray programmes = corps.optJSONArray("programs");
                JSONArray values = new JSONArray();
                for (int i = 0; programmes != null && i < programmes.length(); i++) {
                    JSONObject recu = programmes.optJSONObject(i);
                    JSONObject garde = recu == null ? null : mProgrammes.get(recu.optString("id"));
                    if (garde == null || !aLui(garde.optString("module"), uid)) continue;
                    if (!egal(garde.opt("programCharacteristics"), recu.opt("programCharacteristics"))) {
                        garde.put("programCharacteristics", recu.opt("programCharacteristics")).put("realyUpdatedAt", tampon());
                    }
                    values.put(copie(garde));
                }
                return new JSONObject().put("values", values);
            }
            case 28:
                if (!aLui(corps.optString("module"), uid)) return erreur("not_found");
                return moduleEnLigne(corps.optString("module"));
            case 29: {
                JSONArray values = new JSONArray();
                for (String sn : listeNoire) values.put(new JSONObject().put("serialNumber", sn));
                return new JSONObject().put("values", values);
            }
            case 30:
                if (!aLui(corps.optString("module"), uid)) return erreur("not_found");
                return copie(mModules.get(corps.optString("module")).put("sentAt", tampon()));
            case 31: {
                JSONArray ids = corps.optJSONArray("programs");
                JSONArray values = new JSONArray();
                String envoi = tampon();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject garde = mProgrammes.get(ids.optString(i));
                    if (garde != null && aLui(garde.optString("module"), uid)) values.put(copie(garde.put("sentAt", envoi)));
                }
                return new JSONObject().put("values", values);
            }
            default:
                return null;
        }
    }

    // Request 1: the client credential in a "Basic" header; a user's token for the "password" grant
    private JSONObject jeton(String autorisation, JSONObject corps) throws JSONException {
        String identifiant = "";
        if (autorisation.startsWith("Basic ")) {
            try {
                identifiant = new String(Base64.getDecoder().decode(autorisation.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                identifiant = "";
            }
        }
        if (!identifiant.equals(mIdentifiantClient)) return erreur("invalid_client");
        String uid = null;
        if (corps.optString("grant_type").equals("client_credentials")) {
            uid = "";
        } else if (corps.optString("grant_type").equals("password")) {
            for (JSONObject u : mUtilisateurs.values()) {
                if (u.optString("email").equalsIgnoreCase(corps.optString("username"))
                        && mMotsDePasse.get(u.optString("id")).equals(corps.optString("password"))) {
                    uid = u.optString("id");
                }
            }
        }
        if (uid == null) return erreur("invalid_grant");
        String jeton = nouvelId();
        mJetons.put(jeton, uid);
        return new JSONObject().put("token_type", "Bearer").put("access_token", jeton);
    }

    private boolean aLui(String module, String uid) {
        return uid.equals(mProprietaires.get(module));
    }

    // A module is online when the Wi-Fi module stand-in answers for it through the relay
    private JSONObject moduleEnLigne(String id) throws JSONException {
        JSONObject module = copie(mModules.get(id));
        boolean enLigne;
        try {
            HttpURLConnection cnx = (HttpURLConnection) new URL("http://" + LOCAL + ":" + portModules() + CtesHTTPWF.CHEMIN_INFORMATION
                    + "?" + CtesHTTPWF.PARAM_SN + "=" + module.optString("serialNumber")).openConnection();
            enLigne = cnx.getResponseCode() == 200;
            cnx.disconnect();
        } catch (IOException e) {
            enLigne = false;
        }
        return module.put("isOnline", enLigne);
    }

    // Relay: <base>/relais/<topic>/<path>?sn=<SN> to the module, same method, body and answer
    private void relaie(HttpExchange ex) throws IOException {
        String reste = ex.getRequestURI().getRawPath().substring(CtesHTTPWF.CHEMIN_RELAIS.length());
        String url = "http://" + LOCAL + ":" + portModules() + (reste.contains("/") ? reste.substring(reste.indexOf('/')) : "/")
                + "?" + ex.getRequestURI().getRawQuery();
        byte[] corps = lit(ex.getRequestBody()).getBytes(StandardCharsets.UTF_8);
        int statut;
        byte[] reponse;
        try {
            HttpURLConnection cnx = (HttpURLConnection) new URL(url).openConnection();
            cnx.setRequestMethod(ex.getRequestMethod());
            if (corps.length > 0) {
                cnx.setDoOutput(true);
                cnx.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                cnx.getOutputStream().write(corps);
            }
            statut = cnx.getResponseCode();
            reponse = lit(statut < 400 ? cnx.getInputStream() : cnx.getErrorStream()).getBytes(StandardCharsets.UTF_8);
            cnx.disconnect();
        } catch (IOException e) {
            statut = 502;
            reponse = "{}".getBytes(StandardCharsets.UTF_8);
        }
        envoie(ex, statut, reponse);
    }

    // ---------------------------------------------------------------------------------------------

    private int portModules() {
        return mContexte.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE)
                .getInt(CtesHTTPWF.CLE_PORT_HTTP, CtesHTTPWF.PORT_HTTP);
    }

    private String nouvelId() {
        return String.format(Locale.US, "%024x", ++mIds);
    }

    // The server's clock, in the app's date format: each stamp at least a second after the last
    private String tampon() {
        mDernierTampon = Math.max(System.currentTimeMillis() / 1000 * 1000, mDernierTampon + 1000);
        SimpleDateFormat format = new SimpleDateFormat(CtesWFBL.SZ_FORMAT_DATEHEURE, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(mDernierTampon));
    }

    private static JSONObject erreur(String code) {
        try {
            return new JSONObject().put("err", new JSONObject().put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject copie(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static boolean egal(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            if (x.length() != y.length()) return false;
            for (java.util.Iterator<String> it = x.keys(); it.hasNext(); ) {
                String cle = it.next();
                if (!egal(x.opt(cle), y.opt(cle))) return false;
            }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a, y = (JSONArray) b;
            if (x.length() != y.length()) return false;
            for (int i = 0; i < x.length(); i++) {
                if (!egal(x.opt(i), y.opt(i))) return false;
            }
            return true;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static void envoie(HttpExchange ex, int statut, byte[] octets) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(statut, octets.length == 0 ? -1 : octets.length);
        OutputStream os = ex.getResponseBody();
        os.write(octets);
        os.close();
    }

    private static String lit(InputStream is) throws IOException {
        ByteArrayOutputStream lu = new ByteArrayOutputStream();
        if (is != null) {
            byte[] tampon = new byte[4096];
            for (int n; (n = is.read(tampon)) > 0; ) {
                lu.write(tampon, 0, n);
            }
            is.close();
        }
        return new String(lu.toByteArray(), StandardCharsets.UTF_8);
    }
}
