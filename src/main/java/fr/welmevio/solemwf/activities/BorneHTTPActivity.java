/*
 * Shows a hub product held as App's current product and runs every exchange with it through one
 * field, mPhase: each request method shows the busy state, sets a phase and starts an asynchronous
 * call whose end reaches mHttpHandler, which chains the read steps and ends with finEchange on
 * success or echec on failure. While the hub's detection is on, a delayed runnable reads the
 * detection state again every DETECTION_DELAY ms, but only while no exchange is running. Opening
 * an associated module replaces App's org, cpy and last products with the module's, and onResume
 * puts back the hub's three products saved at creation. The associated list is built from the
 * non-empty slots of the association table, and the second list from the detected serial numbers.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.OtafuUtils;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Sites;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;

/**
 * Screen of a WF-MB hub reached over HTTP (BorneTcpActivity replaces the read): its identity,
 * the WF-IP associated with it (a tap opens the module's own screen), the search for new WF-IP
 * and their association, its web server settings, and the update of its firmware with the files
 * picked in OtafuListActivity.
 */
public class BorneHTTPActivity extends WFBLActivity
{
	/**
	 * Tells onResume what the activity is coming back from: any value other than LAUNCHED_NONE
	 * only refreshes the display, while LAUNCHED_NONE with nothing read yet starts the first read.
	 */
	private final static int LAUNCHED_NONE		= 0;		// Rien n'a été lancé
	private final static int LAUNCHED_INFO		= 1;		// La page info module a été lancée
	private final static int LAUNCHED_MODULE	= 2;		// L'écran d'un WF-IP associé a été lancé
	/**
	 * Used by both onResume and finEchange when they post the detection-state runnable.
	 */
	static final int DETECTION_DELAY = 3000;				// ms entre deux lectures de la détection

	/* Display and Actions */
	protected NonScrollableListView mSection1List;
	/**
	 * This adapter holds no items of its own: its count and rows are worked out from the
	 * association table at each call.
	 */
	protected ModulesAdapter mSection1Adapter;
	protected NonScrollableListView mSection2List;
	/**
	 * Built over the list returned by getDetectes() when the screen is created; finEchange removes
	 * associated serial numbers from that list.
	 */
	protected ArrayAdapter<String> mSection2Adapter;
	protected Switch mInternetSwitch;
	protected Button mDetectButton;
	private ImageView mRssiImageView;
	protected SwipeRefreshLayout swipeLayout;

