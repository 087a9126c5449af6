package fr.welmevio.xmllink;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Requêtes d'un ancien module Wi-Fi et lecture de ses réponses (voir CtesXMLWF) en un Bundle aux
 * clés de FrameManager: "informations" (Bundle), "statut" (Bundle, ou ArrayList de Bundle, un par
 * ligne de relais), "devices" (ArrayList de Bundle) et "erreurs" (ArrayList de String, présent
 * seulement en cas d'erreur, aussi pour une réponse illisible).
 */
public class XmlModule {

    public String identificationRequest() {
        return requete(CtesXMLWF.COMMANDE_IDENTIFICATION);
    }

    /** Le réseau Wi-Fi qu'un module en mode installation doit rejoindre. */
    public String installationRequest(String ssid, String cle) {
        return "<" + CtesXMLWF.TAG_REQUETE + " " + CtesXMLWF.ATTR_COMMANDE + "=\"" + CtesXMLWF.COMMANDE_INSTALLATION + "\" "
                + CtesXMLWF.ATTR_SSID + "=\"" + attribut(ssid) + "\" " + CtesXMLWF.ATTR_CLE + "=\"" + attribut(cle) + "\"/>";
    }

    private static String attribut(String texte) {
        return texte.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String requete(String commande) {
        return "<" + CtesXMLWF.TAG_REQUETE + " " + CtesXMLWF.ATTR_COMMANDE + "=\"" + commande + "\"/>";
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
                if (ev == XmlPullParser.END_TAG && !p.getName().equals(CtesXMLWF.TAG_LIGNE)
                        && !p.getName().equals(CtesXMLWF.TAG_DEVICE)) {
                    courant = null;
                    liste = null;
                }
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = p.getName();
                switch (tag) {
                    case CtesXMLWF.TAG_REPONSE:
                        break;
                    case CtesXMLWF.TAG_INFORMATIONS:
                    case CtesXMLWF.TAG_STATUT:
                        courant = new Bundle();
                        resultat.putBundle(tag, courant);
                        break;
                    case CtesXMLWF.TAG_DEVICES:
                        liste = new ArrayList<>();
                        resultat.putParcelableArrayList(tag, liste);
                        break;
                    case CtesXMLWF.TAG_LIGNE:
                        if (liste == null) {
                            liste = new ArrayList<>();
                            resultat.putParcelableArrayList(CtesXMLWF.TAG_STATUT, liste);
                        }
                        // fall through
                    case CtesXMLWF.TAG_DEVICE:
                        courant = new Bundle();
                        liste.add(courant);
                        break;
                    case CtesXMLWF.TAG_ERREURS:
                        erreurs = new ArrayList<>();
                        resultat.putStringArrayList(tag, erreurs);
                        break;
                    case CtesXMLWF.TAG_ERREUR:
                        erreurs.add(p.nextText());
                        break;
                    default:
                        if (courant != null) {
                            String valeur = p.nextText();
                            if (tag.equals(CtesXMLWF.ENCOURSPGM)) {
                                courant.putInt(tag, Integer.parseInt(valeur));
                            } else {
                                courant.putString(tag, valeur);
                            }
                        }
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            resultat.clear();
            erreurs = new ArrayList<>();
            erreurs.add(String.valueOf(e.getMessage()));
            resultat.putStringArrayList(CtesXMLWF.TAG_ERREURS, erreurs);
        }
        return resultat;
    }
}
