/*
 * Searches the local network for old XML modules and holds the data holders that products attach
 * to this link. decouvreLAN builds an address list, either the installation address alone or hosts
 * 1 to 254 of the phone's Wi-Fi /24, and sends an identification request to each address on a
 * 32-thread pool. Parsed <informations> bundles are collected, and when the pool ends a watcher
 * thread posts termine to the handler's thread. termine turns the answers into UnWFForAdd entries
 * and sends the end message. mBalayage marks the running scan: a scan that is stopped or replaced
 * reports nothing. Ports come from a static SharedPreferences set by the latest constructor, which
 * TcpManager also reads.
 */
package fr.welmevio.xmllink;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

/**
 * Le lien XML des anciens modules Wi-Fi: recherche des modules par leur identification XML, et
 * les données du produit que lient les produits.
 */
public class XML_BaseLink {
    public ManufacturerData mMDToUse;
    public GeneralData mGDToUse;
    public CommunicationData mCDToUse;
    public IrrigationData mIDToUse;
    public IrrigationStatusData mISDToUse;
    public MBStatusData mMBSDToUse;
    public MBTableauAssociation mMBTAToUse;
    public RelayData mRDToUse;
    public RelayStatusData mRSDToUse;

    /**
     * Filled only by termine on the handler's thread and cleared at the start of each scan;
     * getListeWFToAdd returns this same list object.
     */
    private final ArrayList<UnWFForAdd> mListeWFToAdd = new ArrayList<>();

    private final Context mContext;
    // TcpManager n'a pas de Context: les réglages du dernier lien créé servent à tous
    private static SharedPreferences sReglages;
    private ExecutorService mBalayage;                  // null hors recherche

