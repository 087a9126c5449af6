package fr.welmevio.solemwf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.util.ArrayList;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.BLAGMistingProgram;
import fr.welmevio.wfblbases.BLAGMistingStartEnd;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblshared.Product;

/**
 * Report dans le produit des réponses des modules (bundles de FrameManager et des liens XML, mêmes
 * clés et mêmes formats), texte d'état, contrôle de la programmation de brumisation, images.
 */
public class Utilitaires {

    /** "HH:MM" en minutes; 0 sans valeur. */
    private static int minutes(String hhmm) {
        if (hhmm == null) return 0;
        String[] parties = hhmm.split(":");
        return Integer.parseInt(parties[0].trim()) * 60 + Integer.parseInt(parties[1].trim());
    }

    private static String chaine(String nom) {
        return ApplicationStringSingleton.getStringResourceByName(nom);
    }

    /** Le bundle "informations" d'une identification. */
    public static void BundleInfosToProduct(Product product, Bundle info) {
        if (info.getString("numeroserie") != null) product.mMD.setSN(info.getString("numeroserie"));
        if (info.getString("nom") != null) product.mGD.setName(info.getString("nom"));
        if (info.getString("adressemac") != null) product.mMD.setAddress(info.getString("adressemac"));
        String software = info.getString("software");
        // Les modules XML ne donnent que la version majeure, complétée comme à leur ajout.
        if (software != null) product.mMD.setVSoft(software.contains(".") ? software : software + ".0");
        String hardware = info.getString("hardware");
        if (hardware != null && !hardware.isEmpty()) product.mMD.setIHard(hardware.charAt(0));
        if (info.getString("ssid") != null) product.mGD.setSsidInstall(info.getString("ssid"));
        if (info.getString("uuid") != null) product.mMD.setIDWeb(info.getString("uuid"));
    }

    /**
     * Le bundle "statut" d'un module d'arrosage (ou d'un BL-NR en brumisation): marche ou arrêt
     * (pour "delai" jours, sinon permanent), sonde, programme en cours, durée restante, pile.
     */
    public static void setStatusIrrigation(Product product, Bundle statut) {
        String etat = statut.getString("etat");
        boolean brumisation = statut.getBoolean("modebrumisation");

        if (product.mMiD != null && statut.containsKey("modebrumisation")) {
            product.mMiD.setMisting(brumisation);
            if (brumisation && etat != null) {
                if (etat.equalsIgnoreCase("on")) product.mMiD.setMistingState(CtesWFBL.IRRI_MISTING_STATEON);
                else if (etat.equalsIgnoreCase("off")) product.mMiD.setMistingState(CtesWFBL.IRRI_MISTING_STATEOFF);
                else if (etat.equalsIgnoreCase("auto")) product.mMiD.setMistingState(CtesWFBL.IRRI_MISTING_STATEAUTO);
            }
        }

        if (product.mISD != null) {
            if (etat != null && !brumisation) {
                if (etat.equalsIgnoreCase("off")) {
                    String delai = statut.getString("delai");
                    product.mISD.setOffState((delai != null) ? Integer.parseInt(delai) : CtesWFBL.IRRI_OFF_PERMANENT);
                } else {
                    product.mISD.setOffState(0);
                }
            }
            product.mISD.setSensorAlert("ouverte".equals(statut.getString("sonde")));
            // Une station lancée à la main n'est dans aucun programme.
            product.mISD.setEncoursPgm("manuel".equals(statut.getString("origine")) ? -1 : statut.getInt("encourspgm", -1));
            String voie = statut.getString("encoursvoie");
            product.mISD.setEncoursVoie((voie != null) ? Integer.parseInt(voie) : 0);
            product.mISD.setDureeRestante(minutes(statut.getString("dureerestante")));
        }

        if (statut.getString("batterie") != null) product.mGD.setBatterie(Integer.parseInt(statut.getString("batterie")));
        if (statut.getString("rssi") != null) product.mGD.setRssi(Integer.parseInt(statut.getString("rssi")));
    }

