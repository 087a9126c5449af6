/*
 * Runs a help screen for adding a device of one requested type, showing five fixed help rows
 * followed by devices found on the local network, plus a list of demo products. onResume clears
 * the found list and starts an mDNS discovery through the application's HTTP link and, unless the
 * package name contains a given fragment, an XML discovery through its XML link; onPause stops
 * both. Results arrive on two Handlers that filter each device by type and store it as a Bundle
 * keyed by MAC address, each insertion guarded by a one-permit semaphore. Choosing a found row
 * either opens the install screen or builds a product, identifies it when its software major
 * version is 4 or more, then saves it and finishes with RESULT_OK.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.DemoListAdapter;
import fr.welmevio.solemwf.adapters.HelpWFAdapter;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.SuiviErreurs;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.XML_BaseLink;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * Activité d'aide sur l'ajout d'un WF. Cette classe va proposer :
 * - Le scan mDNS
 * - Le scan LAN
 * - Une liste d'aide
 * - Une activité démo
 */
public class HelpWFActivity extends BaseActivity {

	static final int HELP_WF_ACTIVITY = 3841;
	/**
	 * Index into mBundleArray of the chosen device, that is, the list position minus the five help
	 * rows.
	 */
	private int mCurrentPosition;

	private TextView mEnteteTextView;
	private NonScrollableListView mHelpListView;
	private HelpWFAdapter mHelpAdapter;
	/**
	 * One Bundle per found device, unique by its MAC address key, shared with mHelpAdapter, which
	 * displays these entries after the help rows.
	 */
	private ArrayList<Bundle> mBundleArray;
	private String mProductName;

	/**
	 * Fair semaphore with a single permit, taken around each ajouteDansListeAffichage call made
	 * from the scan handlers.
	 */
	private Semaphore mHandlerLock;
	private HTTP_BaseLink mForLANScanHTTP;
	private XML_BaseLink mForLANScanXML;

	/**
	 * Device type requested by the caller; it drives the filtering of found devices, the demo
	 * target screen and whether scanning runs at all.
	 */
	private int mWfType;

	private Handler mHandlerForForceScanXML;
	private Runnable mRunnableForForceScanXML;
	/**
	 * While true, the XML scan only targets the install address; the first pass that ends with
	 * nothing found clears it and schedules one full scan.
	 */
	private boolean mForceScanOnlyInstallIPXML;
	private NonScrollableListView mDemoListView;
	private DemoListAdapter mDemoListAdapter;

	public String TAG = HelpWFActivity.class.getSimpleName();
	private String mMAdresse;

	/**
	 * Product built from the chosen Bundle, kept across the asynchronous identification so that
	 * traiteAjoutOK can save it.
	 */
	private Product mProduitTraite;

