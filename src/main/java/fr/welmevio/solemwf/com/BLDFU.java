/*
 * Updates the firmware of one Bluetooth product as a chain of steps. A scan finds the mode the
 * module advertises, then the run may end install mode, reads the configuration and saves it as a
 * DFU product, switches the module to bootloader, runs the transfer through the DFU library's
 * service, scans again, identifies the module and rewrites the saved configuration. The worker
 * thread's run() loop only takes Step and Stop events from mWaitHandle; for each Step it picks a
 * finishing method from mEtape, which sets the next mEtape and posts that step's runnable to
 * mBLDFUHandler. Scan results reach mBLDFUHandler, BLE manager replies reach mBleHandler and DFU
 * service broadcasts reach mDfuUpdateReceiver, and each of them stores what it learned and puts
 * the next event. Progress and outcome go to the client handler as messages whose what is a step
 * code, and mProduct is the shared object that is read, updated and saved.
 */
package fr.welmevio.solemwf.com;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.welmevio.blelink.bl.MaitreAction_DFUScan;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.BLAGMistingProgram;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblshared.Product;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Runs as its own thread, started by the constructor; that thread only sequences steps, while
 * frames, scans and the DFU launch run on the looper of the thread that built the object, through
 * mBLDFUHandler.
 */
@SuppressWarnings("ALL")
public class BLDFU extends Thread {
    /**
     * Log tag passed to SuiviErreurs.traiteErreurClassique together with a label naming the
     * failing method.
     */
    public String TAG = BLDFU.class.getSimpleName();

    /**
     * Current step, one of the ETAPE_ values. It is set by the constructor and by the finEtape
     * methods on the worker thread, and read by mBleHandler to choose frames and reply handling,
     * by runRunnableLanceCheckEtat, and by run() to choose the finishing method.
     */
    private int mEtape;
    /**
     * The numeric order of these steps is not the order of a run. A full update goes CHECK_ETAT,
     * optionally FIN_INSTALLATION, LECTURE, PASSAGE_MODEBOOTLOADER, VERIFIE_ADVERTISE_DFU, DFU,
     * VERIFIE_ADVERTISE, IDENTIFICATION, FIN_DFU; a module already advertising in DFU mode goes
     * from CHECK_ETAT straight to DFU.
     */
    private final int ETAPE_CHECK_ETAT = 1;
    private final int ETAPE_FIN_INSTALLATION = 2;
    private final int ETAPE_LECTURE = 3;
    private final int ETAPE_PASSAGE_MODEBOOTLOADER = 4;
    private final int ETAPE_VERIFIE_ADVERTISE_DFU = 5;
    private final int ETAPE_DFU = 6;
    private final int ETAPE_VERIFIE_ADVERTISE = 7;
    private final int ETAPE_IDENTIFICATION = 8;
    private final int ETAPE_FIN_DFU = 9;
    /**
     * Delay in milliseconds, as postDelayed takes it, used twice: before launching the DFU service
     * once the bootloader is seen, and before scanning for the module once the transfer completes.
     */
    private final int TEMPO_DFU = 10000;
    /**
     * Relaunches allowed after DFU service errors. With mCptLanceDFU reset to 0 before the first
     * launch, errors one to five each relaunch and the sixth ends the run, so at most six launches
     * happen.
     */
    public static final int DFU_MAX_REPRISES = 5;

    /**
     * Number of DFU error broadcasts received in the current transfer; set back to 0 each time the
     * receiver is registered.
     */
    private int mCptLanceDFU;

    /**
     * Product being updated; the read and identification replies fill it, it is saved as the DFU
     * product during the read, and it is saved as a product at the end when its serial number is
     * not empty.
     */
    private Product mProduct;
    /**
     * Frames for the next exchange with the BLE manager. A step either replaces the list with the
     * one the frame manager returns and appends to it, or clears it and appends, before passing it
     * to execRequests.
     */
    private ArrayList<byte[]> mQuestions;
    private static InputStream mIs = null;
    /**
     * Scanner of the current check; a new one is built for each scan and the reference is dropped
     * once the finishing method reads the result.
     */
    private MaitreAction_DFUScan m_DFUScan = null;

    /**
     * Built with the constructor thread's looper. It receives sub-action results and runs every
     * posted step runnable, so all BLE and DFU calls made here happen on that thread.
     */
    protected Handler mBLDFUHandler;
    /**
     * Given to the BLE manager in the constructor and again before each connect(); its message
     * codes drive frame sending, reply handling and aborts.
     */
    protected Handler mBleHandler;
    /**
     * Target of every EnvoiNotificationClient message.
     */
    private Handler mClientHandler;
    /**
     * Registered with LocalBroadcastManager only around a transfer: from entering ETAPE_DFU until
     * finEtapeDFU runs, or until the retry limit is passed.
     */
    private final BroadcastReceiver mDfuUpdateReceiver;

    /**
     * Step actions bound once, so the same Runnable objects can be posted again;
     * mRunnableLanceCheckEtat serves all three scan steps and mRunnableLanceDFU every relaunch.
     */
    private Runnable mRunnableLanceDFU;
    private Runnable mRunnableLanceCheckEtat;
    private Runnable mRunnablePasseEnModeDFU;
    private Runnable mRunnableFinModeInstall;
    private Runnable mRunnableLecture;
    private Runnable mRunnableEcriture;
    private Runnable mRunnableIdentification;

    /**
     * Keeps run() looping; cleared only when a Stop event is taken.
     */
    private boolean mbControleBoucle;
    /**
     * Hand-off from the callbacks to the worker thread: Step asks run() to finish the current
     * step, Stop ends the loop. Created at the start of run().
     */
    private BlockingQueue<Event> mWaitHandle;

    /**
     * Result and parameter of the last sub-action reported to mBLDFUHandler. finEtapeCheckEtat,
     * finEtapeVerifieAdvertiseDFU and finEtapeVerificationAdvertiseRetour branch on the result,
     * and the final writes use it to decide whether install mode must be ended.
     */
    private int mResultatLastSsAction;
    private int mParametreLastSsAction;

    private Context mContext;
    private App mApp;

