/*
 * Shows the saved products in an expandable list and, on each resume or refresh, works out how
 * each one can be reached and syncs its data with the web server. A refresh is a chain of
 * asynchronous steps: blacklist and module sync over Volley, HTTP discovery on the local network,
 * then a walk over mApp.mProductArray in which each reply handler advances mIndexProductArray and
 * reposts mCheckWFRunnable, then an optional XML/TCP discovery and a repeating BLE scan. The
 * handler fields, the shared index and currentProduct carry state between the steps, and
 * mInForeground turns each step into a no-op after onPause. Long-pressing a product removes it and
 * its children.
 */
package fr.welmevio.solemwf.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.activities.AgricoleBleActivity;
import fr.welmevio.solemwf.activities.AskBleActivity;
import fr.welmevio.solemwf.activities.BorneHTTPActivity;
import fr.welmevio.solemwf.activities.BorneTcpActivity;
import fr.welmevio.solemwf.activities.HelpBlActivity;
import fr.welmevio.solemwf.activities.LightBleActivity;
import fr.welmevio.solemwf.activities.LightHTTPActivity;
import fr.welmevio.solemwf.activities.LightTcpActivity;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.activities.MistingNrActivity;
import fr.welmevio.solemwf.activities.ModuleBleActivity;
import fr.welmevio.solemwf.activities.ModuleHttpActivity;
import fr.welmevio.solemwf.activities.ModuleTcpActivity;
import fr.welmevio.solemwf.activities.TryMeActivity;
import fr.welmevio.solemwf.adapters.HomeGridAdapter;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.solemwf.custom_views.NonScrollableExpandableListView;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XML_BaseLink;
import fr.welmevio.xmllink.XmlAutomat;
import fr.welmevio.xmllink.XmlBorne;
import fr.welmevio.xmllink.XmlModule;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFragment extends Fragment {

    private static final int SCAN_PAUSE = 1000;
    private static final int SCAN_NB = 3;
    /**
     * Passed as the scan length to MaitreAction_ScanGeneral. onActivityCreated picks one of these
     * two by SDK level, and both hold the same value, so the choice has no effect today.
     */
    private static final int SCAN_DURATION = 10000;
    private static final int SCAN_DURATION_FROM_LOLLIPOP = 10000;
    /**
     * Values of mTcpPhase. They record which XML request is outstanding, so mHandlerXML can pick a
     * parser and manageAnswer can pick the branch that handles the reply.
     */
    private static final int PHASE_NONE = 0;
    private static final int PHASE_IDENTIFICATION = 1;
    private static final int PHASE_INVENTORY = 2;
    private static final int PHASE_STATUS = 3;
    /**
     * Request code for the system location settings screen opened from startBleScanner;
     * onActivityResult matches it.
     */
    private static final int GPS_REQ = 5555;

    /**
     * Position in mApp.mProductArray of the product being checked during a refresh walk. Every
     * reply path increments it and reposts mCheckWFRunnable, which reads it again; 65536 is
     * written on pause and restart so a late reply lands past the end of any list.
     */
    protected int mIndexProductArray = 0;
    public LinearLayout holder;
    public MainActivity mActivity;
    protected ImageView holderPicto;
    protected Button holderButton;
    protected TextView holderTextView;
    protected TextView noConnectionView;
    public HomeGridAdapter mHomeGridAdapter;
    protected ExpandableListView mHomeListView;
    protected SwipeRefreshLayout swipeLayout;
    protected App mApp;
    protected boolean mBleAllowed;
    /**
     * Reply targets for the refresh chain. initHandlers builds working instances; cancelHandlers
     * swaps in plain Handlers whose default handleMessage does nothing, while Runnables posted to
     * them still run.
     */
    protected Handler mBlacklistHandler;
    protected Handler mBleHandler;
    protected Handler mCheckLANHandler;
    protected Handler mComHTTPHandler;
    /**
     * Holds the XML-scan question dialog while it is open; cleared when either button is pressed
     * or the question is skipped.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    protected TextView mEnteteTextView;
    protected Handler mHandlerXML;
    /**
     * Entry point of the LAN check, posted once the server phase of a refresh has finished; built
     * in onActivityCreated.
     */
    protected Runnable mCheckLANRunnable;
    protected JSONObject user;
    protected String token;
    /**
     * True between onResume and onPause. Each handler, runnable and updateProducts tests it, so
     * replies that arrive after pausing stop the chain instead of touching views or state.
     */
    protected boolean mInForeground;
    protected int mPosition = -1;
    /**
     * Static, reset to true every time the receiver is registered, so the first
     * CONNECTIVITY_CHANGE delivered after registration is skipped and only later changes restart
     * the refresh.
     */
    private static boolean firstNetworkchange;

    /**
     * Set to PHASE_IDENTIFICATION or PHASE_INVENTORY just before a TcpManager thread is started;
     * only one TCP request is in flight at a time because the walk waits for each reply.
     */
    private int mTcpPhase;

    /**
     * Number of products that no discovery matched and that can still be identified over XML.
     * VerifieAccesProduits counts them, a successful XML identification decrements it, and a value
     * above zero at the end of the walk leads to the XML discovery step.
     */
    private int mNbProductArrayTCP = 0;

    /**
     * Product whose context menu is open; set by handleGridLongClick before the menu is shown and
     * read by both menu callbacks.
     */
    Product productSelected;
    /**
     * Product at mIndexProductArray during the walk. The HTTP and XML reply handlers and
     * manageAnswer all act on this field, so it must not be reassigned while a request for it is
     * pending.
     */
    Product currentProduct;
    /**
     * Set when the fragment leaves for a permission, Bluetooth or location prompt. The next
     * onResume then runs only the BLE step instead of reloading the list and restarting the whole
     * refresh.
     */
    protected boolean fromBleNeed;
    /**
     * Scan length handed to every new BLE scanner.
     */
    private int mScanDuration;
    private HTTP_BaseLink mForScanHTTP;
    private XML_BaseLink mForLANScanXML;
    /**
     * When true, verifieProduitsInternet starts with the server requests; otherwise it goes
     * straight to the LAN check.
     */
    private boolean mbUseSrvWeb;
    /**
     * One step of the product walk; every reply handler posts it after moving mIndexProductArray
     * forward.
     */
    private Runnable mCheckWFRunnable;
    /**
     * XML parsers and request builders; which one parses a TCP reply depends on mTcpPhase and the
     * product type.
     */
    private XmlBorne mXmlBorne = new XmlBorne();
    private XmlModule mXmlModule = new XmlModule();
    private XmlAutomat mXmlAutomat = new XmlAutomat();
    /**
     * Advertisements seen during the current BLE scan pass, keyed "type/address".
     * checkBleDevicesActive consumes and clears it, and any clear before that call marks every BLE
     * product as not seen.
     */
    private Bundle mBleOnlineBundle = new Bundle();
    /**
     * Number of DFU screens launched from scan results; once it reaches 3, DFU advertisements are
     * ignored for the life of this fragment.
     */
    private int mNbDuf = 0;
    private BroadcastReceiver mWifiStateChanged;

    /**
     * Template copied by ajouteProduitDuServeurInternet; it must be set before that method runs.
     */
    private Product mTempProduct;
    /**
     * Item ids for the long-press context menu.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM = 102;
    static final int CONTEXT_MENU_CANCEL = 103;

    /**
     * Products built from the server's module list, rebuilt on each retrieveProductsFromServer and
     * extended by addModuleToUser; updateProducts checks serial numbers against it.
     */
    protected ArrayList<Product> IJCProducts;
    /**
     * Queue of local products to sync with the server, consumed from the head by updateProducts.
     */
    protected ArrayList<Product> productsToUpdate;

    /**
     * Static receiver created in onActivityCreated, registered in onResume and unregistered in
     * onPause, so each register is matched by one unregister.
     */
    private static NetworkChangeReceiver mReceiver;

    /**
     * Runs after onCreateView, so the list, swipe layout and holder views are already bound. It
     * reads the saved token and user from the app's private preferences, wires the list and
     * refresh controls, and builds the two runnables that drive the refresh chain.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (MainActivity) getActivity();

        mApp = mActivity.mApp;
        mApp.mbFromHandleClick = false;
        fromBleNeed = false;

        // Token and user JSON are stored under mApp.getKey(); a missing value reads as an empty
        // string.
        token = mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");
        String userString = mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("user", "");

        IJCProducts = new ArrayList<>();
        productsToUpdate = new ArrayList<>();
        // An empty or unparsable user string leaves an empty JSONObject, so later lookups such as
        // the user id in removeProduct throw inside their own try blocks instead of here.
        try {
            user = new JSONObject(userString);
        } catch (JSONException e) {
            user = new JSONObject();
        }

        // Packages whose name contains either fragment get a different placeholder picture in the
        // empty-list holder.
        if (mActivity.getPackageName().contains("welmevio.solemag") || mApp.getPackageName().contains("welmevio.brl")) {
            holderPicto.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.placeholder_blag));
        }

        mHomeListView.setLongClickable(true);
        mHomeListView.setClickable(true);
        mHomeListView.setGroupIndicator(null);
        // The adapter is given the shared mApp.mProductArray list itself, so listRefresh, which
        // clears and refills that list in place, only needs notifyDataSetChanged to update the
        // screen.
        mHomeGridAdapter = new HomeGridAdapter(this, mApp.mProductArray);
        mHomeListView.setAdapter(mHomeGridAdapter);

        // Pull-to-refresh goes through onClickRefresh, which does nothing while paused.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

        // The holder button shown on an empty list opens the add-product flow in the activity.
        holderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onClickAddProduct();
            }
        });

        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            mScanDuration = SCAN_DURATION_FROM_LOLLIPOP;
        } else {
            mScanDuration = SCAN_DURATION;
        }
        mbUseSrvWeb = true;

        // Both links are shared app-wide; stoppeAllScans and other steps fetch them again from
        // mApp, because mForLANScanXML can be set to null there.
        mForScanHTTP = mApp.mHTTPLink;
        mForLANScanXML = mApp.mXMLLink;

        // Starts the LAN check when in foreground. lanceCheckLAN returns false when nothing was
        // started, for example an empty list or Wi-Fi disallowed; the spinner is then stopped here
        // and the BLE step runs at once, because no handler will ever continue the chain.
        mCheckLANRunnable = new Runnable() {
            @Override
            public void run() {
                if (mInForeground) {
                    boolean bEnCours = lanceCheckLAN();
                    if (!bEnCours) {
                        swipeLayout.setRefreshing(false);
                        // The BLE step repeated across this class: ask for Bluetooth unless
                        // already asked, then scan if Bluetooth LE is on; otherwise clearing the
                        // bundle and reconciling marks every BLE product as not seen.
                        if (mBleAllowed && hasBleProduct()) {
                            if (!mApp.mJustAskedBTActivation) {
                                askBTActivation();
                            }
                            if (mApp.isBluetoothLEStarted()) {
                                startBleScanner();
                            } else {
                                mBleOnlineBundle.clear();
                                checkBleDevicesActive();
                            }
                        }
                    }
                }
            }
        };

        // Posted after each reply so the next product is checked from the message loop rather than
        // from inside the reply handler.
        mCheckWFRunnable = new Runnable() {
            @Override
            public void run() {
                MetAjourUnProduitDansListe();
            }
        };

        // No TCP request is pending until traiteIdentificationXML or traiteInventaireXML sets a
        // phase.
        mTcpPhase = PHASE_NONE;

        mReceiver = new NetworkChangeReceiver();
        this.firstNetworkchange = true;
    }

    /**
     * Swaps all five handler fields for plain Handlers whose handleMessage ignores messages.
     * Requests already started keep the instances they were given, which still test mInForeground;
     * code that needs working handlers must call initHandlers again afterwards, as
     * verifieProduitsInternet does.
     */
    private void cancelHandlers() {
        mBlacklistHandler = new Handler();
        mBleHandler = new Handler();
        mCheckLANHandler = new Handler();
        mComHTTPHandler = new Handler();
        mHandlerXML = new Handler();
    }

    /**
     * Builds a fresh set of reply handlers each call; called from onResume,
     * verifieProduitsInternet and before the XML discovery. Each handler ignores messages while
     * mInForeground is false.
     */
    private void initHandlers() {
        // Receives the reply to EcritNom sent from showBlackListedPopup. The result is not
        // inspected; the walk simply moves on to the next product.
        mBlacklistHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (mInForeground) {
                    int Action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                    int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                    mIndexProductArray++;
                    Handler nextEventHandler = new Handler();
                    nextEventHandler.post(mCheckWFRunnable);
                }
            }
        };

        // Receives BLE scanner events: one message per advertisement seen, and one when a scan
        // pass ends.
        mBleHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (mInForeground) {
                    Bundle advBundle;
                    switch (msg.what) {
                        case CtesWFBL.NOTIFIE_NEW_DEVICE: {
                            BluetoothDevice bleDev;
                            String bleMacAdr;
                            int bleType;
                            advBundle = msg.getData();
                            // DFU-mode advertisement while fewer than three DFU screens have been
                            // opened. The first product with the same address and type is checked
                            // for a stored DFU file; when one exists, scanning stops and the DFU
                            // screen opens. The loop ends at the first match either way.
                            if (advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu") && mNbDuf < 3) {
                                bleDev = advBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                                bleMacAdr = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
                                bleType = advBundle.getInt("fr.welmevio.wfblbases.cteswfbl.type");
                                // Matching uses both address and type, so two products sharing an
                                // address but differing in type are kept apart.
                                for (Product p : mApp.mProductArray) {
                                    if (bleMacAdr.equals(p.mMD.getAddress()) && bleType == p.mMD.getType()) {
                                        if (DataManager.isDfuFileExist(bleType, bleMacAdr)) {
                                            p.mCD.setBleDfu(true);
                                            mNbDuf++;
                                            cancelBleScanner();
                                            mActivity.launchBleDfuActivity(p);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // Reached when the DFU branch is not taken; a DFU advertisement
                                // that failed only the three-launch limit is dropped by this test.
                                if (!advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.indfu")) {
                                    bleDev = advBundle.getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                                    bleMacAdr = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
                                    bleType = advBundle.getInt("fr.welmevio.wfblbases.cteswfbl.type");
                                    // Devices advertising an install state are ignored, so a
                                    // product being installed is not marked as seen.
                                    if (!advBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall")) {
                                        for (Product p : mApp.mProductArray) {
                                            if (bleMacAdr.equals(p.mMD.getAddress()) && bleType == p.mMD.getType()) {
                                                Boolean oldState = p.mCD.isOnline();
                                                // Recorded under "type/address" so
                                                // checkBleDevicesActive can find the device after
                                                // the pass ends; a later advertisement for the same
                                                // device replaces the earlier entry.
                                                mBleOnlineBundle.putBundle(bleType + "/" + bleMacAdr, advBundle);
                                                p.mCD.setBluetoothDevice(bleDev);
                                                p.mCD.setBleDfu(false);
                                                // The list is redrawn only when the product moves
                                                // from offline to online, not on every repeated
                                                // advertisement.
                                                if (!oldState) {
                                                    mHomeGridAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // End of a scan pass. On success the seen devices are applied to the
                        // products; then the BLE step is posted again, which starts the next pass,
                        // so scanning repeats for as long as the fragment is in foreground and a
                        // BLE product exists.
                        case CtesWFBL.NOTIFIE_FIN_SSACTION: {
                            int result = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
                            if (result == CtesWFBL.IRLT_SUCCES) {
                                if (hasBleProduct()) {
                                    // update BLE online/offline status
                                    checkBleDevicesActive();
                                }
                            }
                            new Handler().post(new Runnable() {
                                       @Override
                                       public void run() {
                                           if (mBleAllowed && hasBleProduct()) {
                                               if (!mApp.mJustAskedBTActivation) {
                                                   askBTActivation();
                                               }
                                               if (mApp.isBluetoothLEStarted()) {
                                                   startBleScanner();
                                               } else {
                                                   mBleOnlineBundle.clear();
                                                   checkBleDevicesActive();
                                               }
                                           }
                                       }
                                   }
                            );
                            break;
                        }
                    }
                }
            }
        };

        // Receives the end of both LAN discoveries: HTTP discovery (NOTIFICATION_END_DNSSD) and
        // XML discovery (NOTIFICATION_END_SCANXML).
        mCheckLANHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (mInForeground) {
                    // HTTP discovery finished. Discovery is stopped before the results are read;
                    // when the only device found is in install mode the product walk is skipped
                    // and the BLE step runs, otherwise VerifieAccesProduits matches the results
                    // and starts the walk.
                    if (msg.what == CtesWFBL.NOTIFICATION_END_DNSSD) {
                        Log.e("Notif", "NOTIFICATION_END_DNSSD");
                        mForScanHTTP.stoppeDecouverteLAN();
                        boolean isInInstall = EstEnInstall();
                        if (!isInInstall) {
                            VerifieAccesProduits();
                        } else {
                            swipeLayout.setRefreshing(false);
                            if (mBleAllowed && hasBleProduct()) {
                                if (!mApp.mJustAskedBTActivation) {
                                    askBTActivation();
                                }
                                if (mApp.isBluetoothLEStarted()) {
                                    startBleScanner();
                                } else {
                                    mBleOnlineBundle.clear();
                                    checkBleDevicesActive();
                                }
                            }
                        }
                    } else if (msg.what == CtesWFBL.NOTIFICATION_END_SCANXML) {
                        Log.e("Notif", "NOTIFICATION_END_SCANXML");
                        mForLANScanXML = mApp.mXMLLink;
                        if (mForLANScanXML != null) {
                            MiseaJourXML();
                        }
                        mHomeGridAdapter.notifyDataSetChanged();
                        // msg.obj carries a Boolean; when true the spinner stops and the BLE step
                        // runs, otherwise the chain ends here.
                        boolean refresh = (boolean) msg.obj;
                        if (refresh) {
                            swipeLayout.setRefreshing(false);
                            if (mBleAllowed && hasBleProduct()) {
                                if (!mApp.mJustAskedBTActivation) {
                                    askBTActivation();
                                }
                                if (mApp.isBluetoothLEStarted()) {
                                    startBleScanner();
                                } else {
                                    mBleOnlineBundle.clear();
                                    checkBleDevicesActive();
                                }
                            }
                        }
                    }
                }
            }
        };

        // Receives replies to the HTTP Identifie and FaitInventaire requests for currentProduct.
        // The action code tells which request answered; each path either queues the next request
        // for the same product or advances the index and reposts mCheckWFRunnable.
        mComHTTPHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (mInForeground) {
                    // Any progress popup shown by the request is closed before the reply is
                    // handled.
                    mApp.mInfoManager.hide();
                    int Action = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction", 0);
                    int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat", 0);
                    // Identification reply. On success the product and the site list are saved. A
                    // base unit then needs its inventory, and the index is not advanced, because
                    // the inventory reply advances it; any other type is marked online and the
                    // walk moves on.
                    if (Action == CtesWFBL.URL_INFORMATION) {
                        if (resultat == CtesWFBL.IRLT_SUCCES) {
                            DataManager.saveProduct(currentProduct);
                            gereFichierSite();
                            if (currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU || currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_US) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requetesInventaire();
                                    }
                                });
                            } else {
                                currentProduct.mCD.setOnline();
                                mHomeGridAdapter.notifyDataSetChanged();
                                mIndexProductArray++;
                                Handler nextEventHandler = new Handler();
                                nextEventHandler.post(mCheckWFRunnable);
                            }
                        } else {
                            // The bounds test keeps a reply that arrives after the index was
                            // parked at 65536 from clearing flags on a product that is no longer
                            // being checked.
                            if (mIndexProductArray < mApp.mProductArray.size())
                                currentProduct.mCD.setByWebSrv(false);
                            if (mIndexProductArray < mApp.mProductArray.size())
                                currentProduct.mCD.setByNet(false);
                            mHomeGridAdapter.notifyDataSetChanged();
                            mIndexProductArray++;
                            Handler nextEventHandler = new Handler();
                            nextEventHandler.post(mCheckWFRunnable);
                        }
                    } else if (Action == CtesWFBL.URL_INVENTORY) {
                        if (resultat == CtesWFBL.IRLT_SUCCES) {
                            currentProduct.mCD.setOnline();
                            DataManager.saveProduct(currentProduct);

                            int i;
                            // Clears the parent serial of the products stored right after the
                            // parent; the loop stops at the first product with another parent, so
                            // children must sit just behind their parent in the list, which
                            // TraiteWFIPFromInventory keeps true.
                            for (i = mIndexProductArray + 1; i < mApp.mProductArray.size(); i++) {
                                if (mApp.mProductArray.get(i).mGD.getParentSN().equals(currentProduct.mMD.getSN())) {
                                    mApp.mProductArray.get(i).mGD.setParentSN("");
                                } else {
                                    break;
                                }
                            }

                            // Slots that hold a serial are turned back into child products.
                            // Example: list [base A, child X of A, child Y of A, other] and an
                            // inventory listing only X: both parents are cleared, X gets A back,
                            // and Y is removed by the loop below.
                            if (currentProduct.mMBTA != null) {
                                // The inventory holds eight slots; an empty serial marks an unused
                                // slot.
                                for (i = 0; i < 8; i++) {
                                    if (!currentProduct.mMBTA.getSN(i).equals("")) {
                                        Product wfip;
                                        if (currentProduct.mMBTA.getType(i) == CtesWFBL.MTYPE_WFIP_EU) {
                                            wfip = new WFIP_EU();
                                        } else {
                                            wfip = new WFIP_US();
                                        }
                                        wfip.mMD.setNbOut(currentProduct.mMBTA.getNbOut(i));
                                        wfip.mMD.setSN(currentProduct.mMBTA.getSN(i));
                                        wfip.mMD.setIDWeb(currentProduct.mMD.getIDWeb());
                                        wfip.mGD.setWebSrv(currentProduct.mGD.getWebSrv());
                                        wfip.mGD.setWebGID(currentProduct.mGD.getWebGID());
                                        wfip.mGD.setWebURL(currentProduct.mGD.getWebURL());
                                        wfip.mGD.setWebSite(currentProduct.mGD.getWebSite());
                                        wfip.mGD.setName(currentProduct.mMBTA.getNom(i));
                                        wfip.mGD.setSsidInstall(currentProduct.mGD.getSsidInstall());
                                        // Each child inherits the parent's web settings, install
                                        // network, address and reach flags, so it is reached
                                        // through its parent.
                                        wfip.mGD.setParentSN(currentProduct.mMD.getSN());
                                        wfip.mGD.setParentMajorVSoft(currentProduct.mMD.getMajorVSoft());
                                        wfip.mCD.setAddress(currentProduct.mCD.getAddress());
                                        wfip.mCD.setByNet(currentProduct.mCD.isByNet());
                                        wfip.mCD.setByWebSrv(currentProduct.mCD.isByWebSrv());
                                        wfip.mCD.setOnline();
                                        TraiteWFIPFromInventory(wfip, currentProduct);
                                    }
                                }
                            }

                            // Deletes, from storage and the list, the children right after the
                            // parent that no slot re-parented; i is decremented after a removal
                            // because the next child shifts into the same position.
                            for (i = mIndexProductArray + 1; i < mApp.mProductArray.size(); i++) {
                                if (mApp.mProductArray.get(i).mMD.getType() == CtesWFBL.MTYPE_WFIP_EU || mApp.mProductArray.get(i).mMD.getType() == CtesWFBL.MTYPE_WFIP_US) {
                                    if (mApp.mProductArray.get(i).mGD.getParentSN().isEmpty()) {
                                        DataManager.dropProduct(mApp.mProductArray.get(i));
                                        DataManager.dropCurrent(mApp.mProductArray.get(i).mMD.getSN());
                                        mApp.mProductArray.remove(i);
                                        i--;
                                    }
                                } else {
                                    break;
                                }
                            }
                            mHomeGridAdapter.notifyDataSetChanged();

                            // checking for blacklisted
                            boolean blacklisted = false;
                            // The blacklist is checked only for products reached on the local
                            // network whose web server setting is 1. A blacklisted product opens a
                            // popup, and the walk waits for its OK button to continue.
                            if (currentProduct.mCD.isByNet() && currentProduct.mGD.getWebSrv() == 1) {
                                blacklisted = DataManager.checkBlacklisted(currentProduct.mMD.getSN());
                                if (blacklisted) {
                                    showBlackListedPopup(currentProduct);
                                }
                            }

                            if (!blacklisted) {
                                mIndexProductArray++;
                                Handler nextEventHandler = new Handler();
                                nextEventHandler.post(mCheckWFRunnable);
                            }

                        } else {
                            currentProduct.mCD.setByWebSrv(false);
                            currentProduct.mCD.setByNet(false);
                            mHomeGridAdapter.notifyDataSetChanged();
                            mIndexProductArray++;
                            Handler nextEventHandler = new Handler();
                            nextEventHandler.post(mCheckWFRunnable);
                        }
                    }
                    // After each reply the empty-list holder and the add button are set from the
                    // list size, since inventories can add or remove products.
                    if (mApp.mProductArray.size() == 0) {
                        showHolderView(true);
                        mActivity.fab.setVisibility(View.GONE);
                    } else {
                        showHolderView(false);
                        mActivity.fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // Receives TCP results from TcpManager threads for the product at mIndexProductArray;
        // successful replies are parsed and handed to manageAnswer.
        mHandlerXML = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (mInForeground) {
                    // The product is looked up again by index rather than taken from
                    // currentProduct, and the bounds test skips replies that arrive after the
                    // index was parked past the end.
                    Product wfTrt = null;
                    mApp.mInfoManager.hide();
                    switch (msg.what) {

                        case CtesXMLWF.TCP_REPONSE:
                            if (mIndexProductArray < mApp.mProductArray.size()) {
                                wfTrt = mApp.mProductArray.get(mIndexProductArray);
                            }
                            if (wfTrt != null) {
                                Bundle resultBundle = new Bundle(1);
                                String xmlData = msg.getData().getString("answer");

                                // During identification and inventory the module parser is used;
                                // otherwise the parser follows the product type. A type with no
                                // parser leaves the empty bundle, which manageAnswer handles as a
                                // reply without errors.
                                if (mTcpPhase == PHASE_IDENTIFICATION || mTcpPhase == PHASE_INVENTORY) {
                                    resultBundle = mXmlModule.parseXml(xmlData);
                                } else if (wfTrt.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU || wfTrt.mMD.getType() == CtesWFBL.MTYPE_WFMB_US) {
                                    resultBundle = mXmlBorne.parseXml(xmlData);
                                } else if (wfTrt.mMD.getType() == CtesWFBL.MTYPE_WFIS) {
                                    resultBundle = mXmlModule.parseXml(xmlData);
                                } else if (wfTrt.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
                                    resultBundle = mXmlAutomat.parseXml(xmlData);
                                }

                                manageAnswer(resultBundle);
                            }
                            break;

                        // Connection failure, timeout or exchange failure: the product is marked
                        // unreachable on the local network and the walk moves on.
                        case CtesXMLWF.TCP_ECHEC_CONNEXION:
                        case CtesXMLWF.TCP_HORS_TEMPS:
                        case CtesXMLWF.TCP_ECHEC_ECHANGE:
                            if (mIndexProductArray < mApp.mProductArray.size()) {
                                wfTrt = mApp.mProductArray.get(mIndexProductArray);
                            }
                            if (wfTrt != null) {
                                wfTrt.mCD.setByNet(false);
                                mHomeGridAdapter.notifyDataSetChanged();
                            }
                            mIndexProductArray++;
                            Handler nextEventHandler2 = new Handler();
                            nextEventHandler2.post(mCheckWFRunnable);
                            break;
                    }

                    if (mApp.mProductArray.size() == 0) {
                        showHolderView(true);
                        mActivity.fab.setVisibility(View.GONE);
                    } else {
                        showHolderView(false);
                        mActivity.fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Clears selection state left by a product screen, rebuilds handlers, marks the fragment as in
     * foreground and registers for connectivity and Bluetooth broadcasts. Then either only the BLE
     * step runs (after a prerequisite prompt) or the list is reloaded and, on the first pager
     * page, a full refresh starts.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Drops Volley requests still queued under the "default" tag from earlier screens, so
        // their replies cannot act on this fragment.
        mApp.cancelPendingRequests("default");
        mApp.setOrgProduct(null);
        mApp.setCpyProduct(null);
        mApp.setLastProduct(null);
        mHomeListView.setEnabled(true);
        mHomeGridAdapter.notifyDataSetChanged();
        // Handlers must exist and mInForeground must be true before any step below can post to
        // them.
        initHandlers();
        mInForeground = true;

        mBleAllowed = mApp.getBleAllowedPreference();

        // is an AP already present?
        if(mApp.mHTTPLink.estConnecteEnWifi()) {
            // The present SSID is stored only when on Wi-Fi; otherwise an empty string is stored.
            mApp.setStoredSsid(mApp.getPresentSsid());
        }
        else {
            mApp.setStoredSsid("");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Reset just before registering so the first connectivity broadcast after registration is
        // ignored.
        this.firstNetworkchange = true;

        mActivity.registerReceiver(mReceiver, filter);

        // Back from a Bluetooth, permission or location prompt: only the BLE step is rerun and the
        // list is left as it is.
        if (fromBleNeed) {
            fromBleNeed = false;
            if (!mApp.mJustAskedBTActivation) {
                askBTActivation();
            }
            if (mApp.isBluetoothLEStarted()) {
                startBleScanner();
            } else {
                mBleOnlineBundle.clear();
                checkBleDevicesActive();
            }
        } else {
            // Online state is kept only when returning from a product screen opened by
            // handleListClick; otherwise every product starts offline until the refresh reaches
            // it.
            listRefresh(mApp.mbFromHandleClick);
            mApp.mbFromHandleClick = false;
            mApp.pushHasBeenReceived = false;
            // The refresh runs only when the product list page of the pager is showing.
            if (mActivity.mViewPager.getCurrentItem() == 0) {
                verifieProduitsInternet();
            }
        }
    }

    /**
     * Manual refresh: stops every scan and request, reloads the list with all products offline and
     * starts the chain again.
     */
    protected void relanceRefreshListe() {
        stoppeAllScans();
        listRefresh(false);
        // Parks the index past the end, so a reply still in flight from the previous walk, when it
        // advances the index, falls into the end-of-list branch instead of checking a product;
        // DemarreMiseAJourListe sets it back to 0.
        mIndexProductArray = 65536;
        verifieProduitsInternet();
    }

    /**
     * Undoes onResume: unregisters the receiver, stops scans and requests, parks the index and
     * leaves foreground; super.onPause runs last.
     */
    @Override
    public void onPause() {
        mActivity.unregisterReceiver(mReceiver);
        this.firstNetworkchange = true;
        Log.e("ProductFragment", "onPause");
        stoppeAllScans();
        mIndexProductArray = 65536;
        mInForeground = false;
        super.onPause();
    }

    /**
     * Stops the spinner, swaps in inert handlers, stops both LAN discoveries, drops queued Volley
     * requests and discards the BLE scanner. Exceptions are swallowed so it can be called from any
     * state, including from the network receiver and removeProduct.
     */
    public void stoppeAllScans() {
        Log.e("stopScans", "start");
        try {
            swipeLayout.setRefreshing(false);
            // Handlers are swapped before the discoveries are stopped, so stopping them does not
            // deliver end messages to working handlers.
            cancelHandlers();
            mForScanHTTP = mApp.mHTTPLink;
            mForLANScanXML = mApp.mXMLLink;

            if (mForScanHTTP != null) {
                mForScanHTTP.stoppeDecouverteLAN();
            }
            // The XML field is set to null after stopping; later users fetch it again from
            // mApp.mXMLLink.
            if (mForLANScanXML != null) {
                mForLANScanXML.stoppeDecouverteLAN();
                mForLANScanXML = null;
            }
            mApp.cancelPendingRequests("default");
            cancelBleScanner();
        } catch (Exception ex) {

        }
    }

    /**
     * Starts XML discovery; its end is reported to mCheckLANHandler as NOTIFICATION_END_SCANXML.
     * An exception is shown as a toast and the chain stops.
     */
    private void startCheckXMLInRunnable() {
        try {
            mForLANScanXML = mApp.mXMLLink;
            if (mForLANScanXML != null) {
                mForLANScanXML.decouvreLAN(mCheckLANHandler, false);
            }
        } catch (Exception ex) {
            Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the LAN part of a refresh and returns true when something was started, so the chain
     * will continue through a handler or VerifieAccesProduits. It returns false for an empty list,
     * Wi-Fi disallowed, or no Wi-Fi and no web server use; the caller then runs the BLE step
     * itself.
     */
    private boolean lanceCheckLAN() {
        boolean bRet = false;
        try {
            if (mApp.mProductArray.size() > 0 && mApp.getWifiAllowedPreference()) {
                if (mApp.mHTTPLink.estConnecteEnWifi()) {
                    boolean noHttpProduct = true;
                    for (Product p : mApp.mProductArray) {
                        // HTTP discovery is needed only when at least one product is not
                        // Bluetooth.
                        if (!Product.isBluetooth(p.mMD.getType())) {
                            noHttpProduct = false;
                            break;
                        }
                    }
                    // Only BLE products: discovery is skipped and VerifieAccesProduits runs with
                    // no discovery results.
                    if (noHttpProduct) {
                        VerifieAccesProduits();
                    } else {
                        mForScanHTTP.decouvreLAN(mCheckLANHandler);
                    }
                    bRet = true;
                } else if (mbUseSrvWeb) {
                    bRet = true;
                    VerifieAccesProduits();
                }
            }
        } catch (Exception ex) {
            Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

        return bRet;
    }

    /**
     * Applies XML discovery results: products below major version 4 matched by serial get the
     * found address and are marked online on the local network and saved. Then, for each product,
     * children naming it as parent copy its web id and reach flags. The discovery lists are
     * cleared at the end.
     */
    private void MiseaJourXML()
    {
        for(Product trt : mApp.mProductArray )
        {
            if ( trt != null ) {
                // Only versions below 4 are matched here; version 4 and above are handled through
                // the HTTP link, as listRefresh sets up.
                if(trt.mMD.getMajorVSoft() < 4) {
                    ArrayList<UnWFForAdd> resultList = mForLANScanXML.getListeWFToAdd();
                    if (resultList != null) {
                        for (UnWFForAdd wfTrouve : resultList) {
                            if (trt.mMD.getSN().equals(wfTrouve.mMSN)) {
                                trt.mCD.setAddress(wfTrouve.mAdIP);
                                trt.mCD.setByNet(true);
                                trt.mCD.setOnline();

                                DataManager.saveProduct(trt);
                                break;
                            }
                        }
                    }
                }

                // Runs for every product, so children also pick up flags from a parent that XML
                // discovery did not find.
                for (int i = 0; i < mApp.mProductArray.size(); i++) {
                    if (trt.mMD.getSN().equals(mApp.mProductArray.get(i).mGD.getParentSN())) {
                        mApp.mProductArray.get(i).mMD.setIDWeb(trt.mMD.getIDWeb());
                        mApp.mProductArray.get(i).mCD.setByNet(trt.mCD.isByNet());
                        mApp.mProductArray.get(i).mCD.setByWebSrv(trt.mCD.isByWebSrv());
                    }
                }
            }
        }
        // Cleared so the next XML discovery starts with empty lists.
        mForLANScanXML.clearAllLists();
    }

    /**
     * True only when HTTP discovery found exactly one device and that device reports install mode;
     * zero or several devices give false.
     */
    private boolean EstEnInstall()
    {
        boolean bRlt = false;
        ArrayList<UnWFForAdd> resultList = mForScanHTTP.getListeWFToAdd();
        if(resultList!= null) {
            if (resultList.size() == 1) {
                UnWFForAdd wfTrouve = resultList.get(0);
                bRlt = wfTrouve.mbInstallation;
            }
        }
        return bRlt;
    }

    /**
     * Starts the product walk at position 0.
     */
    private void DemarreMiseAJourListe()
    {
        mIndexProductArray=0;
        MetAjourUnProduitDansListe();
    }

    /**
     * Matches HTTP discovery results to the saved products by serial, sets reach flags and
     * addresses, counts products that still need XML identification, then starts the walk.
     */
    private void VerifieAccesProduits()
    {
        mNbProductArrayTCP = 0;
        for ( Product trt : mApp.mProductArray ) {
            if(trt != null) {
                boolean bFound = false;
                // A match fills the web id, address and HTTP link; for major version 1 the
                // software version is also taken from the discovery result.
                ArrayList<UnWFForAdd> resultList = mForScanHTTP.getListeWFToAdd();
                boolean foundbynet = false;
                if(resultList != null) {
                    for (UnWFForAdd wfTrouve : resultList) {
                        if (trt.mMD.getSN().equals(wfTrouve.mMSN)) {
                            if (trt.mMD.getMajorVSoft() == 1) {
                                trt.mMD.setVSoft(wfTrouve.mVSoft);
                            }
                            trt.mMD.setIDWeb(wfTrouve.mMID);
                            trt.mCD.setAddress(wfTrouve.mAdIP);
                            trt.mCD.setByNet(true);
                            trt.SetHTTPLink(mApp.mHTTPLink);
                            bFound = true;
                            foundbynet = true;
                            break;
                        }

                    }
                }
                // A product not found in this discovery loses its local reach flag even if an
                // earlier run set it.
                if(!foundbynet) {
                    trt.mCD.setByNet(false);
                }

                // Only version 4 and above can be reached through the server; the id list holds
                // serials the server reported online in retrieveProductsFromServer.
                if(trt.mMD.getMajorVSoft() >= 4) {
                    ArrayList<String> resultID = mForScanHTTP.getListeIDsServeur();
                    boolean foundbywebserv = false;
                    if (resultID != null) {
                        for (String snWEB : resultID) {
                            if (trt.mMD.getSN().equals(snWEB)) {
                                trt.mCD.setByWebSrv(true);
                                bFound = true;
                                foundbywebserv = true;
                                break;
                            }
                        }
                    }
                    if (!foundbywebserv) {
                        trt.mCD.setByWebSrv(false);
                    }
                }

                // TCP
                if(!bFound && !(trt.mMD.getType() == CtesWFBL.MTYPE_WFIP_EU || trt.mMD.getType() == CtesWFBL.MTYPE_WFIP_US) && !Product.isBluetooth(trt.mMD.getType())) {
                    // Counted only when neither the LAN nor the server matched, the product is not
                    // a child and not Bluetooth, and it can be queried over XML.
                    if (estUnProduitXMLInterrogeable(trt)) {
                        mNbProductArrayTCP++;
                    }
                }
            }
        }

        // Redraws the list with the new reach flags before the walk begins.
        mHomeGridAdapter.notifyDataSetChanged();

        // Cleared after the loop so the next discovery starts empty; this also empties the server
        // id list filled by retrieveProductsFromServer.
        mForScanHTTP.clearAllLists();

        this.DemarreMiseAJourListe();
    }

    /**
     * Only major version 1 can be queried over XML, and only when its install network is unknown
     * or equals the present SSID. Example: a version 1 product installed on SSID "Garden" is
     * queryable only while the phone is on "Garden"; versions 2 and 3 always return false.
     */
    private boolean estUnProduitXMLInterrogeable(Product trt) {
        boolean ret = false;

        // Versions 2 and 3 return false here, so the walk skips them.
        if(trt.mMD.getMajorVSoft() == 1) {
            if (trt.mGD.getSsidInstall().isEmpty()) {
                ret = true;
            } else if (trt.mGD.getSsidInstall().equals(mApp.getPresentSsid())) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Returns true only when an identification request was started, whose reply will come to
     * mComHTTPHandler; false tells the caller to advance the walk itself.
     */
    private boolean traiteIdentificationHTTP(Product wfTrt) {
        boolean bOK = false;

        // These two types are not identified: they are marked online when reachable either way,
        // and false is returned so the walk advances.
        if (wfTrt.mMD.getType() == CtesWFBL.MTYPE_WFIS || wfTrt.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
            if (wfTrt.mCD.isByNet() || wfTrt.mCD.isByWebSrv()) {
                wfTrt.mCD.setOnline();
                mHomeGridAdapter.notifyDataSetChanged();
            }
        } else {
            // The local network is preferred over the web server; when the request cannot be
            // started, the flag for that route is cleared.
            if (wfTrt.mCD.isByNet()) {
                bOK = wfTrt.Identifie(mComHTTPHandler, false, WebConstants.getBaseUrl(mActivity), mApp.GetPreferenceGID());
                if (!bOK) {
                    wfTrt.mCD.setByNet(false);
                }
            } else if (wfTrt.mCD.isByWebSrv()) {
                bOK = wfTrt.Identifie(mComHTTPHandler, true, WebConstants.getBaseUrl(mActivity), mApp.GetPreferenceGID());
                if (!bOK) {
                    wfTrt.mCD.setByWebSrv(false);
                }
            }
        }

        return bOK;
    }

    /**
     * Sends the product's name and settings only over the local network; the reply goes to
     * mBlacklistHandler, which advances the walk. A false return means nothing was sent and the
     * caller must advance.
     */
    protected boolean ecritParametresInternet(Product wfTrt) {
        boolean bOK = false;

        if (wfTrt.mCD.isByNet()) {
            bOK = wfTrt.EcritNom(mBlacklistHandler, false, WebConstants.getBaseUrl(mActivity), mApp.GetPreferenceGID(), "internet");
        }

        return bOK;
    }

    /**
     * Starts an identification request on a new thread and always returns true, because success
     * and failure both come back to mHandlerXML.
     */
    private boolean traiteIdentificationXML(Product wfTrt) {
        mTcpPhase = PHASE_IDENTIFICATION;
        TcpManager tcpMgr = new TcpManager(mHandlerXML, wfTrt.mCD.getAddress());
        // HRSTEMPS_XML_SECTEUR is the timeout given to TcpManager; its expiry arrives as
        // TCP_HORS_TEMPS.
        tcpMgr.setCommand(mXmlModule.identificationRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        Thread tcpThread = new Thread(tcpMgr);
        tcpThread.start();
        return true;
    }

    /**
     * Same route choice as traiteIdentificationHTTP: local network first, web server second; false
     * when no request was started.
     */
    private boolean traiteInventaireHTTP(Product wfTrt) {
        boolean bOK = false;

        if (wfTrt.mCD.isByNet()) {
            bOK = wfTrt.FaitInventaire(mComHTTPHandler, false, WebConstants.getBaseUrl(mActivity), mApp.GetPreferenceGID());
            if (!bOK) {
                wfTrt.mCD.setByNet(false);
            }
        } else if (wfTrt.mCD.isByWebSrv()) {
            bOK = wfTrt.FaitInventaire(mComHTTPHandler, true, WebConstants.getBaseUrl(mActivity), mApp.GetPreferenceGID());
            if (!bOK) {
                wfTrt.mCD.setByWebSrv(false);
            }
        }

        return bOK;
    }

    /**
     * Inventory over TCP; like identification it always returns true and reports through
     * mHandlerXML.
     */
    private boolean traiteInventaireXML(Product wfTrt) {
        mTcpPhase = PHASE_INVENTORY;
        TcpManager tcpMgr = new TcpManager(mHandlerXML, wfTrt.mCD.getAddress());
        tcpMgr.setCommand(mXmlBorne.inventoryRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        Thread tcpThread = new Thread(tcpMgr);
        tcpThread.start();
        return true;
    }

    /**
     * Requests the inventory of a base unit after identification; the identification path did not
     * advance the index, so the inventory reply does. If no request could be started, the walk
     * advances here.
     */
    private void requetesInventaire() {
        boolean bOK;
        if (currentProduct.mMD.getMajorVSoft() >= 4) {
            bOK = traiteInventaireHTTP(currentProduct);
        } else {
            bOK = traiteInventaireXML(currentProduct);
        }

        // Posted rather than called, so the next product is checked from the message loop.
        if (!bOK) {
            mIndexProductArray++;
            mComHTTPHandler.post(mCheckWFRunnable);
        }
    }

    /**
     * One step of the walk. While the index is inside the list, the product there is checked; past
     * the end, the walk finishes with XML discovery when TCP products remain, or with the BLE
     * step.
     */
    private void MetAjourUnProduitDansListe() {
        if ( mIndexProductArray < mApp.mProductArray.size() ) {
            boolean bOK = false;
            currentProduct = mApp.mProductArray.get(mIndexProductArray);

            // Children are never queried: they take the web id and reach flags of the parent found
            // by serial, and the walk moves on at once.
            if (currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFIP_EU || currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFIP_US) {
                for ( int i=0; i<mApp.mProductArray.size(); i++) {
                    if( mApp.mProductArray.get(i).mMD.getSN().equals ( currentProduct.mGD.getParentSN() ))
                    {
                        currentProduct.mMD.setIDWeb(mApp.mProductArray.get(i).mMD.getIDWeb());
                        currentProduct.mCD.setByNet(mApp.mProductArray.get(i).mCD.isByNet());
                        currentProduct.mCD.setByWebSrv(mApp.mProductArray.get(i).mCD.isByWebSrv());
                    }
                }
                // Posting through mComHTTPHandler works even after cancelHandlers, because a
                // posted Runnable runs whatever the handler's handleMessage does.
                mIndexProductArray++;
                mComHTTPHandler.post(mCheckWFRunnable);
            } else {
                // Bluetooth products are skipped here; the BLE scan handles them. Version 4 and
                // above use HTTP, queryable version 1 uses XML.
                if ( !Product.isBluetooth(currentProduct.mMD.getType()) ) {
                    if (currentProduct.mMD.getMajorVSoft() >= 4) {
                        bOK = traiteIdentificationHTTP(currentProduct);
                    } else if (estUnProduitXMLInterrogeable(currentProduct)) {
                        bOK = traiteIdentificationXML(currentProduct);
                    }
                }

                // Nothing was started for this product, so no reply will come and the walk must
                // advance here.
                if (!bOK) {
                    mIndexProductArray++;
                    mComHTTPHandler.post(mCheckWFRunnable);
                }
            }
        }
        else if ( mNbProductArrayTCP > 0 ) {
            boolean bCheckXML=false;

            // With neither link present, bCheckXML stays false and the BLE step runs.
            if ( mApp.mHTTPLink != null ) {
                bCheckXML = mApp.mHTTPLink.estConnecteEnWifi();
            } else if ( mApp.mXMLLink != null ) {
                bCheckXML = mApp.mXMLLink.estConnecteEnWifi();
            }

            if ( bCheckXML ) {
                stoppeAllScans();
                // stoppeAllScans left no-op handlers; the XML scan and the BLE step report to these.
                initHandlers();
                askScanXml();
            } else {
                // Not on Wi-Fi: the remaining TCP products are left as they are and the BLE step
                // runs.
                swipeLayout.setRefreshing(false);
                if (mBleAllowed && hasBleProduct()) {
                    if (!mApp.mJustAskedBTActivation) {
                        askBTActivation();
                    }
                    if (mApp.isBluetoothLEStarted()) {
                        startBleScanner();
                    } else {
                        mBleOnlineBundle.clear();
                        checkBleDevicesActive();
                    }
                }
            }
        }
        else
        {
            // End of list with nothing left to identify: the spinner stops and the BLE step runs.
            swipeLayout.setRefreshing(false);
            if (mBleAllowed && hasBleProduct()) {
                if (!mApp.mJustAskedBTActivation) {
                    askBTActivation();
                }
                if (mApp.isBluetoothLEStarted()) {
                    startBleScanner();
                } else {
                    mBleOnlineBundle.clear();
                    checkBleDevicesActive();
                }
            }
        }
    }

    /**
     * Starts XML discovery, first asking the user unless the last installed device was an XML one.
     * No runs the BLE reconciliation; Yes shows the spinner and starts discovery. The flag is
     * cleared afterwards, so the question is skipped only on the first scan after such an install.
     */
    private void askScanXml()
    {
        // mbXMLLastInstalledWF is read here and cleared at the end of this method.
        if(!mApp.mbXMLLastInstalledWF) {
            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
            adb.setMessage(R.string.modulesxmlpasvus);

            adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Handler nextEventHandler = new Handler();
                    nextEventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            // With BLE disallowed or no BLE product, the else branch still clears
                            // and reconciles, which marks every BLE product as not seen.
                            if (mBleAllowed && hasBleProduct()) {
                                mContinueCancelAlertDialog = null;
                                if (!mApp.mJustAskedBTActivation) {
                                    askBTActivation();
                                }
                                if (mApp.isBluetoothLEStarted()) {
                                    startBleScanner();
                                } else {
                                    mBleOnlineBundle.clear();
                                    checkBleDevicesActive();
                                }
                            } else {
                                mBleOnlineBundle.clear();
                                checkBleDevicesActive();
                            }
                        }
                    });
                }
            });

            // Yes: discovery answers on mCheckLANHandler, whose end handler applies the addresses.
            adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    swipeLayout.setRefreshing(true);
                    mContinueCancelAlertDialog = null;
                    mHomeGridAdapter.notifyDataSetChanged();
                    startCheckXMLInRunnable();
                }
            });

            // Kept while open so the dialog can be reached; both buttons set the field back to
            // null.
            mContinueCancelAlertDialog = adb.show();
        }
        else
        {
            swipeLayout.setRefreshing(true);
            mContinueCancelAlertDialog = null;
            mHomeGridAdapter.notifyDataSetChanged();
            startCheckXMLInRunnable();
        }
        // Cleared whichever path was taken.
        mApp.mbXMLLastInstalledWF = false;
    }

    /**
     * Returns the first listed product with the same serial, or null; the type is not compared.
     */
    protected Product ProduitConnu(Product toAdd) {
        Product ret = null;

        for (Product p : mApp.mProductArray) {
            if(p.mMD.getSN().equals(toAdd.mMD.getSN())) {
                ret = p;
                break;
            }
        }

        return ret;
    }

    /**
     * True when at least one listed product is Bluetooth; the BLE step and several handlers run
     * only then.
     */
    protected boolean hasBleProduct() {
        boolean ret = false;
        for (Product p : mApp.mProductArray) {
            if (Product.isBluetooth(p.mMD.getType())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Merges one child built from an inventory into the list. A new serial is inserted right after
     * the product being walked and saved; a known serial has its name, install network, parent and
     * reach flags refreshed from the parent and is saved.
     */
    private void TraiteWFIPFromInventory(Product wfip, Product wfmb)
    {
        Product p = ProduitConnu(wfip);

        // A new child is inserted at mIndexProductArray + 1, right after its parent. Several new
        // children in one inventory end in reverse slot order: slot 0 inserted, then slot 1
        // inserted before it.
        if(p==null)
        {
            mApp.mProductArray.add(mIndexProductArray + 1, wfip);
            DataManager.saveProduct(wfip);
        } else if (p.mMD.getSN().equals(wfip.mMD.getSN())) {

            // The known child keeps its own address field only until setAddress copies the
            // parent's address below.
            p.mGD.setName(wfip.mGD.getName());
            p.mGD.setSsidInstall(wfip.mGD.getSsidInstall());
            p.mGD.setParentSN(wfmb.mMD.getSN());
            p.mGD.setParentMajorVSoft(wfmb.mMD.getMajorVSoft());
            p.mCD.setAddress(wfmb.mCD.getAddress());
            p.mCD.setByNet(wfmb.mCD.isByNet());
            p.mCD.setByWebSrv(wfmb.mCD.isByWebSrv());
            p.mCD.setOnline();
            DataManager.saveProduct(p);
        }
    }

    /**
     * Handles a parsed XML reply for currentProduct according to mTcpPhase. A reply carrying an
     * "erreurs" list clears both reach flags and advances; otherwise identification, inventory and
     * status each update the product and advance, except identification of a base unit, which
     * queues its inventory.
     */
    protected void manageAnswer(Bundle resultBundle) {
        ArrayList<String> errorsArray;
        errorsArray = resultBundle.getStringArrayList("erreurs");
        // Any errors list, even empty, counts as a failure, because only its presence is tested.
        if (errorsArray != null) {
            int index = mTcpPhase;
            currentProduct.mCD.setByWebSrv(false);
            currentProduct.mCD.setByNet(false);
            mHomeGridAdapter.notifyDataSetChanged();
            mIndexProductArray++;
            Handler nextEventHandler = new Handler();
            nextEventHandler.post(mCheckWFRunnable);
        } else {
            switch (mTcpPhase) {
                // Identification: fields from the "informations" bundle are copied into the
                // product, and the present SSID is recorded as its install network.
                case PHASE_IDENTIFICATION: {
                    Bundle infoBundle = resultBundle.getBundle("informations");
                    if (infoBundle != null) {
                        Utilitaires.BundleInfosToProduct(currentProduct, infoBundle);
                        currentProduct.mGD.setSsidInstall(mApp.getPresentSsid());
                        // The counter never goes below zero, so extra successful replies cannot
                        // make it negative.
                        if (mNbProductArrayTCP > 0) {
                            mNbProductArrayTCP--;
                        }
                        // A base unit goes on to its inventory without advancing the index; other
                        // types become online on the local network, are saved, and the walk moves
                        // on.
                        if (currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU || currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_US) {
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    requetesInventaire();
                                }
                            });
                        } else {
                            currentProduct.mCD.setByNet(true);
                            currentProduct.mCD.setOnline();
                            mHomeGridAdapter.notifyDataSetChanged();
                            DataManager.saveProduct(currentProduct);

                            mIndexProductArray++;
                            Handler nextEventHandler = new Handler();
                            nextEventHandler.post(mCheckWFRunnable);
                        }
                    } else {
                        // No "informations" bundle: the reach flags are left unchanged and the
                        // walk moves on.
                        mIndexProductArray++;
                        Handler nextEventHandler = new Handler();
                        nextEventHandler.post(mCheckWFRunnable);
                    }
                }
                break;

                // Inventory over TCP: the parent becomes online on the local network and is saved,
                // then the children are rebuilt from the "devices" list as in the HTTP inventory
                // handler.
                case PHASE_INVENTORY: {
                    ArrayList<Bundle> inventoryArray = resultBundle.getParcelableArrayList("devices");
                    currentProduct.mCD.setByNet(true);
                    currentProduct.mCD.setOnline();
                    DataManager.saveProduct(currentProduct);

                    int i;
                    // Clears the parent serial of the children stored right after the parent,
                    // stopping at the first product with another parent; entries re-parented below
                    // survive the cleanup loop.
                    for (i = mIndexProductArray + 1; i < mApp.mProductArray.size(); i++) {
                        if (mApp.mProductArray.get(i).mGD.getParentSN().equals(currentProduct.mMD.getSN())) {
                            mApp.mProductArray.get(i).mGD.setParentSN("");
                        } else {
                            break;
                        }
                    }

                    // Each device entry fills the mMBTA slot with its position and a child is
                    // built from that slot; entries from the ninth on are ignored.
                    if (inventoryArray != null) {
                        for (Bundle deviceBundle : inventoryArray) {
                            currentProduct.mCD.setOnline();
                            if (currentProduct.mMBTA != null) {
                                String ser = deviceBundle.getString("numeroserie");
                                String type = deviceBundle.getString("type");
                                String name = deviceBundle.getString("nom");
                                // indexOf finds the entry's position in the list, which is the
                                // slot number.
                                i = inventoryArray.indexOf(deviceBundle);
                                if (i < 8) {
                                    // The output count is read from characters 2 and 3 of the
                                    // serial: a serial whose third and fourth characters are "12"
                                    // gives 12. A serial shorter than four characters or not
                                    // numeric there throws.
                                    int NbOut = Integer.parseInt(ser.substring(2, 4));
                                    currentProduct.mMBTA.setSN(i, ser);
                                    currentProduct.mMBTA.setNom(i, name);
                                    currentProduct.mMBTA.setNbOut(i, NbOut);
                                    Product wfip;
                                    // The child class follows the slot's stored type; the "type"
                                    // string from the reply is read but does not affect it.
                                    if (currentProduct.mMBTA.getType(i) == CtesWFBL.MTYPE_WFIP_EU) {
                                        wfip = new WFIP_EU();
                                    } else {
                                        wfip = new WFIP_US();
                                    }
                                    wfip.mMD.setNbOut(currentProduct.mMBTA.getNbOut(i));
                                    wfip.mMD.setSN(currentProduct.mMBTA.getSN(i));
                                    wfip.mMD.setIDWeb(currentProduct.mMD.getIDWeb());
                                    wfip.mGD.setWebSrv(currentProduct.mGD.getWebSrv());
                                    wfip.mGD.setWebGID(currentProduct.mGD.getWebGID());
                                    wfip.mGD.setWebURL(currentProduct.mGD.getWebURL());
                                    wfip.mGD.setWebSite(currentProduct.mGD.getWebSite());
                                    wfip.mGD.setName(currentProduct.mMBTA.getNom(i));
                                    wfip.mGD.setSsidInstall(currentProduct.mGD.getSsidInstall());
                                    wfip.mGD.setParentSN(currentProduct.mMD.getSN());
                                    wfip.mGD.setParentMajorVSoft(currentProduct.mMD.getMajorVSoft());
                                    wfip.mCD.setAddress(currentProduct.mCD.getAddress());
                                    wfip.mCD.setByNet(currentProduct.mCD.isByNet());
                                    wfip.mCD.setByWebSrv(currentProduct.mCD.isByWebSrv());
                                    wfip.mCD.setOnline();

                                    // Re-parents a known child or inserts a new one right after
                                    // the parent.
                                    TraiteWFIPFromInventory(wfip, currentProduct);
                                }
                            }
                        }
                    }

                    // Deletes children right after the parent that this inventory did not
                    // re-parent; i is decremented because the next child shifts into the removed
                    // position.
                    for (i = mIndexProductArray + 1; i < mApp.mProductArray.size(); i++) {
                        if (mApp.mProductArray.get(i).mMD.getType() == CtesWFBL.MTYPE_WFIP_EU || mApp.mProductArray.get(i).mMD.getType() == CtesWFBL.MTYPE_WFIP_US) {
                            if (mApp.mProductArray.get(i).mGD.getParentSN().isEmpty()) {
                                DataManager.dropProduct(mApp.mProductArray.get(i));
                                DataManager.dropCurrent(mApp.mProductArray.get(i).mMD.getSN());
                                mApp.mProductArray.remove(i);
                                i--;
                            }
                        } else {
                            break;
                        }
                    }
                    mHomeGridAdapter.notifyDataSetChanged();

                    mIndexProductArray++;
                    Handler nextEventHandler = new Handler();
                    nextEventHandler.post(mCheckWFRunnable);
                }
                break;

                // Status reply: base units and the WFIS type store irrigation status, while WFOL
                // carries a list of relay states under the same "statut" key. The walk always
                // advances, even when no status was found.
                case PHASE_STATUS:
                    Bundle statusBundle = resultBundle.getBundle("statut");
                    if (statusBundle != null) {
                        if (currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU || currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_US) {
                            Utilitaires.setStatusIrrigation(currentProduct, statusBundle);
                        } else if (currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFIS) {
                            Utilitaires.setStatusIrrigation(currentProduct, statusBundle);
                        }
                        currentProduct.mCD.setByNet(true);
                        DataManager.saveProduct(currentProduct);
                        mHomeGridAdapter.notifyDataSetChanged();
                    } else if (currentProduct.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
                        // Read only when "statut" is not a single bundle.
                        ArrayList<Bundle> ListstatusBundle = resultBundle.getParcelableArrayList("statut");

                        if (ListstatusBundle != null) {
                            Utilitaires.setStatusRelay(currentProduct, ListstatusBundle);
                            currentProduct.mCD.setByNet(true);
                            DataManager.saveProduct(currentProduct);
                            mHomeGridAdapter.notifyDataSetChanged();
                        }
                    }

                    // Advances whether or not the status was applied, so a bad reply never stalls
                    // the walk.
                    mIndexProductArray++;
                    Handler nextEventHandler = new Handler();
                    nextEventHandler.post(mCheckWFRunnable);
                    break;
            }
        }
    }

    /**
     * Applies the advertisements of the last scan pass: each BLE product whose "type/address" key
     * was seen gets its device; any other BLE product gets null. The bundle is cleared at the end
     * so the next pass starts empty.
     */
    private void checkBleDevicesActive() {
        for (Product p : mApp.mProductArray) {
            if (Product.isBluetooth(p.mMD.getType())) {
                boolean found = false;
                // The key is removed inside the loop, which is left right after by the break, so
                // the key set is not iterated further once changed.
                for (String key : mBleOnlineBundle.keySet()) {
                    if (key.equals(p.mMD.getType() + "/" + p.mMD.getAddress())) {
                        found = true;
                        BluetoothDevice device = mBleOnlineBundle.getBundle(key).getParcelable("fr.welmevio.wfblbases.cteswfbl.bledevice");
                        p.mCD.setBluetoothDevice(device);
                        mBleOnlineBundle.remove(key);
                        break;
                    }
                }
                // A product not seen in this pass is given a null device, which shows it as
                // offline.
                if (!found) {
                    p.mCD.setBluetoothDevice(null);
                }
            }
        }
        // Also drops keys for devices that match no product.
        mBleOnlineBundle.clear();
        mHomeGridAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the seen advertisements and stops and discards the app-wide scanner. Exceptions are
     * swallowed so it can run from handlers and scan stops in any state.
     */
    protected void cancelBleScanner() {
        try {
            if (mBleOnlineBundle != null) {
                mBleOnlineBundle.clear();
            }
            // The scanner lives on mApp, so other screens see that it was discarded.
            if (mApp.mBleScanner != null) {
                mApp.mBleScanner.stopBLEScanDevices();
                mApp.mBleScanner = null;
            }
        }
        catch(Exception ex){

        }
    }

    /**
     * Starts one BLE scan pass with mBleHandler as the target. Before starting, the coarse
     * location permission and, from API 23, the GPS provider are checked; each prompt sets
     * fromBleNeed so the next onResume retries the BLE step.
     */
    private void startBleScanner() {
        // Only one scanner exists at a time; the previous one is stopped and its seen list
        // cleared.
        if (mApp.mBleScanner != null) {
            cancelBleScanner();
        }

        // Nothing is started after onPause, which also ends the repeat loop from the end-of-pass
        // handler.
        if (mInForeground) {
            // The scanner is created and stored before the permission checks, so it stays in
            // mApp.mBleScanner even when a prompt is shown instead of scanning.
            mApp.mBleScanner = new MaitreAction_ScanGeneral(mApp, mBleHandler, 0, mScanDuration, mApp.getClientID(mApp.getPackageName()));
            if (mApp.mBleScanner != null) {
                if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // When the system suggests a rationale, a dialog explains it first and its OK
                    // button asks for the permission.
                    if (shouldShowRequestPermissionRationale( Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.locationPermissionInfo)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, CtesWFBL.MY_PERMISSIONS_REQUEST);
                                        fromBleNeed = true;
                                    }
                                })
                                .create()
                                .show();
                    }
                    else {
                        // Without a rationale the permission is asked directly, unless the app has
                        // recorded that it must not ask again.
                        if (!mApp.noLocationPermission) {
                            fromBleNeed = true;
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, CtesWFBL.MY_PERMISSIONS_REQUEST);
                        }
                    }
                }
                else {
                    // Location services off on API 23 and above: the user is offered the location
                    // settings screen; No leaves the BLE step undone until the next refresh.
                    if (android.os.Build.VERSION.SDK_INT >= 23 && MainActivity.mLocationManager != null && !MainActivity.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                        adb.setMessage(R.string.locationRequest);

                        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        // Yes opens the settings screen; fromBleNeed makes the following onResume
                        // run the BLE step.
                        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                fromBleNeed = true;
                                Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivityForResult(enableLocationIntent, GPS_REQ);
                            }
                        });
                        AlertDialog alar_Dialog = adb.show();
                        // The dialog cannot be dismissed by tapping outside or back, so one of the
                        // two buttons must be used.
                        alar_Dialog.setCancelable(false);
                    } else {
                        // If the scan does not start, the adapter is switched off and on and the
                        // whole start is tried again a second later, once the adapter has changed
                        // state. This repeats for as long as the start keeps failing.
                        if (!mApp.mBleScanner.startBLEScanDevices()) {
                            restartBle();
                            // The retry is posted through mComHTTPHandler, which still runs posted
                            // Runnables after cancelHandlers; startBleScanner itself stops the
                            // retries once mInForeground is false.
                            mComHTTPHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startBleScanner();
                                }
                            }, 1000);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the default adapter off when it is on, then turns it on when it reads as off. Both
     * calls start state changes that finish later, so the second test sees the state at the moment
     * it runs; the caller waits one second before trying again.
     */
    private void restartBle() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
            BluetoothAdapter.getDefaultAdapter().disable();

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
            BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * Asks the user to turn Bluetooth on, only when the device has BLE and the user allows its
     * use. When Bluetooth LE is already on, BLE use is simply marked as allowed.
     */
    protected void askBTActivation() {
        if (mApp.mBleFeature && mApp.getBleAllowedPreference()) {
            if (!mApp.isBluetoothLEStarted()) {
                fromBleNeed = true;
                Intent askIntent = new Intent(mActivity, AskBleActivity.class);
                // SINGLE_TOP keeps repeated asks from stacking several prompt screens.
                askIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(askIntent, 4141);
            } else {
                // Already on: BLE use is allowed without asking.
                mBleAllowed = true;
            }
        }
    }

    /**
     * Handles results from the Bluetooth prompt (4141) and the BLE help screen (4846); other
     * request codes, including the product screens, need nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            // Bluetooth prompt: BLE is allowed only on RESULT_OK.
            case 4141: {
                if (resultCode == Activity.RESULT_OK) {
                    mBleAllowed = true;
                }
                // Set whatever the answer, so later BLE steps do not ask again.
                mApp.mJustAskedBTActivation = true;
                break;
            }
            // BLE help screen: a result code of 1 while Bluetooth LE is off leads to the Bluetooth
            // prompt, posted so it opens after this callback returns.
            case 4846: {
                if (resultCode == 1 && !mApp.isBluetoothLEStarted()) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            askBTActivation();
                        }
                    });
                }
                break;
            }
            case GPS_REQ: {
                // Back from the location settings: onPause dropped the scanner, and onResume, which
                // follows, starts the BLE step again (fromBleNeed was set on leaving).
                break;
            }
        }
    }

    /**
     * Starts a full refresh: with web server use it begins with the blacklist request, otherwise
     * with the LAN check.
     */
    public void verifieProduitsInternet() {
        Log.e ("verifieProduitsInternet","start");
        // Handlers are rebuilt because stoppeAllScans may have swapped in inert ones, and every
        // later step reports to them.
        initHandlers();
        if (mInForeground) {
            // mbUseSrvWeb is set true in onActivityCreated, so the server phase runs first unless
            // it is changed elsewhere.
            if (mbUseSrvWeb) {
                getBlacklist();
            } else {
                mCheckLANHandler.post(mCheckLANRunnable);
            }
        }
    }

    /**
     * End of the server phase: reloads the list keeping online state, so merged server data shows,
     * then posts the LAN check.
     */
    private void traiteListeSiteDePreference() {
        if (mInForeground) {
            listRefresh(true);
            mCheckLANHandler.post(mCheckLANRunnable);
        }
    }

    /**
     * Builds a concrete product from mTempProduct's type, copies its identity and web settings,
     * saves it as reachable through the web server, then restarts the refresh so it is checked.
     */
    void ajouteProduitDuServeurInternet() {
        Product newProduct;
        // Any type other than WFIS, WFOL and WFMB_EU is built as WFMB_US.
        if (mTempProduct.mMD.getType() == CtesWFBL.MTYPE_WFIS) {
            newProduct = new WFIS();
        } else if (mTempProduct.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
            newProduct = new WFOL();
        } else if (mTempProduct.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU) {
            newProduct = new WFMB_EU();
        } else {
            newProduct = new WFMB_US();
        }

        newProduct.mMD.setNbOut(mTempProduct.mMD.getNbOut());
        newProduct.mMD.setAddress(mTempProduct.mMD.getAddress());
        newProduct.mMD.setSN(mTempProduct.mMD.getSN());
        newProduct.mMD.setVSoft(mTempProduct.mMD.getVSoftString());
        newProduct.mMD.setIHard(mTempProduct.mMD.getIHard());
        newProduct.mMD.setIDWeb(mTempProduct.mMD.getIDWeb());
        newProduct.mGD.setName(mTempProduct.mGD.getName());
        newProduct.mGD.setSsidInstall(mTempProduct.mGD.getSsidInstall());
        // An empty parent serial makes it a top-level product.
        newProduct.mGD.setParentSN("");
        newProduct.mGD.setWebSrv(mTempProduct.mGD.getWebSrv());
        newProduct.mGD.setWebURL(mTempProduct.mGD.getWebURL());
        newProduct.mGD.setWebGID(mTempProduct.mGD.getWebGID());
        newProduct.mGD.setWebSite(mTempProduct.mGD.getWebSite());
        newProduct.mCD.setByWebSrv(true);
        DataManager.saveProduct(newProduct);
        // Stopping first keeps the old chain from running beside the new one started just after.
        stoppeAllScans();
        verifieProduitsInternet();
    }

    /**
     * First server step: fetch the blacklist, then the user's modules. Without a token it goes
     * straight to the module request; error replies and failed requests also go on, and only a
     * reply without "err" is saved.
     */
    private void getBlacklist() {
        // show spin until list is refreshed
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(true);
            }
        });

        // The token is read from preferences now, not from the field, so a token stored after
        // onActivityCreated is used.
        final String savedToken = mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");
        if (savedToken.isEmpty()) {
            retrieveProductsFromServer();
        } else {
            // The integer passed to createWebRequest selects the request kind.
            WebRequest request = WebConstants.createWebRequest(mActivity, 29, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply with an "err" entry is not saved, but the chain goes on.
                    if (response.opt("err") != null) {
                        retrieveProductsFromServer();
                    } else {
                        try {
                            Log.e("BlackList", response.toString(4));
                            // A JSONException raised while logging the reply skips saving the
                            // blacklist; the chain still goes on.
                            DataManager.saveBlacklist(response);
                        } catch (JSONException e) {
                        }
                        retrieveProductsFromServer();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    retrieveProductsFromServer();
                }
            });

            // The token is sent as the Authorization header; requests are queued on the app's
            // shared queue.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);

            mApp.addToRequestQueue(request);
        }
    }

    // Get user with his modules
    private void retrieveProductsFromServer() {
        // Fetches the user's modules and merges them into local storage. Without a token, on an
        // error reply or on a failed request the chain goes straight to the LAN check; on success
        // every IJC-compatible local product is queued for updateProducts.
        final String savedToken = mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");
        if (savedToken.isEmpty()) {
            traiteListeSiteDePreference();
        } else {
            // Online modules add their serials to the HTTP link's server id list, which
            // VerifieAccesProduits later reads to set byWebSrv.
            WebRequest request = WebConstants.createWebRequest(mActivity, 9, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The error is logged and the chain continues without merging.
                    if (response.opt("err") != null) {
                        try {
                            Log.e("GetUserWithHisModules", response.optJSONObject("err").toString(4));
                        } catch (JSONException e) {
                        }
                        traiteListeSiteDePreference();
                    } else {
                        // Both lists are rebuilt from this reply, so modules dropped from the
                        // account are not carried over.
                        IJCProducts.clear();
                        mForScanHTTP.getListeIDsServeur().clear();
                        Log.e("userWithModules", "userWithModules");
                        int i;
                        try {
                            // Modules the converter cannot turn into a product are skipped.
                            for (i = 0; i < response.getJSONArray("modules").length(); ++i) {
                                JSONObject module = (JSONObject) response.getJSONArray("modules").get(i);
                                Product product = DataManager.convertIJCModuleToProduct(module);
                                if (product != null) {
                                    IJCProducts.add(product);
                                    if (module.optBoolean("isOnline")) {
                                        mForScanHTTP.getListeIDsServeur().add(product.mMD.getSN());
                                    }
                                }
                            }

                            boolean known;
                            // For each server module, the first local product with the same serial
                            // is merged; a module with no local match is saved as a new product.
                            for (Product product : IJCProducts) {
                                known = false;
                                for (Product p : mApp.mProductArray) {
                                    if (product.mMD.getSN().equals(p.mMD.getSN())) {
                                        // The server's IJC id and location replace local values
                                        // only when present.
                                        String id = product.mMD.getIdIJC();
                                        if (!id.isEmpty()) {
                                            p.mMD.setIdIJC(id);
                                        }
                                        if (product.mGD.isLocationSet()) {
                                            p.mGD.setLocationLabel(product.mGD.getLocationLabel());
                                            p.mGD.setLatitude(product.mGD.getLatitude());
                                            p.mGD.setLongitude(product.mGD.getLongitude());
                                        }
                                        // A server module with neither updatedAt nor sentAt is
                                        // marked as just created.
                                        if (product.mGD.getUpdatedAt().isEmpty() && product.mGD.getSentAt().isEmpty()) {
                                            p.mGD.setJustCreated(true);
                                        } else {
                                            p.mGD.setJustCreated(false);
                                        }
                                        DataManager.saveProduct(p);

                                        // When the server has no location label but the local
                                        // product has a location, the local location is pushed to
                                        // the server.
                                        if (product.mGD.getLocationLabel().isEmpty() && p.mGD.isLocationSet()) {
                                            mActivity.updateIJCLocation(p);
                                        }

                                        // The unsent edited copy ("current") is preferred; without
                                        // one the stored product is used for the comparison.
                                        boolean currentAlreadyExist = false;
                                        Product localProduct = DataManager.loadCurrentProduct(p.mMD.getSN());
                                        if (localProduct == null) {
                                            localProduct = DataManager.loadProduct(p.mMD.getType(), p.mMD.getSN());
                                        } else {
                                            currentAlreadyExist = true;
                                        }
                                        if (localProduct != null) {
                                            // The current copy gets the server's IJC id, and is
                                            // saved later only on the paths that save it.
                                            if (currentAlreadyExist) {
                                                localProduct.mMD.setIdIJC(id);
                                            }
                                            known = true;
                                            long updatedAt;
                                            boolean hasBeenSent;

                                            // Three-way merge by timestamps. Example: server
                                            // sentAt 300 and updatedAt 200 mean the server data
                                            // was sent; with local sentAt 100 the server is newer,
                                            // so name, times and station names are copied into
                                            // both the product and the current copy.
                                            hasBeenSent = (WFBLUtils.getDateMillis(product.mGD.getSentAt()) > WFBLUtils.getDateMillis(product.mGD.getUpdatedAt()));

                                            long sentAtLocal = WFBLUtils.getDateMillis(localProduct.mGD.getSentAt());
                                            long sentAtServer = WFBLUtils.getDateMillis(product.mGD.getSentAt());
                                            String name;

                                            // Station names are copied up to the shorter of the
                                            // two station arrays.
                                            if (hasBeenSent && (sentAtServer > sentAtLocal)) {
                                                p.mGD.setName(product.mGD.getName());
                                                p.mGD.setSentAt(product.mGD.getSentAt());
                                                p.mGD.setUpdatedAt(product.mGD.getUpdatedAt());
                                                if (product.mID != null) {
                                                    for (i = 0; i < product.mID.mStations.length && i < p.mID.mStations.length; ++i) {
                                                        p.mID.mStations[i].setName(product.mID.mStations[i].getName());
                                                    }
                                                }
                                                DataManager.saveProduct(p);
                                                localProduct.mGD.setName(product.mGD.getName());
                                                localProduct.mGD.setSentAt(product.mGD.getSentAt());
                                                localProduct.mGD.setUpdatedAt(product.mGD.getUpdatedAt());
                                                if (product.mID != null) {
                                                    for (i = 0; i < product.mID.mStations.length && i < localProduct.mID.mStations.length; ++i) {
                                                        localProduct.mID.mStations[i].setName(product.mID.mStations[i].getName());
                                                    }
                                                }
                                                // Once the current copy counts as sent it is
                                                // deleted; otherwise it is saved only if it already
                                                // existed, so no current copy is created here.
                                                if (localProduct.dataHasBeenSent()) {
                                                    DataManager.dropCurrent(p.mMD.getSN());
                                                } else if (currentAlreadyExist) {
                                                    DataManager.saveCurrent(localProduct);
                                                }
                                            } else {
                                                // Not sent and older locally, for example local
                                                // updatedAt 100 against server 250: server names
                                                // replace local ones in the current copy, and it is
                                                // saved only when one actually changed.
                                                boolean save = false;
                                                updatedAt = WFBLUtils.getDateMillis(product.mGD.getUpdatedAt());
                                                if ((!hasBeenSent) && (WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) < updatedAt)) {
                                                    // We use the server data
                                                    if (updatedAt != 0) {
                                                        // An empty server name never overwrites a local one.
                                                        name = product.mGD.getName();
                                                        if (!name.isEmpty() && !name.equals(localProduct.mGD.getName())) {
                                                            localProduct.mGD.setName(name);
                                                            save = true;
                                                        }
                                                        if (product.mID != null) {
                                                            for (i = 0; i < product.mID.mStations.length; ++i) {
                                                                if (i < localProduct.mID.mStations.length) {
                                                                    name = product.mID.mStations[i].getName();
                                                                    if (!name.isEmpty() && !name.equals(localProduct.mID.mStations[i].getName())) {
                                                                        localProduct.mID.mStations[i].setName(name);
                                                                        save = true;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (save) {
                                                            localProduct.mGD.setSentAt(product.mGD.getSentAt());
                                                            localProduct.mGD.setUpdatedAt(product.mGD.getUpdatedAt());
                                                            DataManager.saveCurrent(localProduct);
                                                        }
                                                    }
                                                } else if (WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) > updatedAt) {
                                                    // Local copy newer, for example local updatedAt 400
                                                    // against server 250: the local data is pushed, and
                                                    // after the push it is reported as sent when its
                                                    // sentAt is later than its updatedAt.
                                                    boolean dataHasbeensent = (WFBLUtils.getDateMillis(localProduct.mGD.getSentAt()) > WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()));
                                                    // We use the local data and send it to the server
                                                    final Product finalLocalProduct = localProduct;
                                                    // The Runnable runs after the update request
                                                    // succeeds; the third argument is passed as null.
                                                    mActivity.updateIJCModule(localProduct, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (dataHasbeensent) {
                                                                mActivity.IJCReportModuleDatasSent(finalLocalProduct);
                                                            }
                                                        }
                                                    }, null);
                                                }
                                            }
                                        }
                                        // Only the first local product with the same serial is
                                        // merged.
                                        break;
                                    }
                                }
                                // A module unknown locally is saved as a new product; the
                                // listRefresh below loads it into the list.
                                if (!known) {
                                    DataManager.saveProduct(product);
                                }
                            }

                            // get local list with updated information
                            listRefresh(true);

                            // check for local products not yet in IJC
                            productsToUpdate.clear();
                            // Every IJC-compatible product is queued; updateProducts decides per
                            // product whether to add it, remove it or sync its programs.
                            for (Product product : mApp.mProductArray) {
                                if (product.isIJCCompatible()) {
                                    productsToUpdate.add(product);
                                }
                            }
                            // Starts the queue; its last step calls traiteListeSiteDePreference,
                            // which continues to the LAN check.
                            updateProducts();
                        }
                        catch (JSONException ex) {
                            traiteListeSiteDePreference();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    traiteListeSiteDePreference();
                }
            });

            HashMap<String,String> headers = new HashMap<>();
            headers.put("Authorization", mActivity.getSharedPreferences(mActivity.mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);

            mActivity.mApp.addToRequestQueue(request);
        }
    }

    /**
     * Takes the next queued product and starts its server work. Network steps call back into this
     * method from their reply callbacks; the cases without a request call it directly, so direct
     * recursion goes at most one level per queued product. An empty queue continues to the LAN
     * check; while paused the chain stops here.
     */
    private void updateProducts() { // recursive
        if (mInForeground) {
            if (productsToUpdate.size() > 0) {
                Product product = productsToUpdate.get(0);
                // We make sure that the product was not found in the IJC server
                boolean known = false;
                // Known means the server's module list has the same serial.
                for (Product p : IJCProducts) {
                    if (product.mMD.getSN().equals(p.mMD.getSN())) {
                        known = true;
                        break;
                    }
                }
                // Removed before any request is started, so a callback that calls back in takes
                // the next product.
                productsToUpdate.remove(0);
                // We make sure that it is a product that can be used by IJC
                if (product.isIJCCompatible()) {
                    if (!known) {
                        // Not on the server but holding an IJC id: the product is removed locally
                        // only. removeProduct also starts a new refresh through
                        // verifieProduitsInternet, while this chain goes on with the next queued
                        // product.
                        if (!product.mMD.getIdIJC().isEmpty()) {
                            // This product was used last time with another account
                            removeProduct(product, false);
                        } else {
                            // We add the product to IJC
                            addModuleToUser(product);
                            // addModuleToUser continues the queue from its callbacks, so this call
                            // must not go on to the next product itself.
                            return;
                        }
                    } else {
                        // We get the programs of this product
                        getModulePrograms(product);
                        // Known on the server: its programs are fetched, and that reply continues
                        // the queue.
                        return;
                    }
                }
                // Reached for a product removed locally, or one no longer IJC-compatible.
                updateProducts(); // recursive
            } else {
                // Queue empty: the server phase ends and the LAN check starts.
                traiteListeSiteDePreference();
            }
        }
    }

    /**
     * Adds a local product to the user's account. The request body is built from the current copy
     * if one exists, else from the product, without id and programs. The reply's id is stored, the
     * same timestamp merge as in retrieveProductsFromServer runs, and the programs are fetched
     * next; errors skip to the next product.
     */
    private void addModuleToUser(Product product) { // recursive
        final JSONObject module;
        // Loaded before the request so both the body and the reply handler use the same current
        // copy.
        final Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
        WebRequest request = WebConstants.createWebRequest(mActivity, 10, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") != null) {
                    try {
                        Log.e("addModuleError", response.optJSONObject("err").toString(4));
                    } catch (JSONException e) {
                    }
                    updateProducts(); // recursive
                } else {
                    try {
                        Log.e("addModuleToUser", product.mGD.getName());
                        // The server-assigned id is stored on the product and, further down, on
                        // the current copy.
                        product.mMD.setIdIJC(response.getString("id"));
                        // The reply is converted like a listed module so its location and
                        // timestamps can be compared.
                        Product serverProduct = DataManager.convertIJCModuleToProduct(response);

                        // the user could have updated its name on the IJC server before we added it to IJC
                        if (serverProduct.mGD.isLocationSet()) {
                            product.mGD.setLocationLabel(serverProduct.mGD.getLocationLabel());
                            product.mGD.setLatitude(serverProduct.mGD.getLatitude());
                            product.mGD.setLongitude(serverProduct.mGD.getLongitude());
                        }
                        if (serverProduct.mGD.getUpdatedAt().isEmpty() && serverProduct.mGD.getSentAt().isEmpty()) {
                            product.mGD.setJustCreated(true);
                        } else {
                            product.mGD.setJustCreated(false);
                        }
                        DataManager.saveProduct(product);

                        if (serverProduct.mGD.getLocationLabel().isEmpty() && product.mGD.isLocationSet()) {
                            mActivity.updateIJCLocation(product);
                        }

                        // The current copy keeps the new id even when it is not otherwise changed.
                        if (lastProduct != null) {
                            lastProduct.mMD.setIdIJC(response.getString("id"));
                            DataManager.saveCurrent(lastProduct);
                        }

                        // Reloaded after the save above, so the comparison sees the stored state.
                        boolean currentAlreadyExist = false;
                        Product localProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
                        if (localProduct == null) {
                            localProduct = DataManager.loadProduct(product.mMD.getType(), product.mMD.getSN());
                        } else {
                            currentAlreadyExist = true;
                        }
                        long updatedAt;
                        boolean hasBeenSent;
                        // Sent means server sentAt is later than server updatedAt; the branches
                        // below then choose between server and local data as in
                        // retrieveProductsFromServer.
                        hasBeenSent = (WFBLUtils.getDateMillis(serverProduct.mGD.getSentAt()) > WFBLUtils.getDateMillis(serverProduct.mGD.getUpdatedAt()));
                        long sentAtLocal = WFBLUtils.getDateMillis(localProduct.mGD.getSentAt());
                        long sentAtServer = WFBLUtils.getDateMillis(serverProduct.mGD.getSentAt());
                        String name;
                        // Server data sent and newer than the local send: copied into the product
                        // and the current copy.
                        if (hasBeenSent && (sentAtServer > sentAtLocal)) {
                            product.mGD.setName(serverProduct.mGD.getName());
                            product.mGD.setSentAt(serverProduct.mGD.getSentAt());
                            product.mGD.setUpdatedAt(serverProduct.mGD.getUpdatedAt());
                            if (serverProduct.mID != null) {
                                for (int i = 0; i < serverProduct.mID.mStations.length && i < product.mID.mStations.length; i++) {
                                    product.mID.mStations[i].setName(serverProduct.mID.mStations[i].getName());
                                }
                            }
                            DataManager.saveProduct(product);
                            localProduct.mGD.setName(serverProduct.mGD.getName());
                            localProduct.mGD.setSentAt(serverProduct.mGD.getSentAt());
                            localProduct.mGD.setUpdatedAt(serverProduct.mGD.getUpdatedAt());
                            if (serverProduct.mID != null) {
                                for (int i = 0; i < serverProduct.mID.mStations.length && i < localProduct.mID.mStations.length; i++) {
                                    localProduct.mID.mStations[i].setName(serverProduct.mID.mStations[i].getName());
                                }
                            }
                            if (localProduct.dataHasBeenSent()) {
                                DataManager.dropCurrent(product.mMD.getSN());
                            } else if (currentAlreadyExist) {
                                DataManager.saveCurrent(localProduct);
                            }
                        }
                        // Runs after the branch above rather than instead of it; when the server
                        // data was sent, its first condition is false.
                        boolean save = false;
                        updatedAt = WFBLUtils.getDateMillis(serverProduct.mGD.getUpdatedAt());
                        if ((!hasBeenSent) && (WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) < updatedAt)) {
                            // We use the server data
                            if (updatedAt != 0) {
                                name = serverProduct.mGD.getName();
                                if (!name.isEmpty() && !name.equals(localProduct.mGD.getName())) {
                                    localProduct.mGD.setName(name);
                                    save = true;
                                }
                                if (serverProduct.mID != null) {
                                    for (int i = 0; i < serverProduct.mID.mStations.length; i++) {
                                        if (i < localProduct.mID.mStations.length) {
                                            name = serverProduct.mID.mStations[i].getName();
                                            if (!name.isEmpty() && !name.equals(localProduct.mID.mStations[i].getName())) {
                                                localProduct.mID.mStations[i].setName(name);
                                                save = true;
                                            }
                                        }
                                    }
                                }
                                if (save) {
                                    localProduct.mGD.setSentAt(serverProduct.mGD.getSentAt());
                                    localProduct.mGD.setUpdatedAt(serverProduct.mGD.getUpdatedAt());
                                    DataManager.saveCurrent(localProduct);
                                }
                            }
                        } else if (WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()) > updatedAt) {
                            boolean dataHasbeensent = (WFBLUtils.getDateMillis(localProduct.mGD.getSentAt()) > WFBLUtils.getDateMillis(localProduct.mGD.getUpdatedAt()));
                            // We use the local data and send it to the server
                            final Product finalLocalProduct = localProduct;
                            mActivity.updateIJCModule(localProduct, new Runnable() {
                                @Override
                                public void run() {
                                    if (dataHasbeensent) {
                                        mActivity.IJCReportModuleDatasSent(finalLocalProduct);
                                    }
                                }
                            }, null);
                        }
                    } catch (JSONException e) {

                    }
                    // Runs even when the merge above threw JSONException, so the product is
                    // counted as known on the server.
                    IJCProducts.add(product);
                    // An online reply adds the serial to the server id list read by
                    // VerifieAccesProduits.
                    if (response.optBoolean("isOnline")) {
                        mForScanHTTP.getListeIDsServeur().add(product.mMD.getSN());
                    }
                    // Programs are fetched next; that reply continues the queue.
                    getModulePrograms(product);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateProducts(); // recursive
            }
        });

        HashMap<String,String> headers = new HashMap<>();
        headers.put("Authorization", mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        // When the current copy exists its data is sent, so unsent edits reach the server.
        JSONObject body = new JSONObject();
        try {
            if (lastProduct != null) {
                module = DataManager.convertProductToIJCModule(lastProduct);
            } else {
                module = DataManager.convertProductToIJCModule(product);
            }
            // Id and programs are removed so the server assigns the id; programs are created later
            // by initProgramForProduct.
            module.remove("id");
            module.remove("programs");
            body.put("module", module);
        } catch (JSONException e) {
        }
        request.addParams(body);

        mActivity.mApp.addToRequestQueue(request);
    }

    /**
     * Fetches the programs of a known module and merges them with local ones by timestamps, then
     * creates missing programs on the server. Base units are skipped. Every path ends either in
     * initProgramForProduct or in updateProducts.
     */
    private void getModulePrograms(Product product) { // initial recursive
        WebRequest request = WebConstants.createWebRequest(mActivity, 14, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") != null) {
                    try {
                        Log.e("ModulePrograms", response.optJSONObject("err").toString(4));
                    } catch (JSONException e) {
                    }
                    updateProducts(); // recursive
                } else {
                    // Base units have no programs to merge and go straight to the next product.
                    if (product.mMD.getType() != CtesWFBL.MTYPE_WFMB_EU && product.mMD.getType() != CtesWFBL.MTYPE_WFMB_US) {
                        long updatedAt;
                        long maxUpdatedAt = 0;
                        long maxSentAt = 0;
                        int maxProgramsForProduct;
                        // Only the first 4 server programs are read for WFOL and BLOL, and the
                        // first 3 for every other type.
                        if (product.mMD.getType() == CtesWFBL.MTYPE_BLOL || product.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
                            maxProgramsForProduct = 4;
                        } else {
                            maxProgramsForProduct = 3;
                        }
                        boolean isJustCreated = true;
                        boolean currentAlreadyExist = false;
                        ArrayList<JSONObject> programs = new ArrayList<>();
                        // A reply without "values" skips to the next product.
                        JSONArray ja = response.optJSONArray("values");
                        if (ja != null) {
                            // An entry that is not an object, or has no id, abandons this product
                            // and moves to the next; valid entries raise the newest server
                            // updatedAt and sentAt seen.
                            for (int i = 0; i < ja.length() && i < maxProgramsForProduct; ++i) {
                                JSONObject jo = ja.optJSONObject(i);
                                if (jo != null) {
                                    String id = jo.optString("id");
                                    if (!id.isEmpty()) {
                                        programs.add(jo);
                                        updatedAt = WFBLUtils.getDateMillis(jo.optString("realyUpdatedAt"));
                                        long sentAt = WFBLUtils.getDateMillis(jo.optString("sentAt"));
                                        if (updatedAt > maxUpdatedAt) {
                                            maxUpdatedAt = updatedAt;
                                        }
                                        if (sentAt > maxSentAt) {
                                            maxSentAt = sentAt;
                                        }
                                    } else {
                                        updateProducts(); // recursive
                                        return;
                                    }
                                } else {
                                    updateProducts(); // recursive
                                    return;
                                }
                            }

                            // Server ids are assigned to local slots by position; slots beyond the
                            // server list get an empty id, which initProgramForProduct later
                            // creates on the server.
                            if (product.mID != null) {
                                for (int i = 0; i < product.mID.mPrograms.length; i++) {
                                    // A slot stays just created only if no matched server program
                                    // carries a realyUpdatedAt or sentAt.
                                    if (programs.size() > i) {
                                        String id = programs.get(i).optString("id");
                                        if (id.isEmpty()) {
                                            product.mID.mPrograms[i].setId("");
                                        } else {
                                            product.mID.mPrograms[i].setId(id);
                                        }
                                        String realyUpdatedAt = programs.get(i).optString("realyUpdatedAt");
                                        String sentAt = programs.get(i).optString("sentAt");
                                        if (!realyUpdatedAt.isEmpty() || !sentAt.isEmpty()) {
                                            isJustCreated = false;
                                        }
                                    } else {
                                        // No server program for this slot: an empty id marks it
                                        // for creation.
                                        product.mID.mPrograms[i].setId("");
                                    }
                                }
                                if (isJustCreated) {
                                    product.mID.setJustCreated(true);
                                }
                            } else if (product.mRD != null) {
                                // Relay products follow the same rules with lines instead of
                                // programs.
                                for (int i = 0; i < product.mRD.mLines.length; i++) {
                                    if (programs.size() > i) {
                                        String id = programs.get(i).optString("id");
                                        if (id.isEmpty()) {
                                            product.mRD.mLines[i].setId("");
                                        } else {
                                            product.mRD.mLines[i].setId(id);
                                        }

                                        String realyUpdatedAt = programs.get(i).optString("realyUpdatedAt");
                                        String sentAt = programs.get(i).optString("sentAt");
                                        if (!realyUpdatedAt.isEmpty() || !sentAt.isEmpty()) {
                                            isJustCreated = false;
                                        }
                                    } else {
                                        product.mRD.mLines[i].setId("");
                                    }
                                }
                                if (isJustCreated) {
                                    product.mRD.setJustCreated(true);
                                }
                            }
                            // Saved with the new ids before any merge below reads the current
                            // copy.
                            DataManager.saveProduct(product);

                            // The current copy, when present, takes the same ids and is saved;
                            // currentAlreadyExist then allows later saves of it.
                            Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
                            if (lastProduct != null) {
                                if (product.mID != null) {
                                    for (int i = 0; i < product.mID.mPrograms.length; i++) {
                                        if (lastProduct.mID.mPrograms.length > i) {
                                            lastProduct.mID.mPrograms[i].setId(product.mID.mPrograms[i].getId());
                                        }
                                    }
                                }
                                else if (product.mRD != null) {
                                    for (int i = 0; i < product.mRD.mLines.length; i++) {
                                        if (lastProduct.mRD.mLines.length > i) {
                                            lastProduct.mRD.mLines[i].setId(product.mRD.mLines[i].getId());
                                        }
                                    }
                                }

                                DataManager.saveCurrent(lastProduct);
                                currentAlreadyExist = true;
                            } else {
                                // Without a current copy the stored product is compared instead,
                                // and is not saved as a current copy below unless one existed.
                                lastProduct = DataManager.loadProduct(product.mMD.getType(), product.mMD.getSN());
                            }

                            // Nothing stored locally: the product is skipped.
                            if (lastProduct == null) {
                                updateProducts(); // recursive
                                return;
                            }

                            long sentAt;
                            // Newest local updatedAt and sentAt: over the set watering programs,
                            // or over relay lines that have a server id.
                            long maxLocalUpdatedAt = 0;
                            long maxLocalSentAt = 0;
                            if (lastProduct.mID != null) {
                                // Only the first numberOfSettedWateringPrograms slots are
                                // compared.
                                for (int i = 0; i < lastProduct.mID.numberOfSettedWateringPrograms(); i++) {
                                    updatedAt = WFBLUtils.getDateMillis(lastProduct.mID.mPrograms[i].getUpdatedAt());
                                    if (updatedAt > maxLocalUpdatedAt) {
                                        maxLocalUpdatedAt = updatedAt;
                                    }
                                    sentAt = WFBLUtils.getDateMillis(lastProduct.mID.mPrograms[i].getSentAt());
                                    if (sentAt > maxLocalSentAt) {
                                        maxLocalSentAt = sentAt;
                                    }
                                }
                            }
                            else if (lastProduct.mRD != null) {
                                for (int i = 0; i < lastProduct.mRD.mLines.length; i++) {
                                    // Lines without an id have never been on the server and do not
                                    // count.
                                    if (!lastProduct.mRD.mLines[i].getId().isEmpty()) {
                                        updatedAt = WFBLUtils.getDateMillis(lastProduct.mRD.mLines[i].getUpdatedAt());
                                        if (updatedAt > maxLocalUpdatedAt) {
                                            maxLocalUpdatedAt = updatedAt;
                                        }
                                        sentAt = WFBLUtils.getDateMillis(lastProduct.mRD.mLines[i].getSentAt());
                                        if (sentAt > maxLocalSentAt) {
                                            maxLocalSentAt = sentAt;
                                        }
                                    }
                                }
                            }

                            // Example: server max sent 500, max updated 400, local max sent 300:
                            // the server data was sent and is newer, so each program is decoded
                            // into both the product and the local copy.
                            boolean hasBeenSent = (maxSentAt > maxUpdatedAt);
                            // Program i is copied into slot or line i, matching the order used for
                            // ids above.
                            if (hasBeenSent && (maxSentAt > maxLocalSentAt)) {
                                for (int i = 0; i < programs.size(); i++) {
                                    JSONObject params = programs.get(i).optJSONObject("programCharacteristics");
                                    if (params != null) {
                                        int programType = params.optInt("programType");
                                        // Type 0 is skipped; a product with programs accepts any
                                        // other type except PRG_ECL, and a relay product accepts
                                        // only PRG_ECL.
                                        if (programType != 0 && (!((product.mID != null) && (programType == CtesWFBL.PRG_ECL))) && !((product.mRD != null) && programType != CtesWFBL.PRG_ECL)) {
                                            switch (programType) {
                                                case CtesWFBL.PRG_IRRI: {
                                                    IrrigationProgram program = new IrrigationProgram();
                                                    program.jsonIJCDecode(programs.get(i));
                                                    // The same server data goes into the product and the
                                                    // local copy, so both match after the merge.
                                                    program.copyFieldsToProgram(product.mID.mPrograms[i]);
                                                    // We propagate the new data to the local IJC data
                                                    program.copyFieldsToProgram(lastProduct.mID.mPrograms[i]);
                                                    break;
                                                }
                                                case CtesWFBL.PRG_ECL: {
                                                    RelayLine line = new RelayLine();
                                                    line.jsonIJCDecode(programs.get(i));
                                                    line.copyFieldsTo(product.mRD.mLines[i]);
                                                    // We propagate the new data to the local IJC data
                                                    line.copyFieldsTo(lastProduct.mRD.mLines[i]);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                DataManager.saveProduct(product);
                                if (currentAlreadyExist) {
                                    DataManager.saveCurrent(lastProduct);
                                }
                            } else if (!hasBeenSent && (maxUpdatedAt > maxLocalUpdatedAt) ) {
                                // Not sent and newer than local, for example server updated 400
                                // against local 300: programs are decoded into the local copy
                                // only, which is saved when it then differs from the product.
                                boolean save = false;
                                for (int i=0; i < programs.size(); i++) {
                                    JSONObject params = programs.get(i).optJSONObject("programCharacteristics");
                                    if (params != null) {
                                        int programType = params.optInt("programType");
                                        if (programType != 0 && (!((lastProduct.mID != null) && (programType == CtesWFBL.PRG_ECL))) && !((lastProduct.mRD != null) && programType != CtesWFBL.PRG_ECL)) {
                                            switch (programType) {
                                                case CtesWFBL.PRG_IRRI: {
                                                    IrrigationProgram program = new IrrigationProgram();
                                                    program.jsonIJCDecode(programs.get(i));
                                                    program.copyFieldsToProgram(lastProduct.mID.mPrograms[i]);
                                                    // The whole program set is compared, not just slot
                                                    // i.
                                                    if (product.mID.isProgramDifferent(lastProduct.mID)) {
                                                        save = true;
                                                    }
                                                    break;
                                                }
                                                case CtesWFBL.PRG_ECL: {
                                                    RelayLine line = new RelayLine();
                                                    line.jsonIJCDecode(programs.get(i));
                                                    line.copyFieldsTo(lastProduct.mRD.mLines[i]);
                                                    if (product.mRD.isProgramDifferent(lastProduct.mRD)) {
                                                        save = true;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // We use the server program data only if it has changed compared to local data
                                    if (save) {
                                        DataManager.saveCurrent(lastProduct);
                                    }
                                }
                            } else if (maxUpdatedAt < maxLocalUpdatedAt) {
                                // We use the local program data
                                final long finalMaxLocalSentAt = maxLocalSentAt;
                                // Local programs newer, for example local updated 600 against
                                // server 400: they are pushed, and reported as sent when the local
                                // max sent is later than the local max updated.
                                final long finalMaxLocalUpdatedAt = maxLocalUpdatedAt;
                                final Product finalLastProduct = lastProduct;

                                // The Runnable runs after the push succeeds; the third argument is
                                // passed as null.
                                mActivity.updateIJCPrograms(lastProduct, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (finalMaxLocalSentAt > finalMaxLocalUpdatedAt) {
                                            mActivity.IJCReportProgramsDatasSent(finalLastProduct);
                                        }
                                    }
                                }, null);
                            }

                            // A local copy that counts as sent is deleted, otherwise saved only if
                            // a current copy already existed.
                            if (lastProduct.dataHasBeenSent()) {
                                DataManager.dropCurrent(lastProduct.mMD.getSN());
                            } else if (currentAlreadyExist) {
                                DataManager.saveCurrent(lastProduct);
                            }
                            // Program creation starts from slot 0; that chain ends in
                            // updateProducts.
                            initProgramForProduct(product, 0);
                        } else {
                            updateProducts(); // recursive
                        }
                    }
                    else {
                        updateProducts(); // recursive
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateProducts(); // recursive
            }
        });

        HashMap<String,String> headers = new HashMap<>();
        headers.put("Authorization", mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        // The module is named by its IJC id.
        JSONObject body = new JSONObject();
        try {
            body.put("id", product.mMD.getIdIJC());
        } catch (JSONException e) {

        }
        request.addParams(body);

        mActivity.mApp.addToRequestQueue(request);
    }

    /**
     * Creates, one slot at a time from slot i, each program or relay line that has no server id,
     * then continues the queue. Each reply stores the new id on the product and the current copy
     * and moves to i + 1; any error reply or failure ends this product and moves to the next
     * queued one.
     */
    private void initProgramForProduct(final Product product, final int i) { // recursive
        // Reloaded on every call so each slot sees ids saved by earlier slots.
        final Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());

        // Products with programs use the watering program slots; relay products use lines; any
        // other product goes to the next queued one.
        if (product.mID != null) {
            if (product.mID.mPrograms.length > i) {
                final IrrigationProgram program = product.mID.mPrograms[i];
                // A slot that is null or already has an id is skipped.
                if (program != null && program.getId().isEmpty()) {
                    // A watering program without a name is not created, and the remaining slots of
                    // this product are not checked either.
                    if (!program.getName().isEmpty()) {
                        WebRequest request = WebConstants.createWebRequest(mActivity, 12, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response.opt("err") != null) {
                                    try {
                                        Log.e("CreateProgramError", response.optJSONObject("err").toString(4));
                                    } catch (JSONException e) {
                                    }
                                    updateProducts(); // recursive
                                } else {
                                    Log.e("CreateProgramSuccess", product.mGD.getName() + "  " + String.valueOf(i));
                                    // An empty string is stored when the reply has no id.
                                    program.setId(response.optString("id", ""));
                                    DataManager.saveProduct(product);

                                    // Assumes the current copy has at least as many slots as the
                                    // product.
                                    if (lastProduct != null && lastProduct.mID != null) {
                                        lastProduct.mID.mPrograms[i].setId(response.optString("id", ""));
                                        DataManager.saveCurrent(lastProduct);
                                    }
                                    // Next slot; past the last one the queue continues.
                                    initProgramForProduct(product, i + 1); // recursive
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                updateProducts(); // recursive
                            }
                        });

                        HashMap<String,String> headers = new HashMap<>();
                        headers.put("Authorization", mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                        request.addHeaders(headers);

                        JSONObject body = new JSONObject();
                        try {
                            JSONObject programJson;
                            // The current copy's data is preferred so unsent edits reach the
                            // server.
                            if (lastProduct != null) {
                                programJson = lastProduct.mID.mPrograms[i].jsonIJCEncode();
                            } else {
                                programJson = product.mID.mPrograms[i].jsonIJCEncode();
                            }
                            // The server assigns the id; the module field links the program to
                            // this module.
                            programJson.remove("id");
                            programJson.put("module", product.mMD.getIdIJC());
                            body.put("program", programJson);
                        } catch (JSONException e) {
                        }
                        request.addParams(body);
                        try {
                            Log.e("createProgram", body.toString(4));
                        } catch (JSONException e) {
                        }

                        mActivity.mApp.addToRequestQueue(request);
                    } else {
                        // Unnamed program: skip to the next queued product.
                        updateProducts(); // recursive
                    }
                } else {
                    // Synchronous step to the next slot; depth is bounded by the slot count.
                    initProgramForProduct(product, i + 1); // recursive
                }
            } else {
                // All slots done: next queued product.
                updateProducts(); // recursive
            }
        }
        else if (product.mRD != null) {
            // Relay lines are created whatever their name.
            if (product.mRD.mLines.length > i) {
                final RelayLine line = product.mRD.mLines[i];
                if (line != null && line.getId().isEmpty()) {
                    WebRequest request = WebConstants.createWebRequest(mActivity, 12, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.opt("err") != null) {
                                try {
                                    Log.e("CreateProgramError", response.optJSONObject("err").toString(4));
                                } catch (JSONException e) {
                                }
                                updateProducts(); // recursive
                            } else {
                                Log.e("CreateProgramSuccess", product.mGD.getName() + "  " + String.valueOf(i));
                                line.setId(response.optString("id", ""));
                                DataManager.saveProduct(product);

                                if (lastProduct != null && lastProduct.mRD != null) {
                                    lastProduct.mRD.mLines[i].setId(response.optString("id", ""));
                                    DataManager.saveCurrent(lastProduct);
                                }
                                initProgramForProduct(product, i + 1); // recursive
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            updateProducts(); // recursive
                        }
                    });

                    HashMap<String,String> headers = new HashMap<>();
                    headers.put("Authorization", mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                    request.addHeaders(headers);

                    JSONObject body = new JSONObject();
                    try {
                        JSONObject program = new JSONObject();
                        // A relay line encodes into the object it is given rather than returning
                        // one.
                        if (lastProduct != null) {
                            lastProduct.mRD.mLines[i].jsonIJCEncode(program);
                        } else {
                            product.mRD.mLines[i].jsonIJCEncode(program);
                        }
                        program.remove("id");
                        program.put("module", product.mMD.getIdIJC());
                        body.put("program", program);
                    } catch (JSONException e) {
                    }
                    request.addParams(body);
                    try {
                        Log.e("createProgram", body.toString(4));
                    } catch (JSONException e) {
                    }
                    mActivity.mApp.addToRequestQueue(request);
                } else {
                    initProgramForProduct(product, i + 1); // recursive
                }
            } else {
                // All lines done: next queued product.
                updateProducts(); // recursive
            }
        }
        else {
            // Neither programs nor lines: next queued product.
            updateProducts(); // recursive
        }
    }

    /**
     * Tells the user a product is blacklisted. OK clears its web server settings, sets a fixed
     * group id, saves it, and writes the new settings to the device over the local network; the
     * walk resumes from that reply, or at once when nothing was sent.
     */
    protected void showBlackListedPopup (final Product product) {
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        // Not cancelable, because the walk waits for the OK button; dismissing it any other way
        // would leave the walk stalled.
        adb.setCancelable(false);
        adb.setTitle(product.mGD.getName());
        adb.setMessage(R.string.deviceBlacklistedText);

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Web server use is turned off for the product, and its URL and site are emptied.
                product.mGD.setWebSrv(0);
                product.mGD.setWebURL("");
                product.mGD.setWebSite("");
                product.mGD.setWebGID("00000000000000000000000000000000");
                DataManager.saveProduct(product);

                // False means the device is not reachable on the local network and nothing was
                // sent, so no reply will advance the walk.
                if(!ecritParametresInternet(product)) {
                    mIndexProductArray++;
                    mComHTTPHandler.post(mCheckWFRunnable);
                }
            }
        });
        AlertDialog alar_Dialog = adb.show();
        Button pbutton = alar_Dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    }

    /**
     * Only inflates the layout and binds the views; listeners and the adapter are set in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.products_fragment, container, false);

        mHomeListView = (NonScrollableExpandableListView) view.findViewById(R.id.homelist);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.pullToRefreshContainer);
        holder = (LinearLayout) view.findViewById(R.id.holder);
        holderButton = (Button) view.findViewById(R.id.holder_button);
        holderPicto = (ImageView)view.findViewById(R.id.holder_imageView);
        holderTextView = (TextView) view.findViewById(R.id.holder_textView);
        noConnectionView = (TextView) view.findViewById(R.id.noConnectionLayout);
        return view;
    }

    /**
     * productSelected is set by handleGridLongClick before the menu opens.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The product name is the menu title.
        menu.setHeaderTitle(productSelected.mGD.getName());
        menu.add(0, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
        menu.add(0, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
    }

    /**
     * Remove deletes the selected product, also on the server; cancel only closes the menu. Other
     * ids are passed to onOptionsItemSelected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case CONTEXT_MENU_REMOVE_ITEM: {
                ret = true;
                removeProduct(productSelected, true);
                break;
            }
            case CONTEXT_MENU_CANCEL: {
                ret = true;
                break;
            }
        }
        // Ids not handled here fall to the base implementation.
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Deletes a product, and for base units its children, from the list and local storage. With
     * fromSrv true, a token and at least one IJC id, the parent is first deleted on the server and
     * the local delete happens only on success. Every path stops scans first and ends by reloading
     * the list and restarting the refresh.
     */
    public void removeProduct(Product product, boolean fromSrv) {
        stoppeAllScans();
        // An index of -1, for a product not in the list, makes the child search below cover the
        // whole list.
        int index = mApp.mProductArray.indexOf(product);
        ArrayList<Product> toSuppress = new ArrayList<>();
        toSuppress.add(product);
        // Cascade delete
        if (product.getClass().equals(WFMB_EU.class) || product.getClass().equals(WFMB_US.class)) {
            // Children are searched from the end of the list down to just after the parent;
            // serials are compared ignoring case.
            for (int i=mApp.mProductArray.size() - 1; i > index; i--) {
                Product child = mApp.mProductArray.get(i);
                // Each matching child is added to the list of products to delete.
                if (child.mGD.getParentSN().equalsIgnoreCase(product.mMD.getSN())) {
                    toSuppress.add(child);
                }
            }
        }

        // Collects the IJC ids of the parent and children; products without one have never been on
        // the server.
        ArrayList<String> idsToSuppress = new ArrayList<>();
        for (Product p : toSuppress) {
            if (!p.mMD.getIdIJC().isEmpty()) {
                idsToSuppress.add(p.mMD.getIdIJC());
            }
        }
        // Local-only delete: nothing to delete on the server, or the caller asked for local
        // deletion.
        if (idsToSuppress.isEmpty() || !fromSrv) {
            // no modules to delete in IJC
            mApp.mProductArray.removeAll(toSuppress);
            // Each deleted product also loses its current copy, its DFU file and DFU data.
            for (Product product1 : toSuppress) {
                // The address key is serial plus present SSID, the same form listRefresh reads, so
                // only the address saved for the present network is dropped.
                String snssid = product1.mMD.getSN() + mApp.getPresentSsid();
                DataManager.snSsidIpDropKey(snssid);
                DataManager.dropProduct(product1);
                DataManager.dropCurrent(product1.mMD.getSN());
                DataManager.dropDfuFile(product1.mMD.getType(), product1.mMD.getAddress());
                DataManager.dropDfuProduct(product1);
            }
            // Reloading keeps online state, so remaining products do not flash offline before the
            // refresh.
            listRefresh(true);
            verifieProduitsInternet();
        } else {
            // delete modules from IJC
            final String savedToken = mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "");
            // No token: deleted locally as in the local-only path.
            if (savedToken.isEmpty()) {
                mApp.mProductArray.removeAll(toSuppress);
                for (Product product1 : toSuppress) {
                    String snssid = product1.mMD.getSN() + mApp.getPresentSsid();
                    DataManager.snSsidIpDropKey(snssid);
                    DataManager.dropProduct(product1);
                    DataManager.dropCurrent(product1.mMD.getSN());
                    DataManager.dropDfuFile(product1.mMD.getType(), product1.mMD.getAddress());
                    DataManager.dropDfuProduct(product1);
                }
                listRefresh(true);
                verifieProduitsInternet();
            } else {
                // A progress popup stays up until a reply arrives; the reply handlers show an
                // error popup or hide it.
                mApp.mInfoManager.showProgress(mActivity);
                WebRequest request = WebConstants.createWebRequest(mActivity, 18, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Server error: nothing is deleted locally, an error popup is shown, and
                        // the list is reloaded and refreshed.
                        if (response.opt("err") != null) {
                            try {
                                Log.e("removeModuleError", response.optJSONObject("err").toString(4));
                            } catch (JSONException e) {
                            }
                            // The error popup is shown in place of the progress popup.
                            mApp.mInfoManager.showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
                            listRefresh(true);
                            verifieProduitsInternet();
                        } else {
                            try {
                                Log.e("removeModuleSuccess", response.toString(4));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Server success: the same local deletion as the other paths.
                            mApp.mProductArray.removeAll(toSuppress);
                            for (Product product1 : toSuppress) {
                                String snssid = product1.mMD.getSN() + mApp.getPresentSsid();
                                DataManager.snSsidIpDropKey(snssid);
                                DataManager.dropProduct(product1);
                                DataManager.dropCurrent(product1.mMD.getSN());
                                DataManager.dropDfuFile(product1.mMD.getType(), product1.mMD.getAddress());
                                DataManager.dropDfuProduct(product1);
                            }
                            listRefresh(true);
                            mApp.mInfoManager.hide();
                            verifieProduitsInternet();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("removeModuleError", "error");
                        mApp.mInfoManager.showPopupCross(mActivity, getString(R.string.errorInternetNotAvailable));
                        // Request failure: same as a server error; local data is kept.
                        listRefresh(true);
                        verifieProduitsInternet();
                    }
                });

                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization", mActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                request.addHeaders(headers);

                JSONObject body = new JSONObject();
                try {
                    // Only the removed product's own IJC id is sent; its children are deleted
                    // locally after success.
                    body.put("module", product.mMD.getIdIJC());
                    // A user object without an id throws here, and the body is sent without the
                    // user field.
                    body.put("user", user.getString("id"));
                } catch (JSONException e) {
                }
                request.addParams(body);
                mActivity.mApp.addToRequestQueue(request);
            }
        }
    }

    /**
     * Ignored while paused, so a pull gesture after onPause starts nothing; the menu item argument
     * is not used.
     */
    public void onClickRefresh(MenuItem item) {
        if (mInForeground) {
            relanceRefreshListe();
        }
    }

    /**
     * Reloads the site list, adds sites found on products, and saves it when the count changed. It
     * shows the site popup once, and runs a one-time removal of certain products, guarded by a
     * preference.
     */
    protected void gereFichierSite() {
        // Site list
        mApp.mSites.mList = DataManager.getAllSites().mList;
        // The count from the file is compared after updateSitesFromProducts to see whether
        // products added sites.
        int nbSitesFromFile = mApp.mSites.mList.size();

        // Le fichier Site peut avoir pris un retard de mise a jour, on le verifie
        DataManager.updateSitesFromProducts(mApp.mSites);

        // Saved only when the count changed.
        if (nbSitesFromFile != mApp.mSites.mList.size()) {
            DataManager.saveAllSites(mApp.mSites);
        }

        // The popup shows only when the file already had sites and it was never shown; the
        // preference is set either way, so it never shows once set.
        if (nbSitesFromFile != 0 && !mApp.getSitePopupPreference()) {
            mApp.setSitePopupPreference(true);
            showSitePopup();
        }
        else {
            // Set true here too, so a list with no sites yet never gets the popup later.
            mApp.setSitePopupPreference(true);
        }

        ArrayList<Product> productsToRemove = new ArrayList<>();
        // One-time fix: IJC-compatible products with no IJC id and this exact group id are removed
        // locally. The preference is set after the loop, so the removal runs once.
        if (!mApp.getSiteFixPreference()) {
            for (Product p : mApp.mProductArray) {
                // Removal happens in a second loop, over a separate list, because removeProduct
                // changes mApp.mProductArray.
                if (p.isIJCCompatible() && p.mMD.getIdIJC().isEmpty() && p.mGD.getWebGID().equals("00000000000000000000000000000001")) {
                    productsToRemove.add(p);
                }
            }
            for (Product p : productsToRemove) {
                removeProduct(p, false);
            }
            // Later calls skip the fix.
            mApp.setSiteFixPreference(true);
        }
    }

    /**
     * Informs that an account is needed for internet access; OK only closes it.
     */
    private void showSitePopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.accesinternet));
        builder.setMessage(getString(R.string.accountNecessary) + " " + getString(R.string.accoundNecessaryDetail));
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.show();
        Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
    }

    /**
     * Reloads mApp.mProductArray from storage in stored order. With keepLastState, each product
     * keeps the connection state of the object it replaces; otherwise all start offline. It then
     * updates sites, the default group id, protocol links and saved per-network addresses, and
     * redraws.
     */
    protected void listRefresh (boolean keepLastState) {

        // The clone keeps the old objects, whose connection state is lost when the list is
        // refilled.
        ArrayList<Product> clone = (ArrayList<Product>) mApp.mProductArray.clone();
        mApp.mProductArray.clear();

        // The list is refilled in place because the adapter holds this same list.
        ArrayList<Product> newProducts = DataManager.getAllProductsInOrder();
        for (Product product : newProducts) {
            mApp.mProductArray.add(product);
        }

        // Each new product takes the connection state of the old one with the same serial and
        // type.
        if (keepLastState) {
            for (Product p : clone) {
                for (Product product : mApp.mProductArray) {
                    if (product.mMD.getSN().equals(p.mMD.getSN()) && product.mMD.getType() == p.mMD.getType()) {
                        // A copied child is online when its base unit parent, found by serial, is
                        // online.
                        p.mCD.copyFieldsTo(product.mCD);
                        if (product.mMD.getType() == CtesWFBL.MTYPE_WFIP_EU || product.mMD.getType() == CtesWFBL.MTYPE_WFIP_US) {
                            // We have to deal with internet case here we check that the father is online
                            for (Product parent : mApp.mProductArray) {
                                if ((parent.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU || parent.mMD.getType() == CtesWFBL.MTYPE_WFMB_US) && parent.mMD.getSN().equals(product.mGD.getParentSN()) && parent.mCD.isOnline()) {
                                    product.mCD.setOnline();
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // All products start offline; the refresh marks the ones it reaches.
            for (Product product : mApp.mProductArray) {
                product.mCD.setOffLine();
            }
        }

        // Run after each reload so the site list follows the products.
        gereFichierSite();

        // With sites and no group preference, the first site's group id becomes the preference.
        if(mApp.mSites.mList.size() != 0 && mApp.GetPreferenceGID().isEmpty()) {
            mApp.SetPreferenceGID(mApp.mSites.mList.get(0).getGID());
        }

        // Non-Bluetooth products get the HTTP link from version 4, the XML link below, and are
        // marked as queried.
        for (Product trt : mApp.mProductArray) {
            if (trt != null && !Product.isBluetooth(trt.mMD.getType())) {
                if (trt.mMD.getMajorVSoft() >= 4) {
                    trt.SetHTTPLink(mApp.mHTTPLink);
                } else {
                    trt.SetXMLLink(mApp.mXMLLink);
                }
                trt.mCD.setIsQueried(true);
            }
        }

        // Addresses saved for the present SSID replace the loaded ones; key example: serial "S1"
        // on SSID "Home" gives "S1Home".
        Bundle snSsidIpBundle = DataManager.snSsidIpLoad(mApp.getPresentSsid());
        for (Product p : mApp.mProductArray) {
            String snSsidKey = String.format("%s%s", p.mMD.getSN(), mApp.getPresentSsid());
            if (snSsidIpBundle.containsKey(snSsidKey)) {
                p.mCD.setAddress(snSsidIpBundle.getString(snSsidKey));
            }
        }

        // The list is redrawn once after all changes.
        mHomeGridAdapter.notifyDataSetChanged();
    }

    /**
     * Looks up the product's position, which must be in the list; mPosition keeps the last clicked
     * position.
     */
    public void handleGridClick(Product p) {
        mPosition = mApp.mProductArray.indexOf(p);
        handleListClick(mPosition);
    }

    /**
     * Opens the remove menu for the long-pressed product; children have no menu, since they are
     * removed with their parent.
     */
    public void handleGridLongClick(Product p, View v) {
        if (v != null) {
            productSelected = p;
            if (productSelected.mMD.getType() != CtesWFBL.MTYPE_WFIP_EU && productSelected.mMD.getType() != CtesWFBL.MTYPE_WFIP_US) {
                // The view is registered only while the menu opens, so a normal long click on it
                // does not open the menu again.
                registerForContextMenu(v);
                mActivity.openContextMenu(v);
                unregisterForContextMenu(v);
            }
        }
    }

    /**
     * Opens the screen for a clicked product. The app's selected, current and editable copies are
     * set first, BLE scanning stops and the list is disabled until onResume enables it again.
     */
    private void handleListClick(int position) {
        Product product = mApp.mProductArray.get(position);

        if (product != null) {
            // The clicked list object becomes the selected product.
            mApp.setOrgProduct(product);
            if(mApp.getOrgProduct()!=null) {
                // The current copy, when it exists, is the last edited state.
                mApp.setLastProduct(DataManager.loadCurrentProduct(mApp.getOrgProduct().mMD.getSN()));
                if (mApp.getLastProduct() != null) {
                    // The editable copy is the current copy when present, otherwise the stored
                    // product.
                    mApp.setCpyProduct(DataManager.loadCurrentProduct(mApp.getOrgProduct().mMD.getSN()));
                } else {
                    mApp.setCpyProduct(DataManager.loadProduct(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getSN()));
                }
                // Scanning stops because the product screen works with the device itself.
                cancelBleScanner();
                mHomeListView.setEnabled(false);
                int activityCode = 0;
                Intent intent = null;
                // Packages containing this fragment always open the demo screen, whatever the
                // product.
                if (mApp.getPackageName().contains("welmevio.tryme")) {
                    intent = new Intent(mActivity, TryMeActivity.class);
                    startActivity(intent);
                    mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    // A Bluetooth product with no address has never been linked; the help screen
                    // can link it, and its result returns with request code 4846.
                    if (Product.isBluetooth(product.mMD.getType()) && product.mMD.getAddress().isEmpty()) {
                        if (mApp.mBleFeature) {
                            // Opening the help screen turns BLE use on in the user's preferences.
                            mApp.setBleAllowedPreference(true);
                            intent = new Intent(mActivity, HelpBlActivity.class);
                            intent.putExtra("fr.welmevio.solemwf.type", product.mMD.getType());
                            intent.putExtra("fr.welmevio.solemwf.recovery", product.mMD.getSN());
                            intent.putExtra("fr.welmevio.solemwf.id", product.mMD.getIdIJC());
                            intent.putExtra("fr.welmevio.solemwf.defaultName", product.getDefaultName(mApp.getPackageName()));
                            startActivityForResult(intent, 4846);
                            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        } else {
                            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                            adb.setMessage(R.string.pascompatible);

                            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                            AlertDialog alar_Dialog = adb.show();
                            alar_Dialog.setCancelable(false);
                            Button pbutton = alar_Dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            pbutton.setTextColor(ContextCompat.getColor(mActivity, R.color.welmevio_green));
                        }
                    } else {
                        // The screen follows the product type; for WFOL, base units and generic
                        // modules the HTTP screen is used from major version 4 and the TCP one
                        // below.
                        if (product.mMD.getType() == CtesWFBL.MTYPE_BLAG) {
                            intent = new Intent(mActivity, AgricoleBleActivity.class);
                            activityCode = 4344;
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_BLOL) {
                            intent = new Intent(mActivity, LightBleActivity.class);
                            activityCode = 4841;
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
                            if (product.mMD.getMajorVSoft() >= 4) {
                                product.SetHTTPLink(mApp.mHTTPLink);
                                intent = new Intent(mActivity, LightHTTPActivity.class);
                            } else {
                                intent = new Intent(mActivity, LightTcpActivity.class);
                            }
                            activityCode = 4841;
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_WFMB_EU || product.mMD.getType() == CtesWFBL.MTYPE_WFMB_US) {
                            if (product.mMD.getMajorVSoft() >= 4) {
                                product.SetHTTPLink(mApp.mHTTPLink);
                                intent = new Intent(mActivity, BorneHTTPActivity.class);
                            } else {
                                intent = new Intent(mActivity, BorneTcpActivity.class);
                            }
                            activityCode = 4241;
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_BLNR) {
                            // BLNR products open a different screen when in misting mode.
                            BLNR blnr = (BLNR) product;
                            if (blnr.mMiD.isMisting()) {
                                intent = new Intent(mActivity, MistingNrActivity.class);
                                activityCode = 4953;
                            } else {
                                intent = new Intent(mActivity, ModuleBleActivity.class);
                                activityCode = 4342;
                            }
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_BLIP) {
                            intent = new Intent(mActivity, ModuleBleActivity.class);
                            activityCode = 4342;
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_BLIS) {
                            intent = new Intent(mActivity, ModuleBleActivity.class);
                            activityCode = 4342;
                        } else if (product.mMD.getType() == CtesWFBL.MTYPE_WFIP_EU || product.mMD.getType() == CtesWFBL.MTYPE_WFIP_US) {
                            // A child's protocol follows its parent's version, because it is
                            // reached through the parent.
                            if (product.mGD.getParentMajorVSoft() >= 4) {
                                product.SetHTTPLink(mApp.mHTTPLink);
                                intent = new Intent(mActivity, ModuleHttpActivity.class);
                            } else {
                                intent = new Intent(mActivity, ModuleTcpActivity.class);
                            }
                            activityCode = 4342;
                        } else {
                            // Any other type is opened as a generic module.
                            if (product.mMD.getMajorVSoft() >= 4) {
                                product.SetHTTPLink(mApp.mHTTPLink);
                                intent = new Intent(mActivity, ModuleHttpActivity.class);
                            } else {
                                intent = new Intent(mActivity, ModuleTcpActivity.class);
                            }
                            activityCode = 4342;
                        }

                        // Tells onResume to keep online state when the product screen closes.
                        mApp.mbFromHandleClick = true;
                        startActivityForResult(intent, activityCode);
                        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                }
            }
        }
    }

    /**
     * Shows the empty-list holder with its add button and message; hiding leaves the button's own
     * visibility as it was.
     */
    public void showHolderView(boolean show) {
        if (show) {
            holder.setVisibility(View.VISIBLE);
            holderButton.setVisibility(View.VISIBLE);
            holderTextView.setText(R.string.aucunmoduleassocie);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to connectivity changes after the first one following registration: on the first
     * pager page scans stop, every non-Bluetooth product goes offline, and the refresh restarts.
     * Bluetooth state broadcasts are also delivered here but change nothing.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Only connectivity changes are handled.
            if (action != null && intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                boolean stateHasBeenChanged = false;
                // The first broadcast after registration is skipped; onResume has already started
                // a refresh.
                if (firstNetworkchange) {
                    firstNetworkchange = false;
                } else {
                    // Scans stop only when the product list page is showing, matching the restart
                    // below.
                    if (mActivity.mViewPager.getCurrentItem() == 0) {
                        stoppeAllScans();
                    }

                    // Non-Bluetooth products go offline on every page, since their network route
                    // may have changed.
                    for (Product p : mApp.mProductArray) {
                        if (!Product.isBluetooth(p.mMD.getType())) {
                            p.mCD.setOffLine();
                            stateHasBeenChanged = true;
                        }
                    }

                    if (stateHasBeenChanged) {
                        mHomeGridAdapter.notifyDataSetChanged();
                    }

                    // The refresh restarts only on the product list page; other pages get fresh
                    // state at the next resume.
                    if (mActivity.mViewPager.getCurrentItem() == 0) {
                        verifieProduitsInternet();
                    }
                }
            }
        }
    }
}