	public HelpWFActivity() {
		super();
		mHandlerLock = new Semaphore(1, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.guide);

		// getExtras() must not be null here; if the key is absent getInt gives 0, which matches
		// none of the type cases below.
		mWfType = getIntent().getExtras().getInt("fr.welmevio.solemwf.type");
		mApp = (App) this.getApplication();

		// Configure la liste d'aide
		mHelpListView = (NonScrollableListView) findViewById(R.id.helpListView);
		// Starts empty and is filled only by updateBundleArray.
		mBundleArray = new ArrayList<Bundle>(2);
		mHelpAdapter = new HelpWFAdapter(this, R.layout.help_listitem, mBundleArray);
		mHelpAdapter.setWfType(mWfType);
		mHelpListView.setAdapter(mHelpAdapter);
		mHelpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleListClick(position);
			}
		});
		// Initialise le balayage des XML
		mForceScanOnlyInstallIPXML = true;
		// Handler and runnable used to restart the XML scan 500 ms later, this time as a full
		// scan, after an install-only pass found nothing or failed.
		mHandlerForForceScanXML = new Handler();
		mRunnableForForceScanXML = new Runnable() {
			@Override
			public void run() {
				// After a pause, onResume starts the scans again.
				if (isResumed) startCheckXMLInRunnable();
			}
		};

		// Configure la liste d'affichage des produits démo
		mDemoListView = (NonScrollableListView) findViewById(R.id.demoListView);
		mDemoListAdapter = new DemoListAdapter(mThisActivity, R.layout.half_centered_custom_listitem);
		mDemoListView.setAdapter(mDemoListAdapter);
		mDemoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// WFIP types open the same screen as WFIS; any type not listed leaves the intent
				// null, so the click does nothing.
				Intent connect = null;
				switch (mWfType) {
					case CtesWFBL.MTYPE_WFMB_EU:
					case CtesWFBL.MTYPE_WFMB_US:
						connect = new Intent(mThisActivity, BorneHTTPActivity.class);
						break;
					case CtesWFBL.MTYPE_WFIS:
						connect = new Intent(mThisActivity, ModuleHttpActivity.class);
						break;
					case CtesWFBL.MTYPE_WFOL:
						connect = new Intent(mThisActivity, LightHTTPActivity.class);
						break;
					case CtesWFBL.MTYPE_WFIP_EU:
					case CtesWFBL.MTYPE_WFIP_US:
						connect = new Intent(mThisActivity, ModuleHttpActivity.class);
						break;
					default:
						break;
				}
				if (connect != null) {
					// Two separately created demo products are set as the original and the copy,
					// then this activity finishes so that Back does not return here.
					mApp.setOrgProduct(DataManager.createDemoProductWithManufacturerType(mWfType, mThisActivity.getPackageName()));
					mApp.setCpyProduct(DataManager.createDemoProductWithManufacturerType(mWfType, mThisActivity.getPackageName()));
					startActivity(connect);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					finish();
				}
			}
		});
		// Both MB types hide the demo list.
		switch (mWfType) {
			case CtesWFBL.MTYPE_WFMB_EU:
			case CtesWFBL.MTYPE_WFMB_US:
				mDemoListView.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume so devices found before a pause are dropped and the search
		// spinner shows again while the scans run.
		mBundleArray.clear();
		mHelpAdapter.setShowSearch(true);
		mHelpAdapter.notifyDataSetChanged();
		startLANCheck();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scans run only while the activity is in the foreground.
		stoppeAllScans();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

	}

	/**
	 * The pending runnable is removed first so a full XML scan cannot start after the stop. The
	 * XML reference is set to null so TcpScanHandler skips its own stop call, and any exception is
	 * swallowed.
	 */
	private void stoppeAllScans() {
		try {
			// Annule le balayage XML programmé
			mHandlerForForceScanXML.removeCallbacks(mRunnableForForceScanXML);


			// Arrête les recherches HTTP et XML si elles existent
			mForLANScanHTTP = mApp.mHTTPLink;
			mForLANScanXML = mApp.mXMLLink;
			if (mForLANScanHTTP != null) {
				mForLANScanHTTP.stoppeDecouverteLAN();
			}
			if (mForLANScanXML != null) {
				mForLANScanXML.stoppeDecouverteLAN();
				mForLANScanXML = null;
			}
			// Termine le spinner de balayage
			mHelpAdapter.setShowSearch(false);
			mHelpAdapter.notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}

	/**
	 * La manière de gérer les clics suivant la position.
	 * Les 5 premières lignes sont l'aide, les suivantes les WF trouvés.
	 */
	private void handleListClick(int position) {
		// Positions 0 to 4 are help rows and are not handled here; for example, position 7 selects
		// mBundleArray entry 2.
		if (position >= 5) {
			// Scans are stopped before acting on the choice, so no further results are added while
			// it is processed.
			stoppeAllScans();
			mCurrentPosition = position - 5;
			Bundle wfBundle = mBundleArray.get(mCurrentPosition);
			String mSN = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.msn");
			int type = wfBundle.getInt("fr.welmevio.wfblbases.cteswfbl.type");
			int nbOut = wfBundle.getInt("fr.welmevio.wfblbases.cteswfbl.nbout");
			String vSoft = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.vsoft");
			String iHardStr = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.ihard");
			// Defaults to 'A' when the hardware string is empty; only its first character is kept.
			char cIHard = 'A';
			if (iHardStr.length() > 0) {
				cIHard = iHardStr.charAt(0);
			}
			mProductName = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.name");
			String adresseIP = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.adresseip");
			String mIDStr = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.mid");
			mMAdresse = wfBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
			boolean isInInstall = wfBundle.getBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall");

			// A device in install mode goes to InstallActivity, and this activity stays open
			// underneath.
			if (isInInstall) {
				Intent installIntent = new Intent(this, InstallActivity.class);
				installIntent.putExtra("fr.welmevio.solemwf.type", type);
				installIntent.putExtra("fr.welmevio.solemwf.nbout", nbOut);
				installIntent.putExtra("fr.welmevio.solemwf.mid", mIDStr);
				installIntent.putExtra("fr.welmevio.solemwf.vsoft", vSoft);
				startActivity(installIntent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			} else {
				// Création du produit suivant son type
				if (type == CtesWFBL.MTYPE_WFIS) {
					mProduitTraite = new WFIS();
				} else if (type == CtesWFBL.MTYPE_WFOL) {
					mProduitTraite = new WFOL();
				} else if (type == CtesWFBL.MTYPE_WFMB_EU) {
					mProduitTraite = new WFMB_EU();
				} else {
					// Every other type, WFMB_US included, is built as a WFMB_US.
					mProduitTraite = new WFMB_US();
				}
				mProduitTraite.mMD.setNbOut(nbOut);
				mProduitTraite.mMD.setVSoft(vSoft);
				mProduitTraite.mMD.setIHard(cIHard);
				mProduitTraite.mMD.setAddress(mMAdresse);
				mProduitTraite.mMD.setSN(mSN);
				mProduitTraite.mMD.setIDWeb(mIDStr);
				// The product is reached over the local network at the found IP, not through the
				// web server.
				mProduitTraite.mCD.setByNet(true);
				mProduitTraite.mCD.setByWebSrv(false);
				mProduitTraite.mCD.setAddress(adresseIP);
				// A partir de la version logicielle 4, le produit doit être identifié
				if (mProduitTraite.mMD.getMajorVSoft() >= 4) {
					// Identification is asynchronous: its result reaches mHttpHandler, which calls
					// TraiteFinIdentification. The list is disabled and a progress display shown
					// meanwhile, so a second choice cannot be made.
					mProduitTraite.SetHTTPLink(mApp.mHTTPLink);
					mProduitTraite.Identifie(mHttpHandler, false, "", "");
					mHelpListView.setEnabled(false);
					mApp.mInfoManager.showProgress(this);
				} else {
					// On ajoute directement
					mProduitTraite.mGD.setName(mProductName);
					// Below major version 4 the scanned name is used as is and the product is
					// saved at once.
					traiteAjoutOK();
				}
			}
		}
	}

	/** Enregistre le produit et rend la main à l'appelant. */
	private void traiteAjoutOK() {
		// The list and progress display are restored before saving; if saving throws, the error is
		// logged and the activity stays open without a result.
		try {
			mHelpListView.setEnabled(true);
			mApp.mInfoManager.hide();
			DataManager.saveProduct(mProduitTraite);
			setResult(Activity.RESULT_OK);
			finish();
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "traiteAjoutOK", ex, 0);
		}
	}

	/**
	 * On vient de recevoir le résultat de l'identification.
	 *
	 * @param nbRetours résultat de l'identification, 1 si elle a réussi
	 */
	private void TraiteFinIdentification(int nbRetours) {
		try {
			// Only the value 1 counts as success; any other value takes the failure path.
			if (nbRetours == 1) {
				// c'est bon, on sait identifier ce wf.
				traiteAjoutOK();
			} else {
				// On failure the progress display is hidden, the product is not saved and the
				// scans stopped when it was chosen start again.
				mSoundPlayer.playSound(false);
				mApp.mInfoManager.hide();
				mHelpListView.setEnabled(true);
				mHelpAdapter.setShowSearch(true);
				// mBundleArray is not cleared here, so devices already listed stay while the mDNS
				// and XML scans start again.
				startLANCheck();
			}
		} catch (Exception ex) {
			SuiviErreurs.traiteErreurClassique(TAG, "TraiteFinIdentification", ex, 0);
		}
	}

	/**
	 * Mise à jour d'un produit existant par son bundle.
	 * Si le produit existe, il est remplacé (juste l'adresse MAC est regardée)
	 * sinon il est ajouté à la liste.
	 *
	 * @param advBundle contient le bundle d'un des wf advertisés.
	 */
	protected void updateBundleArray(Bundle advBundle) {
		// A null MAC in advBundle would throw at equals below.
		String advMacAdr = advBundle.getString("fr.welmevio.wfblbases.cteswfbl.madresse");
		int b;
		// When no entry matches, b ends equal to the size; for example, with MACs [A, B], B is
		// replaced at index 1 and the loop stops at b = 1, while C leaves b = 2 and is appended.
		for (b = 0; b < mBundleArray.size(); b++) {
			String loopMacAdr = mBundleArray.get(b).getString("fr.welmevio.wfblbases.cteswfbl.madresse");
			if (advMacAdr.equals(loopMacAdr)) {
				mBundleArray.remove(b);
				mBundleArray.add(b, advBundle);
				break;
			}
		}
		if (b >= mBundleArray.size()) {
			mBundleArray.add(advBundle);
			mHelpAdapter.notifyDataSetChanged();
		}
	}

	private void startLANCheck() {
		// No scan runs for WFIP_EU, so the list then shows only the help rows.
		if (mWfType != CtesWFBL.MTYPE_WFIP_EU) {
			try {
				startCheckmDNS();
				// Only the mDNS scan runs when the package name contains this fragment.
				if (!mApp.getPackageName().contains("jardibric.jardibric")) {
					startCheckXMLInRunnable();
				}
			} catch (Exception ex) {
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void startCheckmDNS() {
		try {
			mForLANScanHTTP = mApp.mHTTPLink;
			if (mForLANScanHTTP != null) {
				// Each found device and the end of the discovery are delivered to
				// mDecouverteHandler.
				mForLANScanHTTP.decouvreLAN(mDecouverteHandler);
			}
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void startCheckXMLInRunnable() {
		try {
			mForLANScanXML = mApp.mXMLLink;
			if (mForLANScanXML != null) {
				// The flag limits this pass to the install address while it is true; results go to
				// TcpScanHandler.
				mForLANScanXML.decouvreLAN(TcpScanHandler, mForceScanOnlyInstallIPXML);
			}
		} catch (Exception ex) {
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Ajout d'un WF trouvé dans la liste à afficher, s'il correspond au type demandé.
	 *
	 * @param wfTrouve le WF trouvé
	 */
	private void ajouteDansListeAffichage(UnWFForAdd wfTrouve) {
		// A request for WFMB_EU accepts both MB types, while WFIS and WFOL accept only themselves;
		// any other requested type accepts nothing. The Bundle uses the keys handleListClick
		// reads, with a fixed rssi of 1, indfu false and the current time as the advertised time.
		// Exceptions while building it are ignored.
		boolean goodType = false;
		int type = wfTrouve.mMType;
		switch (mWfType) {
			case CtesWFBL.MTYPE_WFMB_EU:
				if (type == CtesWFBL.MTYPE_WFMB_EU || type == CtesWFBL.MTYPE_WFMB_US) {
					goodType = true;
				}
				break;
			case CtesWFBL.MTYPE_WFIS:
				if (type == CtesWFBL.MTYPE_WFIS) {
					goodType = true;
				}
				break;
			case CtesWFBL.MTYPE_WFOL:
				if (type == CtesWFBL.MTYPE_WFOL) {
					goodType = true;
				}
				break;
		}
		if (goodType) {
			try {
				Bundle result = new Bundle(14);
				result.putString("fr.welmevio.wfblbases.cteswfbl.msn", wfTrouve.mMSN);
				result.putInt("fr.welmevio.wfblbases.cteswfbl.type", wfTrouve.mMType);
				result.putInt("fr.welmevio.wfblbases.cteswfbl.nbout", wfTrouve.mNbVoies);
				result.putString("fr.welmevio.wfblbases.cteswfbl.vsoft", wfTrouve.mVSoft);
				result.putString("fr.welmevio.wfblbases.cteswfbl.ihard", wfTrouve.mIHard);
				result.putString("fr.welmevio.wfblbases.cteswfbl.name", wfTrouve.mNom);
				result.putString("fr.welmevio.wfblbases.cteswfbl.adresseip", wfTrouve.mAdIP);
				result.putString("fr.welmevio.wfblbases.cteswfbl.mid", wfTrouve.mMID);
				result.putString("fr.welmevio.wfblbases.cteswfbl.madresse", wfTrouve.mMacAddr);
				result.putBoolean("fr.welmevio.wfblbases.cteswfbl.indfu", false);
				result.putBoolean("fr.welmevio.wfblbases.cteswfbl.ininstall", wfTrouve.mbInstallation);
				result.putInt("fr.welmevio.wfblbases.cteswfbl.rssi", 1);
				result.putLong("fr.welmevio.wfblbases.cteswfbl.advertised", System.currentTimeMillis());
				updateBundleArray(result);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Handler de traitement des WF trouvés via XML.
	 */
	protected Handler TcpScanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// With no object in the message, the XML discovery is stopped by default.
			Boolean stop = true;
			if (msg.obj != null) {
				// msg.obj indique s'il faut arrêter le scan, sinon true par défaut
				stop = (Boolean) msg.obj;
			}
			// Skipped once stoppeAllScans has set the reference to null.
			if (mForLANScanXML != null && stop) {
				mForLANScanXML.stoppeDecouverteLAN();
			}
			Bundle resultBundle = msg.getData();
			if (!resultBundle.getBoolean("iserror")) {
				// A product in install mode sends its details in the nested "informations" Bundle.
				if (resultBundle.getBoolean("isinstall")) {
					// Arrête l'indication de recherche
					mHelpAdapter.setShowSearch(false);
					// C'est un produit en installation
					UnWFForAdd wfTrouve = new UnWFForAdd();
					Bundle infoBundle = resultBundle.getBundle("informations");
					wfTrouve.mMSN = infoBundle.getString("numeroserie");
					// Type and channel count are both derived from the serial number.
					wfTrouve.mMType = WFBLUtils.getWFMTypeFromMSN(wfTrouve.mMSN);
					wfTrouve.mNbVoies = WFBLUtils.getWFNbOutFromMSN(wfTrouve.mMSN);
					wfTrouve.mVSoft = infoBundle.getString("software");
					// The software version gets a ".0" suffix; for example, "4" becomes "4.0".
					wfTrouve.mVSoft = wfTrouve.mVSoft + ".0";
					wfTrouve.mIHard = infoBundle.getString("hardware");
					wfTrouve.mNom = infoBundle.getString("nom");
					// A device in install mode uses this fixed IP address and has no web ID.
					wfTrouve.mAdIP = "192.168.240.1";
					wfTrouve.mMID = "";
					String adM = infoBundle.getString("adressemac");
					// Splits a 12-character MAC into colon-separated pairs, for example
					// "0011AABBCCDD" becomes "00:11:AA:BB:CC:DD"; a shorter string throws
					// StringIndexOutOfBoundsException, which is not caught here.
					wfTrouve.mMacAddr = String.format("%s:%s:%s:%s:%s:%s",
							adM.substring(0, 2), adM.substring(2, 4), adM.substring(4, 6),
							adM.substring(6, 8), adM.substring(8, 10), adM.substring(10, 12));
					wfTrouve.mbInstallation = true;

					try {
						// An interruption is ignored, and release is still called below.
						mHandlerLock.acquire();
					} catch (InterruptedException e) {
					}
					ajouteDansListeAffichage(wfTrouve);
					mHandlerLock.release();
				} else {
					// The spinner is hidden only after a full scan that asked to stop, not after
					// the install-only pass.
					if (!mForceScanOnlyInstallIPXML && stop) {
						// Arrête l'indication de recherche
						mHelpAdapter.setShowSearch(false);
						mHelpAdapter.notifyDataSetChanged();
					}
					mForLANScanXML = mApp.mXMLLink;
					if (mForLANScanXML != null) {
						// Reads the list of devices gathered so far by the XML link.
						ArrayList<UnWFForAdd> resultList = mForLANScanXML.getListeWFToAdd();
						if (resultList.size() > 0) {
							for (UnWFForAdd wfTrouve : resultList) {
								try {
									mHandlerLock.acquire();
								} catch (InterruptedException e) {
								}
								ajouteDansListeAffichage(wfTrouve);
								mHandlerLock.release();
								// Un produit a été trouvé : plus besoin de relancer un balayage complet
								mForceScanOnlyInstallIPXML = false;
							}
						}
					}
					// The flag is still true only when the install-only pass added nothing.
					// Clearing it before posting makes the full scan run once, 500 ms later,
					// through mRunnableForForceScanXML.
					if (mForceScanOnlyInstallIPXML) {
						// Relance un balayage complet après un délai
						mForceScanOnlyInstallIPXML = false;
						mHandlerForForceScanXML.postDelayed(mRunnableForForceScanXML, 500);
					}
				}
			} else {

				// On error, the install-only pass also gets one full retry; otherwise the spinner
				// is hidden and the failure sound plays.
				if (mForceScanOnlyInstallIPXML) {
					mForceScanOnlyInstallIPXML = false;
					mHandlerForForceScanXML.postDelayed(mRunnableForForceScanXML, 500);
				} else {
					// Arrête l'indication de recherche
					mHelpAdapter.setShowSearch(false);
					mHelpAdapter.notifyDataSetChanged();
					mSoundPlayer.playSound(false);
				}
			}
		}
	};

	/**
	 * Handler de traitement des WF trouvés via mDNS.
	 */
	protected Handler mDecouverteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each discovered device arrives in its own message. At the end notification the whole
			// list is added again, which is harmless because updateBundleArray replaces entries
			// with the same MAC.
			if (msg.what == CtesWFBL.NOTIFICATION_SERVICE_DNSSD) {
				UnWFForAdd wfTrouve = (UnWFForAdd) msg.obj;

				try {
					mHandlerLock.acquire();
				} catch (InterruptedException e) {
				}
				// A device in install mode ends the search indication.
				if (wfTrouve.mbInstallation) {
					mHelpAdapter.setShowSearch(false);
				}
				ajouteDansListeAffichage(wfTrouve);
				mHandlerLock.release();
			} else if (msg.what == CtesWFBL.NOTIFICATION_END_DNSSD) {
				mForLANScanHTTP = mApp.mHTTPLink;
				if (mForLANScanHTTP != null) {
					ArrayList<UnWFForAdd> resultList = mForLANScanHTTP.getListeWFToAdd();
					if (resultList.size() > 0) {
						// Set when any listed device is in install mode, which then hides the
						// spinner.
						Boolean bWFV4Trouve = false;
						for (UnWFForAdd wfTrouve : resultList) {
							try {
								mHandlerLock.acquire();
							} catch (InterruptedException e) {
							}
							ajouteDansListeAffichage(wfTrouve);
							mHandlerLock.release();
							if (wfTrouve.mbInstallation) {
								bWFV4Trouve = true;
							}
						}
						if (bWFV4Trouve) {
							mHelpAdapter.setShowSearch(false);
						}
					}
				}
			}
		}
	};

	/** Handler des résultats de l'identification. */
	protected Handler mHttpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only the end of a URL action whose action is URL_INFORMATION is handled; its result
			// value is passed to TraiteFinIdentification, and all other messages are ignored.
			switch (msg.what) {
				case CtesWFBL.NOTIFICATION_END_WORKURL:
					int urlAction = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.urlaction");
					int resultat = msg.getData().getInt("fr.welmevio.wfblbases.cteswfbl.resultat");
					// Ne traite que la fin d'identification
					if (urlAction == CtesWFBL.URL_INFORMATION) {
						TraiteFinIdentification(resultat);
					}
					break;
			}
		}
	};
}
