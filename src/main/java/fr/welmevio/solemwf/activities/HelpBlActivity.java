/*
 * Lists the Bluetooth modules found by repeated scan rounds and installs the one the user taps,
 * driven by two handlers. mScanHandler keeps one row per module address and starts a new round
 * when one ends, unless scanning was stopped. A tap on a module in installation mode stops
 * scanning, builds the product from its advertisement and connects with mBleHandler as the BLE
 * handler. mBleHandler runs the steps in order: on each ready message it sends the current step's
 * frames, on each answer it stores the returned information and moves to the next step until the
 * last one ends the screen. A failure or timeout stops the BLE manager and goes back to scanning.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.HelpWFAdapter;
import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLAG;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

/**
 * Aide à l'ajout d'un module Bluetooth du type choisi (extra fr.welmevio.solemwf.type): les modules
 * de ce type qui s'annoncent sont listés; celui qui est en mode installation est installé (nom, clé
 * Bluetooth, fin d'installation et mise à l'heure), enregistré, et l'écran rend RESULT_OK. Avec
 * l'extra fr.welmevio.solemwf.recovery (SN d'un produit déjà connu, sans adresse), le module de ce
 * SN est attendu et son adresse rangée dans le produit. Bluetooth éteint: résultat 1.
 */
public class HelpBlActivity extends BaseActivity {

    /**
     * Length of one scan round in ms; each round's end makes mScanHandler start a new one.
     */
    private static final int DUREE_SCAN = 10000;
    /**
     * mEtape moves through these in order, one step per successful answer.
     */
    private static final int ETAPE_IDENTIFICATION = 1;
    private static final int ETAPE_CLE = 2;
    private static final int ETAPE_FIN = 3;

