/*
 * Discovers the Wi-Fi modules of the local network with DNS-SD and holds the product data objects
 * that the request classes read when sending and fill from the reply. decouvreLAN starts an
 * NsdManager discovery and schedules mFinDecouverte after DUREE_DECOUVERTE. Each service found is
 * queued and resolved one at a time, and each resolved module becomes a UnWFForAdd that is sent to
 * the discovery handler. Every NSD callback is reposted to the main looper, so the list, the queue
 * and the flags are only touched on that thread. A non-null mEcoute marks a discovery in progress,
 * and clearing it makes late callbacks do nothing.
 */
package fr.welmevio.httplink;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;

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

/**
 * Le lien HTTP des modules Wi-Fi: découverte DNS-SD des modules du réseau local, et les données
 * du produit que la prochaine requête (URLxxx) lit ou remplit sur place.
 */
public class HTTP_BaseLink {
    /**
     * Set by the caller before a request; a RequeteHTTP subclass reads the object it needs when
     * the request is built, and changes it in appliqueReponse on the done handler's thread.
     */
    public ManufacturerData mMDToUse;
    public GeneralData mGDToUse;
    public CommunicationData mCDToUse;
    public IrrigationData mIDToUse;
    public IrrigationStatusData mISDToUse;
    public MBStatusData mMBSDToUse;
    public MBTableauAssociation mMBTAToUse;
    public RelayData mRDToUse;
    public RelayStatusData mRSDToUse;
    // Les fichiers choisis dans OtafuListActivity, que URLOtafu envoie au WF-MB
    public final ArrayList<String> mOtafuFilesToUse = new ArrayList<>();

    /**
     * Modules of the latest discovery, with at most one entry per serial number, since a module
     * resolved again replaces its earlier entry; decouvreLAN clears it at each start.
     */
    private final ArrayList<UnWFForAdd> mListeWFToAdd = new ArrayList<>();
    // Rempli par l'étape serveur web, avant la découverte: la découverte ne le vide pas
    private final ArrayList<String> mListeIDsServeur = new ArrayList<>();

    private final Context mContext;
    /**
     * Package-private so that RequeteHTTP can read the HTTP port, and donneHote the installation
     * address.
     */
    final SharedPreferences mReglages;
    // Les rappels DNS-SD arrivent sur un fil du système: tout est traité sur le fil principal
    private final Handler mPrincipal = new Handler(Looper.getMainLooper());
    private NsdManager mNsd;
    private NsdManager.DiscoveryListener mEcoute;       // null hors découverte
    private Handler mHandlerDecouverte;
    // Une résolution à la fois, comme le demande NsdManager
    private final ArrayDeque<NsdServiceInfo> mAResoudre = new ArrayDeque<>();
    /**
     * True while one resolveService is pending; finResolution clears it on the main thread before
     * the next one starts.
     */
    private boolean mResolutionEnCours;

    private final Runnable mFinDecouverte = new Runnable() {
        @Override
        public void run() {
            Handler handler = mHandlerDecouverte;
            stoppeDecouverteLAN();
            // Sent after the stop, so no module is added once the handler has seen the end:
            // finResolution adds nothing while mEcoute is null.
            handler.sendEmptyMessage(CtesWFBL.NOTIFICATION_END_DNSSD);
        }
    };

