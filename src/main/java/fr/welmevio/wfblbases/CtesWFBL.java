package fr.welmevio.wfblbases;

/**
 * Constants shared by device, service and program code. Several values are sent to or compared
 * with device data, so changing a number changes behaviour outside the app.
 */
public class CtesWFBL {

    // Type Produit
    public static final int MTYPE_WFMB_US = 0x09;           // Modulo Base US
    public static final int MTYPE_WFMB_EU = 0x01;           // Modulo Base EU
    public static final int MTYPE_WFOL = 0x43;
    public static final int MTYPE_BLOL = 0x42;
    public static final int MTYPE_BLAG = 0x62;              // NG
    public static final int MTYPE_WFIP_US = 0xFA;
    public static final int MTYPE_WFIP_EU = 0xF2;
    public static final int MTYPE_BLIP = 0xE2;
    public static final int MTYPE_WFIS = 0x12;
    public static final int MTYPE_BLIS = 0x22;
    public static final int MTYPE_BLNR = 0x52;

    // SiE des équipements
    public static final String ADDRESSE_INSTALLATION = "192.168.240.1";

    public static final int MODE_AP = 0;

    // Paramètres NI_SERVICEDECONNEXION
    public static final int NOTIFIE_NEW_DEVICE = 1;
    public static final int NOTIFIE_OLD_DEVICE = 2;

    public static final int PRG_IRRI = 1;
    public static final int PRG_ECL = 2;
    public static final int PRG_BRUMI = 3;

    // Paramètres Programmes
    public static final int PRG_STATE_OFF = 0;
    public static final int PRG_STATE_MAN = 1;
    public static final int PRG_STATE_AUTO = 2;
    public static final int PRG_STATE_OAUTO_RANDOM = 3;  // Override EP Auto mode (spécifique Brumi)

    public static final int TAILLE_NOMPROGRAMME = 31;

    // Numéros des relais & lignes ; Nombre de relais & lignes
    public static final int REL_MAX_LIGNES = 4;                             // Nombre de lignes
    public static final int REL_MAX_SLOTS = 8;                              // Max points de changement de consigne par jour sur une ligne

    public static final int REL_LINE_STATEOFF = 0;                          // Etat relais
    public static final int REL_LINE_STATEON = 1;
    public static final int REL_LINE_STATEAUTO = 2;

    public static final int REL_LINE_ORIGINE_MANUAL = 0;
    public static final int REL_LINE_ORIGINE_CONFIGURATION = 1;

    /**
     * This equals REL_TIME_MAXONEDAY. Valid minutes run 0..1439, so a start of 1440 cannot be a
     * real time and can mark an unused line.
     */
    public static final int REL_TIME_UNUSED = 1440;                         // Si start = REL_TIME_UNUSED, ligne inutilisée
    /**
     * Minutes per day. setTime() accepts values below this, and getDuration() uses it to wrap
     * windows that cross midnight.
     */
    public static final int REL_TIME_MAXONEDAY =  1440;                     // Nombre de minutes dans journée

    public static final int REL_TAILLE_SZNOMLIGNEBL = 15;
    public static final int REL_TAILLE_SZNOMLIGNEWF = 16;

    // Divers
    public static final int TAILLE_SZNOMBL = 15;
    public static final int TAILLE_SZADCNXWEB = 64;
    public static final int TAILLE_SZNOWFIP = 15;
    public static final int TAILLE_SZNOMWF = 32;
    public static final int TAILLE_SZNOMSTATIONWF = 12;
    public static final int TAILLE_SZNOMSTATIONBL = 12;
    public static final int TAILLE_SZNOMSTATION_NG = 31;
    public static final String SZ_FORMAT_DATEHEURE = "yyyy-MM-dd'T'HH:mm:ss";

    // Types de détection
    public static final int MB_DETECTE_IRRIGATION = 1;
    public static final int MB_DETECTE_RELAIS = 2;
    public static final int MB_DETECTE_PISCINE = 3;

    // Pour tableaux
    public static final int MB_MAX_WFXIP = 8;                               // Nombre maximum d'équipements IRRI
    public static final int IRRI_MAX_STATIONS_IS = 12;                      // IS actuel
    public static final int IRRI_MAX_STATIONS_IP = 6;                       // 6 sorties, mais 8 max dans tablea
    public static final int IRRI_MAX_PGMES = 3;

    // A compléter ... NG
    public static final int IRRI_MAX_PGMES_NG = 12;