    private int mType;
    /**
     * Null when the extra is absent; equals(null) is then false, so no advertisement triggers
     * recovery.
     */
    private String mRecovery;
    private String mIdIJC;
    private String mDefaultName;
    private NonScrollableListView mHelpListView;
    private HelpWFAdapter mHelpAdapter;
    /**
     * Shared with mHelpAdapter, which displays it; one bundle per module address.
     */
    private final ArrayList<Bundle> mBundleArray = new ArrayList<Bundle>();
    private MaitreAction_ScanGeneral mScanner;
    private Product mProduct;
    private int mEtape;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.enteteTextView)).setText(R.string.guide);

        mType = getIntent().getIntExtra("fr.welmevio.solemwf.type", 0);
        mRecovery = getIntent().getStringExtra("fr.welmevio.solemwf.recovery");
        mIdIJC = getIntent().getStringExtra("fr.welmevio.solemwf.id");
        mDefaultName = getIntent().getStringExtra("fr.welmevio.solemwf.defaultName");

        mHelpListView = (NonScrollableListView) findViewById(R.id.helpListView);
        mHelpAdapter = new HelpWFAdapter(this, R.layout.help_listitem, mBundleArray);
        mHelpAdapter.setWfType(mType);
        mHelpListView.setAdapter(mHelpAdapter);
        mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleListClick(mHelpAdapter.getItem(position));
            }
        });
        findViewById(R.id.demoListView).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts from an empty list and a new scan, which onPause stops.
        mBundleArray.clear();
        startScan();
    }

    @Override
    protected void onPause() {
        stopScan();
        super.onPause();
    }

    /** Un tour de recherche; sans Bluetooth, rend la main avec le résultat 1. */
    private void startScan() {
        // A new scanner is made for each round.
        mScanner = new MaitreAction_ScanGeneral(mApp, mScanHandler, mType, DUREE_SCAN, mApp.getClientID(mApp.getPackageName()));
        // The scan starts only if Bluetooth LE is on and startBLEScanDevices succeeds; otherwise
        // the screen closes with result 1.
        boolean started = mApp.isBluetoothLEStarted() && mScanner.startBLEScanDevices();
        mHelpAdapter.setShowSearch(started);
        mHelpAdapter.notifyDataSetChanged();
        if (!started) {
            mScanner = null;
            setResult(1);
            finish();
        }
    }

    private void stopScan() {
        if (mScanner != null) {
            // Setting mScanner to null also keeps the end-of-round message from starting another
            // round.
            mScanner.stopBLEScanDevices();
            mScanner = null;
        }
        mHelpAdapter.setShowSearch(false);
        mHelpAdapter.notifyDataSetChanged();
    }

    /** Le module de la ligne touchée, s'il est en mode installation, est installé. */
    private void handleListClick(Bundle advert) {
        // Nothing happens for a null item.
        if (advert == null) {
            return;
        }
        // A module not in installation mode only gets the toast, and scanning goes on.
        if (!advert.getBoolean(CtesWFBL.INBUNDLE_IN_INST)) {
            Toast.makeText(this, R.string.passezeninstallation, Toast.LENGTH_LONG).show();
            return;
        }
        // Scanning stops before connecting and installing.
        stopScan();
        mProduct = nouveauProduit();
        mProduct.mMD.setSN(advert.getString(CtesWFBL.INBUNDLE_MSN));
        mProduct.mMD.setNbOut(advert.getInt(CtesWFBL.INBUNDLE_NBOUT));
        mProduct.mMD.setAddress(advert.getString(CtesWFBL.INBUNDLE_MADRESSE));
        mProduct.mCD.setBluetoothDevice((BluetoothDevice) advert.getParcelable(CtesWFBL.INBUNDLE_BLEDEVICE));
        String name = advert.getString(CtesWFBL.INBUNDLE_NAME);
        // A missing or empty advertised name is replaced by the product's default name.
        mProduct.mGD.setName((name == null || name.isEmpty()) ? mProduct.getDefaultName(getPackageName()) : name);
        // The list is disabled so no second module can be tapped during the install; echec enables
        // it again.
        mHelpListView.setEnabled(false);
        mApp.mInfoManager.showProgress(this);
        mEtape = ETAPE_IDENTIFICATION;
        // The handler is set before connecting so the connection's messages reach mBleHandler.
        mApp.getBleManager().setHandler(mBleHandler);
        mApp.getBleManager().connect(mProduct);
    }

    /** Le produit du type choisi, comme BaseActivity.launchBleDfuActivity: BLAG pour un autre type. */
    private Product nouveauProduit() {
        switch (mType) {
            case CtesWFBL.MTYPE_BLNR: return new BLNR();
            case CtesWFBL.MTYPE_BLIP: return new BLIP();
            case CtesWFBL.MTYPE_BLIS: return new BLIS();
            case CtesWFBL.MTYPE_BLOL: return new BLOL();
            default: return new BLAG();
        }
    }

    /**
     * Les trames de l'étape: identification (version, d'où les trames NG ou non), puis nom et clé
     * (écrite par l'application en NG, donnée par le module sinon), puis fin d'installation et heure.
     */
    private void execEtape() {
        FrameManager fm = mApp.getBleManager().mFrameManager;
        // Whether the product is next-gen Bluetooth picks the family of frames for every step.
        boolean ng = mProduct.isBluetoothAndNextGen();
        ArrayList<byte[]> requests;
        if (mEtape == ETAPE_IDENTIFICATION) {
            requests = fm.identificationRequest();
        } else if (mEtape == ETAPE_CLE && ng) {
            // The master-valve tempo is 0 when mID is null. The written key is 1 +
            // nextInt(0xFFFFFF), from 1 to 0xFFFFFF, never 0. The NG identification that follows
            // lets remplitProduit store the key from its answer.
            requests = fm.installNameRequestNG(mProduct.mGD.getName(), (mProduct.mID != null) ? mProduct.mID.mTempoMasterValve : 0);
            requests.addAll(fm.writeCodeNG(1 + new Random().nextInt(0xFFFFFF)));
            requests.addAll(fm.installCodeRequest());
            requests.addAll(fm.identificationRequestNG());
        } else if (mEtape == ETAPE_CLE) {
            // Without NG, no key is written here; remplitProduit stores the one found in the
            // answer.
            requests = fm.modeInstallRequest();
            requests.addAll(fm.installNameRequest(mProduct.mGD.getName()));
            requests.addAll(fm.installCodeRequest());
        } else {
            // The key was stored by remplitProduit from the previous step's answer.
            int key = mProduct.mGD.getBluetoothKey();
            requests = ng ? fm.installEndRequestNG(key) : fm.installEndRequest(key);
            requests.addAll(ng ? fm.setTimeRequestNG() : fm.setTimeRequest());
        }
        // The answer comes back to mBleHandler, which stores its information and moves to the next
        // step.
        mApp.getBleManager().execRequests(requests);
    }

    /**
     * Each field is set only when present in the answer; -1 marks a missing key, and the hardware
     * index is the first character of its string.
     */
    private void remplitProduit(Bundle infos) {
        if (infos.getString("numeroserie") != null) {
            DataManager.checkClientIdInSN(mProduct, infos.getString("numeroserie"));
        }
        if (infos.getString("software") != null) {
            mProduct.mMD.setVSoft(infos.getString("software"));
        }
        if (infos.getString("hardware") != null) {
            mProduct.mMD.setIHard(infos.getString("hardware").charAt(0));
        }
        if (infos.getInt("bluetoothkey", -1) != -1) {
            mProduct.mGD.setBluetoothKey(infos.getInt("bluetoothkey"));
        }
    }

    /** Le produit du SN cherché (créé depuis les extras s'il n'est pas enregistré) prend l'adresse du module. */
    private void recupere(Bundle advert) {
        stopScan();
        // The stored product of this type and serial number, if any, keeps everything but its
        // address.
        Product product = DataManager.loadProduct(mType, mRecovery);
        if (product == null) {
            product = nouveauProduit();
            product.mMD.setSN(mRecovery);
            product.mMD.setIdIJC(mIdIJC);
            product.mGD.setName(mDefaultName);
        }
        product.mMD.setAddress(advert.getString(CtesWFBL.INBUNDLE_MADRESSE));
        DataManager.saveProduct(product);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void echec() {
        // Stops the BLE session, hides the progress, plays the failure sound and goes back to
        // scanning with the list enabled.
        mApp.stopBleManager();
        mApp.mInfoManager.hide();
        mSoundPlayer.playSound(false);
        mHelpListView.setEnabled(true);
        startScan();
    }

    @Override
    public void bleTimeoutStop() {
        echec();
    }

    private final Handler mScanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CtesWFBL.NOTIFIE_NEW_DEVICE) {
                Bundle advert = msg.getData();
                // The recovery serial number is checked first: finding it ends the screen without
                // adding a row.
                if (advert.getString(CtesWFBL.INBUNDLE_MSN).equals(mRecovery)) {
                    recupere(advert);
                    return;
                }
                // Une ligne par module, mise à jour à chaque annonce
                int i = 0;
                // Linear search by module address: a known module's row is replaced by its latest
                // advertisement, a new one is appended.
                while (i < mBundleArray.size() && !mBundleArray.get(i).getString(CtesWFBL.INBUNDLE_MADRESSE)
                        .equals(advert.getString(CtesWFBL.INBUNDLE_MADRESSE))) {
                    i++;
                }
                if (i < mBundleArray.size()) {
                    mBundleArray.set(i, advert);
                } else {
                    mBundleArray.add(advert);
                }
                mHelpAdapter.notifyDataSetChanged();
            } else if (msg.what == CtesWFBL.NOTIFIE_FIN_SSACTION && mScanner != null) {
                startScan();
            }
        }
    };

    private final Handler mBleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message code on which the frames of the current step are sent.
                case 4901:
                    execEtape();
                    break;
                case 4902:
                    // An answer with errors fails the install; otherwise its information is stored
                    // and either the last step saves the product and returns RESULT_OK, or the
                    // next step is sent.
                    if (msg.getData().getStringArrayList("erreurs") != null) {
                        echec();
                        break;
                    }
                    remplitProduit(msg.getData().getBundle("informations"));
                    if (mEtape == ETAPE_FIN) {
                        mApp.mInfoManager.hide();
                        DataManager.saveProduct(mProduct);
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        mEtape++;
                        execEtape();
                    }
                    break;
                case 4904:
                    // These two codes only show a timeout message and do not end the install; any
                    // other code fails it.
                    showMsgBleTimeout1();
                    break;
                case 4905:
                    showMsgBleTimeout2();
                    break;
                default:
                    echec();
                    break;
            }
        }
    };
}