    public HTTP_BaseLink(Context context) {
        mContext = context;
        mReglages = context.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE);
    }

    public boolean estConnecteEnWifi() {
        return estConnecteEnWifi(mContext);
    }

    /** Le réseau actif est un Wi-Fi connecté (sert aussi au lien XML). */
    public static boolean estConnecteEnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo reseau = cm.getActiveNetworkInfo();
        return reseau != null && reseau.isConnected() && reseau.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Cherche les modules pendant CtesHTTPWF.DUREE_DECOUVERTE: NOTIFICATION_SERVICE_DNSSD (obj: le
     * UnWFForAdd) pour chaque module résolu, puis NOTIFICATION_END_DNSSD. A appeler du fil principal.
     */
    public void decouvreLAN(Handler handler) {
        // Only one listener is active at a time; callbacks of the replaced listener fail the
        // identity or null tests and are dropped.
        stoppeDecouverteLAN();
        mListeWFToAdd.clear();
        mHandlerDecouverte = handler;
        // Resets the flag so that the new queue can start resolving.
        mResolutionEnCours = false;
        mNsd = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        mEcoute = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Ends the round at once. mEcoute is cleared first so that stoppeDecouverteLAN
                // does not stop a discovery that never started, and the timer is removed so that
                // NOTIFICATION_END_DNSSD is sent only once.
                mPrincipal.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEcoute != null) {
                            mEcoute = null;
                            mPrincipal.removeCallbacks(mFinDecouverte);
                            mFinDecouverte.run();
                        }
                    }
                });
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceFound(final NsdServiceInfo serviceInfo) {
                // The listener is kept so that a service reported by a listener that has since
                // been stopped or replaced is not queued.
                final NsdManager.DiscoveryListener ecoute = this;
                mPrincipal.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEcoute == ecoute) {
                            mAResoudre.add(serviceInfo);
                            resoudSuivant();
                        }
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        mNsd.discoverServices(CtesHTTPWF.DNSSD_TYPE, NsdManager.PROTOCOL_DNS_SD, mEcoute);
        // The deadline counts from the start request, not from onDiscoveryStarted.
        mPrincipal.postDelayed(mFinDecouverte, CtesHTTPWF.DUREE_DECOUVERTE);
    }

    /**
     * Starts the next resolution only when none is pending, because NsdManager rejects a second
     * resolution while one is active.
     */
    private void resoudSuivant() {
        if (mResolutionEnCours || mAResoudre.isEmpty()) {
            return;
        }
        mResolutionEnCours = true;
        mNsd.resolveService(mAResoudre.poll(), new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                finResolution(null);
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                finResolution(serviceInfo);
            }
        });
    }

    /**
     * Resolve callbacks arrive on a system thread. A failed resolution (null) only moves on to the
     * next one, and after a stop the queue is not advanced.
     */
    private void finResolution(final NsdServiceInfo serviceInfo) {
        mPrincipal.post(new Runnable() {
            @Override
            public void run() {
                mResolutionEnCours = false;
                if (mEcoute != null) {
                    if (serviceInfo != null) {
                        ajouteModule(serviceInfo);
                    }
                    resoudSuivant();
                }
            }
        });
    }

    private void ajouteModule(NsdServiceInfo serviceInfo) {
        Map<String, byte[]> txt = serviceInfo.getAttributes();
        UnWFForAdd wf = new UnWFForAdd();
        // A serial number that the WFBLUtils calls reject with a RuntimeException drops the
        // service without a message; a missing "sn" arrives here as "".
        try {
            wf.mMSN = texte(txt, CtesHTTPWF.TXT_SN);
            wf.mMType = WFBLUtils.getWFMTypeFromMSN(wf.mMSN);
            wf.mNbVoies = WFBLUtils.getWFNbOutFromMSN(wf.mMSN);
        } catch (RuntimeException e) {
            return;     // pas un de nos modules
        }
        wf.mVSoft = texte(txt, CtesHTTPWF.TXT_VSOFT);
        wf.mIHard = texte(txt, CtesHTTPWF.TXT_IHARD);
        wf.mNom = texte(txt, CtesHTTPWF.TXT_NOM);
        wf.mMID = texte(txt, CtesHTTPWF.TXT_MID);
        wf.mMacAddr = texte(txt, CtesHTTPWF.TXT_MAC);
        // Only the exact text "1" means installation mode; a missing key or any other value gives
        // false.
        wf.mbInstallation = "1".equals(texte(txt, CtesHTTPWF.TXT_INSTALLATION));
        wf.mAdIP = serviceInfo.getHost().getHostAddress();
        // Example: a module resolved first at one address and again at another ends up with a
        // single entry that holds the later address.
        for (int i = 0; i < mListeWFToAdd.size(); i++) {
            if (mListeWFToAdd.get(i).mMSN.equals(wf.mMSN)) {
                mListeWFToAdd.remove(i);
                break;
            }
        }
        mListeWFToAdd.add(wf);
        mHandlerDecouverte.sendMessage(mHandlerDecouverte.obtainMessage(CtesWFBL.NOTIFICATION_SERVICE_DNSSD, wf));
    }

    /**
     * A missing key, or a key without a value, gives "" rather than null, so the fields of
     * UnWFForAdd are never null.
     */
    private static String texte(Map<String, byte[]> txt, String cle) {
        byte[] valeur = txt.get(cle);
        return valeur == null ? "" : new String(valeur, StandardCharsets.UTF_8);
    }

    /** Arrête la découverte en cours, sans message. */
    public void stoppeDecouverteLAN() {
        // mEcoute is cleared before stopServiceDiscovery, so callbacks that are already posted see
        // null and do nothing.
        mPrincipal.removeCallbacks(mFinDecouverte);
        mAResoudre.clear();
        if (mEcoute != null) {
            NsdManager.DiscoveryListener ecoute = mEcoute;
            mEcoute = null;
            try {
                mNsd.stopServiceDiscovery(ecoute);
            } catch (IllegalArgumentException e) {
                // découverte déjà arrêtée par le système
            }
        }
    }

    public ArrayList<UnWFForAdd> getListeWFToAdd() { return mListeWFToAdd; }
    public ArrayList<String> getListeIDsServeur() { return mListeIDsServeur; }
    /**
     * Also clears the server IDs, which decouvreLAN leaves untouched.
     */
    public void clearAllLists() { mListeWFToAdd.clear(); mListeIDsServeur.clear(); }

    /** L'adresse à joindre: l'adresse d'installation est lue dans les réglages. */
    String donneHote(String adresse) {
        // The installation placeholder is replaced by the address saved in the settings, or kept
        // as it is when none is saved; any other address is returned unchanged.
        if (CtesWFBL.ADDRESSE_INSTALLATION.equals(adresse)) {
            return mReglages.getString(CtesHTTPWF.CLE_ADRESSE_INSTALLATION, adresse);
        }
        return adresse;
    }
}
