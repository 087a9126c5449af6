package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.adapters.DureesListAdapter;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.DureeDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

/**
 * Screen for one irrigation module, the irrigation counterpart of AgricoleActivity. It lists the
 * stations with their live state, keeps orgProduct as the state read from the module and
 * cpyProduct as the edited copy, and sends the copy when they differ. The subclasses talk to the
 * module (Bluetooth, HTTP or XML on TCP) through the empty request hooks at the end.
 */
public class ModuleActivity extends WFBLActivity
{
	/**
	 * Set before leaving for a child screen, so onResume compares and refreshes instead of reading
	 * again.
	 */
	private final static int LAUNCHED_NONE		= 0;		// Rien n'a été lancé
	private final static int LAUNCHED_INFO		= 1;		// La page info module a été lancée
	private final static int LAUNCHED_CHILD		= 2;		// Programmes ou marche / arrêt
	/** Phase of a manual order (run, stop); its answer is a status. */
	static final int PHASE_MANUAL = 15;

	/* Display and Actions */
	private NonScrollableListView mSection1List;
	private Section1Adapter mSection1Adapter;
	private NonScrollableListView mSection2List;
	private Section2Adapter mSection2Adapter;
	private FloatingActionButton mSendButton;
	private ImageView mRssiImageView;
	private ImageView mBatteryImageView;
	private ImageView mAlertImageView;

	// Variables
	private int mLaunched = LAUNCHED_NONE;
	protected boolean mImmediateStatus = false;
	protected boolean mBatteryReported;
	/** The station, and the program for a duration in it, that DureeDialog answers for. */
	private int mDureeStation;
	private int mDureeProgram;
	private IrrigationProgram mManualProgram;

