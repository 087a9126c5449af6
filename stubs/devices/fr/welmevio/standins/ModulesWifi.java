/*
 * Simulated Wi-Fi modules kept in memory and served on loopback: one HTTP server for the announced
 * modules, which routes each request by its "sn" query to a module or a hub's child, and one XML
 * server per old or installing module, each on a daemon thread answering one line per connection.
 * HTTP handling, the XML answers and installe() all synchronize on this object, so module state
 * changes one request at a time. start() also posts a DNS-SD responder on the main looper that
 * repeats every 100 ms and answers each browse or resolve listener only once. stop() removes that
 * responder and closes every server.
 */
package fr.welmevio.standins;

import static fr.welmevio.httplink.CtesHTTPWF.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.XmlAutomat;

/**
 * Stand-in for the Wi-Fi modules on the phone's LAN (devices, which are not rebuilt): a WF-IS (18),
 * a WF-OL (67) and a WF-MB hub (1) with WF-IP children (242), announced through Robolectric's
 * NsdManager shadow and answering the HTTP protocol of CtesHTTPWF on 127.0.0.1; an old firmware-1
 * WF-IS answering the XML protocol of CtesXMLWF on 127.0.0.1 (identification, configuration read and
 * write, on/off, manual orders, name; it keeps its configuration in the HTTP form); and a WF-IS in installation mode
 * answering XML at the installation address (setting pointed at 127.0.0.1). an old WF-OL and an old
 * WF-MB, each answering XML on its own port (portXml), the hub also for the WF-IP a request names. A hub
 * keeps the update files it is sent (fichiersOtafu). All the HTTP modules
 * share one server, which routes each request by its "sn" parameter. Each module keeps its
 * configuration and state in memory. Given the phone's network (XML "installation" request, or
 * HTTP CHEMIN_INSTALLATION at the installation address), the module in installation mode leaves
 * its access point and joins the LAN, where it answers XML at 127.0.0.2.
 *
 * start(context) also writes the link settings and puts the phone on Wi-Fi (127.0.0.5/24), so that
 * HTTP_BaseLink and XML_BaseLink find these modules; stop() closes the servers.
 */
public class ModulesWifi {
    public static final String LOCAL = "127.0.0.1";
    private static final String IP_TELEPHONE = "127.0.0.5";
    private static final String IP_INSTALLE = "127.0.0.2";
    private static final String RESEAU = "Maison";

    /** One module: what it says of itself, its configuration and its state. */
    public static class Module {
        public final String sn;
        public final int type;
        public final int nbOut;
        public final String mac;
        public String vsoft;
        public String nom;
        public String mid = "";
        public int rssi = 3;
        public int batterie = 5;
        public int webSrv;
        public String webUrl = "";
        public String webSite = "";
        public String webGid = "";
        // irrigation: configuration as last written, and state
        public JSONObject irricfg;
        public int offState;
        public int programme = -1;
        public int voie;
        public int restante;
        public boolean manuel;
        // relay
        public JSONObject relaycfg;
        public final int[] etat = new int[CtesWFBL.REL_MAX_LIGNES];
        public final int[] origine = new int[CtesWFBL.REL_MAX_LIGNES];
        public final int[] tempsRestant = new int[CtesWFBL.REL_MAX_LIGNES];
        public final int[] onTime = new int[CtesWFBL.REL_MAX_LIGNES];
        // WF-MB: association table, WF-IP in range and not associated, detection, update
        public final Module[] enfants = new Module[CtesWFBL.MB_MAX_WFXIP];
        public final ArrayList<Module> voisins = new ArrayList<>();
        public int detection;
        public boolean otafu;
        public final Map<String, byte[]> fichiersOtafu = new HashMap<>();     // update files received, by name