    public XML_BaseLink(Context context) {
        mContext = context;
        // The static field is overwritten by each new link, so every later address lookup uses
        // this context's settings.
        sReglages = context.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE);
    }

    public boolean estConnecteEnWifi() {
        return HTTP_BaseLink.estConnecteEnWifi(mContext);
    }

    /** L'adresse et le port XML d'un module; l'adresse d'installation et son port sont lus dans les réglages. */
    static InetSocketAddress donneAdresse(String ip) {
        SharedPreferences r = sReglages;
        if (CtesWFBL.ADDRESSE_INSTALLATION.equals(ip)) {
            return new InetSocketAddress(r == null ? ip : r.getString(CtesHTTPWF.CLE_ADRESSE_INSTALLATION, ip),
                    r == null ? CtesXMLWF.PORT_XML : r.getInt(CtesXMLWF.CLE_PORT_XML_INSTALLATION, CtesXMLWF.PORT_XML));
        }
        return new InetSocketAddress(ip, r == null ? CtesXMLWF.PORT_XML : r.getInt(CtesXMLWF.CLE_PORT_XML, CtesXMLWF.PORT_XML));
    }

    /**
     * Demande l'identification à l'adresse d'installation seule, ou à chaque adresse du /24 du
     * Wi-Fi du téléphone. A la fin, le Handler reçoit NOTIFICATION_END_SCANXML, obj Boolean.TRUE,
     * data "iserror" (rien n'a répondu à l'adresse d'installation, ou pas d'adresse Wi-Fi),
     * "isinstall" et "informations" (un module en mode installation y a répondu); les autres
     * modules trouvés sont dans getListeWFToAdd().
     */
    public void decouvreLAN(final Handler handler, final boolean installAddressOnly) {
        // Stopping first clears mBalayage, so a previous scan that finishes late fails the
        // identity check below and sends nothing.
        stoppeDecouverteLAN();
        mListeWFToAdd.clear();
        final ArrayList<String> adresses = new ArrayList<>();
        if (installAddressOnly) {
            adresses.add(CtesWFBL.ADDRESSE_INSTALLATION);
        } else {
            WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();     // octets dans l'ordre inverse
            for (int hote = 1; ip != 0 && hote < 255; hote++) {
                adresses.add(String.format("%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, hote));
            }
        }
        // At most 32 addresses are probed at once, so a full /24 of 254 addresses runs in about 8
        // batches.
        final ExecutorService balayage = Executors.newFixedThreadPool(CtesXMLWF.NB_SCAN_PARALLELE);
        mBalayage = balayage;
        // Pool threads add to this list concurrently, hence the synchronized wrapper; termine
        // reads it only after the pool has terminated.
        final List<Pair<String, Bundle>> reponses = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());
        for (final String adresse : adresses) {
            balayage.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each task builds its own XmlModule, so no parser is shared between
                        // threads; any IOException, including refusal or timeout, counts as
                        // nothing at that address, and an answer without <informations> is
                        // dropped.
                        String xml = TcpManager.echange(donneAdresse(adresse),
                                new XmlModule().identificationRequest(), CtesXMLWF.HRSTEMPS_XML_SCAN);
                        Bundle infos = xml == null ? null : new XmlModule().parseXml(xml).getBundle(CtesXMLWF.TAG_INFORMATIONS);
                        if (infos != null) {
                            reponses.add(Pair.create(adresse, infos));
                        }
                    } catch (IOException e) {
                        // rien à cette adresse
                    }
                }
            });
        }
        // shutdown lets the queued probes finish but accepts no new ones; the waiting happens on a
        // separate thread, so decouvreLAN returns at once.
        balayage.shutdown();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // After one minute the scan ends with whatever answers have arrived; if this
                    // thread is interrupted, nothing is posted.
                    balayage.awaitTermination(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the handler's thread, and the result is dropped if
                        // stoppeDecouverteLAN or a newer scan has replaced mBalayage. An error
                        // means an empty address list, or no answer in installation-only mode; a
                        // full scan with no answer is not an error.
                        if (mBalayage == balayage) {
                            mBalayage = null;
                            termine(handler, adresses.isEmpty() || (installAddressOnly && reponses.isEmpty()), reponses);
                        }
                    }
                });
            }
        }).start();
    }

    private void termine(Handler handler, boolean erreur, List<Pair<String, Bundle>> reponses) {
        Bundle data = new Bundle();
        data.putBoolean("iserror", erreur);
        for (Pair<String, Bundle> reponse : reponses) {
            String adresse = reponse.first;
            Bundle infos = reponse.second;
            UnWFForAdd wf = new UnWFForAdd();
            // A missing or short serial number or MAC address makes getString, substring or
            // parseInt throw, and the entry is skipped; for example "58B961ABCDEF" becomes
            // "58:B9:61:AB:CD:EF".
            try {
                wf.mMSN = infos.getString(CtesXMLWF.NUMEROSERIE);
                wf.mMType = WFBLUtils.getWFMTypeFromMSN(wf.mMSN);
                wf.mNbVoies = WFBLUtils.getWFNbOutFromMSN(wf.mMSN);
                String mac = infos.getString(CtesXMLWF.ADRESSEMAC);
                wf.mMacAddr = String.format("%s:%s:%s:%s:%s:%s", mac.substring(0, 2), mac.substring(2, 4),
                        mac.substring(4, 6), mac.substring(6, 8), mac.substring(8, 10), mac.substring(10, 12));
            } catch (RuntimeException e) {
                continue;       // identification incomplète
            }
            // A module in installation mode is reported through data and not added to the list; if
            // several answer, the last one processed overwrites the earlier ones.
            if (Product.isAP(adresse, wf.mMacAddr)) {
                data.putBoolean("isinstall", true);
                data.putBundle(CtesXMLWF.TAG_INFORMATIONS, infos);
                continue;
            }
            // Les anciens modules ne donnent que la version majeure
            wf.mVSoft = infos.getString(CtesXMLWF.SOFTWARE) + ".0";
            wf.mIHard = infos.getString(CtesXMLWF.HARDWARE, "");
            wf.mNom = infos.getString(CtesXMLWF.NOM, "");
            wf.mMID = infos.getString(CtesXMLWF.UUID, "");
            wf.mAdIP = adresse;
            mListeWFToAdd.add(wf);
        }
        // obj is always Boolean.TRUE, whether or not iserror is set.
        Message msg = handler.obtainMessage(CtesWFBL.NOTIFICATION_END_SCANXML, Boolean.TRUE);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /** Arrête la recherche en cours, sans message. */
    public void stoppeDecouverteLAN() {
        if (mBalayage != null) {
            // shutdownNow drops the queued addresses and interrupts the running tasks; the watcher
            // thread still posts, but the identity check then fails, so no end message is sent.
            mBalayage.shutdownNow();
            mBalayage = null;
        }
    }

    /**
     * The live list is returned, not a copy, so a new scan or clearAllLists empties what callers
     * hold.
     */
    public ArrayList<UnWFForAdd> getListeWFToAdd() { return mListeWFToAdd; }
    public void clearAllLists() { mListeWFToAdd.clear(); }
}
