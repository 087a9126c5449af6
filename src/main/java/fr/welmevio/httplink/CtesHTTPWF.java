package fr.welmevio.httplink;

/**
 * Le protocole HTTP des modules Wi-Fi (logiciel 4 et plus): réglages, annonce DNS-SD, chemins et
 * champs JSON. Chaque requête va à http://adresse:port + chemin + "?sn=" + numéro de série du
 * module visé (un WF-MB répond pour ses WF-IP); une requête "distante" va au serveur web:
 * serveur + CHEMIN_RELAIS + topic + chemin + "?sn=" + numéro de série, même méthode, même corps,
 * même réponse. GET lit; POST écrit un objet JSON et reçoit l'état qui en résulte.
 */
public class CtesHTTPWF {
    // Extras des fichiers choisis dans OtafuListActivity
    public static final String APP1FILE_IDENTIFIER = "fr.welmevio.httplink.app1file";
    public static final String APP2FILE_IDENTIFIER = "fr.welmevio.httplink.app2file";
    public static final String WLANFILE_IDENTIFIER = "fr.welmevio.httplink.wlanfile";
    public static final String WEBPACKAGE_IDENTIFIER = "fr.welmevio.httplink.webpackage";

    // Réglages (SharedPreferences "settings"); la valeur du code est celle par défaut
    public static final String SETTINGS = "settings";
    public static final String CLE_ADRESSE_INSTALLATION = "adresse_installation";   // remplace CtesWFBL.ADDRESSE_INSTALLATION
    public static final String CLE_PORT_HTTP = "port_http";
    public static final int PORT_HTTP = 80;

    // Annonce DNS-SD: nom de service = numéro de série; type et nombre de sorties viennent du numéro
    public static final String DNSSD_TYPE = "_wfbl._tcp.";
    public static final int DUREE_DECOUVERTE = 4000;                 // ms, puis NOTIFICATION_END_DNSSD
    public static final String TXT_SN = "sn";
    public static final String TXT_VSOFT = "vsoft";                  // "M.m.p"
    public static final String TXT_IHARD = "ihard";
    public static final String TXT_NOM = "nom";
    public static final String TXT_MID = "mid";                      // identifiant web
    public static final String TXT_MAC = "mac";                      // "AA:BB:CC:DD:EE:FF"
    public static final String TXT_INSTALLATION = "install";         // "1" en mode installation

    // Requêtes
    public static final int HRSTEMPS_HTTP = 10000;                   // ms, connexion et réponse
    public static final String PARAM_SN = "sn";
    public static final String CHEMIN_RELAIS = "/relais/";
    public static final String CHEMIN_INFORMATION = "/information";
    public static final String CHEMIN_IRRICFG = "/irricfg";
    public static final String CHEMIN_IRRISTATE = "/irristate";
    public static final String CHEMIN_IRRICONTROL = "/irricontrol";
    public static final String CHEMIN_RELAYCFG = "/relaycfg";
    public static final String CHEMIN_RELAYSTATE = "/relaystate";
    public static final String CHEMIN_RELAYCONTROL = "/relaycontrol";
    public static final String CHEMIN_INVENTORY = "/inventory";
    public static final String CHEMIN_DETECTION = "/detection";
    public static final String CHEMIN_OTAFU = "/otafu";
    public static final String CHEMIN_INSTALLATION = "/installation";  // module en mode installation, à CtesWFBL.ADDRESSE_INSTALLATION
    public static final String CHEMIN_ABORTINST = "/abortinst";

    // Le nom qui fait écrire les réglages du serveur web au lieu du nom
    public static final String NOM_INTERNET = "internet";

