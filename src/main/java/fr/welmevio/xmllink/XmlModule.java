/*
 * Builds XML request strings for an old Wi-Fi module and reads its replies into a Bundle. Most
 * requests go through requete, which adds the serial-number attribute from setNumeroSerie through
 * cible. installationRequest writes its own tag and never adds that attribute. Values pass through
 * element or attribut for escaping. parseXml walks pull-parser events while keeping a current
 * Bundle and a current list, then configuration turns the station and program Bundles into
 * objects. Any exception during the parse replaces the whole result with a single error message.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;

/**
 * Requêtes d'un ancien module Wi-Fi et lecture de ses réponses (voir CtesXMLWF) en un Bundle aux
 * clés de FrameManager: "informations" (Bundle), "statut" (Bundle, ou ArrayList de Bundle, un par
 * ligne de relais), "devices" et "lignes" (ArrayList de Bundle), "voies" et "programmes" (ArrayList
 * d'IrrigationStation et d'IrrigationProgram) et "erreurs" (ArrayList de String, présent
 * seulement en cas d'erreur, aussi pour une réponse illisible).
 */
public class XmlModule {
    private String mNumeroSerie;            // le module visé, null: celui qui répond

    /** Les requêtes nomment ce module, comme ?sn= en HTTP: un WF-MB y répond pour ses WF-IP. */
    public void setNumeroSerie(String numeroSerie) {
        // cible reads this value on every later request, so it applies to all requests this object
        // builds until it is set again. Setting it to null goes back to addressing whichever
        // module answers.
        mNumeroSerie = numeroSerie;
    }

    public String identificationRequest() {
        return requete(CtesXMLWF.COMMANDE_IDENTIFICATION);
    }

    /** Le réseau Wi-Fi qu'un module en mode installation doit rejoindre. */
    public String installationRequest(String ssid, String cle) {
        // The SSID and key are attribute values, so quotes in them are escaped as well.
        return "<" + CtesXMLWF.TAG_REQUETE + " " + CtesXMLWF.ATTR_COMMANDE + "=\"" + CtesXMLWF.COMMANDE_INSTALLATION + "\" "
                + CtesXMLWF.ATTR_SSID + "=\"" + attribut(ssid) + "\" " + CtesXMLWF.ATTR_CLE + "=\"" + attribut(cle) + "\"/>";
    }

    private static String attribut(String texte) {
        // echappe runs first, so the '&' of "&quot;" is not escaped a second time. For example,
        // a"b&c becomes a&quot;b&amp;c.
        return echappe(texte).replace("\"", "&quot;");
    }

    public String configurationRequest() {
        return requete(CtesXMLWF.COMMANDE_CONFIGURATION);
    }

    /** Les noms des stations et les programmes utilisés de la configuration donnée. */
    public String writeConfigurationRequest(IrrigationData id) {
        StringBuilder sb = new StringBuilder("<" + CtesXMLWF.TAG_VOIES + ">");
        for (IrrigationStation station : id.mStations) {
            sb.append("<" + CtesXMLWF.TAG_VOIE + ">").append(element(CtesXMLWF.NOM, station.getName()))
                    .append("</" + CtesXMLWF.TAG_VOIE + ">");
        }
        sb.append("</" + CtesXMLWF.TAG_VOIES + "><" + CtesXMLWF.TAG_PROGRAMMES + ">");
        // Only programs from index 0 up to numberOfSettedWateringPrograms() are sent, while every
        // station name is sent.
        for (int i = 0; i < id.numberOfSettedWateringPrograms(); i++) {
            IrrigationProgram p = id.mPrograms[i];
            // Start times and durations are sent as comma lists built by liste. For example, {360,
            // 0, 1200} is sent as "360,0,1200".
            sb.append("<" + CtesXMLWF.TAG_PROGRAMME + ">").append(element(CtesXMLWF.NOM, p.getName()))
                    .append(element(CtesXMLWF.CYCLE, p.getCycle())).append(element(CtesXMLWF.JOURS, p.getWeekDays()))
                    .append(element(CtesXMLWF.PERIODE, p.getPeriodLength())).append(element(CtesXMLWF.SYNCHRO, p.getSynchroDay()))
                    .append(element(CtesXMLWF.WATERBUDGET, p.getWaterBudget()))
                    .append(element(CtesXMLWF.DEPARTS, liste(p.getStartTimes())))
                    .append(element(CtesXMLWF.DUREES, liste(p.getDureeStations())))
                    .append("</" + CtesXMLWF.TAG_PROGRAMME + ">");
        }
        sb.append("</" + CtesXMLWF.TAG_PROGRAMMES + ">");
        return requete(CtesXMLWF.COMMANDE_ECRITCONFIGURATION, sb.toString());
    }