    /** Les stations lues ("voies"). */
    public static void setStatusIrrigationStation(Product product, ArrayList<IrrigationStation> stations) {
        for (int i = 0; i < stations.size() && i < product.mID.mStations.length; i++)
            stations.get(i).copyFieldsToValve(product.mID.mStations[i]);
    }

    /** Les programmes lus ("programmes"). */
    public static void setStatusIrrigationPrograms(Product product, ArrayList<IrrigationProgram> programs) {
        for (int i = 0; i < programs.size() && i < product.mID.mPrograms.length; i++)
            programs.get(i).copyFieldsToProgram(product.mID.mPrograms[i]);
    }

    /** Le "statut" d'un module de relais: une ligne par bundle ("num" 1..4, "etat", "dureerestante"). */
    public static void setStatusRelay(Product product, ArrayList<Bundle> lignes) {
        for (Bundle ligne : lignes) {
            int index = Integer.parseInt(ligne.getString("num")) - 1;
            String etat = ligne.getString("etat");
            int state = product.mRSD.getState(index);
            if ("marche".equals(etat)) state = CtesWFBL.REL_LINE_STATEON;
            else if ("arret".equals(etat)) state = CtesWFBL.REL_LINE_STATEOFF;
            else if ("auto".equals(etat)) state = CtesWFBL.REL_LINE_STATEAUTO;
            int origin = product.mRSD.getOrigin(index);
            if ("manuel".equals(ligne.getString("origine"))) origin = CtesWFBL.REL_LINE_ORIGINE_MANUAL;
            else if ("configuration".equals(ligne.getString("origine"))) origin = CtesWFBL.REL_LINE_ORIGINE_CONFIGURATION;
            product.mRSD.setState(index, state, origin, minutes(ligne.getString("dureerestante")));
        }
    }

    /** La ligne d'état de l'en-tête des écrans de module. */
    public static String ChaineStatut(Product product) {
        if (!product.isDemo() && !product.mCD.isOnline()) return chaine("statuthorsligne");
        if (product.mISD == null) return chaine("statutenligne");
        int off = product.mISD.getOffState();
        String etat;
        if (off == 0) etat = chaine("statutenmarche");
        else if (off == CtesWFBL.IRRI_OFF_PERMANENT) etat = chaine("statutarretpermanent");
        else etat = String.format(chaine("statutarretjours"), off);
        if (product.mISD.getSensorAlert()) etat += " - " + chaine("statutsondeouverte");
        return etat;
    }

    /**
     * Les erreurs de la programmation de brumisation d'un BL-AG, une par ligne; "" quand elle peut
     * être envoyée: fenêtres qui se chevauchent, sans brumisation, ou trop courtes pour un cycle.
     */
    public static String checkConsistencyBrumi(Product product) {
        StringBuilder erreurs = new StringBuilder();
        if (product.mAGMiD == null) return "";
        for (BLAGMistingProgram program : product.mAGMiD.mPrograms) {
            for (int w = 0; w < program.mStartEnds.length; w++) {
                BLAGMistingStartEnd fenetre = program.mStartEnds[w];
                if (fenetre.isReset()) continue;
                String erreur = null;
                int croisee = program.getCrossingWindow(w, fenetre);
                if (croisee > w)
                    erreur = String.format(chaine("incoherencechevauchement"), program.getName(), w + 1, croisee + 1);
                else if (fenetre.getMistingTime() < 1)
                    erreur = String.format(chaine("incoherencebrumisation"), program.getName(), w + 1);
                else if ((fenetre.getMistingTime() + fenetre.getIntervalTime()) * 5 > fenetre.getDuration() * 60)
                    erreur = String.format(chaine("incoherencefenetre"), program.getName(), w + 1);
                if (erreur != null) erreurs.append(erreurs.length() > 0 ? "\n" : "").append(erreur);
            }
        }
        return erreurs.toString();
    }

    /** L'image réduite d'une puissance de 2 tant qu'elle reste plus grande que la taille demandée. */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth)
            inSampleSize *= 2;
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