    // information
    public static final String JSON_SN = "sn";
    public static final String JSON_TYPE = "type";
    public static final String JSON_NBOUT = "nbOut";
    public static final String JSON_VSOFT = "vSoft";
    public static final String JSON_IHARD = "iHard";
    public static final String JSON_MAC = "mac";
    public static final String JSON_MID = "mid";
    public static final String JSON_NAME = "name";
    public static final String JSON_RSSI = "rssi";                   // 0..CtesWFBL.MAX_RSSI_LEVEL
    public static final String JSON_BATTERY = "battery";             // 0..CtesWFBL.MAX_BATTERIE_LEVEL
    public static final String JSON_WEBSRV = "webSrv";
    public static final String JSON_WEBURL = "webUrl";
    public static final String JSON_WEBSITE = "webSite";
    public static final String JSON_WEBGID = "webGid";

    // irricfg
    public static final String JSON_STATIONS = "stations";           // noms
    public static final String JSON_PROGRAMMATIONTYPE = "programmationType";
    public static final String JSON_PROGRAMS = "programs";
    public static final String JSON_CYCLE = "cycle";
    public static final String JSON_WEEKDAYS = "weekDays";
    public static final String JSON_PERIOD = "periodLength";
    public static final String JSON_SYNCHRO = "synchroDay";
    public static final String JSON_WATERBUDGET = "waterBudget";
    public static final String JSON_TIS = "timeInterStation";
    public static final String JSON_STARTTIMES = "startTimes";       // minutes, -1 inutilisé
    public static final String JSON_DURATIONS = "durations";         // secondes, une par station

    // irristate (POST: offState seul)
    public static final String JSON_OFFSTATE = "offState";           // 0 marche, 1..15 jours, 255 permanent
    public static final String JSON_PROGRAM = "program";             // programme en cours, -1 aucun
    public static final String JSON_STATION = "station";             // station en cours, 1..; 0 aucune
    public static final String JSON_REMAINING = "remaining";         // minutes
    public static final String JSON_SENSORALERT = "sensorAlert";

    // irricontrol et relaycontrol: un ordre manuel
    public static final String JSON_ORDER = "order";
    public static final String JSON_NUMBER = "number";
    public static final String JSON_MINUTES = "minutes";
    public static final int ORDRE_ARRET = 0;                         // arrête ce qui tourne
    public static final int ORDRE_VOIE = 1;                          // station "number" (1..) pendant "minutes"
    public static final int ORDRE_PROGRAMME = 2;                     // programme "number" (0..)
    public static final int ORDRE_TOUTES_VOIES = 3;                  // chaque station "minutes" à tour de rôle

    // relaycfg et relaystate
    public static final String JSON_LINES = "lines";
    public static final String JSON_RANDOM = "random";
    public static final String JSON_SLOTS = "slots";
    public static final String JSON_FROM = "from";
    public static final String JSON_UPTO = "upto";
    public static final String JSON_DAYS = "days";
    public static final String JSON_STATE = "state";                 // CtesWFBL.REL_LINE_STATE*
    public static final String JSON_ORIGIN = "origin";               // CtesWFBL.REL_LINE_ORIGINE_*
    public static final String JSON_TIMELEFT = "timeLeft";           // minutes
    public static final String JSON_ONTIME = "onTime";               // minutes de marche forcée
    public static final String JSON_LINE = "line";                   // relaycontrol: ligne 0..3, "state", "minutes"

    // inventory: CtesWFBL.MB_MAX_WFXIP emplacements {sn ("" libre), name, nbOut}
    public static final String JSON_DEVICES = "devices";

    // detection
    public static final String JSON_DETECTION = "detection";         // CtesWFBL.MB_DETECTE_*, 0 = arrêt
    public static final String JSON_DETECTED = "detected";           // numéros de série trouvés, non associés

    // otafu
    public static final String JSON_OTAFU = "otafu";                 // 1 = mise à jour lancée
    public static final String JSON_FILES = "files";                 // envoi: {nom du fichier: contenu en base64}

    // installation: le réseau Wi-Fi que le module rejoint
    public static final String JSON_SSID = "ssid";
    public static final String JSON_PASSWORD = "password";
}