    /** En marche (0), arrêt pour 1..15 jours ou permanent (255). */
    public String onOffRequest(int offState) {
        return requete(CtesXMLWF.COMMANDE_ETAT, element(CtesXMLWF.DELAI, offState));
    }

    public String manualRequest(int ordre, int numero, int minutes) {
        return requete(CtesXMLWF.COMMANDE_MANUEL, element(CtesXMLWF.ORDRE, ordre)
                + element(CtesXMLWF.NUMERO, numero) + element(CtesXMLWF.MINUTES, minutes));
    }

    public String nameRequest(String nom) {
        return requete(CtesXMLWF.COMMANDE_NOM, element(CtesXMLWF.NOM, nom));
    }

    String requete(String commande) {
        // A request with no content is written as a self-closing element.
        return "<" + CtesXMLWF.TAG_REQUETE + " " + CtesXMLWF.ATTR_COMMANDE + "=\"" + commande + "\"" + cible() + "/>";
    }

    String requete(String commande, String contenu) {
        return "<" + CtesXMLWF.TAG_REQUETE + " " + CtesXMLWF.ATTR_COMMANDE + "=\"" + commande + "\"" + cible() + ">" + contenu
                + "</" + CtesXMLWF.TAG_REQUETE + ">";
    }

    private String cible() {
        // The leading space separates the attribute from the command attribute. With a null serial
        // number no attribute is written.
        return mNumeroSerie == null ? "" : " " + CtesXMLWF.NUMEROSERIE + "=\"" + attribut(mNumeroSerie) + "\"";
    }

    static String element(String tag, Object valeur) {
        // String.valueOf writes numbers in decimal and writes a null value as "null".
        return "<" + tag + ">" + echappe(String.valueOf(valeur)) + "</" + tag + ">";
    }