	// Variables
	private int mLaunched = LAUNCHED_NONE;
	/**
	 * Holds the exchange in progress; PHASE_NONE means idle. The handlers drop answers while idle,
	 * and refresh, detection polling and the controls only act when idle.
	 */
	protected int mPhase = PHASE_NONE;
	// Le WF-MB, rendu à App au retour de l'écran d'un WF-IP
	private Product mBorne;
	/**
	 * These three are kept only so onResume can restore them after a module screen has replaced
	 * them in App.
	 */
	private Product mBorneCpy;
	private Product mBorneLast;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borne_activity);

		// Action Bar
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

		// The hub's products are captured here, before any module screen can swap them out.
		mLaunched = LAUNCHED_NONE;
		mInForeground = true;
		mBorne = mApp.getOrgProduct();
		mBorneCpy = mApp.getCpyProduct();
		mBorneLast = mApp.getLastProduct();

		// Copie vers les datas de comm de orgProduct
		mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());

		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);

		// Les WF-IP associés
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		mSection1Adapter = new ModulesAdapter(this);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleSection1ListClick(emplacement(position));
			}
		});
		// Les WF-IP trouvés par la détection, pas encore associés
		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		// Backed by the detected list of the product that is current at creation.
		mSection2Adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mApp.getOrgProduct().mMBSD.getDetectes());
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				askAssociation(mSection2Adapter.getItem(position));
			}
		});
		mDetectButton = (Button) findViewById(R.id.detectButton);
		mDetectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDetection();
			}
		});
		mInternetSwitch = (Switch) findViewById(R.id.internetSwitch);
		mInternetSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeInternet(mInternetSwitch.isChecked());
			}
		});
		// Refresh
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe reads only when the screen is in front, idle and online; the spinner is
				// stopped at once because showBusy shows the progress of the read itself.
				if (mInForeground && mPhase == PHASE_NONE && mApp.getOrgProduct().mCD.isOnline())
					requestRead();
				swipeLayout.setRefreshing(false);
			}
		});
		swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

		initGUID();
		updateUI();

		initRunnableStatusDetect();
	}

	@Override
	protected void initGUID()
	{
		super.initGUID();
		((ImageView) findViewById(R.id.productImageView)).setImageResource(R.drawable.borne_photo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Both menus go into the same Menu, so the info item and the update item sit side by side
		// and are handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_info, menu);
		getMenuInflater().inflate(R.menu.menu_borne, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.info)
		{
			// Set before clickInfo so that onResume only refreshes on return instead of reading
			// again.
			mLaunched = LAUNCHED_INFO;
			clickInfo();
			return true;
		}
		if (item.getItemId() == R.id.otafu)
		{
			askOtafu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The module screen left its own products in App; the hub's saved ones are put back before
		// the UI uses getOrgProduct().
		if (mLaunched == LAUNCHED_MODULE)
		{
			// Retour de l'écran d'un WF-IP: le WF-MB redevient le produit affiché
			mApp.setOrgProduct(mBorne);
			mApp.setCpyProduct(mBorneCpy);
			mApp.setLastProduct(mBorneLast);
		}
		// A return from a launched screen, or a later resume after a read, only refreshes the
		// display and restarts the detection polling if detection is still on.
		if (mLaunched != LAUNCHED_NONE || hasBeenRead)
		{
			mLaunched = LAUNCHED_NONE;
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();
			updateUI();
			if (mApp.getOrgProduct().mMBSD.getDetection() != 0)
				mStatusDetectHandler.postDelayed(mStatusDetectRunnable, DETECTION_DELAY);
		}
		else
		{
			// First resume with nothing read: the stored current data for this serial number is
			// dropped and the first read or display is chosen.
			DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
			initialChoice(false);
		}
	}

	@Override
	protected void onPause()
	{
		// The current data is dropped only when the screen is closing, not on a plain pause.
		if (isFinishing())
			DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
		super.onPause();
	}

	/**
	 * Demo products get an emulated exchange of 2000 ms, online products are read, and others just
	 * show what is stored.
	 */
	@Override
	protected void initialChoice(boolean keepLast)
	{
		// Hors ligne: les données enregistrées seulement
		if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, null);
		else if (mApp.getOrgProduct().mCD.isOnline())
			requestRead();
		else
			updateUI();
	}

	@Override
	protected void updateUI()
	{
		super.updateUI();
		Product org = mApp.getOrgProduct();
		// The header shows the copy's name, which is the name the info screen edits and ecritLeNom
		// sends.
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		updateRssiImage(org, mRssiImageView);
		// Removing before posting leaves a single pending status-string update.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		updateStatusStringHandler.post(updateStatusStringRunnable);
		mInternetSwitch.setChecked(org.mGD.getWebSrv() == 1);
		mDetectButton.setText(org.mMBSD.getDetection() != 0 ? R.string.borneArreterDetection : R.string.borneDetecter);
		// The switch and the detection button are enabled only when online and idle, so a second
		// request cannot start while one is running.
		boolean actif = org.mCD.isOnline() && mPhase == PHASE_NONE;
		enableView(mInternetSwitch, actif);
		enableView(mDetectButton, actif);
		mSection1Adapter.notifyDataSetChanged();
		mSection2Adapter.notifyDataSetChanged();
	}

	/** L'emplacement de la table d'association montré à cette position de la liste. */
	protected int emplacement(int position)
	{
		// n counts only non-empty slots and is compared before it is incremented. Example: slots 1
		// and 3 filled; position 1 skips slot 1 (n 0 then 1) and returns slot 3 (n 1 matches). A
		// position past the count gives -1.
		for (int i = 0, n = 0; i < CtesWFBL.MB_MAX_WFXIP; i++)
			if (!mApp.getOrgProduct().mMBTA.getSN(i).isEmpty() && n++ == position)
				return i;
		return -1;
	}

	/**
	 * Opens the screen of the WF-IP in this slot as the module list does, with the WF-MB's link and
	 * address; the module stored with its serial number, else one made from the slot.
	 */
	private void handleSection1ListClick(int i)
	{
		// The hub is read from App before App's products are replaced below.
		Product borne = mApp.getOrgProduct();
		String sn = borne.mMBTA.getSN(i);
		int type = borne.mMBTA.getType(i);
		// A module already stored under this type and serial number is reused; otherwise one is
		// built from the slot and the hub's web settings.
		Product wfip = DataManager.loadProduct(type, sn);
		if (wfip == null)
		{
			// Any type other than WFIP_EU gives a WFIP_US.
			wfip = (type == CtesWFBL.MTYPE_WFIP_EU) ? new WFIP_EU() : new WFIP_US();
			wfip.mMD.setNbOut(borne.mMBTA.getNbOut(i));
			wfip.mMD.setSN(sn);
			wfip.mMD.setIDWeb(borne.mMD.getIDWeb());
			wfip.mGD.setWebSrv(borne.mGD.getWebSrv());
			wfip.mGD.setWebGID(borne.mGD.getWebGID());
			wfip.mGD.setWebURL(borne.mGD.getWebURL());
			wfip.mGD.setWebSite(borne.mGD.getWebSite());
			wfip.mGD.setName(borne.mMBTA.getNom(i));
			wfip.mGD.setSsidInstall(borne.mGD.getSsidInstall());
		}
		// The parent serial number and firmware major are written on every open, for stored
		// modules too, then the product is saved.
		wfip.mGD.setParentSN(borne.mMD.getSN());
		wfip.mGD.setParentMajorVSoft(borne.mMD.getMajorVSoft());
		DataManager.saveProduct(wfip);
		// The module is reached through the hub: the same address, network route and web-server
		// route, and it is online only if the hub is.
		wfip.mCD.setAddress(borne.mCD.getAddress());
		wfip.mCD.setByNet(borne.mCD.isByNet());
		wfip.mCD.setByWebSrv(borne.mCD.isByWebSrv());
		if (borne.mCD.isOnline())
			wfip.mCD.setOnline();

		mApp.setOrgProduct(wfip);
		// The last product is the module's stored current data; the copy comes from it when
		// present, else from the stored product.
		mApp.setLastProduct(DataManager.loadCurrentProduct(sn));
		if (mApp.getLastProduct() != null)
			mApp.setCpyProduct(DataManager.loadCurrentProduct(sn));
		else
			mApp.setCpyProduct(DataManager.loadProduct(type, sn));
		Intent intent;
		// A hub firmware major of 4 or more means the module screen over HTTP; below that, the TCP
		// screen with the XML link.
		if (borne.mMD.getMajorVSoft() >= 4)
		{
			wfip.SetHTTPLink(mApp.mHTTPLink);
			intent = new Intent(this, ModuleHttpActivity.class);
		}
		else
		{
			wfip.SetXMLLink(mApp.mXMLLink);
			intent = new Intent(this, ModuleTcpActivity.class);
		}
		// Set before launching so onResume restores the hub's products on return.
		mLaunched = LAUNCHED_MODULE;
		startActivityForResult(intent, 4342);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	// -------------------------------------------- Détection et association ---------------------------------------------------

	// Lance ou arrête la recherche de nouveaux WF-IP
	private void onClickDetection()
	{
		// Polling is stopped so it cannot start an exchange during this one; the new value is 0 to
		// stop a running detection, else irrigation detection.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		showBusy(true);
		mPhase = PHASE_MODE;
		ok(mApp.getOrgProduct().PiloteDetection(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
				mApp.getOrgProduct().mMBSD.getDetection() != 0 ? 0 : CtesWFBL.MB_DETECTE_IRRIGATION));
	}

	// Pendant la recherche, la liste des modules trouvés est relue régulièrement
	@Override
	protected void fonctionRunnableStatusDetect()
	{
		// When an exchange is running this round is skipped; finEchange posts the runnable again
		// while detection is on.
		if (mPhase == PHASE_NONE)
		{
			mPhase = PHASE_STATUS;
			ok(mApp.getOrgProduct().EtatDetection(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID()));
		}
	}

	private void askAssociation(final String sn)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(getString(R.string.borneAssocier, sn));
		adb.setNegativeButton(R.string.non, null);
		adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				associe(sn);
			}
		});
		adb.show();
	}

	/** Writes the association table with the WF-IP in the first free slot, under its default name. */
	private void associe(String sn)
	{
		// The change is made on a copy; the product's own table is left as it is until the answer.
		MBTableauAssociation table = new MBTableauAssociation();
		mApp.getOrgProduct().mMBTA.copyFieldsTo(table);
		// Only the first empty slot is used; with every slot taken, nothing is sent and no message
		// is shown.
		for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++)
		{
			if (table.getSN(i).isEmpty())
			{
				// The type and output count come from the serial number; any type other than
				// WFIP_US gives a WFIP_EU.
				Product wfip = (WFBLUtils.getWFMTypeFromMSN(sn) == CtesWFBL.MTYPE_WFIP_US) ? new WFIP_US() : new WFIP_EU();
				wfip.mMD.setSN(sn);
				wfip.mMD.setNbOut(WFBLUtils.getWFNbOutFromMSN(sn));
				table.setSN(i, sn);
				table.setNom(i, wfip.getDefaultName(getPackageName()));
				table.setNbOut(i, wfip.mMD.getNbOut());
				mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
				showBusy(true);
				mPhase = PHASE_CONFIG;
				ok(mApp.getOrgProduct().Associe(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(), table));
				return;
			}
		}
	}

	// -------------------------------------------- Serveur web ---------------------------------------------------

	private void changeInternet(boolean actif)
	{
		Product org = mApp.getOrgProduct();
		// Le serveur web demande un compte
		if (actif && getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty())
		{
			mInternetSwitch.setChecked(false);
			showInternetAlert();
			return;
		}
		if (actif)
		{
			// The site name is the one whose GID matches the preferred GID, the last match if
			// several, and stays empty if none matches.
			String site = "";
			for (Sites.Site s : mApp.mSites.mList)
				if (s.getGID().equals(mApp.GetPreferenceGID()))
					site = s.getName();
			org.mGD.setWebSrv(1);
			org.mGD.setWebURL(WebConstants.getBaseUrl(this));
			org.mGD.setWebSite(site);
			org.mGD.setWebGID(mApp.GetPreferenceGID());
		}
		else
		{
			org.mGD.setWebSrv(0);
			org.mGD.setWebURL("");
			org.mGD.setWebSite("");
			org.mGD.setWebGID("00000000000000000000000000000000");
		}
		// Cleared by finEchange once the PHASE_INFO answer succeeds.
		mInternetChange = true;
		ecritParametresInternet();
	}

	@Override
	protected void ecritParametresInternet()
	{
		showBusy(true);
		mPhase = PHASE_INFO;
		// Unlike ecritLeNom, this write is always sent with false in place of distant(), under the
		// NOM_INTERNET name.
		ok(mApp.getOrgProduct().EcritNom(mHttpHandler, false, WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
				CtesHTTPWF.NOM_INTERNET));
	}

	// -------------------------------------------- Mise à jour du firmware ---------------------------------------------------

	// Le genre de fichier (1 firmware du module, 2 firmware WLAN, 3 paquet web), puis le fichier
	private void askOtafu()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.borneMiseAJour);
		adb.setItems(R.array.otafuChoix, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The picked index 0 to 2 becomes request code 1 to 3, and onActivityResult
				// compares against this same stored value.
				mApp.setOtafuRequestCode(which + 1);
				Intent intent = new Intent(mThisActivity, OtafuListActivity.class);
				intent.putStringArrayListExtra("ListOfFiles", OtafuUtils.getFiles("/sdcard/"));
				startActivityForResult(intent, mApp.getOtafuRequestCode());
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});
		adb.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Only non-empty file extras are kept, in the order app1, app2, WLAN, web package;
		// PHASE_ID makes finEchange play the success sound and show the launched message.
		if (requestCode == mApp.getOtafuRequestCode() && resultCode == Activity.RESULT_OK)
		{
			// Les fichiers choisis partent avec la demande de mise à jour
			mApp.mHTTPLink.mOtafuFilesToUse.clear();
			for (String cle : new String[] { CtesHTTPWF.APP1FILE_IDENTIFIER, CtesHTTPWF.APP2FILE_IDENTIFIER,
					CtesHTTPWF.WLANFILE_IDENTIFIER, CtesHTTPWF.WEBPACKAGE_IDENTIFIER })
				if (OtafuUtils.isNotNullOREmpty(resultIntent.getStringExtra(cle)))
					mApp.mHTTPLink.mOtafuFilesToUse.add(resultIntent.getStringExtra(cle));
			showBusy(true);
			mPhase = PHASE_ID;
			// When the update cannot be sent, the phase and busy state are reset here because no
			// answer will come.
			if (!mApp.getOrgProduct().otafu(mHttpHandler))
			{
				mPhase = PHASE_NONE;
				showBusy(false);
				showMessage(R.string.otafuImpossible);
			}
		}
		else if (requestCode == 4041 && resultCode == InfoActivity.RESULT_UPDATE)
			launchBleDfuActivity(mApp.getOrgProduct());
		else if (requestCode == 4041 && mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName()))
			ecritLeNom();
	}

	// Le nom changé dans l'écran d'information part aussitôt
	@Override
	protected void ecritLeNom()
	{
		showBusy(true);
		mPhase = PHASE_INFO;
		ok(mApp.getOrgProduct().EcritNom(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
				mApp.getCpyProduct().mGD.getName()));
	}

	private void showMessage(int message)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(message);
		adb.setPositiveButton(R.string.ok, null);
		adb.show();
	}

	// -------------------------------------------- Requêtes HTTP ---------------------------------------------------
	// Par le réseau local quand le module y a été trouvé, sinon par le serveur web

	private boolean distant()
	{
		// True when the module was not found on the local network, so requests go through the web
		// server.
		return !mApp.getOrgProduct().mCD.isByNet();
	}

	/**
	 * A request that could not be sent fails at once; a sent one waits for mHttpHandler.
	 */
	protected void ok(boolean envoye)
	{
		if (!envoye)
			echec();
	}

	@Override
	protected void requestRead()
	{
		// Polling stops for the read; a read ending in finEchange posts it again if detection is
		// on.
		mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
		showBusy(true);
		mPhase = PHASE_READ;
		ok(mApp.getOrgProduct().Identifie(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID()));
	}

	/**
	 * Lecture: identification, inventaire puis détection en cours. Chaque réponse a déjà rempli
	 * les données de orgProduct.
	 */
	protected Handler mHttpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only end-of-request messages are handled, and none while idle, so a late answer
			// after echec is dropped.
			int action = msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION);
			if (msg.what != CtesWFBL.NOTIFICATION_END_WORKURL || mPhase == PHASE_NONE)
				return;
			// During a read, the information answer leads to the inventory and the inventory
			// answer to the detection state; that last answer, and the single answer of every
			// other phase, go to finEchange.
			if (msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT) != CtesWFBL.IRLT_SUCCES)
				echec();
			else if (action == CtesWFBL.URL_INFORMATION && mPhase == PHASE_READ)
				ok(mApp.getOrgProduct().FaitInventaire(mHttpHandler, distant(), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID()));
			else if (action == CtesWFBL.URL_INVENTORY && mPhase == PHASE_READ)
				ok(mApp.getOrgProduct().EtatDetection(mHttpHandler, distant(), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID()));
			else
				finEchange();
		}
	};

	/** La fin de l'échange en cours, réussi. */
	protected void finEchange()
	{
		Product org = mApp.getOrgProduct();
		// The phase is kept in a local and reset first, so the branches below still see it while
		// updateUI finds the screen idle and enables the controls.
		int phase = mPhase;
		mPhase = PHASE_NONE;
		showBusy(false);

		if (phase == PHASE_READ)
		{
			// Marks the product as read, so onResume refreshes instead of reading again.
			hasBeenRead = true;
			org.copyFieldsTo(mApp.getCpyProduct());
			DataManager.saveProduct(org);
			checkJustCreatedFlags();
			// Un module sur liste noire perd son accès par le serveur web
			if (org.mCD.isByNet() && org.mGD.getWebSrv() == 1)
				checkSnBlacklist(new Runnable()
				{
					@Override
					public void run()
					{
						if (DataManager.checkBlacklisted(mApp.getOrgProduct().mMD.getSN()))
							showBlackListedPopup();
					}
				});
		}
		else if (phase == PHASE_ID)
		{
			// PHASE_ID is the update request, which only confirms that the update was launched.
			mSoundPlayer.playSound(true);
			showMessage(R.string.otafuLancee);
		}
		else
		{
			// Name, web-server, detection and association answers end here; PHASE_INFO also clears
			// the internet and blacklist flags.
			if (phase == PHASE_INFO)
			{
				mInternetChange = false;
				mBlacklistOperation = false;
			}
			// Un module associé n'est plus à associer
			for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++)
				org.mMBSD.getDetectes().remove(org.mMBTA.getSN(i));
			org.copyFieldsTo(mApp.getCpyProduct());
			DataManager.saveProduct(org);
		}
		// Tant que la recherche dure, les modules trouvés sont relus
		if (org.mMBSD.getDetection() != 0 && mInForeground)
			mStatusDetectHandler.postDelayed(mStatusDetectRunnable, DETECTION_DELAY);
		updateUI();
	}

	protected void echec()
	{
		// Any failure marks the product offline, which disables the controls and stops swipe reads
		// until it is online again.
		mPhase = PHASE_NONE;
		showBusy(false);
		mSoundPlayer.playSound(false);
		mApp.getOrgProduct().mCD.setOffLine();
		updateUI();
	}

	/**
	 * Les WF-IP de la table d'association: nom et numéro de série.
	 */
	protected class ModulesAdapter extends ArrayAdapter<String>
	{
		public ModulesAdapter(Context context)
		{
			super(context, R.layout.custom_listitem);
		}

		@Override
		public int getCount()
		{
			// Counts the same non-empty slots that emplacement walks, so positions and slots
			// match.
			int n = 0;
			for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++)
				if (!mApp.getOrgProduct().mMBTA.getSN(i).isEmpty())
					n++;
			return n;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are reused when Android supplies one; the picture and alert icons of the shared
			// layout are hidden.
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
			int i = emplacement(position);
			((TextView) row.findViewById(R.id.titleTextView)).setText(mApp.getOrgProduct().mMBTA.getNom(i));
			((TextView) row.findViewById(R.id.infoTextView)).setText(mApp.getOrgProduct().mMBTA.getSN(i));
			row.findViewById(R.id.productImageView).setVisibility(View.GONE);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
			return row;
		}
	}
}
