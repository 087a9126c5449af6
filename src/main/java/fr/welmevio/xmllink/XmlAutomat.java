/*
 * Builds write requests for an old relay module and turns the line list of its reply into
 * RelayLine objects. configurationRequest writes the module name and, for each line, its name,
 * random flag and slots, each slot as "from-to-days" with slots joined by commas. manualRequest
 * sets one line's state. parseXml lets XmlModule read the reply, then replaces each Bundle under
 * "lignes" with a RelayLine, reading the slots back from the same comma and dash format.
 */
package fr.welmevio.xmllink;

import android.os.Bundle;

import java.util.ArrayList;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;

/**
 * Un ancien module relais: son "statut" est la liste de ses lignes (lue par XmlModule), ses
 * "lignes" sont rendues en RelayLine comme FrameManager les rend. Ses écritures
 * (CtesXMLWF.COMMANDE_ECRITURE) portent le nom et la programmation, ou l'état voulu d'une ligne.
 */
public class XmlAutomat extends XmlModule {

    /** Le nom du module et la programmation de ses lignes. */
    public String configurationRequest(String nom, RelayData lignes) {
        StringBuilder sb = new StringBuilder("<" + CtesXMLWF.TAG_INFORMATIONS + ">" + element(CtesXMLWF.NOM, nom)
                + "</" + CtesXMLWF.TAG_INFORMATIONS + "><" + CtesXMLWF.TAG_LIGNES + ">");
        // One-element arrays serve as out-parameters: getTime writes a slot's start into de[0] and
        // its end into a[0].
        int[] de = new int[1];
        int[] a = new int[1];
        for (RelayLine ligne : lignes.mLines) {
            StringBuilder creneaux = new StringBuilder();
            for (RelaySlot creneau : ligne.mSlots) {
                creneau.getTime(de, a);
                // A comma goes before every slot but the first. For example, slots (480, 600, days
                // 31) and (1200, 1260, days 96) give "480-600-31,1200-1260-96".
                creneaux.append(creneaux.length() > 0 ? "," : "").append(de[0]).append('-').append(a[0])
                        .append('-').append(creneau.getDays());
            }
            sb.append("<" + CtesXMLWF.TAG_LIGNE + ">").append(element(CtesXMLWF.NOM, ligne.getName()))
                    .append(element(CtesXMLWF.ALEATOIRE, ligne.isRandom() ? "1" : "0"))
                    .append(element(CtesXMLWF.CRENEAUX, creneaux)).append("</" + CtesXMLWF.TAG_LIGNE + ">");
        }
        sb.append("</" + CtesXMLWF.TAG_LIGNES + ">");
        return requete(CtesXMLWF.COMMANDE_ECRITURE, sb.toString());
    }

    /** La ligne (0..) en marche pour ces minutes (0: sans fin), à l'arrêt ou en automatique (CtesWFBL.REL_LINE_STATE*). */
    public String manualRequest(int ligne, int etat, int minutes) {
        // The line index is sent one-based, so ligne 0 goes out as NUM 1. Any state other than ON
        // or OFF is sent as "auto". Minutes are written as hh:mm: 95 gives "01:35" and 0 gives
        // "00:00".
        return requete(CtesXMLWF.COMMANDE_ECRITURE, "<" + CtesXMLWF.TAG_STATUT + "><" + CtesXMLWF.TAG_LIGNE + ">"
                + element(CtesXMLWF.NUM, ligne + 1)
                + element(CtesXMLWF.ETAT, etat == CtesWFBL.REL_LINE_STATEON ? "marche" : etat == CtesWFBL.REL_LINE_STATEOFF ? "arret" : "auto")
                + element(CtesXMLWF.DUREERESTANTE, String.format("%02d:%02d", minutes / 60, minutes % 60))
                + "</" + CtesXMLWF.TAG_LIGNE + "></" + CtesXMLWF.TAG_STATUT + ">");
    }

    @Override
    public Bundle parseXml(String xml) {
        // After a parse error the result holds only "erreurs" and no "lignes", so the conversion
        // below is skipped.
        Bundle resultat = super.parseXml(xml);
        ArrayList<Bundle> lues = resultat.getParcelableArrayList(CtesXMLWF.TAG_LIGNES);
        if (lues != null) {
            ArrayList<RelayLine> lignes = new ArrayList<>();
            try {
                for (Bundle lue : lues) {
                    RelayLine ligne = new RelayLine();
                    ligne.setName(lue.getString(CtesXMLWF.NOM, ""));
                    ligne.setRandom("1".equals(lue.getString(CtesXMLWF.ALEATOIRE)));
                    String texte = lue.getString(CtesXMLWF.CRENEAUX, "");
                    // An empty string gives no slots, because "".split(",") would return one empty
                    // part that parseInt rejects.
                    String[] creneaux = texte.isEmpty() ? new String[0] : texte.split(",");
                    // Slots beyond the RelayLine's array are ignored. Slots that are not given
                    // keep the values of a new RelayLine.
                    for (int s = 0; s < creneaux.length && s < ligne.mSlots.length; s++) {
                        // A slot with fewer than three dash-separated parts, or with a part that
                        // is not a number, throws a RuntimeException, which is caught below.
                        String[] c = creneaux[s].split("-");
                        ligne.mSlots[s].setTime(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
                        ligne.mSlots[s].setDays(Integer.parseInt(c[2]));
                    }
                    lignes.add(ligne);
                }
                resultat.putParcelableArrayList(CtesXMLWF.TAG_LIGNES, lignes);
            } catch (RuntimeException e) {
                // Clearing drops everything read so far, so a bad line gives the same error-only
                // result as XmlModule's parse errors.
                resultat.clear();
                ArrayList<String> erreurs = new ArrayList<>();
                // String.valueOf turns a null exception message into "null" rather than storing
                // null.
                erreurs.add(String.valueOf(e.getMessage()));
                resultat.putStringArrayList(CtesXMLWF.TAG_ERREURS, erreurs);
            }
        }
        return resultat;
    }
}