    private static String echappe(String texte) {
        // '&' is replaced first; otherwise the '&' inside "&lt;" and "&gt;" would be escaped
        // again. For example, "a<b" becomes "a&lt;b".
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String liste(int[] valeurs) {
        StringBuilder sb = new StringBuilder();
        for (int v : valeurs) {
            // An empty array gives an empty string.
            sb.append(sb.length() > 0 ? "," : "").append(v);
        }
        return sb.toString();
    }

    private static void valeurs(String liste, int[] dst) {
        // An empty or malformed list throws NumberFormatException, and a null list throws
        // NullPointerException. Both reach parseXml's catch. Missing values leave the rest of dst
        // unchanged, extra values are ignored, and spaces around commas are allowed by trim.
        String[] parties = liste.split(",");
        for (int i = 0; i < parties.length && i < dst.length; i++) {
            dst[i] = Integer.parseInt(parties[i].trim());
        }
    }

    public Bundle parseXml(String xml) {
        Bundle resultat = new Bundle();
        Bundle courant = null;                  // le Bundle dont les éléments simples sont lus
        ArrayList<Bundle> liste = null;         // "devices", ou les lignes du statut
        ArrayList<String> erreurs = null;
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                // Closing an item keeps the list, so the next sibling item lands in the same list.
                // Closing a container or informations/statut resets both. The end tags of value
                // elements never reach this test, because nextText below already consumed them.
                if (ev == XmlPullParser.END_TAG && !p.getName().equals(CtesXMLWF.TAG_LIGNE)
                        && !p.getName().equals(CtesXMLWF.TAG_DEVICE) && !p.getName().equals(CtesXMLWF.TAG_VOIE)
                        && !p.getName().equals(CtesXMLWF.TAG_PROGRAMME)) {
                    courant = null;
                    liste = null;
                }
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = p.getName();
                switch (tag) {
                    // The root element only wraps the reply.
                    case CtesXMLWF.TAG_REPONSE:
                        break;
                    case CtesXMLWF.TAG_INFORMATIONS:
                    case CtesXMLWF.TAG_STATUT:
                        // The simple values of informations or statut are stored as strings in a
                        // Bundle under the element's name.
                        courant = new Bundle();
                        resultat.putBundle(tag, courant);
                        break;
                    case CtesXMLWF.TAG_DEVICES:
                    case CtesXMLWF.TAG_VOIES:
                    case CtesXMLWF.TAG_PROGRAMMES:
                    case CtesXMLWF.TAG_LIGNES:
                        liste = new ArrayList<>();
                        resultat.putParcelableArrayList(tag, liste);
                        break;
                    case CtesXMLWF.TAG_LIGNE:
                        // A ligne directly inside statut finds no open list. It starts one under
                        // "statut", which replaces the Bundle stored there at the statut tag. For
                        // example, <statut><ligne/><ligne/></statut> gives "statut" as a list of
                        // two Bundles.
                        if (liste == null) {
                            liste = new ArrayList<>();
                            resultat.putParcelableArrayList(CtesXMLWF.TAG_STATUT, liste);
                        }
                        // fall through
                    case CtesXMLWF.TAG_DEVICE:
                    case CtesXMLWF.TAG_VOIE:
                    case CtesXMLWF.TAG_PROGRAMME:
                        courant = new Bundle();
                        // An item outside any container leaves liste null, and the exception here
                        // turns the whole reply into an error result.
                        liste.add(courant);
                        break;
                    case CtesXMLWF.TAG_ERREURS:
                        erreurs = new ArrayList<>();
                        resultat.putStringArrayList(tag, erreurs);
                        break;
                    case CtesXMLWF.TAG_ERREUR:
                        // An erreur outside erreurs leaves erreurs null, and the exception turns
                        // the reply into an error result.
                        erreurs.add(p.nextText());
                        break;
                    default:
                        // Values outside any Bundle are skipped without reading their text.
                        if (courant != null) {
                            String valeur = p.nextText();
                            if (tag.equals(CtesXMLWF.ENCOURSPGM)) {
                                // Only this key is stored as an int. A non-numeric value throws
                                // and turns the reply into an error.
                                courant.putInt(tag, Integer.parseInt(valeur));
                            } else {
                                courant.putString(tag, valeur);
                            }
                        }
                }
            }
            // Runs inside the try, so a program value that is missing or not a number also gives
            // an error result.
            configuration(resultat);
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            // The partial result is dropped, so an error reply carries only "erreurs".
            resultat.clear();
            erreurs = new ArrayList<>();
            erreurs.add(String.valueOf(e.getMessage()));
            resultat.putStringArrayList(CtesXMLWF.TAG_ERREURS, erreurs);
        }
        return resultat;
    }

    /** Les stations et les programmes lus, en objets comme ceux de FrameManager. */
    private static void configuration(Bundle resultat) {
        // The list of Bundles stored by parseXml is replaced under the same key by a list of
        // station objects.
        ArrayList<Bundle> voies = resultat.getParcelableArrayList(CtesXMLWF.TAG_VOIES);
        if (voies != null) {
            ArrayList<IrrigationStation> stations = new ArrayList<>();
            for (Bundle v : voies) {
                stations.add(new IrrigationStation());
                stations.get(stations.size() - 1).setName(v.getString(CtesXMLWF.NOM, ""));
            }
            resultat.putParcelableArrayList(CtesXMLWF.TAG_VOIES, stations);
        }
        ArrayList<Bundle> programmes = resultat.getParcelableArrayList(CtesXMLWF.TAG_PROGRAMMES);
        if (programmes != null) {
            ArrayList<IrrigationProgram> lus = new ArrayList<>();
            for (Bundle b : programmes) {
                IrrigationProgram p = new IrrigationProgram();
                p.setName(b.getString(CtesXMLWF.NOM, ""));
                // A missing value gives parseInt(null), which throws NumberFormatException.
                p.setCycle(Integer.parseInt(b.getString(CtesXMLWF.CYCLE)));
                p.setWeekDays(Integer.parseInt(b.getString(CtesXMLWF.JOURS)));
                p.setPeriodLength(Integer.parseInt(b.getString(CtesXMLWF.PERIODE)));
                p.setSynchroDay(Integer.parseInt(b.getString(CtesXMLWF.SYNCHRO)));
                p.setWaterBudget(Integer.parseInt(b.getString(CtesXMLWF.WATERBUDGET)));
                valeurs(b.getString(CtesXMLWF.DEPARTS), p.getStartTimes());
                valeurs(b.getString(CtesXMLWF.DUREES), p.getDureeStations());
                lus.add(p);
            }
            resultat.putParcelableArrayList(CtesXMLWF.TAG_PROGRAMMES, lus);
        }
    }
}