    public static final int IRRI_PGM_CYCLE_PERSONNALISE = 0;
    public static final int IRRI_PGM_CYCLE_JOURSPAIRS = 1;
    public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS = 2;
    public static final int IRRI_PGM_CYCLE_JOURSIMPAIRS31 = 3;
    public static final int IRRI_PGM_CYCLE_PERIODIQUE = 4;

    /**
     * At 255 this sits outside the 0..15 range that setOffState() accepts, so the two cannot
     * collide.
     */
    public static final int IRRI_OFF_PERMANENT = 255;               // Code erreur Permanent
    /**
     * The upper bound that setOffState() accepts in IrrigationStatusData and BLAGMistingStatusData.
     */
    public static final int IRRI_MAX_RAINDELAY = 15;
    /**
     * Evaluates to 254.
     */
    public static final int IRRI_ALL_JRSPERSO_DANS_WFBL = 255 - 1;  // oS ou OL : tous
    public static final int IRRI_ALL_JRSPERSO_DANS_BASE = 127;      // Champ joursType site complet + desired config
    public static final int IRRI_MAX_START_TIME = 8;
    /**
     * This has the same value as REL_TIME_MAXONEDAY.
     */
    public static final int IRRI_MAX_MINSTARTTIME = 24 * 60;        // Pour jour complet

    // Paramètres relatifs à Misting (BLAG)
    public static final int MAX_RSSI_LEVEL = 4;
    public static final int MAX_BATTERIE_LEVEL = 5;

    public static final int IRRI_MAX_MISTING_STARTEND = 8;
    public static final int IRRI_MISTING_STATEON = 1;
    public static final int IRRI_MISTING_STATEOFF = 2;
    public static final int IRRI_MISTING_STATEAUTO = 3;
    /**
     * BLAGMistingStartEnd multiplies misting and interval values by 5 to get seconds.
     */
    public static final int IRRI_MISTING_MININTERVAL = 30;          // Dans la BT, les secondes, c'est *5!
    public static final int IRRI_MISTING_MINSPAN = 5;

    // Actions BLE supplémentaires
    public static final int ACTION_BLE_SCANNER = 50;            // BLE en fonction scanner, activé annuaire BL
    /**
     * These follow ACTION_BLE_SCANNER as 51..56, so inserting a code between them shifts every
     * later value.
     */
    public static final int ACTION_BLE_DFUSCAN = ACTION_BLE_SCANNER + 1;
    public static final int ACTION_BLE_LITCLESECURITE = ACTION_BLE_SCANNER + 2;
    public static final int ACTION_BLE_PASSAGEBOOTLOADER = ACTION_BLE_SCANNER + 3;
    public static final int ACTION_BLE_FIN_MODE_INSTALL = ACTION_BLE_SCANNER + 4;
    public static final int ACTION_BLE_DEBUT_INSTALLATION = ACTION_BLE_SCANNER + 5;
    public static final int ACTION_BLE_FIN_INSTALLATION = ACTION_BLE_SCANNER + 6;

    // Pour indiquer si WFxy connecté ou communique en DFU :
    public static final int IRLT_INDEFINI = 0;
    public static final int IRLT_SUCCES = 1;
    public static final int IRLT_INTERROMPU = 2;
    public static final int IRLT_SUCCES_IN_DFU = 3;
    public static final int IRLT_SUCCES_IN_I = 4;
    public static final int IRLT_SUCCES_IN_N = 5;

    // Code des notifications en retour Wifi ou Bluetooth
    public static final int NOTIFIE_SERVICEINIT = 50;
    /**
     * 0x33..0x35 are 51..53, which places them right after NOTIFIE_SERVICEINIT (50).
     */
    public static final int NOTIFIE_CONNEXION_DECONNEXION = 0x33;
    public static final int NOTIFIE_DEBUT_SSACTION = 0x34;
    public static final int NOTIFIE_FIN_SSACTION = 0x35;

    // Paramètres envoyés au service via le bundle
    public static final String INBUNDLE_ADRESSEIP = "fr.welmevio.wfblbases.cteswfbl.adresseip";
    public static final String INBUNDLE_IHARD = "fr.welmevio.wfblbases.cteswfbl.ihard";
    public static final String INBUNDLE_RSSI = "fr.welmevio.wfblbases.cteswfbl.rssi";
    public static final String INBUNDLE_VSOFT = "fr.welmevio.wfblbases.cteswfbl.vsoft";
    public static final String INBUNDLE_TYPE = "fr.welmevio.wfblbases.cteswfbl.type";
    public static final String INBUNDLE_MID = "fr.welmevio.wfblbases.cteswfbl.mid";
    public static final String INBUNDLE_SSID = "fr.welmevio.wfblbases.cteswfbl.ssid";
    public static final String INBUNDLE_MADRESSE = "fr.welmevio.wfblbases.cteswfbl.madresse";
    public static final String INBUNDLE_NAME = "fr.welmevio.wfblbases.cteswfbl.name";
    public static final String INBUNDLE_IN_DFU = "fr.welmevio.wfblbases.cteswfbl.indfu";
    public static final String INBUNDLE_IN_INST = "fr.welmevio.wfblbases.cteswfbl.ininstall";
    public static final String INBUNDLE_NBOUT = "fr.welmevio.wfblbases.cteswfbl.nbout";
    public static final String INBUNDLE_ADVERTISED = "fr.welmevio.wfblbases.cteswfbl.advertised";