	// Refresh management
	protected int mPhase = PHASE_NONE;
	protected int mStatusLaps;
	protected SwipeRefreshLayout swipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.module_activity);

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

		// Variables
		mLaunched = LAUNCHED_NONE;
		mInForeground = true;
		mBatteryReported = false;

		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		mSendButton.setVisibility(View.GONE);

		// Copie vers les datas de comm de orgProduct
		mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());

		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);

		// Programmes, marche / arrêt, commande manuelle
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleSection1ListClick(position);
			}
		});

		// Les stations, avec leur état lu (orgProduct)
		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleStationClick(position);
			}
		});

		// Passage en mode brumisation, pour les BL-NR qui le permettent
		if (mApp.getOrgProduct().ModeBrumiPossible())
		{
			NonScrollableListView section3List = (NonScrollableListView) findViewById(R.id.section3);
			section3List.setVisibility(View.VISIBLE);
			section3List.setAdapter(new ArrayAdapter<String>(this, R.layout.half_centered_custom_listitem, R.id.titleTextView,
					new String[] { getString(R.string.modebrumisation) }));
			section3List.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onClickMode(true);
				}
			});
		}

		// Refresh
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onClickRefresh(null);
			}
		});
		swipeLayout.setColorSchemeResources(R.color.welmevio_green);

		initGUID();

		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		updateState();

		// Initialise les variables du Runnable de detection de l'absence d'un module
		initRunnableStatusDetect();
	}

	private void handleSection1ListClick(int i)
	{
		switch (i)
		{
			case 0:		// Les programmes de cpyProduct
				mLaunched = LAUNCHED_CHILD;
				startActivity(new Intent(this, ProgramActivity.class));
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				break;
			case 1:		// Marche / arrêt, envoyé aussitôt par l'écran
				mLaunched = LAUNCHED_CHILD;
				launchOnOffActivity();
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				break;
			default:	// Commande manuelle d'un programme, ou arrêt
				showManualDialog();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRlt = true;

		switch (item.getItemId())
		{
			case R.id.info:
				onClickInfo(null);
				break;
			default:
				bRlt = super.onOptionsItemSelected(item);
		}

		return bRlt;
	}

	@Override
	protected void initGUID()
	{
		super.initGUID();
		Product org = mApp.getOrgProduct();
		((ImageView) findViewById(R.id.productImageView)).setImageDrawable(ContextCompat.getDrawable(this,
				Product.isBluetooth(org.mMD.getType()) ? R.drawable.bl_module_photo : R.drawable.wf_module_photo));
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Affiche le nom de cpyProduct
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

		// On return from a child screen, the edited copy is compared with lastProduct if there is
		// one, else with orgProduct, and whatever differs is pushed to IJC.
		if (mLaunched != LAUNCHED_NONE)
		{
			mLaunched = LAUNCHED_NONE;
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();

			Product ref = (mApp.getLastProduct() != null) ? mApp.getLastProduct() : mApp.getOrgProduct();
			if (!mApp.getCpyProduct().mGD.getName().equals(ref.mGD.getName())
					|| mApp.getCpyProduct().mID.areStationsNameDifferent(ref.mID))
				updateIJCModule(mApp.getCpyProduct());
			if (mApp.getCpyProduct().mID.isProgrammingDifferent(ref.mID))
				updateIJCPrograms(mApp.getCpyProduct());

			updateUI();
		}
		else if (hasBeenRead)
		{
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();

			// Once the module has been read, only a fresh status is requested, and the status lap
			// count restarts.
			mStatusLaps = 0;
			if (mApp.getOrgProduct().isDemo())
				emulateCommunication(2000, null);
			else
				requestStatus();
		}
		else
		{
			// On first entry, saved edits are kept. Otherwise any saved copy is dropped before
			// the read.
			if (mApp.getLastProduct() != null)
			{
				initialChoice(true);
			}
			else
			{
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());	// On ne peut pas sauver avant d'avoir lu
				initialChoice(false);
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Permet de ne pas garder un produit qui est standard si on n'a rien fait dessus de vraiment différent.
		if (mThisActivity.isFinishing())
		{
			if (isDifferent())
				DataManager.saveCurrent(mApp.getCpyProduct());
			else
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
		}

		super.onPause();
	}

	/** Name, programming or station names of the copy differ from the module's. */
	protected boolean isDifferent()
	{
		return mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())
				|| mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getOrgProduct().mID)
				|| mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getOrgProduct().mID);
	}

	@Override
	protected void initialChoice(boolean keepLast)
	{
		// Offline modules are not read; only the display is refreshed from stored data.
		if (!mApp.getOrgProduct().mCD.isOnline())
		{
			updateUI();
		}
		else
		{
			showBusy(true);
			if (mApp.getOrgProduct().isDemo())
				emulateCommunication(2000, null);
			else
				requestRead();
		}
	}

	/**
	 * Affichage des infos de Realtime
	 */
	protected void updateState()
	{
		if (mRssiImageView != null)
			updateRssiImage(mApp.getOrgProduct(), mRssiImageView);
		if (mBatteryImageView != null)
			updateBatteryImage(mApp.getOrgProduct(), mBatteryImageView);
		updateValveSensorTimeAlert(mApp.getOrgProduct(), mAlertImageView);
		String IJCSynchro = getString(isDifferent() ? R.string.newProgrammingToSend : R.string.synchroOK);
		// Removing before posting leaves a single pending reset, 3 s after the last update.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		mStateTextView.setText(IJCSynchro);
		updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000L);

		mSection1Adapter.notifyDataSetChanged();
		mSection2Adapter.notifyDataSetChanged();
	}

	/**
	 * Pull on page (Swipe top->bottom) action
	 */
	public void onClickRefresh(View v)
	{
		if (mInForeground)
		{
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			mImmediateStatus = true;
			if (mApp.getOrgProduct().mCD.isOnline())
			{
				if (mApp.getOrgProduct().isDemo())
					emulateCommunication(2000, null);
				else
					requestStatus();
			}
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Click on Send Button: a changed name is sent first, and its answer then sends the
	 * configuration.
	 */
	@Override
	public void onClickTransmit(View v)
	{
		enableView(mSendButton, false);
		if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, new Runnable()
			{
				@Override
				public void run()
				{
					// In demo mode, the copy becomes the module state after the simulated delay.
					mApp.getCpyProduct().copyFieldsTo(mApp.getOrgProduct());
					mSoundPlayer.playSound(true);
				}
			});
		else
		{
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()))
			{
				mNewName = mApp.getCpyProduct().mGD.getName();
				mOldName = mApp.getOrgProduct().mGD.getName();
				nameRequest();
			}
			else
				configRequest();
		}
	}

	// Click on info
	public void onClickInfo(View v)
	{
		mLaunched = LAUNCHED_INFO;
		clickInfo();
	}

	/** The module name, changed by NameDialog in cpyProduct, is sent with the next Send. */
	@Override
	protected void trtApresEcritureNom(Message msg)
	{
		updateUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		switch (requestCode)
		{
			case BleDfuActivity.BLE_DFU_ACTIVITY:
				// On failure the module is marked offline. On success the next onResume reads
				// the module again.
				if (resultCode != Activity.RESULT_OK)
				{
					mSoundPlayer.playSound(false);
					mApp.getOrgProduct().mCD.setOffLine();
					updateState();
					updateSendButton();
				}
				else
				{
					mLaunched = LAUNCHED_NONE;
					mApp.setLastProduct(null);
					hasBeenRead = false;
				}
				break;

			case 4041:
				// Only result code 1 starts launchBleDfuActivity.
				if (resultCode == InfoActivity.RESULT_UPDATE)
					launchBleDfuActivity(mApp.getOrgProduct());
				break;

			default:
				break;
		}
	}

	/**
	 * Changement d'état du bouton d'envoi selon les modifications apportées
	 */
	protected void updateSendButton()
	{
		int visibity = isDifferent() ? View.VISIBLE : View.INVISIBLE;
		mSendButton.setVisibility(visibity);
		if (visibity == View.VISIBLE)
			enableView(mSendButton, mApp.getOrgProduct().mCD.isOnline());
	}

	@Override
	protected void showBusy(boolean show)
	{
		if (show)
			mApp.mInfoManager.showProgress(mThisActivity);
		else
			mApp.mInfoManager.hide();
	}

	// ------------------------------------------ Commandes manuelles ------------------------------------------------

	private void showManualDialog()
	{
		final int nbPgm = nbPrograms(mApp.getOrgProduct());
		final String[] items = new String[nbPgm + 1];
		for (int p = 0; p < nbPgm; p++)
			items[p] = String.format(getString(R.string.lancerprogramme), programName(p));
		items[nbPgm] = getString(R.string.arreterarrosage);
		new AlertDialog.Builder(this).setTitle(R.string.commandemanuelle)
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (!manualAllowed())
							return;
						if (which < nbPgm)
							manualProgramRequest(which);
						else
							manualStopRequest();
					}
				}).show();
	}

	/** Orders go to a module online; a demo module only pretends. */
	private boolean manualAllowed()
	{
		if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, null);
		return !mApp.getOrgProduct().isDemo() && mApp.getOrgProduct().mCD.isOnline();
	}

	private void handleStationClick(final int station)
	{
		final boolean eu = mApp.getCpyProduct().mID.mProgrammationType != 0x01;
		String[] items = eu ? new String[] {getString(R.string.arroser), getString(R.string.renommer), getString(R.string.programmeetduree)}
				: new String[] {getString(R.string.arroser), getString(R.string.renommer)};
		new AlertDialog.Builder(this).setTitle(mApp.getCpyProduct().mID.mStations[station].getName())
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						mDureeStation = station;
						if (which == 0)
						{
							// The watering time is picked in a program of its own, never sent.
							mDureeProgram = -1;
							mManualProgram = new IrrigationProgram();
							mManualProgram.setDureeStation(station, 600);
							new DureeDialog(mThisActivity, mDureeHandler, mManualProgram, mApp.getCpyProduct(), station).show();
						}
						else if (which == 1)
							showStationNameDialog(station);
						else
							showStationProgramDialog(station);
					}
				}).show();
	}

	/**
	 * Modules programmed by station (not type 0x01): a station is in at most one program, with
	 * one duration.
	 */
	private void showStationProgramDialog(final int station)
	{
		final int nbPgm = nbPrograms(mApp.getCpyProduct());
		String[] items = new String[nbPgm + 1];
		for (int p = 0; p < nbPgm; p++)
			items[p] = programName(p);
		items[nbPgm] = getString(R.string.aucunprogramme);
		new AlertDialog.Builder(this).setTitle(R.string.programmeetduree)
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == nbPgm)
						{
							mApp.getCpyProduct().mID.setEUProgramForStationAtIndex(station, 0, 0xFF);
							updateUI();
						}
						else
						{
							mDureeProgram = which;
							IrrigationProgram program = mApp.getCpyProduct().mID.mPrograms[which];
							new DureeDialog(mThisActivity, mDureeHandler, program, mApp.getCpyProduct(), station).show();
						}
					}
				}).show();
	}

	private Handler mDureeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DureeDialog.DUREE_OK)
			{
				if (mDureeProgram < 0)
				{
					if (!manualAllowed())
						return;
					int secondes = mManualProgram.getDureeStations()[mDureeStation];
					manualStationRequest(mDureeStation, Math.max(1, (secondes + 59) / 60));
				}
				else
				{
					int duree = mApp.getCpyProduct().mID.mPrograms[mDureeProgram].getDureeStations()[mDureeStation];
					mApp.getCpyProduct().mID.setEUProgramForStationAtIndex(mDureeStation, duree, (duree > 0) ? mDureeProgram : 0xFF);
					updateUI();
				}
			}
		}
	};

	private void showStationNameDialog(final int station)
	{
		final IrrigationStation cpyStation = mApp.getCpyProduct().mID.mStations[station];
		View dialogView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
		final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
		nomEditText.setText(cpyStation.getName());
		// Les noms de station des modules NG sont plus longs
		mMaxLenghtInputFilter = mApp.getOrgProduct().isBluetoothAndNextGen() ? CtesWFBL.TAILLE_SZNOMSTATION_NG : CtesWFBL.TAILLE_SZNOMSTATIONBL;
		nomEditText.setFilters(new InputFilter[] { mNameInputFilter });
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.ChangerNom);
		alert.setView(dialogView);
		alert.setNegativeButton(R.string.annuler, null);
		alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if (nomEditText.getText().length() > 0)
					cpyStation.setName(nomEditText.getText().toString());
				updateUI();
			}
		});
		AlertDialog aDlg = alert.show();
		aDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}

	/** The programs offered: a BL-NR carries program A only. */
	private static int nbPrograms(Product p)
	{
		return (p.mMD.getType() == CtesWFBL.MTYPE_BLNR) ? 1 : p.mID.numberOfSettedWateringPrograms();
	}

	private String programName(int p)
	{
		String name = mApp.getCpyProduct().mID.mPrograms[p].getName();
		return name.isEmpty() ? String.format("%s %c", getString(R.string.programme), (char) ('A' + p)) : name;
	}

	// -------------------------------------------- Gestion des réponses -----------------------------------------------

	/**
	 * Gère l'affichage de l'état et la gestion de l'alarme
	 *
	 * @param resultBundle Une réponse status
	 */
	protected void manageStatusAnswer(Bundle resultBundle)
	{
		Bundle infBundle = resultBundle.getBundle("informations");
		Bundle statusBundle = resultBundle.getBundle("statut");
		// D'abord vérifier les alarmes
		if (infBundle != null)
		{
			mApp.getOrgProduct().mGD.setAlarmeHeure(false);
			mApp.getCpyProduct().mGD.setAlarmeHeure(false);
			mApp.getOrgProduct().mGD.setAlarmePile(false);
			mApp.getCpyProduct().mGD.setAlarmePile(false);

			String alarm = infBundle.getString("alarme");
			if (alarm != null)
			{
				if (alarm.contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()))
				{
					mApp.getOrgProduct().mGD.setAlarmePile(true);
					mApp.getCpyProduct().mGD.setAlarmePile(true);
					if (!mBatteryReported)	// Affiche le popup une seule fois
					{
						mBatteryReported = true;
						showAlert(R.string.batteriealerte, R.string.batteriealertemessage);
					}
				}
				if (alarm.contains("heure"))
				{
					mApp.getOrgProduct().mGD.setAlarmeHeure(true);
					mApp.getCpyProduct().mGD.setAlarmeHeure(true);
				}
			}
		}
		// Etat d'arrosage, batterie et RSSI
		if (statusBundle != null)
		{
			Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
			Utilitaires.setStatusIrrigation(mApp.getCpyProduct(), statusBundle);
		}
		statusDone((statusBundle != null) && (statusBundle.getString("batterie") != null));
	}

	protected void statusDone()
	{
		statusDone(true);
	}

	/** The status is in orgProduct: stamped, saved and shown; the battery is checked when the answer carried it. */
	protected void statusDone(boolean batteryRead)
	{
		mApp.getOrgProduct().mCD.setStatusDate(System.currentTimeMillis());
		DataManager.saveProduct(mApp.getOrgProduct());
		updateState();

		if (batteryRead && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()) && (mApp.getOrgProduct().mGD.getBatterie() == 0) && !mBatteryReported)
		{
			mBatteryReported = true;
			showAlert(R.string.batterievide, R.string.batterievidemessage);
		}
	}

	private void showAlert(int title, int message)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(message);
		adb.setTitle(title);
		adb.setPositiveButton(R.string.ok, null);
		Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
	}

	/**
	 * The module's configuration is in orgProduct: the copy is made from it (with unsent edits
	 * laid on top), the cloud is told of a just created module, and the display refreshed.
	 */
	protected void readDone()
	{
		hasBeenRead = true;
		mPhase = PHASE_NONE;

		// Supprime le fichier dfu éventuel et vérifie si une mise à jour est disponible
		if (Product.isBluetooth(mApp.getOrgProduct().mMD.getType()))
		{
			DataManager.dropDfuFile(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getAddress());
			mThisActivity.isBleUpdateAvailable(mApp.getOrgProduct(), null);
		}
		// Sauver le produit au cas où la procédure d'update ou autre disparaisse
		DataManager.saveProduct(mApp.getOrgProduct());

		/* on prend orgProduct comme origine */
		mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
		mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
		// With saved edits, their fields overwrite the copy; status and address come back from
		// orgProduct.
		if (mApp.getLastProduct() != null)
		{
			mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
			mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
			mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());
		}

		checkJustCreatedFlags();
		showBusy(false);
		updateUI();
	}

	/** What was sent is what the module holds now. */
	protected void configDone()
	{
		// mPhase is cleared before the push check, which does nothing while mPhase is PHASE_CONFIG.
		mPhase = PHASE_NONE;
		mApp.getCpyProduct().mID.copyFieldsTo(mApp.getOrgProduct().mID);
		DataManager.saveProduct(mApp.getOrgProduct());
		updateUI();
		mSoundPlayer.playSound(true);

		IJCReportModuleDatasSent(mApp.getOrgProduct());
		IJCReportProgramsDatasSent(mApp.getOrgProduct());
		if (mApp.pushHasBeenReceived)
			checkModuleUpdateReceived();
		mImmediateStatus = true;
		requestStatus();
	}

	/** The module took the new name; the configuration follows. */
	protected void nameDone()
	{
		mApp.getOrgProduct().mGD.setName(mNewName);
		mApp.getCpyProduct().mGD.setName(mNewName);
		mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());
		DataManager.saveProduct(mApp.getOrgProduct());
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		configRequest();
	}

	/** Any failure: the module is offline until read again. */
	protected void communicationFailed()
	{
		showBusy(false);
		mSoundPlayer.playSound(false);
		mApp.getOrgProduct().mCD.setOffLine();
		if ((mPhase == PHASE_CONFIG) && mApp.pushHasBeenReceived)
			checkModuleUpdateReceived();
		mPhase = PHASE_NONE;
		updateState();
		updateSendButton();
	}

	// -------------------------------------------- Gestion de la réponse ---------------------------------------------------
	/** A parsed answer (FrameManager or XmlModule), handled by mPhase. */
	protected boolean manageAnswer(Bundle resultBundle)
	{
		Bundle infoBundle;
		ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");

		// Any error list, even an empty one, counts as a failure.
		if (errorsArray != null)
		{
			communicationFailed();
			return false;
		}

		switch (mPhase)
		{
			case PHASE_READ:
				// La configuration lue
				ArrayList<IrrigationStation> valveArray = resultBundle.getParcelableArrayList("voies");
				if (valveArray != null)
					Utilitaires.setStatusIrrigationStation(mApp.getOrgProduct(), valveArray);
				ArrayList<IrrigationProgram> pgmArray = resultBundle.getParcelableArrayList("programmes");
				if (pgmArray != null)
					Utilitaires.setStatusIrrigationPrograms(mApp.getOrgProduct(), pgmArray);
				if (resultBundle.containsKey("programmationType"))
				{
					// A missing "TMV" reads as -1 and leaves the stored value alone.
					if (resultBundle.getInt("TMV", -1) != -1)
						mApp.getOrgProduct().mID.mTempoMasterValve = resultBundle.getInt("TMV");
					if (resultBundle.getIntArray("monthWB") != null)
						mApp.getOrgProduct().mID.mMonthWB = resultBundle.getIntArray("monthWB");
					mApp.getOrgProduct().mID.mProgrammationType = resultBundle.getInt("programmationType");
					mApp.getOrgProduct().mID.mCalendarDayOffDay = resultBundle.getInt("calendarDayOffDay");
					mApp.getOrgProduct().mID.mCalendarDayOffMonth = resultBundle.getInt("calendarDayOffMonth");
				}
				manageStatusAnswer(resultBundle);	// Status + alarme + batterie et rssi
				readDone();
				break;

			case PHASE_ID:
				// On récupère toutes les données de l'info
				infoBundle = resultBundle.getBundle("informations");
				if (infoBundle != null)
				{
					if (infoBundle.getString("numeroserie") != null)
						DataManager.checkClientIdInSN(mApp.getOrgProduct(), infoBundle.getString("numeroserie"));
					if (infoBundle.getString("nom") != null) mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
					if (infoBundle.getString("adressemac") != null) mApp.getOrgProduct().mMD.setAddress(infoBundle.getString("adressemac"));
					if (infoBundle.getString("software") != null) mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
					if (infoBundle.getString("uuid") != null) mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
				}
				// Legacy and XML identifications carry the status too; firmware 5's carries no battery.
				manageStatusAnswer(resultBundle);
				requestReadKey();
				break;

			case PHASE_STATUS:		/* pull down */
			case PHASE_MANUAL:
				manageStatusAnswer(resultBundle);
				if (mPhase == PHASE_MANUAL)
					mSoundPlayer.playSound(true);
				mPhase = PHASE_NONE;
				break;

			case PHASE_CONFIG:		// Communication d'envoi
				configDone();
				break;

			case PHASE_NAME:		/* Réponse au changement de nom */
				nameDone();
				break;

			case PHASE_MODE:	// Le module est passé en mode brumisation
				mPhase = PHASE_NONE;
				modeDone(true);
				break;

			case PHASE_READ_KEY:	// Réponse contenant la clef
				infoBundle = resultBundle.getBundle("informations");
				if (infoBundle != null)
				{
					// A missing key reads as -1, which is not 0, so it goes on to the comparison
					// with the stored key.
					mKeyCode = infoBundle.getInt("bluetoothkey", -1);
					if ((mKeyCode == 0) || (mKeyCode == mApp.getOrgProduct().mGD.getBluetoothKey()))
					{
						mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
						requestReadSuite();
					}
					else
					{
						// A key that differs from the stored one asks for the current key, once
						// this answer has been handled.
						mbluetoothKeyError = true;
						mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
						mAlertDlgTitle = R.string.clefchangeetitre;
						new Handler().post(new Runnable()
						{
							@Override
							public void run()
							{
								askForKey();
							}
						});
					}
				}
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	protected void fonctionRunnableStatusDetect()
	{}

	// Methodes qui seront 'overridées' dans les dérivées ou non
	@Override
	public void enableView(View v, boolean enable)
	{
		v.setEnabled(enable);
	}

	/**
	 * These do nothing here, so outside demo mode no request is sent unless a subclass overrides
	 * them.
	 */
	protected void configRequest()							{}
	@Override
	protected void requestRead()							{}
	protected void requestReadKey()							{}
	protected void askForKey()								{}
	protected void requestReadSuite()						{}
	protected void requestStatus()							{}
	protected void nameRequest()							{}
	protected void launchOnOffActivity()					{}
	/** Station 0.., minutes of watering. */
	protected void manualStationRequest(int station, int minutes)	{}
	/** Program 0.. */
	protected void manualProgramRequest(int program)		{}
	protected void manualStopRequest()						{}

	@Override
	protected void checkModuleUpdateReceived(boolean showPopup)
	{
		// Ignoré pendant une communication d'envoi
		if (mPhase != PHASE_CONFIG)
		{
			super.checkModuleUpdateReceived(showPopup);
			updateState();
		}
	}

	@Override
	protected void updateUI()
	{
		super.updateUI();
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		updateSendButton();
		updateState();
	}

	/**
	 * Programmes, marche / arrêt (état lu), commande manuelle.
	 */
	protected class Section1Adapter extends ArrayAdapter<String>
	{
		public Section1Adapter(Context context, int layoutResourceId)
		{
			super(context, layoutResourceId);
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
			ImageView ivProduct = (ImageView) row.findViewById(R.id.productImageView);
			TextView tvTitle = (TextView) row.findViewById(R.id.titleTextView);
			TextView tvInfo = (TextView) row.findViewById(R.id.infoTextView);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
			tvInfo.setVisibility(View.GONE);
			switch (position)
			{
				case 0:
					ivProduct.setImageResource(R.drawable.calendar);
					tvTitle.setText(R.string.programmes);
					break;
				case 1:
					ivProduct.setImageResource(R.drawable.clock);
					tvTitle.setText(getString(R.string.on) + " / " + getString(R.string.off));
					int offState = mApp.getOrgProduct().mISD.getOffState();
					if (offState == 0)
						tvInfo.setText(R.string.on);
					else if (offState == CtesWFBL.IRRI_OFF_PERMANENT)
						tvInfo.setText(getString(R.string.off) + " " + getString(R.string.permanent));
					else
						tvInfo.setText(String.format("%s %d %s", getString(R.string.off), offState, getString((offState == 1) ? R.string.jour : R.string.jours)));
					tvInfo.setVisibility(View.VISIBLE);
					break;
				default:
					ivProduct.setImageResource(R.drawable.play);
					tvTitle.setText(R.string.commandemanuelle);
					break;
			}
			ivProduct.getDrawable().mutate();
			ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
			return row;
		}
	}

	/**
	 * Les stations: nom (cpyProduct), arrosage en cours (état lu de orgProduct), et pour les
	 * modules programmés par station, leur programme et leur durée (cpyProduct).
	 */
	protected class Section2Adapter extends ArrayAdapter<String>
	{
		public Section2Adapter(Context context, int layoutResourceId)
		{
			super(context, layoutResourceId);
		}

		@Override
		public int getCount()
		{
			return Math.min(mApp.getOrgProduct().mMD.getNbOut(), mApp.getCpyProduct().mID.mStations.length);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
			ImageView ivProduct = (ImageView) row.findViewById(R.id.productImageView);
			TextView tvTitle = (TextView) row.findViewById(R.id.titleTextView);
			TextView tvInfo = (TextView) row.findViewById(R.id.infoTextView);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);

			Product cpy = mApp.getCpyProduct();
			tvTitle.setText(cpy.mID.mStations[position].getName());
			int color = android.R.color.darker_gray;
			String info = "";
			int reste = mApp.getOrgProduct().mISD.getDureeRestante();
			if ((mApp.getOrgProduct().mISD.getEncoursVoie() == position + 1) && (reste > 0))
			{
				// A station run by hand has no program.
				color = R.color.welmevio_green;
				info = String.format("%s %02d:%02d", getString((mApp.getOrgProduct().mISD.getEncoursPgm() < 0) ? R.string.manuel : R.string.arrosage),
						reste / 60, reste % 60);
			}
			else if (cpy.mID.mProgrammationType != 0x01)
			{
				int p = cpy.mID.getEUProgramIndexForStationAtIndex(position);
				if (p < cpy.mID.mPrograms.length)
					info = String.format("%s : %s", programName(p), DureesListAdapter.formatDuree(cpy.mID.getEUWateringDurationForStationAtIndex(position)));
			}
			ivProduct.setImageResource(R.drawable.drop);
			ivProduct.getDrawable().mutate();
			ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, color), PorterDuff.Mode.SRC_ATOP);
			tvInfo.setText(info);
			tvInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
			return row;
		}
	}
}