        Module(String sn, String vsoft, String nom) {
            this.sn = sn;
            this.vsoft = vsoft;
            this.nom = nom;
            type = Integer.parseInt(sn.substring(0, 2), 16);
            nbOut = Integer.parseInt(sn.substring(2, 4), 16);
            mac = "58:B9:61:" + sn.substring(4, 6) + ":" + sn.substring(6, 8) + ":" + sn.substring(8, 10);
            try {
                if (type == CtesWFBL.MTYPE_WFOL) {
                    relaycfg = configurationRelais();
                } else if (type != CtesWFBL.MTYPE_WFMB_EU && type != CtesWFBL.MTYPE_WFMB_US) {
                    irricfg = configurationArrosage(nbOut);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        boolean estHub() {
            return type == CtesWFBL.MTYPE_WFMB_EU || type == CtesWFBL.MTYPE_WFMB_US;
        }
    }

    public final Module wfis = new Module("120CA1B2C30000", "4.2.5", "Jardin");
    public final Module wfol = new Module("4304A1B2C40000", "4.1.0", "Terrasse");
    public final Module wfmb = new Module("0100A1B2C50000", "4.3.0", "Base");
    public final Module ancien = new Module("1206A1B2C60000", "1.17", "Potager");
    public final Module installation = new Module("1206A1B2C70000", "1.20", "WF6IS-A1B2C7");
    // Old relay module and old hub, each on its own XML server (see portXml)
    public final Module ancienRelais = new Module("4304A1B2C80000", "1.9", "Serre");
    public final Module ancienBase = new Module("0100A1B2C90000", "1.8", "Abri");
    private final List<Module> annonces = Arrays.asList(wfis, wfol, wfmb);
    /** The network and password given to the module in installation mode ("" until it is installed). */
    public String reseauInstalle = "";
    public String cleInstallee = "";

    private HttpServer mHttp;
    private ServerSocket mXml;
    private ServerSocket mXmlInstallation;
    private final Map<Module, ServerSocket> mXmlAnciens = new HashMap<>();
    private ServerSocket mXmlInstalle;
    private NsdManager mNsd;
    private final Handler mPrincipal = new Handler(Looper.getMainLooper());
    private final Set<Object> mRepondus = new HashSet<>();

    private ModulesWifi() {
        wfmb.enfants[0] = new Module("F206A1B2D10000", "4.0.2", "Massif");
        wfmb.enfants[1] = new Module("F204A1B2D20000", "4.0.2", "Verger");
        wfmb.voisins.add(new Module("F206A1B2D30000", "4.0.2", "WF6IP-A1B2D3"));
        ancienBase.enfants[0] = new Module("F204A1B2DA0000", "1.8", "Haie");
        ancienBase.enfants[1] = new Module("F206A1B2DB0000", "1.8", "Bordure");
        for (Module m : annonces) {
            m.mid = (m.sn + "000000000000000000").substring(0, 32);
        }
    }

    /** Starts the modules, writes the link settings and puts the phone on Wi-Fi. */
    public static ModulesWifi start(Context context) throws IOException {
        ModulesWifi m = new ModulesWifi();
        InetAddress local = InetAddress.getByName(LOCAL);
        m.mHttp = HttpServer.create(new InetSocketAddress(local, 0), 0);
        m.mHttp.createContext("/", m::traiteHttp);
        m.mHttp.start();
        m.mXml = m.serveurXml(m.ancien, local, 0);
        m.mXmlInstallation = m.serveurXml(m.installation, local, 0);
        for (Module ancien : Arrays.asList(m.ancienRelais, m.ancienBase)) {
            m.mXmlAnciens.put(ancien, m.serveurXml(ancien, local, 0));
        }
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(CLE_ADRESSE_INSTALLATION, LOCAL)
                .putInt(CLE_PORT_HTTP, m.mHttp.getAddress().getPort())
                .putInt(CtesXMLWF.CLE_PORT_XML, m.mXml.getLocalPort())
                .putInt(CtesXMLWF.CLE_PORT_XML_INSTALLATION, m.mXmlInstallation.getLocalPort())
                .commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowWifi = Shadow.extract(wifi);
        shadowWifi.setInetAddress(InetAddress.getByName(IP_TELEPHONE));
        shadowWifi.setSSID(RESEAU);
        ((ShadowWifiManager) Shadow.extract(context.getSystemService(WifiManager.class))).setConnectionInfo(wifi);
        ((ShadowConnectivityManager) Shadow.extract(context.getSystemService(ConnectivityManager.class)))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        m.mNsd = context.getSystemService(NsdManager.class);
        m.mPrincipal.post(m.mRepondeur);
        return m;
    }

    public void stop() throws IOException {
        mPrincipal.removeCallbacks(mRepondeur);
        mHttp.stop(0);
        mXml.close();
        mXmlInstallation.close();
        for (ServerSocket serveur : mXmlAnciens.values()) {
            serveur.close();
        }
        if (mXmlInstalle != null) {
            mXmlInstalle.close();
        }
    }

    /** The XML port of an old module's server: the app reaches it with that port in the settings. */
    public int portXml(Module m) {
        return mXmlAnciens.get(m).getLocalPort();
    }

    /** The module in installation mode joins the network it is given, if it is the LAN's. */
    private synchronized boolean installe(String ssid, String cle) throws IOException {
        if (mXmlInstallation.isClosed() || !ssid.equals(RESEAU)) {
            return false;
        }
        reseauInstalle = ssid;
        cleInstallee = cle;
        mXmlInstallation.close();
        mXmlInstalle = serveurXml(installation, InetAddress.getByName(IP_INSTALLE), mXml.getLocalPort());
        return true;
    }

    // DNS-SD: every 100 ms on the main looper, answers new browses and resolves of the module type
    private final Runnable mRepondeur = new Runnable() {
        @Override
        public void run() {
            ShadowNsdManager nsd = Shadow.extract(mNsd);
            List<NsdManager.DiscoveryListener> recherches = nsd.getDiscoveryListeners(DNSSD_TYPE);
            for (int i = 0; recherches != null && i < recherches.size(); i++) {
                if (mRepondus.add(recherches.get(i))) {
                    for (Module m : annonces) {
                        recherches.get(i).onServiceFound(service(m, false));
                    }
                }
            }
            for (Module m : annonces) {
                List<NsdManager.ResolveListener> resolutions = nsd.getResolveListeners(service(m, false));
                for (int i = 0; resolutions != null && i < resolutions.size(); i++) {
                    if (mRepondus.add(resolutions.get(i))) {
                        resolutions.get(i).onServiceResolved(service(m, true));
                    }
                }
            }
            mPrincipal.postDelayed(this, 100);
        }
    };

    private NsdServiceInfo service(Module m, boolean resolu) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(m.sn);
        info.setServiceType(DNSSD_TYPE);
        if (resolu) {
            try {
                info.setHost(InetAddress.getByName(LOCAL));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            info.setPort(mHttp.getAddress().getPort());
            info.setAttribute(TXT_SN, m.sn);
            info.setAttribute(TXT_VSOFT, m.vsoft);
            info.setAttribute(TXT_IHARD, "A");
            info.setAttribute(TXT_NOM, m.nom);
            info.setAttribute(TXT_MID, m.mid);
            info.setAttribute(TXT_MAC, m.mac);
            info.setAttribute(TXT_INSTALLATION, "0");
        }
        return info;
    }

    // HTTP ----------------------------------------------------------------------------------------

    private synchronized void traiteHttp(HttpExchange ex) throws IOException {
        JSONObject reponse = null;
        try {
            String sn = ex.getRequestURI().getQuery().replaceFirst("^" + PARAM_SN + "=", "");
            String chemin = ex.getRequestURI().getPath();
            Module m = chemin.equals(CHEMIN_INSTALLATION) || chemin.equals(CHEMIN_ABORTINST) ? installation : trouve(sn);
            JSONObject corps = null;
            if (ex.getRequestMethod().equals("POST")) {
                corps = new JSONObject(lit(ex.getRequestBody()));
            }
            reponse = m == null ? null : repond(m, chemin, corps);
        } catch (JSONException | IOException | RuntimeException e) {
            reponse = null;
        }
        byte[] octets = (reponse == null ? "{}" : reponse.toString()).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reponse == null ? 404 : 200, octets.length);
        OutputStream os = ex.getResponseBody();
        os.write(octets);
        os.close();
    }

    private Module trouve(String sn) {
        for (Module m : annonces) {
            if (m.sn.equals(sn)) {
                return m;
            }
            for (Module enfant : m.enfants) {
                if (enfant != null && enfant.sn.equals(sn)) {
                    return enfant;
                }
            }
        }
        return null;
    }

    private JSONObject repond(Module m, String chemin, JSONObject corps) throws JSONException, IOException {
        switch (chemin) {
            case CHEMIN_INSTALLATION:
                return corps != null && installe(corps.getString(JSON_SSID), corps.getString(JSON_PASSWORD)) ? new JSONObject() : null;
            case CHEMIN_ABORTINST:
                return mXmlInstallation.isClosed() ? null : new JSONObject();
            case CHEMIN_INFORMATION:
                if (corps != null) {
                    m.nom = corps.optString(JSON_NAME, m.nom);
                    m.webSrv = corps.optInt(JSON_WEBSRV, m.webSrv);
                    m.webUrl = corps.optString(JSON_WEBURL, m.webUrl);
                    m.webSite = corps.optString(JSON_WEBSITE, m.webSite);
                    m.webGid = corps.optString(JSON_WEBGID, m.webGid);
                }
                return new JSONObject().put(JSON_SN, m.sn).put(JSON_TYPE, m.type).put(JSON_NBOUT, m.nbOut)
                        .put(JSON_VSOFT, m.vsoft).put(JSON_IHARD, "A").put(JSON_MAC, m.mac).put(JSON_MID, m.mid)
                        .put(JSON_NAME, m.nom).put(JSON_RSSI, m.rssi).put(JSON_BATTERY, m.batterie)
                        .put(JSON_WEBSRV, m.webSrv).put(JSON_WEBURL, m.webUrl).put(JSON_WEBSITE, m.webSite)
                        .put(JSON_WEBGID, m.webGid);
            case CHEMIN_IRRICFG:
                if (m.irricfg != null && corps != null) {
                    m.irricfg = corps;
                }
                return m.irricfg;
            case CHEMIN_IRRISTATE:
                if (m.irricfg != null && corps != null) {
                    m.offState = corps.getInt(JSON_OFFSTATE);
                }
                return m.irricfg == null ? null : etatArrosage(m);
            case CHEMIN_IRRICONTROL:
                if (m.irricfg == null || corps == null) {
                    return null;
                }
                commandeArrosage(m, corps.getInt(JSON_ORDER), corps.getInt(JSON_NUMBER), corps.getInt(JSON_MINUTES));
                return etatArrosage(m);
            case CHEMIN_RELAYCFG:
                if (m.relaycfg != null && corps != null) {
                    m.relaycfg = corps;
                }
                return m.relaycfg;
            case CHEMIN_RELAYSTATE:
                for (int l = 0; m.relaycfg != null && corps != null && l < CtesWFBL.REL_MAX_LIGNES; l++) {
                    JSONObject jl = corps.getJSONArray(JSON_LINES).getJSONObject(l);
                    m.onTime[l] = jl.getInt(JSON_ONTIME);
                    commandeLigne(m, l, jl.getInt(JSON_STATE), m.onTime[l]);
                }
                return m.relaycfg == null ? null : etatRelais(m);
            case CHEMIN_RELAYCONTROL:
                if (m.relaycfg == null || corps == null) {
                    return null;
                }
                commandeLigne(m, corps.getInt(JSON_LINE), corps.getInt(JSON_STATE), corps.getInt(JSON_MINUTES));
                return etatRelais(m);
            case CHEMIN_INVENTORY:
                if (m.estHub() && corps != null) {
                    associe(m, corps.getJSONArray(JSON_DEVICES));
                }
                return m.estHub() ? inventaire(m) : null;
            case CHEMIN_DETECTION:
                if (m.estHub() && corps != null) {
                    m.detection = corps.getInt(JSON_DETECTION);
                }
                return m.estHub() ? detection(m) : null;
            case CHEMIN_OTAFU:
                m.otafu = m.estHub();
                JSONObject fichiers = corps == null ? new JSONObject() : corps.getJSONObject(JSON_FILES);
                for (java.util.Iterator<String> noms = fichiers.keys(); m.estHub() && noms.hasNext(); ) {
                    String nom = noms.next();
                    m.fichiersOtafu.put(nom, Base64.getDecoder().decode(fichiers.getString(nom)));
                }
                return m.estHub() ? new JSONObject().put(JSON_OTAFU, 1) : null;
            default:
                return null;
        }
    }

    private static JSONObject etatArrosage(Module m) throws JSONException {
        return new JSONObject().put(JSON_OFFSTATE, m.offState).put(JSON_PROGRAM, m.programme).put(JSON_STATION, m.voie)
                .put(JSON_REMAINING, m.restante).put(JSON_SENSORALERT, false)
                .put(JSON_RSSI, m.rssi).put(JSON_BATTERY, m.batterie);
    }

    /** Runs an order the way the module would: what runs, and for how long. */
    private static void commandeArrosage(Module m, int ordre, int numero, int minutes) throws JSONException {
        m.manuel = ordre != ORDRE_ARRET;
        m.programme = -1;
        m.voie = 0;
        m.restante = 0;
        if (ordre == ORDRE_VOIE) {
            m.voie = numero;
            m.restante = minutes;
        } else if (ordre == ORDRE_TOUTES_VOIES) {
            m.voie = 1;
            m.restante = minutes * m.nbOut;
        } else if (ordre == ORDRE_PROGRAMME) {
            JSONArray durees = m.irricfg.getJSONArray(JSON_PROGRAMS).getJSONObject(numero).getJSONArray(JSON_DURATIONS);
            m.programme = numero;
            for (int s = durees.length() - 1; s >= 0; s--) {
                if (durees.getInt(s) > 0) {
                    m.voie = s + 1;
                    m.restante += (durees.getInt(s) + 59) / 60;
                }
            }
        }
    }

    private static void commandeLigne(Module m, int ligne, int etat, int minutes) {
        m.etat[ligne] = etat;
        m.origine[ligne] = CtesWFBL.REL_LINE_ORIGINE_MANUAL;
        m.tempsRestant[ligne] = etat == CtesWFBL.REL_LINE_STATEON ? minutes : 0;
    }

    private static JSONObject etatRelais(Module m) throws JSONException {
        JSONArray lignes = new JSONArray();
        for (int l = 0; l < CtesWFBL.REL_MAX_LIGNES; l++) {
            lignes.put(new JSONObject().put(JSON_STATE, m.etat[l]).put(JSON_ORIGIN, m.origine[l])
                    .put(JSON_TIMELEFT, m.tempsRestant[l]).put(JSON_ONTIME, m.onTime[l]));
        }
        return new JSONObject().put(JSON_LINES, lignes);
    }

    /** The table written decides which WF-IP are associated; the others stay in range. */
    private static void associe(Module hub, JSONArray emplacements) throws JSONException {
        ArrayList<Module> tous = new ArrayList<>(hub.voisins);
        for (Module enfant : hub.enfants) {
            if (enfant != null) {
                tous.add(enfant);
            }
        }
        hub.voisins.clear();
        Arrays.fill(hub.enfants, null);
        for (int i = 0; i < hub.enfants.length; i++) {
            JSONObject e = emplacements.getJSONObject(i);
            for (Module c : tous) {
                if (c.sn.equals(e.getString(JSON_SN))) {
                    hub.enfants[i] = c;
                    c.nom = e.getString(JSON_NAME);
                    tous.remove(c);
                    break;
                }
            }
        }
        hub.voisins.addAll(tous);
    }

    private static JSONObject inventaire(Module hub) throws JSONException {
        JSONArray emplacements = new JSONArray();
        for (Module e : hub.enfants) {
            emplacements.put(new JSONObject().put(JSON_SN, e == null ? "" : e.sn).put(JSON_NAME, e == null ? "" : e.nom)
                    .put(JSON_NBOUT, e == null ? 0 : e.nbOut));
        }
        return new JSONObject().put(JSON_DEVICES, emplacements);
    }

    private static JSONObject detection(Module hub) throws JSONException {
        JSONArray trouves = new JSONArray();
        for (Module v : hub.voisins) {
            if (hub.detection == CtesWFBL.MB_DETECTE_IRRIGATION) {
                trouves.put(v.sn);
            }
        }
        return new JSONObject().put(JSON_DETECTION, hub.detection).put(JSON_DETECTED, trouves);
    }

    private static JSONObject configurationArrosage(int nbOut) throws JSONException {
        JSONArray stations = new JSONArray();
        for (int s = 0; s < nbOut; s++) {
            stations.put("Voie " + (s + 1));
        }
        JSONArray programmes = new JSONArray();
        for (int p = 0; p < CtesWFBL.IRRI_MAX_PGMES; p++) {
            int[] debuts = new int[CtesWFBL.IRRI_MAX_START_TIME];
            Arrays.fill(debuts, -1);
            int[] durees = new int[12];
            if (p == 0) {
                debuts[0] = 6 * 60;
                durees[0] = 600;
            }
            programmes.put(new JSONObject().put(JSON_NAME, "").put(JSON_CYCLE, 0).put(JSON_WEEKDAYS, 127)
                    .put(JSON_PERIOD, 2).put(JSON_SYNCHRO, 0).put(JSON_WATERBUDGET, 100).put(JSON_TIS, 0)
                    .put(JSON_STARTTIMES, new JSONArray(debuts)).put(JSON_DURATIONS, new JSONArray(durees)));
        }
        return new JSONObject().put(JSON_STATIONS, stations).put(JSON_PROGRAMMATIONTYPE, 0).put(JSON_PROGRAMS, programmes);
    }

    private static JSONObject configurationRelais() throws JSONException {
        JSONArray lignes = new JSONArray();
        for (int l = 0; l < CtesWFBL.REL_MAX_LIGNES; l++) {
            JSONArray creneaux = new JSONArray();
            for (int s = 0; s < CtesWFBL.REL_MAX_SLOTS; s++) {
                creneaux.put(new JSONObject().put(JSON_FROM, CtesWFBL.REL_TIME_UNUSED)
                        .put(JSON_UPTO, CtesWFBL.REL_TIME_UNUSED).put(JSON_DAYS, 0));
            }
            lignes.put(new JSONObject().put(JSON_NAME, "Ligne " + (l + 1)).put(JSON_RANDOM, false).put(JSON_SLOTS, creneaux));
        }
        return new JSONObject().put(JSON_LINES, lignes);
    }

    // XML over TCP ---------------------------------------------------------------------------------

    private ServerSocket serveurXml(final Module m, InetAddress local, int port) throws IOException {
        final ServerSocket serveur = new ServerSocket(port, 50, local);
        Thread t = new Thread(() -> {
            while (!serveur.isClosed()) {
                try (Socket s = serveur.accept()) {
                    String requete = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    String reponse;
                    synchronized (ModulesWifi.this) {
                        reponse = reponseXml(m, requete == null ? "" : requete);
                    }
                    s.getOutputStream().write((reponse + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    // connection closed by the scan, or server stopped
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return serveur;
    }

    private String reponseXml(Module m, String requete) throws IOException {
        // A hub answers for the WF-IP that the request names
        for (Module e : m.enfants) {
            if (e != null && e.sn.equals(attribut(requete, CtesXMLWF.NUMEROSERIE))) {
                m = e;
            }
        }
        Matcher commande = Pattern.compile(CtesXMLWF.ATTR_COMMANDE + "=\"([^\"]*)\"").matcher(requete);
        StringBuilder sb = new StringBuilder("<" + CtesXMLWF.TAG_REPONSE + ">");
        String c = commande.find() ? commande.group(1) : "";
        try {
            boolean ecriture = c.equals(CtesXMLWF.COMMANDE_ECRITURE) && m.relaycfg != null;
            if (ecriture) {
                ecritRelais(m, requete);
            }
            if (c.equals(CtesXMLWF.COMMANDE_NOM)) {
                m.nom = valeur(requete, CtesXMLWF.NOM);
            }
            if (ecriture || c.equals(CtesXMLWF.COMMANDE_IDENTIFICATION) || c.equals(CtesXMLWF.COMMANDE_NOM)) {
                sb.append('<').append(CtesXMLWF.TAG_INFORMATIONS).append('>');
                element(sb, CtesXMLWF.NUMEROSERIE, m.sn);
                element(sb, CtesXMLWF.NOM, m.nom);
                element(sb, CtesXMLWF.SOFTWARE, m.vsoft.split("\\.")[0]);
                element(sb, CtesXMLWF.HARDWARE, "A");
                element(sb, CtesXMLWF.ADRESSEMAC, m.mac.replace(":", ""));
                element(sb, CtesXMLWF.SSID, RESEAU);
                element(sb, CtesXMLWF.UUID, m.mid);
                sb.append("</").append(CtesXMLWF.TAG_INFORMATIONS).append('>');
                if (m.relaycfg != null) {
                    return lignesXml(m, sb).append("</").append(CtesXMLWF.TAG_REPONSE).append('>').toString();
                }
                statutXml(sb, m);
            } else if (c.equals(CtesXMLWF.COMMANDE_INVENTAIRE)) {
                sb.append('<').append(CtesXMLWF.TAG_DEVICES).append('>');
                for (Module e : m.enfants) {
                    if (e != null) {
                        sb.append('<').append(CtesXMLWF.TAG_DEVICE).append('>');
                        element(sb, CtesXMLWF.NUMEROSERIE, e.sn);
                        element(sb, CtesXMLWF.TYPE, String.valueOf(e.type));
                        element(sb, CtesXMLWF.NOM, e.nom);
                        sb.append("</").append(CtesXMLWF.TAG_DEVICE).append('>');
                    }
                }
                sb.append("</").append(CtesXMLWF.TAG_DEVICES).append('>');
            } else if (m.irricfg != null && (c.equals(CtesXMLWF.COMMANDE_CONFIGURATION) || c.equals(CtesXMLWF.COMMANDE_ECRITCONFIGURATION))) {
                if (c.equals(CtesXMLWF.COMMANDE_ECRITCONFIGURATION)) {
                    m.irricfg = configurationLue(requete, m.irricfg.getInt(JSON_PROGRAMMATIONTYPE));
                }
                configurationXml(sb, m.irricfg);
            } else if (m.irricfg != null && c.equals(CtesXMLWF.COMMANDE_ETAT)) {
                m.offState = Integer.parseInt(valeur(requete, CtesXMLWF.DELAI));
                statutXml(sb, m);
            } else if (m.irricfg != null && c.equals(CtesXMLWF.COMMANDE_MANUEL)) {
                commandeArrosage(m, Integer.parseInt(valeur(requete, CtesXMLWF.ORDRE)),
                        Integer.parseInt(valeur(requete, CtesXMLWF.NUMERO)), Integer.parseInt(valeur(requete, CtesXMLWF.MINUTES)));
                statutXml(sb, m);
            } else if (c.equals(CtesXMLWF.COMMANDE_INSTALLATION) && m == installation
                    && installe(attribut(requete, CtesXMLWF.ATTR_SSID), attribut(requete, CtesXMLWF.ATTR_CLE))) {
                // joined the network: an answer without error
            } else {
                throw new JSONException(c);
            }
        } catch (JSONException | RuntimeException e) {
            sb.setLength(0);
            sb.append('<').append(CtesXMLWF.TAG_REPONSE).append("><").append(CtesXMLWF.TAG_ERREURS).append('>');
            element(sb, CtesXMLWF.TAG_ERREUR, "commande inconnue");
            sb.append("</").append(CtesXMLWF.TAG_ERREURS).append('>');
        }
        return sb.append("</").append(CtesXMLWF.TAG_REPONSE).append('>').toString();
    }

    /** A relay's state, one <ligne> per line, then its lines' programming. */
    private static StringBuilder lignesXml(Module m, StringBuilder sb) {
        sb.append('<').append(CtesXMLWF.TAG_STATUT).append('>');
        for (int l = 0; l < CtesWFBL.REL_MAX_LIGNES; l++) {
            sb.append('<').append(CtesXMLWF.TAG_LIGNE).append('>');
            element(sb, CtesXMLWF.NUM, String.valueOf(l + 1));
            element(sb, CtesXMLWF.ETAT, m.etat[l] == CtesWFBL.REL_LINE_STATEON ? "marche"
                    : m.etat[l] == CtesWFBL.REL_LINE_STATEOFF ? "arret" : "auto");
            element(sb, CtesXMLWF.ORIGINE, m.origine[l] == CtesWFBL.REL_LINE_ORIGINE_MANUAL ? "manuel" : "configuration");
            element(sb, CtesXMLWF.DUREERESTANTE, String.format("%02d:%02d", m.tempsRestant[l] / 60, m.tempsRestant[l] % 60));
            sb.append("</").append(CtesXMLWF.TAG_LIGNE).append('>');
        }
        sb.append("</").append(CtesXMLWF.TAG_STATUT).append("><").append(CtesXMLWF.TAG_LIGNES).append('>');
        try {
            JSONArray lignes = m.relaycfg.getJSONArray(JSON_LINES);
            for (int l = 0; l < lignes.length(); l++) {
                JSONObject jl = lignes.getJSONObject(l);
                StringBuilder creneaux = new StringBuilder();
                JSONArray js = jl.getJSONArray(JSON_SLOTS);
                for (int c = 0; c < js.length(); c++) {
                    JSONObject creneau = js.getJSONObject(c);
                    creneaux.append(c > 0 ? "," : "").append(creneau.getInt(JSON_FROM)).append('-')
                            .append(creneau.getInt(JSON_UPTO)).append('-').append(creneau.getInt(JSON_DAYS));
                }
                sb.append('<').append(CtesXMLWF.TAG_LIGNE).append('>');
                element(sb, CtesXMLWF.NOM, jl.getString(JSON_NAME));
                element(sb, CtesXMLWF.ALEATOIRE, jl.getBoolean(JSON_RANDOM) ? "1" : "0");
                element(sb, CtesXMLWF.CRENEAUX, creneaux.toString());
                sb.append("</").append(CtesXMLWF.TAG_LIGNE).append('>');
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return sb.append("</").append(CtesXMLWF.TAG_LIGNES).append('>');
    }

    /** A write to a relay: its name, its lines' programming (kept as HTTP keeps it), or a line's wanted state. */
    private static void ecritRelais(Module m, String requete) {
        Bundle ecrit = new XmlAutomat().parseXml(requete);
        Bundle infos = ecrit.getBundle(CtesXMLWF.TAG_INFORMATIONS);
        if (infos != null) {
            m.nom = infos.getString(CtesXMLWF.NOM, m.nom);
        }
        ArrayList<RelayLine> lignes = ecrit.getParcelableArrayList(CtesXMLWF.TAG_LIGNES);
        ArrayList<Bundle> etats = ecrit.getParcelableArrayList(CtesXMLWF.TAG_STATUT);
        try {
            for (int l = 0; lignes != null && l < lignes.size(); l++) {
                JSONObject jl = m.relaycfg.getJSONArray(JSON_LINES).getJSONObject(l);
                RelayLine ligne = lignes.get(l);
                jl.put(JSON_NAME, ligne.getName()).put(JSON_RANDOM, ligne.isRandom());
                int[] de = new int[1];
                int[] a = new int[1];
                for (int c = 0; c < ligne.mSlots.length; c++) {
                    ligne.mSlots[c].getTime(de, a);
                    jl.getJSONArray(JSON_SLOTS).put(c, new JSONObject().put(JSON_FROM, de[0]).put(JSON_UPTO, a[0])
                            .put(JSON_DAYS, ligne.mSlots[c].getDays()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; etats != null && i < etats.size(); i++) {
            Bundle e = etats.get(i);
            String[] duree = e.getString(CtesXMLWF.DUREERESTANTE, "00:00").split(":");
            String etat = e.getString(CtesXMLWF.ETAT);
            commandeLigne(m, Integer.parseInt(e.getString(CtesXMLWF.NUM)) - 1, "marche".equals(etat) ? CtesWFBL.REL_LINE_STATEON
                    : "arret".equals(etat) ? CtesWFBL.REL_LINE_STATEOFF : CtesWFBL.REL_LINE_STATEAUTO,
                    Integer.parseInt(duree[0]) * 60 + Integer.parseInt(duree[1]));
        }
    }

    private static String attribut(String requete, String nom) {
        Matcher a = Pattern.compile(" " + nom + "=\"([^\"]*)\"").matcher(requete);
        return a.find() ? a.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static void statutXml(StringBuilder sb, Module m) {
        sb.append('<').append(CtesXMLWF.TAG_STATUT).append('>');
        element(sb, CtesXMLWF.ETAT, m.offState == 0 ? "ON" : "OFF");
        if (m.offState > 0 && m.offState <= CtesWFBL.IRRI_MAX_RAINDELAY) {
            element(sb, CtesXMLWF.DELAI, String.valueOf(m.offState));
        }
        element(sb, CtesXMLWF.ENCOURSPGM, String.valueOf(m.programme));
        element(sb, CtesXMLWF.ENCOURSVOIE, String.valueOf(m.voie));
        element(sb, CtesXMLWF.ORIGINE, m.manuel ? "manuel" : "configuration");
        element(sb, CtesXMLWF.DUREERESTANTE, String.format("%02d:%02d", m.restante / 60, m.restante % 60));
        element(sb, CtesXMLWF.BATTERIE, String.valueOf(m.batterie));
        element(sb, CtesXMLWF.RSSI, String.valueOf(m.rssi));
        sb.append("</").append(CtesXMLWF.TAG_STATUT).append('>');
    }

    /** The configuration kept (the HTTP form of the module), as XML. */
    private static void configurationXml(StringBuilder sb, JSONObject cfg) throws JSONException {
        sb.append('<').append(CtesXMLWF.TAG_VOIES).append('>');
        JSONArray stations = cfg.getJSONArray(JSON_STATIONS);
        for (int s = 0; s < stations.length(); s++) {
            sb.append('<').append(CtesXMLWF.TAG_VOIE).append('>');
            element(sb, CtesXMLWF.NOM, stations.getString(s));
            sb.append("</").append(CtesXMLWF.TAG_VOIE).append('>');
        }
        sb.append("</").append(CtesXMLWF.TAG_VOIES).append('>').append('<').append(CtesXMLWF.TAG_PROGRAMMES).append('>');
        JSONArray programmes = cfg.getJSONArray(JSON_PROGRAMS);
        for (int p = 0; p < programmes.length(); p++) {
            JSONObject jp = programmes.getJSONObject(p);
            sb.append('<').append(CtesXMLWF.TAG_PROGRAMME).append('>');
            element(sb, CtesXMLWF.NOM, jp.getString(JSON_NAME));
            element(sb, CtesXMLWF.CYCLE, String.valueOf(jp.getInt(JSON_CYCLE)));
            element(sb, CtesXMLWF.JOURS, String.valueOf(jp.getInt(JSON_WEEKDAYS)));
            element(sb, CtesXMLWF.PERIODE, String.valueOf(jp.getInt(JSON_PERIOD)));
            element(sb, CtesXMLWF.SYNCHRO, String.valueOf(jp.getInt(JSON_SYNCHRO)));
            element(sb, CtesXMLWF.WATERBUDGET, String.valueOf(jp.getInt(JSON_WATERBUDGET)));
            element(sb, CtesXMLWF.DEPARTS, jp.getJSONArray(JSON_STARTTIMES).join(","));
            element(sb, CtesXMLWF.DUREES, jp.getJSONArray(JSON_DURATIONS).join(","));
            sb.append("</").append(CtesXMLWF.TAG_PROGRAMME).append('>');
        }
        sb.append("</").append(CtesXMLWF.TAG_PROGRAMMES).append('>');
    }

    /** The configuration an XML write carries, kept in the HTTP form. */
    private static JSONObject configurationLue(String requete, int programmationType) throws JSONException {
        JSONArray stations = new JSONArray();
        for (String voie : blocs(requete, CtesXMLWF.TAG_VOIE)) {
            stations.put(valeur(voie, CtesXMLWF.NOM));
        }
        JSONArray programmes = new JSONArray();
        for (String p : blocs(requete, CtesXMLWF.TAG_PROGRAMME)) {
            programmes.put(new JSONObject().put(JSON_NAME, valeur(p, CtesXMLWF.NOM))
                    .put(JSON_CYCLE, Integer.parseInt(valeur(p, CtesXMLWF.CYCLE)))
                    .put(JSON_WEEKDAYS, Integer.parseInt(valeur(p, CtesXMLWF.JOURS)))
                    .put(JSON_PERIOD, Integer.parseInt(valeur(p, CtesXMLWF.PERIODE)))
                    .put(JSON_SYNCHRO, Integer.parseInt(valeur(p, CtesXMLWF.SYNCHRO)))
                    .put(JSON_WATERBUDGET, Integer.parseInt(valeur(p, CtesXMLWF.WATERBUDGET))).put(JSON_TIS, 0)
                    .put(JSON_STARTTIMES, new JSONArray("[" + valeur(p, CtesXMLWF.DEPARTS) + "]"))
                    .put(JSON_DURATIONS, new JSONArray("[" + valeur(p, CtesXMLWF.DUREES) + "]")));
        }
        return new JSONObject().put(JSON_STATIONS, stations).put(JSON_PROGRAMMATIONTYPE, programmationType)
                .put(JSON_PROGRAMS, programmes);
    }

    private static List<String> blocs(String xml, String tag) {
        List<String> blocs = new ArrayList<>();
        Matcher b = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        while (b.find()) {
            blocs.add(b.group(1));
        }
        return blocs;
    }

    /** The text of the first element with this tag. */
    private static String valeur(String xml, String tag) {
        Matcher v = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        if (!v.find()) {
            throw new IllegalArgumentException(tag);
        }
        return v.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private static void element(StringBuilder sb, String tag, String texte) {
        sb.append('<').append(tag).append('>')
                .append(texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(tag).append('>');
    }

    private static String lit(InputStream is) throws IOException {
        ByteArrayOutputStream lu = new ByteArrayOutputStream();
        byte[] tampon = new byte[4096];
        for (int n; (n = is.read(tampon)) > 0; ) {
            lu.write(tampon, 0, n);
        }
        return new String(lu.toByteArray(), StandardCharsets.UTF_8);
    }
}
