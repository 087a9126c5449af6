package fr.welmevio.xmllink;

/**
 * Le protocole XML sur TCP des anciens modules Wi-Fi (logiciel 1 à 3). Une connexion par requête:
 * la requête, puis la réponse, tiennent chacune sur une ligne UTF-8 terminée par '\n'; le module
 * ferme ensuite. Requête: <requete commande="identification"/>, numeroserie="..." en plus pour
 * nommer le module visé (un WF-MB répond pour ses WF-IP). Réponse: <reponse> contenant
 * <informations>, <statut> (éléments simples, ou un <ligne> par ligne de relais), <devices> (un
 * <device> par module associé) ou <erreurs> (un <erreur> par erreur). Les éléments simples portent
 * le nom de la clé du Bundle rendu par les parseurs (celles de FrameManager), leur texte la valeur.
 * Module d'arrosage: <configuration> rend <voies> (une <voie> par station, son <nom>) et <programmes>
 * (un <programme> par programme utilisé); <ecritconfiguration> porte les mêmes éléments et rend la
 * configuration gardée; <etat> (<delai>: 0 en marche, 1..15 jours, 255 permanent) et <manuel>
 * (<ordre> parmi CtesHTTPWF.ORDRE_*, <numero>, <minutes>) rendent le <statut>; <nom> (<nom>) rend
 * les <informations>.
 */
public class CtesXMLWF {
    public static final int HRSTEMPS_XML_SECTEUR = 5000;                 // ms, module sur secteur

    // Réglages (SharedPreferences CtesHTTPWF.SETTINGS)
    public static final String CLE_PORT_XML = "port_xml";
    public static final String CLE_PORT_XML_INSTALLATION = "port_xml_installation";  // à l'adresse d'installation
    public static final int PORT_XML = 4001;

    // Balayage du réseau local: le /24 de l'adresse Wi-Fi du téléphone
    public static final int HRSTEMPS_XML_SCAN = 800;                     // ms par adresse
    public static final int NB_SCAN_PARALLELE = 32;

    // Messages de TcpManager
    public static final int TCP_REPONSE = 0x544D01;                      // data "answer": la réponse
    public static final int TCP_ECHEC_CONNEXION = 0x544D02;
    public static final int TCP_HORS_TEMPS = 0x544D11;
    public static final int TCP_ECHEC_ECHANGE = 0x544D12;                // connexion fermée sans réponse
    public static final String TCP_ANSWER = "answer";

    // Requêtes
    public static final String TAG_REQUETE = "requete";
    public static final String ATTR_COMMANDE = "commande";
    public static final String COMMANDE_IDENTIFICATION = "identification";
    public static final String COMMANDE_INVENTAIRE = "inventaire";
    // Installation, à l'adresse d'installation: le réseau Wi-Fi à rejoindre
    public static final String COMMANDE_INSTALLATION = "installation";
    public static final String ATTR_SSID = "ssid";
    public static final String ATTR_CLE = "cle";
    public static final String COMMANDE_CONFIGURATION = "configuration";
    public static final String COMMANDE_ECRITCONFIGURATION = "ecritconfiguration";
    public static final String COMMANDE_ETAT = "etat";
    public static final String COMMANDE_MANUEL = "manuel";
    public static final String COMMANDE_NOM = "nom";

    // Réponses
    public static final String TAG_REPONSE = "reponse";
    public static final String TAG_INFORMATIONS = "informations";
    public static final String TAG_STATUT = "statut";
    public static final String TAG_LIGNE = "ligne";
    public static final String TAG_DEVICES = "devices";
    public static final String TAG_DEVICE = "device";
    public static final String TAG_ERREURS = "erreurs";
    public static final String TAG_ERREUR = "erreur";
    public static final String TAG_VOIES = "voies";                      // Bundle: ArrayList d'IrrigationStation
    public static final String TAG_VOIE = "voie";
    public static final String TAG_PROGRAMMES = "programmes";            // Bundle: ArrayList d'IrrigationProgram
    public static final String TAG_PROGRAMME = "programme";

    // Eléments simples (clés du Bundle)
    public static final String NUMEROSERIE = "numeroserie";
    public static final String NOM = "nom";
    public static final String SOFTWARE = "software";                    // version majeure seule
    public static final String HARDWARE = "hardware";
    public static final String ADRESSEMAC = "adressemac";                // 12 chiffres hexadécimaux
    public static final String SSID = "ssid";
    public static final String UUID = "uuid";                            // identifiant web
    public static final String ALARME = "alarme";
    public static final String ETAT = "etat";
    public static final String SONDE = "sonde";
    public static final String DELAI = "delai";
    public static final String BATTERIE = "batterie";
    public static final String RSSI = "rssi";
    public static final String ENCOURSPGM = "encourspgm";                // le seul entier du Bundle
    public static final String ENCOURSVOIE = "encoursvoie";
    public static final String ORIGINE = "origine";
    public static final String DUREERESTANTE = "dureerestante";
    public static final String NUM = "num";
    public static final String TYPE = "type";
    // programme: cycle, jours (bit 0 = lundi), période, synchro, water budget (%), départs
    // (minutes séparées par des virgules, -1 inutilisé) et durées des stations (secondes)
    public static final String CYCLE = "cycle";
    public static final String JOURS = "jours";
    public static final String PERIODE = "periode";
    public static final String SYNCHRO = "synchro";
    public static final String WATERBUDGET = "waterbudget";
    public static final String DEPARTS = "departs";
    public static final String DUREES = "durees";
    // ordre manuel
    public static final String ORDRE = "ordre";
    public static final String NUMERO = "numero";
    public static final String MINUTES = "minutes";

    // Module relais (XmlAutomat): l'écriture porte le nom du module (<informations>), la
    // programmation de ses lignes (<lignes>, un <ligne> par ligne) ou l'état voulu d'une ligne
    // (<statut>); la réponse est celle de l'identification, avec les <lignes>.
    public static final String COMMANDE_ECRITURE = "ecriture";
    public static final String TAG_LIGNES = "lignes";
    public static final String ALEATOIRE = "aleatoire";                  // "1" ou "0"
    public static final String CRENEAUX = "creneaux";                    // "de-a-jours" par créneau, séparés par ","
}