    /**
     * Wires the three callbacks, gives mBleHandler to the BLE manager, then starts the worker
     * thread and posts the first scan. The product's type and address must already be set, because
     * the scan looks for them.
     */
    public BLDFU(App app, Context usrContext, Product productToUse, Handler clientHandler) {
        super();

        mApp = app;
        mProduct = productToUse;
        mQuestions = new ArrayList<>();

        mIs = null;

        mContext = usrContext;
        mClientHandler = clientHandler;

        mRunnableLanceDFU = this::runRunnableLanceDFU;
        mRunnableLanceCheckEtat = this::runRunnableLanceCheckEtat;
        mRunnablePasseEnModeDFU = this::runRunnableLancePassageEnModeDFU;
        mRunnableFinModeInstall = this::runRunnableLanceFinModeInstall;
        mRunnableLecture = this::runRunnableLanceLecture;
        mRunnableEcriture = this::runRunnableLanceEcriture;
        mRunnableIdentification = this::runRunnableIdentification;

        //-------------------------------------------------------------------------------------------
        // Gestion du handler DFU
        //-------------------------------------------------------------------------------------------
        mBLDFUHandler = new Handler() {
            // Every NOTIFIE_FIN_SSACTION message records its result and parameter, but only a DFU
            // scan result stores the device found and moves the run on.
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Missing keys read as 0, and a missing device as null.
                    int ssAction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
                    int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
                    int parametre = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.parametre");
                    BluetoothDevice device = msg.getData().getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");

                    switch (msg.what) {
                        //---- Message de notification ----
                        case CtesWFBL.NOTIFIE_FIN_SSACTION:
                            mResultatLastSsAction = resultat;
                            mParametreLastSsAction = parametre;
                            if (ssAction == CtesWFBL.ACTION_BLE_DFUSCAN) {
                                // runRunnableLanceDFU later takes its target address from this
                                // device.
                                mProduct.mCD.setBluetoothDevice(device);
                                // Wakes run(), which finishes whichever step started this scan:
                                // CHECK_ETAT, VERIFIE_ADVERTISE_DFU or VERIFIE_ADVERTISE.
                                mWaitHandle.put(Event.Step);
                            }
                            break;
                    }//switch (msg.what)
                } catch (InterruptedException ignored) {
                }
            }//public void handleMessage(Message msg)
        };//mBLDFUHandler = new Handler()

        //-------------------------------------------------------------------------------------------
        // Réception des broadcasts du service DFU (progression et erreurs)
        //-------------------------------------------------------------------------------------------
        mDfuUpdateReceiver = new BroadcastReceiver() {
            // LocalBroadcastManager delivers on the main thread; progress broadcasts go to
            // gereProgressionDFU, and error broadcasts go to the retry counter.
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                        // Defaults when the extras are absent: progress 0, part 1 of 1.
                        int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
                        int currentPart = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PART_CURRENT", 1);
                        int partTotals = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_PARTS_TOTAL", 1);

                        gereProgressionDFU(progress, currentPart, partTotals, false);
                    } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action)) {
                        // The error is counted before the comparison. With the limit at 5 the
                        // counter reads 1 to 5 on the relaunching errors and 6 on the one that
                        // gives up.
                        mCptLanceDFU++;
                        if (mCptLanceDFU <= DFU_MAX_REPRISES) {
                            // Relaunches at once on the handler thread, without the TEMPO_DFU wait
                            // used before the first launch on the bootloader path.
                            mBLDFUHandler.post(mRunnableLanceDFU);
                        } else {
                            // Gives up: ends the worker loop, unregisters this receiver so later
                            // broadcasts are no longer received, and reports step 8.
                            mWaitHandle.put(Event.Stop);
                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                            broadcastManager.unregisterReceiver(BLDFU.this.mDfuUpdateReceiver);

                            // Step 8 with result 13; the success branch of gereProgressionDFU
                            // sends step 8 with result 1.
                            EnvoiNotificationClient(8, 13, 0, mProduct.mMD.getAddress());
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }//public void onReceive(Context context, Intent intent)
        };//mDfuUpdateReceiver = new BroadcastReceiver()

        //-------------------------------------------------------------------------------------------
        // Gestion du Handler
        //-------------------------------------------------------------------------------------------
        mBleHandler = new Handler() {
            // Receives the BLE manager's messages while this run owns it. The frames built for
            // 4901 follow mEtape, so mEtape must already name the step whose runnable called
            // connect().
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    //-------------------------------------------------------------------------------
                    case 4901:
                        // For 4901 the frame list is rebuilt for the current step, matching what
                        // the step's runnable sends when it finds the manager connected; a step
                        // not listed here leaves mQuestions unchanged before execRequests.
                        switch (mEtape) {
                            case ETAPE_FIN_INSTALLATION:
                                if (mProduct.isBluetoothAndNextGen()) {
                                    // Ends install mode with the stored Bluetooth key, then sets
                                    // the clock; NG and older modules use different frame
                                    // builders.
                                    mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey());
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                                } else {
                                    mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey());
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                                }
                                break;
                            //---------------------------------------------------------------------------
                            case ETAPE_LECTURE:
                                // The read starts with the install code. NG modules then read
                                // status, identification, characteristics and configuration; older
                                // modules read identification plus frames chosen by type and
                                // output count.
                                mQuestions = mApp.getBleManager().mFrameManager.installCodeRequest();
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequest());

                                    // Older modules: BLIS and BLIP read status and configuration
                                    // for getNbOut() outputs, and BLOL reads its lines; any other
                                    // type gets only the install code and identification.
                                    switch (mProduct.mMD.getType()) {
                                        //-----------------------------------------------------------
                                        case CtesWFBL.MTYPE_BLIS:
                                        case CtesWFBL.MTYPE_BLIP:
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfig_IP_IS_Request(mProduct.mMD.getNbOut()));
                                            break;
                                        //-----------------------------------------------------------
                                        case CtesWFBL.MTYPE_BLNR:
                                            // A BLNR in misting mode reads only its misting data;
                                            // otherwise it reads status and the NR configuration.
                                            if (mProduct.mMiD.isMisting()) {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
                                            } else {
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.readNRRequest());
                                            }
                                            break;
                                        //-----------------------------------------------------------
                                        case CtesWFBL.MTYPE_BLOL:
                                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readOLRequest());
                                            break;
                                        //-----------------------------------------------------------
                                    }//switch (mProduct.mMD.getType())
                                }
                                break;
                            //---------------------------------------------------------------------------
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                // The bootloader request replaces the list; its reply leads to
                                // stopBleManager in the 4902 branch.
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequestNG();
                                } else {
                                    mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequest();
                                }
                                break;
                            //---------------------------------------------------------------------------
                            case ETAPE_FIN_DFU:
                                // Cleared rather than replaced, because every frame of this step
                                // is appended to the same list.
                                mQuestions.clear();
                                // Install mode is ended again only when the post-DFU scan found
                                // the module in install mode; a module found in normal mode skips
                                // this frame.
                                if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_I) {
                                    if (mProduct.isBluetoothAndNextGen()) {
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey()));
                                    } else {
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey()));
                                    }
                                }

                                // The configuration saved during the read is restored only if its
                                // DFU file exists for this type and address; the saved DFU product
                                // is dropped in both branches.
                                if (DataManager.isDfuProductFileExist(mProduct.mMD.getType(), mProduct.mMD.getAddress())) {
                                    // Loaded copy used for the NG frames; the older-generation
                                    // frames below are built from mProduct itself.
                                    Product product = DataManager.loadDfuProduct(mProduct.mMD.getType(), mProduct.mMD.getAddress());
                                    DataManager.dropDfuProduct(mProduct);

                                    //-----------------------------------------------------------
                                    if (mProduct.isBluetoothAndNextGen()) {
                                        int Type = mProduct.mMD.getType();

                                        // NG modules take one configuration request built from the
                                        // loaded copy, then per-type extras such as output names
                                        // and the manual on/off state.
                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(product, null));

                                        switch (Type) {
                                            //---------------------------------------------------
                                            case CtesWFBL.MTYPE_BLIS:
                                            case CtesWFBL.MTYPE_BLIP:
                                                // Writes each output's name by index from 0; the
                                                // loaded copy's station array must hold at least
                                                // getNbOut() entries.
                                                for (int i = 0; i < product.mMD.getNbOut(); i++) {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(product.mID.mStations[i].getName(), i));
                                                }

                                                //-----------------------------------------------
                                                if (mProduct.mISD.getOffState() == 0) {
                                                    // Off state 0 means manual on; any other value is
                                                    // passed as is to the manual off request.
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                                                } else {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                                                }
                                                break;
                                            //---------------------------------------------------
                                            case CtesWFBL.MTYPE_BLAG:
                                                // BLAG outputs are numbered from 1: with getNbOut()
                                                // equal to 2, outputs 1 and 2 get on or off from
                                                // mAGMiSD.getOffState(0) and getOffState(1).
                                                for (int i = 0; i < product.mMD.getNbOut(); i++) {
                                                    if (mProduct.mAGMiSD.getOffState(i) == 0) {
                                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG((i + 1)));
                                                    } else {
                                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG((i + 1), mProduct.mAGMiSD.getOffState(i)));
                                                    }
                                                }
                                                break;
                                            //---------------------------------------------------
                                            case CtesWFBL.MTYPE_BLNR:
                                                // A BLNR in misting mode gets no manual state frame.
                                                if (!mProduct.mMiD.isMisting()) {
                                                    //-------------------------------------------
                                                    if (mProduct.mISD.getOffState() == 0) {
                                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                                                    } else {
                                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }//switch (Type)
                                    }//if (mProduct.isBluetoothAndNextGen())
                                    else {
                                        // Older modules: configuration frames by type, plus the
                                        // manual state for all outputs for BLIS, BLIP and
                                        // non-misting BLNR.
                                        switch (mProduct.mMD.getType()) {
                                            //---------------------------------------------------
                                            case CtesWFBL.MTYPE_BLIS:
                                            case CtesWFBL.MTYPE_BLIP:
                                                // The BLIS/BLIP configuration request takes the
                                                // whole product and builds every frame it needs.
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mProduct));

                                                //-----------------------------------------------
                                                // Manual
                                                //-----------------------------------------------
                                                if (mProduct.mISD.getOffState() == 0) {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                                                } else {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                                                }
                                                break;
                                            //---------------------------------------------------
                                            case CtesWFBL.MTYPE_BLOL:
                                                // BLOL sends its lighting configuration as the
                                                // frames returned by toBinLightingProduct; no manual
                                                // state follows.
                                                mQuestions.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mProduct));
                                                break;
                                            //---------------------------------------------------
                                            case CtesWFBL.MTYPE_BLNR:
                                                // A misting BLNR sends its misting data only, while
                                                // a non-misting one sends the NR configuration and
                                                // the manual state.
                                                if (mProduct.mMiD.isMisting()) {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct.mMiD));
                                                } else {
                                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct));

                                                    //-------------------------------------------
                                                    // Manual
                                                    //-------------------------------------------
                                                    if (mProduct.mISD.getOffState() == 0) {
                                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                                                    } else {
                                                        mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }//switch (mProduct.mMD.getType())
                                        //-----------------------------------------------------------
                                    }//else : if (mProduct.isBluetoothAndNextGen())
                                } else {//if (DataManager.isDfuProductFileExist
                                    // No saved file: nothing is restored, and only the clock
                                    // frame, plus install end when needed, is sent.
                                    DataManager.dropDfuProduct(mProduct);
                                }
                                //-----------------------------------------------------------
                                if (mProduct.isBluetoothAndNextGen()) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
                                }
                                break;
                            //---------------------------------------------------------------------------
                            // Identification du produit
                            //---------------------------------------------------------------------------
                            case ETAPE_IDENTIFICATION:
                                // Identification uses the older identification request whatever
                                // the generation.
                                mQuestions = mApp.getBleManager().mFrameManager.identificationRequest();
                                break;
                            //---------------------------------------------------------------------------
                        }//switch (mEtape)

                        // Sends the list built above for the current step; the answer returns as
                        // 4902 or as one of the abort codes.
                        mApp.getBleManager().execRequests(mQuestions);
                        break;
                    //-------------------------------------------------------------------------------
                    case 4902:
                        // A reply whose bundle carries an erreurs list is a failure at every step;
                        // otherwise the step's data is applied and run() is woken.
                        Bundle bundle = msg.getData();
                        if (bundle.getStringArrayList("erreurs") == null) {
                            switch (mEtape) {
                                case ETAPE_LECTURE:
                                    // Copies the read configuration into mProduct, then saves it
                                    // as the DFU product so the FIN_DFU step can load and rewrite
                                    // it after flashing.
                                    manageAnswer(bundle);
                                    DataManager.saveDfuProduct(mProduct);
                                    break;
                                case ETAPE_PASSAGE_MODEBOOTLOADER:
                                case ETAPE_FIN_DFU:
                                    // After the bootloader request and after the final writes the
                                    // BLE manager is stopped; the step that follows scans or ends
                                    // the run, and neither uses this connection.
                                    mApp.stopBleManager();
                                    break;
                                case ETAPE_IDENTIFICATION:
                                    // Takes the identification fields that are present; a missing
                                    // string, or a bluetoothkey of -1, keeps the current value.
                                    Bundle TabBundle = bundle.getBundle("informations");
                                    if (TabBundle != null) {
                                        if (TabBundle.getString("nom") != null) {
                                            mProduct.mGD.setName(TabBundle.getString("nom"));
                                        }
                                        if (TabBundle.getString("adressemac") != null) {
                                            mProduct.mMD.setAddress(TabBundle.getString("adressemac"));
                                        }
                                        if (TabBundle.getString("software") != null) {
                                            mProduct.mMD.setVSoft(TabBundle.getString("software"));
                                        }
                                        if (TabBundle.getString("ssid") != null) {
                                            mProduct.mGD.setSsidInstall(TabBundle.getString("ssid"));
                                        }
                                        if (TabBundle.getString("uuid") != null) {
                                            mProduct.mMD.setIDWeb(TabBundle.getString("uuid"));
                                        }
                                        int mKeyCode = TabBundle.getInt("bluetoothkey", -1);
                                        if (mKeyCode != -1) {
                                            mProduct.mGD.setBluetoothKey(mKeyCode);
                                        }
                                    }
                                    break;
                            }//switch (mEtape)

                            // Step is put after the data is stored, so run() finishes the step
                            // with mProduct already updated.
                            try {
                                mWaitHandle.put(Event.Step);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Ends the worker loop; the client is then told step 1 whatever
                                // step was running.
                                mWaitHandle.put(Event.Stop);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            EnvoiNotificationClient(1, 13, 0, mProduct.mMD.getAddress());
                        }
                        break;
                    //-------------------------------------------------------------------------------
                    case 4903:
                    // These three codes abort alike: the loop stops and the client receives step 1
                    // with result 13.
                    case 4905:
                    case 4906:
                        try {
                            mWaitHandle.put(Event.Stop);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EnvoiNotificationClient(1, 13, 0, mProduct.mMD.getAddress());
                        break;
                    //-------------------------------------------------------------------------------
                    case 4904:
                        // 4904 only starts the manager's second timeout; the step goes on.
                        mApp.getBleManager().startSecondTimeout();
                        break;
                }//switch (msg.what)
            }//public void handleMessage(Message msg)
        };//mBleHandler = new Handler()

        //-------------------------------------------------------------------------------------------
        mApp.stopBleManager();
        // The manager is stopped and given this handler before the first step, so its messages
        // come here and not to an earlier owner.
        mApp.getBleManager().setHandler(mBleHandler);

        try {
            // mEtape must be set before the thread starts and the scan is posted, because the scan
            // result is matched against it.
            mEtape = ETAPE_CHECK_ETAT;
            start();
            // The first scan runs on the handler's thread; its result puts Step into mWaitHandle,
            // which run() creates when the thread starts.
            mBLDFUHandler.post(mRunnableLanceCheckEtat);

        } catch (Exception ex) {
            // Any exception while starting is only logged, and the client gets no message.
            SuiviErreurs.traiteErreurClassique(TAG, "DFU_Standard", ex, 0);
        }
    }//BLDFU(App app, Context usrContext, Product productToUse, Handler clientHandler)

    //---------------------------------------------------------------------------------------------
    // Run de la classe Thread
    // Gère les étapes des protocoles de départs DFU
    //---------------------------------------------------------------------------------------------
    public void run() {
        // Loops until a Stop event. Each Step calls the method that ends the current step, which
        // sets the next mEtape and posts its runnable, so this thread never waits on BLE itself.
        try {
            mbControleBoucle = true;
            mWaitHandle = new LinkedBlockingQueue<>();

            while (mbControleBoucle) {
                // Blocks until a callback puts an event; an InterruptedException leaves the loop
                // through the catch below.
                Event WfEvent = mWaitHandle.take();
                switch (WfEvent) {
                    case Step:
                        switch (mEtape) {
                            case ETAPE_CHECK_ETAT:
                                finEtapeCheckEtat();
                                break;
                            case ETAPE_FIN_INSTALLATION:
                                finEtapeModeInstallation();
                                break;
                            case ETAPE_LECTURE:
                                finEtapeLecture();
                                break;
                            case ETAPE_PASSAGE_MODEBOOTLOADER:
                                finEtapePassageModeBootloader();
                                break;
                            case ETAPE_VERIFIE_ADVERTISE_DFU:
                                finEtapeVerifieAdvertiseDFU();
                                break;
                            case ETAPE_DFU:
                                finEtapeDFU();
                                break;
                            case ETAPE_VERIFIE_ADVERTISE:
                                finEtapeVerificationAdvertise();
                                break;
                            case ETAPE_IDENTIFICATION:
                                finEtapeVerificationAdvertiseRetour();
                                break;
                            case ETAPE_FIN_DFU:
                                // Last step: the final writes were answered, so the product is
                                // saved when its serial number is not empty, success is reported
                                // as step 11, and a Stop is queued.
                                if (!mProduct.mMD.getSN().isEmpty()) {
                                    DataManager.saveProduct(mProduct);
                                }
                                EnvoiNotificationClient(11, 1, 0, mProduct.mMD.getAddress());
                                mWaitHandle.put(Event.Stop);
                                break;
                            default:
                                // Any other step is reported as step 11 with result 13, and the
                                // loop keeps waiting.
                                EnvoiNotificationClient(11, 13, 0, mProduct.mMD.getAddress());
                                break;
                        }//switch (mEtape)
                        break;
                    case Stop:
                        // Ends the loop and, with it, the thread.
                        mbControleBoucle = false;
                        break;
                }//switch (WfEvent)
            }//while (mbControleBoucle)
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "run", ex, 0);
        }//catch (Exception ex)
    }//public void run()

    //---------------------------------------------------------------------------------------------
    // Fin de l'étape de vérification du type de procédure à exécuter
    //---------------------------------------------------------------------------------------------
    private void finEtapeCheckEtat() {
        // Chooses where the run starts from the first scan's result, that is the mode the module
        // advertises.
        try {
            if (m_DFUScan != null) {
                m_DFUScan = null;
            }

            // Already in DFU mode: the read and the bootloader switch are skipped, the progress
            // receiver is opened and the transfer starts without the TEMPO_DFU wait.
            if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_DFU) {
                //Produit déja configuré en mode DFU
                //------------------------------------------------------
                EnvoiNotificationClient(1, 1, mEtape, mProduct.mMD.getAddress());

                // The receiver is registered before the launch so that the first progress and
                // error broadcasts are received.
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
                // Fresh retry budget for this transfer.
                mCptLanceDFU = 0;
                mEtape = ETAPE_DFU;
                mBLDFUHandler.post(mRunnableLanceDFU);
            } else if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_I) {
                //module en mode installation : fin du mode installation
                //-------------------------------------------------------------
                mEtape = ETAPE_FIN_INSTALLATION;
                // Install mode: end it first; FIN_INSTALLATION then leads on to the read.
                mBLDFUHandler.post(mRunnableFinModeInstall);
            } else if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_N) {
                //module configuré : lecture
                //-------------------------------------------------------------
                mEtape = ETAPE_LECTURE;
                // Configured module: read and save its configuration before the bootloader switch.
                mBLDFUHandler.post(mRunnableLecture);
            } else {
                // Any other result stops the run and reports step 1 with result 13.
                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(1, 13, 0, mProduct.mMD.getAddress());
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeCheckEtat", ex, 0);
        }
    }//private void finEtapeCheckEtat()


    //---------------------------------------------------------------------------------------------
    // Fin du passage en mode bootloader : vérification de l'advertise DFU
    //---------------------------------------------------------------------------------------------
    private void finEtapePassageModeBootloader() {
        try {
            // Tells the client that the bootloader request was answered.
            EnvoiNotificationClient(2, 1, 0, mProduct.mMD.getAddress());
            mEtape = ETAPE_VERIFIE_ADVERTISE_DFU;
            // Scans again after 2000 ms to check whether the module now advertises in DFU mode.
            mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, 2000);
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapePassageModeBootloader", ex, 0);
        }
    }

    //---------------------------------------------------------------------------------------------
    // A la fin de la lecture, on peut entraîner le passage en mode DFU
    // Les informations du produit ont été chargées dans la classe Product mProduct
    //---------------------------------------------------------------------------------------------
    private void finEtapeLecture() {
        try {

            // The configuration was saved in mBleHandler's 4902 branch, so the bootloader switch
            // can follow.
            mEtape = ETAPE_PASSAGE_MODEBOOTLOADER;
            mBLDFUHandler.post(mRunnablePasseEnModeDFU);
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapePassageModeBootloader", ex, 0);
        }
    }//private void finEtapeLecture()

    //---------------------------------------------------------------------------------------------
    // A la fin de la vérification du retour en mode BOOTLOADER
    //---------------------------------------------------------------------------------------------
    private void finEtapeVerifieAdvertiseDFU() {
        try {
            if (m_DFUScan != null) {
                m_DFUScan = null;
            }

            // Only a module advertising in DFU mode goes on; any other result goes to the client
            // as step 3 with the scan's own result and parameter, and the run stops.
            if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_DFU) {
                EnvoiNotificationClient(3, 1, 0, mProduct.mMD.getAddress());

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                // Same registration and retry reset as the direct path in finEtapeCheckEtat.
                broadcastManager.registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());

                mCptLanceDFU = 0;

                // Tempo d'attente d'une dizaine de secondes avant le lancement du DFU
                mEtape = ETAPE_DFU;
                // The transfer starts TEMPO_DFU, 10 000 ms, after the bootloader was seen.
                mBLDFUHandler.postDelayed(mRunnableLanceDFU, TEMPO_DFU);
            } else {
                EnvoiNotificationClient(3, mResultatLastSsAction, mParametreLastSsAction, mProduct.mMD.getAddress());
                mWaitHandle.put(Event.Stop);
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerifieAdvertiseDFU", ex, 0);
        }
    }//private void finEtapeVerifieAdvertiseDFU()

    //---------------------------------------------------------------------------------------------
    // A la fin du transfert DFU
    //---------------------------------------------------------------------------------------------
    private void finEtapeDFU() {
        try {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
            // Reached after PROGRESS_COMPLETED; the receiver is removed before the next scan,
            // since no further transfer broadcasts are handled.
            broadcastManager.unregisterReceiver(mDfuUpdateReceiver);

            // Tempo avant la nouvelle vérification de l'advertise du module
            mEtape = ETAPE_VERIFIE_ADVERTISE;
            // Scans after another 10 000 ms to find the module running its new firmware.
            mBLDFUHandler.postDelayed(mRunnableLanceCheckEtat, TEMPO_DFU);
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeDFU", ex, 0);
        }//catch (Exception ex)
    }//private void finEtapeDFU()

    //---------------------------------------------------------------------------------------------
    // Module revu après le DFU : lancement de l'identification
    //---------------------------------------------------------------------------------------------
    private void finEtapeVerificationAdvertise() {
        try {
            if (m_DFUScan != null) {
                m_DFUScan = null;
            }

            // The scan result is not checked here; finEtapeVerificationAdvertiseRetour decides
            // from it after the identification.
            EnvoiNotificationClient(10, 1, 0, mProduct.mMD.getAddress());

            mEtape = ETAPE_IDENTIFICATION;
            // Identification refreshes name, address, software version, network name, web id and
            // key before the rewrite.
            mBLDFUHandler.post(mRunnableIdentification);
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerificationAdvertise", ex, 0);
        }
    }//private void finEtapeVerificationAdvertise()

    //---------------------------------------------------------------------------------------------
    // Fin de l'identification : réécriture de la configuration ou abandon
    //---------------------------------------------------------------------------------------------
    private void finEtapeVerificationAdvertiseRetour() {
        try {
            // mResultatLastSsAction still holds the post-DFU scan result, because identification
            // replies do not change it; install or normal mode leads to the rewrite.
            if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_N || mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_I) {
                mEtape = ETAPE_FIN_DFU;
                // The rewrite ends install mode itself when the scan reported install mode.
                mBLDFUHandler.post(mRunnableEcriture);
            } else {
                //------------------------------------------------------
                // Etat du module inattendu après la fin du DFU
                //------------------------------------------------------
                DataManager.dropDfuProduct(mProduct);
                // Unexpected mode: dropDfuProduct and dropDfuFile are called for this product's
                // type and address, and the run then stops with step 11, result 13.
                DataManager.dropDfuFile(mProduct.mMD.getType(), mProduct.mMD.getAddress());

                mWaitHandle.put(Event.Stop);
                EnvoiNotificationClient(11, 13, 0, mProduct.mMD.getAddress());
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeVerificationAdvertise", ex, 0);
        }
    }//private void finEtapeVerificationAdvertiseRetour()

    //---------------------------------------------------------------------------------------------
    // A la fin du mode installation, on passe à la lecture
    //---------------------------------------------------------------------------------------------
    private void finEtapeModeInstallation() {
        try {
            // After install mode ends, the read follows as for a configured module.
            mEtape = ETAPE_LECTURE;
            mBLDFUHandler.post(mRunnableLecture);
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "finEtapeModeInstallation", ex, 0);
        }
    }//private void finEtapeModeInstallation()

    //---------------------------------------------------------------------------------------------
    // Fournis les intent filter des messages nécessaires au DFU
    //---------------------------------------------------------------------------------------------
    private static IntentFilter makeDfuUpdateIntentFilter() {
        // Only the progress and error broadcasts of the DFU service are received; the action
        // strings must match those the service sends.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        return intentFilter;
    }//private static IntentFilter makeDfuUpdateIntentFilter()

    //---------------------------------------------------------------------------------------------
    // Lancement du service DFU de Nordic
    //---------------------------------------------------------------------------------------------
    private void runRunnableLanceDFU() {
        // The DFU service's own notification is off, and so is its foreground notification; progress
        // is reported through the broadcasts the receiver handles. The service takes the address of the
        // device the last scan heard ("AA:BB:..."): the reading of the module put its plain form in mMD.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mProduct.mCD.getBluetoothDevice().getAddress())
                .setDeviceName(mProduct.mGD.getName())
                .setDisableNotification(true)
                .setForeground(false);

        // BLAG firmware is given as a zip through its resource URI; other types as an application
        // image by raw resource id, which is 0 for an unknown type.
        if (mProduct.mMD.getType() == CtesWFBL.MTYPE_BLAG) {
            starter.setZip(donneInputUri(mApp.getPackageName(), mProduct.mMD.getType()), null);
        } else {
            starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, donneInputId(mApp.getPackageName(), mProduct.mMD.getType()));
        }
        // Starts the service class DfuService; the outcome returns through the broadcasts handled
        // by mDfuUpdateReceiver.
        starter.start(mContext, DfuService.class);
    }//private void runRunnableLanceDFU()

    public static Uri donneInputUri(String mPackageName, int mType) {
        String nomUri = "android.resource://" + mPackageName;
        if (mType == CtesWFBL.MTYPE_BLNR) {
            nomUri = nomUri + "/raw/blnr";
        } else if (mType == CtesWFBL.MTYPE_BLIP) {
            nomUri = nomUri + "/raw/blip";
        } else if (mType == CtesWFBL.MTYPE_BLIS) {
            nomUri = nomUri + "/raw/blis";
        } else if (mType == CtesWFBL.MTYPE_BLOL) {
            nomUri = nomUri + "/raw/blol";
        } else if (mType == CtesWFBL.MTYPE_BLAG) {
            nomUri = nomUri + "/raw/blag";
        } else {
            nomUri = "";
        }

        return Uri.parse(nomUri);
    }

    /**
     * Fixed firmware version string per product type, tested in the same type order as
     * donneInputUri.
     */
    public static String donneVersions(Context usrContext, int mType, String mPackageName) {

        // Kept as the answer for any type not listed below.
        String strRlt = "??.??.??";

        if (mType == CtesWFBL.MTYPE_BLNR) {
            strRlt = "2.11.0";
        } else if (mType == CtesWFBL.MTYPE_BLIP) {
            strRlt = "5.0.10";
        } else if (mType == CtesWFBL.MTYPE_BLIS) {
            strRlt = "5.0.10";
        } else if (mType == CtesWFBL.MTYPE_BLOL) {
            strRlt = "1.11.0";
        } else if (mType == CtesWFBL.MTYPE_BLAG) {
            strRlt = "5.1.8";
        }

        return strRlt;
    }//public static String donneVersions(Context usrContext, int mType, String mPackageName)

    // Identifiant de la ressource raw du firmware selon le type de produit (0 si inconnu)
    public static int donneInputId(String mPackageName, int mType) {
        // Each known type adds its generated R.raw id to 0, so exactly one id or 0 is returned.
        int id = 0;
        if (mType == CtesWFBL.MTYPE_BLNR) {
            id += R.raw.blnr;
        } else if (mType == CtesWFBL.MTYPE_BLIP) {
            id += R.raw.blip;
        } else if (mType == CtesWFBL.MTYPE_BLIS) {
            id += R.raw.blis;
        } else if (mType == CtesWFBL.MTYPE_BLOL) {
            id += R.raw.blol;
        } else if (mType == CtesWFBL.MTYPE_BLAG) {
            id += R.raw.blag;
        }
        return id;
    }

    //---------------------------------------------------------------------------------------------
    // Lancement du Scan afin de déterminer s'il est nécessaire de lancer le protocole de DFU
    //---------------------------------------------------------------------------------------------
    private void runRunnableLanceCheckEtat() {
        // Shared by all three scan steps. The scanner reports to mBLDFUHandler, and the finEtape
        // method matching mEtape reads its result.
        try {
            if (m_DFUScan != null) {
                m_DFUScan = null;
            }
            // Looks for a module of this type and address, with 30000 passed to the scanner as its
            // timeout.
            m_DFUScan = new MaitreAction_DFUScan(mContext, mBLDFUHandler, mProduct.mMD.getType(), mProduct.mMD.getAddress(), 30000);
            if (m_DFUScan != null) {
                m_DFUScan.startBLEScanDevices();
            } else {
                // The reported step code follows the scan step: 1 for the first check, 3 for the
                // DFU advertise check, 10 after the transfer, each with result 15.
                if (mEtape == ETAPE_CHECK_ETAT) {
                    EnvoiNotificationClient(1, 15, 0, mProduct.mMD.getAddress());
                } else if (mEtape == ETAPE_VERIFIE_ADVERTISE_DFU) {
                    EnvoiNotificationClient(3, 15, 0, mProduct.mMD.getAddress());
                } else if (mEtape == ETAPE_VERIFIE_ADVERTISE) {
                    EnvoiNotificationClient(10, 15, 0, mProduct.mMD.getAddress());
                }
            }
        } catch (Exception ex) {
            SuiviErreurs.traiteErreurClassique(TAG, "lanceEtapeVerificationI", ex, 0);
        }
    }//private void runRunnableLanceCheckEtat()

    //---------------------------------------------------------------------------------------------
    // Demande de passage en mode bootloader (connexion au préalable si besoin)
    //---------------------------------------------------------------------------------------------
    private void runRunnableLancePassageEnModeDFU() {
        // Pattern shared by every step runnable: frames go out at once when the manager is
        // connected; otherwise the handler is set again and connect() is called, and the frames
        // come from mBleHandler's 4901 branch.
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            if (mProduct.isBluetoothAndNextGen()) {
                // Same choice of bootloader request as in mBleHandler's
                // ETAPE_PASSAGE_MODEBOOTLOADER case.
                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequestNG();
            } else {
                mQuestions = mApp.getBleManager().mFrameManager.bootloaderRequest();
            }
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            // Sets the handler again before connecting so that the manager's messages for this
            // step reach mBleHandler.
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }//private void runRunnableLancePassageEnModeDFU()

    //---------------------------------------------------------------------------------------------
    // Fin du mode installation et mise à l'heure (connexion au préalable si besoin)
    //---------------------------------------------------------------------------------------------
    private void runRunnableLanceFinModeInstall() {
        // Ending install mode needs the Bluetooth key held in mProduct; the clock is set in the
        // same exchange.
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            if (mProduct.isBluetoothAndNextGen()) {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
            } else {
                mQuestions = mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
            }
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }//private void runRunnableLanceFinModeInstall()

    //---------------------------------------------------------------------------------------------
    // Demande d'identification (connexion au préalable si besoin)
    //---------------------------------------------------------------------------------------------
    private void runRunnableIdentification() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            // Only the older identification request is sent, for every generation.
            mQuestions = mApp.getBleManager().mFrameManager.identificationRequest();
            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }//private void runRunnableIdentification()

    //---------------------------------------------------------------------------------------------
    // Lecture de la configuration du produit (connexion au préalable si besoin)
    //---------------------------------------------------------------------------------------------
    private void runRunnableLanceLecture() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {
            // Builds the same list as mBleHandler's ETAPE_LECTURE case, starting from the install
            // code.
            mQuestions = mApp.getBleManager().mFrameManager.installCodeRequest();
            if (mProduct.isBluetoothAndNextGen()) {
                mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
                mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
            } else {
                mQuestions.addAll(mApp.getBleManager().mFrameManager.identificationRequest());

                // Only BLIS, BLIP, BLNR and BLOL add type-specific frames here.
                switch (mProduct.mMD.getType()) {
                    //-----------------------------------------------------------
                    case CtesWFBL.MTYPE_BLIS:
                    case CtesWFBL.MTYPE_BLIP:
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.readConfig_IP_IS_Request(mProduct.mMD.getNbOut()));
                        break;
                    //-----------------------------------------------------------
                    case CtesWFBL.MTYPE_BLNR:
                        if (mProduct.mMiD.isMisting()) {
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
                        } else {
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.statusRequest(mProduct.mMD.getNbOut()));
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.readNRRequest());
                        }
                        break;
                    //-----------------------------------------------------------
                    case CtesWFBL.MTYPE_BLOL:
                        mQuestions.addAll(mApp.getBleManager().mFrameManager.readOLRequest());
                        break;
                    //-----------------------------------------------------------
                }//switch (mProduct.mMD.getType())
            }

            mApp.getBleManager().execRequests(mQuestions);
        } else {
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }//private void runRunnableLanceLecture()


    //---------------------------------------------------------------------------------------------
    // Réécriture de la configuration sauvegardée après le DFU (connexion au préalable si besoin)
    //---------------------------------------------------------------------------------------------
    private void runRunnableLanceEcriture() {
        if (mApp.getBleManager() != null && mApp.getBleManager().isConnected()) {

            // Cleared and appended to, so one list carries install end, clock and the restored
            // configuration.
            mQuestions.clear();
            // Install end only when the post-DFU scan found install mode.
            if (mResultatLastSsAction == CtesWFBL.IRLT_SUCCES_IN_I) {
                if (mProduct.isBluetoothAndNextGen()) {
                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequestNG(mProduct.mGD.getBluetoothKey()));
                } else {
                    mQuestions.addAll(mApp.getBleManager().mFrameManager.installEndRequest(mProduct.mGD.getBluetoothKey()));
                }
            }

            //-----------------------------------------------------------
            if (mProduct.isBluetoothAndNextGen()) {
                // In this path the clock frame precedes the restored configuration.
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
            } else {
                mQuestions.addAll(mApp.getBleManager().mFrameManager.setTimeRequest());
            }

            // Restore only when a saved DFU file exists for this type and address.
            if (DataManager.isDfuProductFileExist(mProduct.mMD.getType(), mProduct.mMD.getAddress())) {
                Product product = DataManager.loadDfuProduct(mProduct.mMD.getType(), mProduct.mMD.getAddress());
                // The saved DFU product is dropped right after loading; the else branch drops it
                // as well.
                DataManager.dropDfuProduct(mProduct);

                //-----------------------------------------------------------
                if (mProduct.isBluetoothAndNextGen()) {
                    int Type = mProduct.mMD.getType();

                    // One NG configuration request from the loaded copy, then per-type extras.
                    mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(product, null));

                    switch (Type) {
                        //---------------------------------------------------
                        case CtesWFBL.MTYPE_BLIS:
                        case CtesWFBL.MTYPE_BLIP:
                            //---------------------------------------------------
                            for (int i = 0; i < product.mMD.getNbOut(); i++) {
                                // Names come from the loaded copy, one per output index from 0.
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.writeOutputNameNG(product.mID.mStations[i].getName(), i));
                            }

                            //-----------------------------------------------
                            if (mProduct.mISD.getOffState() == 0) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                            }
                            break;
                        //---------------------------------------------------
                        case CtesWFBL.MTYPE_BLAG:
                            //---------------------------------------------------
                            for (int i = 0; i < product.mMD.getNbOut(); i++) {
                                // Each output, numbered from 1, gets on or off from its own off
                                // state, as in mBleHandler.
                                if (mProduct.mAGMiSD.getOffState(i) == 0) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG((i + 1)));
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG((i + 1), mProduct.mAGMiSD.getOffState(i)));
                                }
                            }
                            break;
                        //---------------------------------------------------
                        case CtesWFBL.MTYPE_BLNR:
                            // A misting BLNR gets no manual state frame.
                            if (!mProduct.mMiD.isMisting()) {
                                //-------------------------------------------
                                if (mProduct.mISD.getOffState() == 0) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(mProduct.mISD.getOffState()));
                                }
                            }
                            break;
                        default:
                            break;
                    }//switch (Type)
                }//if (mProduct.isBluetoothAndNextGen())
                else {
                    // Older-generation frames are built from mProduct, as in the matching branch
                    // of mBleHandler.
                    switch (mProduct.mMD.getType()) {
                        //---------------------------------------------------
                        case CtesWFBL.MTYPE_BLIS:
                        case CtesWFBL.MTYPE_BLIP:
                            // Configuration first, then the manual state for all getNbOut()
                            // outputs.
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.configuration_IP_IS_Request(mProduct));

                            //-----------------------------------------------
                            // Manual
                            //-----------------------------------------------
                            if (mProduct.mISD.getOffState() == 0) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                            }
                            break;
                        //---------------------------------------------------
                        case CtesWFBL.MTYPE_BLOL:
                            // BLOL rewrites its lighting configuration only.
                            mQuestions.addAll(mApp.getBleManager().mFrameManager.toBinLightingProduct(mProduct));
                            break;
                        //---------------------------------------------------
                        case CtesWFBL.MTYPE_BLNR:
                            // A misting BLNR rewrites its misting data; otherwise the NR
                            // configuration and manual state.
                            if (mProduct.mMiD.isMisting()) {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct.mMiD));
                            } else {
                                mQuestions.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mProduct));

                                //-------------------------------------------
                                // Manual
                                //-------------------------------------------
                                if (mProduct.mISD.getOffState() == 0) {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mProduct.mMD.getNbOut()));
                                } else {
                                    mQuestions.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(mProduct.mISD.getOffState(), mProduct.mMD.getNbOut()));
                                }
                            }
                            break;
                        default:
                            break;
                    }//switch (mProduct.mMD.getType())
                    //-----------------------------------------------------------
                }//else : if (mProduct.isBluetoothAndNextGen())
            } else {//if (DataManager.isDfuProductFileExist
                DataManager.dropDfuProduct(mProduct);
            }
            //-----------------------------------------------------------

            mApp.getBleManager().execRequests(mQuestions);
        } else {
            // Once connected, mBleHandler builds the ETAPE_FIN_DFU list and sends it.
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mProduct);
        }
    }//private void runRunnableLanceEcriture()


    //---------------------------------------------------------------------------------------------
    // Etablit la communication globale entre les IHM et le processus
    //---------------------------------------------------------------------------------------------
    private void EnvoiNotificationClient(int CodeEtape, int resultat, int parametre, String numeroSerie) {
        // Sends one client message: what is the step code, and the data carries result, parameter
        // and the string passed as numeroSerie. Exceptions are swallowed, so a failed send is
        // silent.
        try {
            Message notification = Message.obtain(mClientHandler);
            Bundle result;

            // Bundle(4) is only a capacity hint; three entries go in.
            result = new Bundle(4);

            result.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
            result.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre);
            // Every caller passes mProduct.mMD.getAddress(), so the client receives the module
            // address under the SN key.
            result.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", numeroSerie);

            // Step codes sent: 1 from the first check and from aborts, 2 after the bootloader
            // reply, 3 after the DFU advertise scan, 5 on PROGRESS_STARTING, 8 on completion or
            // retry exhaustion, 9 for progress, 10 after the post-DFU scan, 11 at the end.
            notification.what = CodeEtape;
            notification.setData(result);
            // Goes to mClientHandler's thread; this call does not wait for it to be handled.
            notification.sendToTarget();
        } catch (Exception ignored) {
        }
    }//private void EnvoiNotificationClient(int CodeEtape, int resultat, int parametre, String numeroSerie)

    //---------------------------------------------------------------------------------------------
    // Etablit la communication globale entre les IHM et le processus
    //---------------------------------------------------------------------------------------------
    private void EnvoiNotificationClient(int CodeEtape, int resultat, int parametre, int parametre2, int parametre3, String numeroSerie) {
        // Progress variant: same keys plus PARAMETRE2 and PARAMETRE3, used for the current part
        // and the total parts.
        try {
            Message notification = Message.obtain(mClientHandler);
            Bundle result;

            result = new Bundle(4);

            result.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT", resultat);
            result.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE", parametre);
            result.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE2", parametre2);
            result.putInt("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE3", parametre3);
            result.putString("fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_SN", numeroSerie);

            notification.what = CodeEtape;
            notification.setData(result);
            notification.sendToTarget();
        } catch (Exception ignored) {
        }
    }//private void EnvoiNotificationClient(int CodeEtape, int resultat, int parametre, int parametre2, int parametre3, String numeroSerie)

    //---------------------------------------------------------------------------------------------
    // Appelée à la réception des broadcasts de progression du Service DFU ; permet d'obtenir
    // des informations de progression et d'état du Service DFU.
    //---------------------------------------------------------------------------------------------
    private void gereProgressionDFU(int progress, int currentPart, int totalParts, boolean error) {
        // Special progress values of the DFU library have their own cases; any other value is a
        // percentage passed to the client as step 9.
        try {
            switch (progress) {
                // Completion puts Step, so run() calls finEtapeDFU while mEtape is ETAPE_DFU.
                case DfuBaseService.PROGRESS_COMPLETED:
                    // DFU terminé
                    EnvoiNotificationClient(8, 1, 0, mProduct.mMD.getAddress());
                    //Attente de la verification de l'advertise par scan
                    mWaitHandle.put(Event.Step);
                    break;
                // Transitional states are not reported to the client.
                case DfuBaseService.PROGRESS_DISCONNECTING:
                case DfuBaseService.PROGRESS_VALIDATING:
                case DfuBaseService.PROGRESS_CONNECTING:
                    break;
                // Sent once the service reports it is starting, before any percentage.
                case DfuBaseService.PROGRESS_STARTING:
                    EnvoiNotificationClient(5, 1, 0, mProduct.mMD.getAddress());
                    break;
                default:
                    // Example: 42 percent of part 1 of 2 sends what 9, result 1, parameter 42,
                    // parameter2 1, parameter3 2.
                    EnvoiNotificationClient(9, 1, progress, currentPart, totalParts, mProduct.mMD.getAddress());
                    break;
            }
        } catch (InterruptedException ignored) {
        }
    }//private void gereProgressionDFU(int progress, int currentPart, int totalParts, boolean error)

    //---------------------------------------------------------------------------------------------
    // Manage informations from equipement
    //---------------------------------------------------------------------------------------------
    private void manageAnswer(Bundle bundle) {

        // informations carries the identification fields and statut the error status; either may
        // be absent.
        Bundle TabBundle = bundle.getBundle("informations");
        Bundle ErreurBundle = bundle.getBundle("statut");
        int mKeyCode;

        if (TabBundle != null) {
            if (TabBundle.getString("numeroserie") != null) {
                // The serial number goes through DataManager.checkClientIdInSN rather than a
                // direct setter.
                DataManager.checkClientIdInSN(mProduct, TabBundle.getString("numeroserie"));
            }
            if (TabBundle.getString("nom") != null) {
                mProduct.mGD.setName(TabBundle.getString("nom"));
            }
            if (TabBundle.getString("adressemac") != null) {
                mProduct.mMD.setAddress(TabBundle.getString("adressemac"));
            }
            if (TabBundle.getString("software") != null) {
                mProduct.mMD.setVSoft(TabBundle.getString("software"));
            }
            if (TabBundle.getString("ssid") != null) {
                mProduct.mGD.setSsidInstall(TabBundle.getString("ssid"));
            }
            if (TabBundle.getString("uuid") != null) {
                mProduct.mMD.setIDWeb(TabBundle.getString("uuid"));
            }
            // -1 is the default when the key is absent, so the stored key is kept unless the reply
            // carries one.
            mKeyCode = TabBundle.getInt("bluetoothkey", -1);
            if (mKeyCode != -1) {
                mProduct.mGD.setBluetoothKey(mKeyCode);
            }
        }

        // By type, the read data is copied field by field into mProduct's existing objects rather
        // than replacing them.
        if (mProduct.mMD.getType() == CtesWFBL.MTYPE_BLNR) {
            if (mProduct.mMiD.isMisting()) {
                MistingData tempData = bundle.getParcelable("brumisation");
                if (tempData != null) {
                    // Copies into mMiD and keeps misting mode set.
                    tempData.copyFieldsToMisting(mProduct.mMiD);
                    mProduct.mMiD.setMisting(true);
                }
            } else {
                // Only index 0 of stations and programs is copied, so both lists must be present
                // and non-empty.
                IrrigationStation[] tempStations = bundle.getParcelableArrayList("voies").toArray(new IrrigationStation[0]);
                IrrigationProgram[] tempPrograms = bundle.getParcelableArrayList("programmes").toArray(new IrrigationProgram[0]);

                tempStations[0].copyFieldsToValve(mProduct.mID.mStations[0]);
                tempPrograms[0].copyFieldsToProgram(mProduct.mID.mPrograms[0]);

                if (ErreurBundle != null) {
                    Utilitaires.setStatusIrrigation(mProduct, ErreurBundle);
                }
            }
        } else if (mProduct.mMD.getType() == CtesWFBL.MTYPE_BLOL) {
            // Lines are copied by position; mRD.mLines must have at least as many entries as the
            // reply.
            ArrayList<RelayLine> wireArray = bundle.getParcelableArrayList("lignes");
            if (wireArray != null) {
                for (int w = 0; w < wireArray.size(); w++) {
                    RelayLine wireOrg = mProduct.mRD.mLines[w];
                    RelayLine wireRead = wireArray.get(w);

                    wireRead.copyFieldsTo(wireOrg);
                }
            }
        } else if (mProduct.mMD.getType() == CtesWFBL.MTYPE_BLAG) {
            ArrayList<BLAGMistingProgram> programming = bundle.getParcelableArrayList("mistingProgrammes");
            if (programming != null) {
                // The loop bound is mProduct's program count, so the reply must hold at least that
                // many programs.
                for (int i = 0; i < mProduct.mAGMiD.mPrograms.length; i++) {
                    programming.get(i).copyFieldsToProgram(mProduct.mAGMiD.mPrograms[i]);
                }
            }
        } else {
            //-----------------------------------------------------------
            ArrayList<IrrigationStation> valveArray = bundle.getParcelableArrayList("voies");
            // Remaining types hand stations and programs to Utilitaires, each list only when
            // present.
            if (valveArray != null) {
                Utilitaires.setStatusIrrigationStation(mProduct, valveArray);
            }

            //-----------------------------------------------------------
            ArrayList<IrrigationProgram> pgmArray = bundle.getParcelableArrayList("programmes");
            if (pgmArray != null) {
                Utilitaires.setStatusIrrigationPrograms(mProduct, pgmArray);
            }

            // A missing TMV reads as 0 and is stored; only -1 keeps the current value.
            int tmv = bundle.getInt("TMV");
            if (tmv != -1) {
                mProduct.mID.mTempoMasterValve = tmv;
            }

            // The month array replaces the current one only when present.
            int[] monthWB = bundle.getIntArray("monthWB");
            if (monthWB != null) {
                mProduct.mID.mMonthWB = monthWB;
            }

            // These three are set on every reply; missing keys read as 0.
            mProduct.mID.mProgrammationType = bundle.getInt("programmationType");
            mProduct.mID.mCalendarDayOffDay = bundle.getInt("calendarDayOffDay");
            mProduct.mID.mCalendarDayOffMonth = bundle.getInt("calendarDayOffMonth");

            if (ErreurBundle != null) {
                Utilitaires.setStatusIrrigation(mProduct, ErreurBundle);
            }
        }
    }//private void manageAnswer(Bundle bundle)

    //---------------------------------------------------------------------------------------------
    enum Event {Step, Stop}
}//public class BLDFU