    public static final String INBUNDLE_BLEDEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice";
    public static final String INBUNDLE_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";

    // Paramètres retournés par une notification du service (broadcast)
    public static final String INBUNDLE_NOTIFICATION_FONCTION = "fr.welmevio.wfblbases.cteswfbl.fonction";
    /**
     * This key string is identical to INBUNDLE_BLEDEVICE, and the next one to INBUNDLE_MSN.
     * Changing one changes what readers of the other find in a bundle.
     */
    public static final String INBUNDLE_NOTIFICATION_DEVICE = "fr.welmevio.wfblbases.cteswfbl.bledevice";
    public static final String INBUNDLE_NOTIFICATION_MSN = "fr.welmevio.wfblbases.cteswfbl.msn";
    public static final String INBUNDLE_NOTIFICATION_CODE_RESULTAT = "fr.welmevio.wfblbases.cteswfbl.resultat";
    public static final String INBUNDLE_NOTIFICATION_PARAMETRE = "fr.welmevio.wfblbases.cteswfbl.parametre";
    public static final String INBUNDLE_NOTIFICATION_URL_ACTION = "fr.welmevio.wfblbases.cteswfbl.urlaction";

    /// Paramètres envoyés au DeviceService
    public static final int ACTION_IND = 0;                 // On veut wifi actif, et device
    public static final int ACTION_TB = 1;                  // On veut que Wifi et device soient  détruits, le service dégagé et le delai paramétré mis en place
    public static final int ACTION_IDENTIFIE = 2;
    public static final int ACTION_MAH = 3;

    // Paramètres de notification en retour de l'analyse du scanXML
    // NI action est un code spécifique de retour pour analyse identification de type.
    // Si d'autres codes ACT_xy sont communs au socket, ajouter le code spécifique côté Base.
    // Code 0 réservé pour indiquer "pas de code" donc ne le dupliquez pas !
    public static final int NOTIFICATION_SERVICE_DNSSD = 9;
    public static final int NOTIFICATION_END_DNSSD = 10;
    public static final int NOTIFICATION_END_SCANXML = 11;
    public static final int NOTIFICATION_END_WORKURL = 12;

    // Scan
    public static final String OUI_WELMEVIO_BLE = "C8:B9:61";
    public static final String OUI_WELMEVIO_WIFI = "58:B9:61";

    // Rappel droits
    public static final int MY_PERMISSIONS_REQUEST = 123;

    //Utilisés notamment si échecs connexion
    public static final int IECHEC_STARTCODE = 10;
    /**
     * This has the same value as IECHEC_STARTCODE. Failure codes run 10..19, starting at that
     * value.
     */
    public static final int IECHEC_INDEFINI = 10;
    public static final int IECHEC_HRSTPS = 11;                      // Time out
    public static final int IECHEC_CHECKSUM = 12;
    public static final int IECHEC_PBACTION = 13;
    public static final int IECHEC_PBPRODUIT = 14;
    public static final int IECHEC_PBLIAISON = 15;
    public static final int IECHEC_INITSERVICE = 16;                 // Toujours insuffisant
    public static final int IECHEC_PBNACK = 17;                      // Le Nack reçu
    public static final int IECHEC_CODAGE_XML = 18;
    public static final int IECHEC_CODAGE_HTTP = 19;

    // Paramètres URL, le service en ouvre une à la fois
    public static final int URL_LISTE_ID = 1;
    public static final int URL_INFORMATION = 2;
    public static final int URL_INSTALLATION = 3;
    public static final int URL_ABORTINST = 4;
    public static final int URL_OTAFU = 5;
    public static final int URL_IRRISTATE = 10;
    public static final int URL_IRRICONTROL = 11;
    public static final int URL_IRRICFG = 12;
    public static final int URL_RELAYSTATE = 21;
    public static final int URL_RELAYCONTROL = 22;
    public static final int URL_RELAYCFG = 20;
    public static final int URL_INVENTORY = 30;
    public static final int URL_DETECTION = 31;
}
