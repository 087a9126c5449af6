/*
 * Keeps two copies of the module: orgProduct, filled from each answer, and cpyProduct, edited by
 * the dialogs, with estModifie comparing them to drive the send button and status text. Every
 * exchange sets mPhase, starts one request and ends in finEchange on success or echec on failure;
 * both reset mPhase to PHASE_NONE and redraw. Refreshes and manual commands are refused while
 * mPhase is set. Over HTTP the handler chains the steps of a read or a send, each reply choosing
 * the next call from its URL action and the phase. The request methods, manageAnswer, finEchange
 * and echec are what subclasses override or reuse for other transports.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblshared.Product;

/**
 * Screen of a relay module, a WF-OL reached over HTTP here (LightTcpActivity and LightBleActivity
 * replace the requests). It lists the 4 lines with their live state, edits a line's name, random
 * mode and 8 slots in cpyProduct, sends the copy when it differs from orgProduct (what the module
 * has), and switches a line on, off or to auto at once.
 */
public class LightHTTPActivity extends WFBLActivity
{
	/**
	 * mLaunched records that the info page was opened, so onResume can tell a return from it apart
	 * from a first start or a plain resume.
	 */
	private final static int LAUNCHED_NONE	= 0;		// Rien n'a été lancé
	private final static int LAUNCHED_INFO	= 1;		// La page info module a été lancée

	/* Display and Actions */
	protected NonScrollableListView mSection1List;
	protected LinesAdapter mSection1Adapter;
	protected FloatingActionButton mSendButton;
	private ImageView mRssiImageView;
	private ImageView mAlertImageView;
	protected SwipeRefreshLayout swipeLayout;

	// Variables
	private int mLaunched = LAUNCHED_NONE;
	/**
	 * The exchange in progress, PHASE_NONE when idle; the HTTP handler drops replies that arrive
	 * while it is PHASE_NONE.
	 */
	protected int mPhase = PHASE_NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.light_activity);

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

		mLaunched = LAUNCHED_NONE;
		mInForeground = true;
		// Les noms de ligne tiennent en 15 octets en Bluetooth, 16 en Wi-Fi
		mMaxLenghtInputFilter = (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLOL) ?
				CtesWFBL.REL_TAILLE_SZNOMLIGNEBL : CtesWFBL.REL_TAILLE_SZNOMLIGNEWF;

		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		// Hidden until updateUI runs; updateSendButton then switches between VISIBLE and
		// INVISIBLE.
		mSendButton.setVisibility(View.GONE);

		// Copie vers les datas de comm de orgProduct
		mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());

		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);

		// Les lignes: état de orgProduct, noms de cpyProduct
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		// The adapter reads orgProduct each time a row is drawn, so notifyDataSetChanged in
		// updateState is what shows the result of an exchange.
		mSection1Adapter = new LinesAdapter(this);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleSection1ListClick(position);
			}
		});
		// Refresh
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Passing null is harmless, as onClickRefresh does not use its View.
				onClickRefresh(null);
			}
		});
		swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

		initGUID();
		updateState();

		initRunnableStatusDetect();
	}

	@Override
	protected void initGUID()
	{
		super.initGUID();
		((ImageView) findViewById(R.id.productImageView)).setImageResource(R.drawable.relais_photo);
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
		if (item.getItemId() == R.id.info)
		{
			// Set before clickInfo so the next onResume treats the return as coming from the info
			// page.
			mLaunched = LAUNCHED_INFO;
			clickInfo();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Three paths: back from the info page, module already read (status only), or first visit
		// (full read, or stored data when offline).
		if (mLaunched != LAUNCHED_NONE)
		{
			// Retour de la page info: le nom du module a pu changer
			mLaunched = LAUNCHED_NONE;
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();
			// A rename done on the info page lives only in cpyProduct until sent, so it is passed
			// on here.
			if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName()))
				updateIJCModule(mApp.getCpyProduct());
			updateUI();
		}
		else if (hasBeenRead)
		{
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();
			statusRefresh();
		}
		else
		{
			// Une copie non envoyée (lastProduct) est gardée; sinon celle qui traîne est jetée
			if (mApp.getLastProduct() == null)
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
			initialChoice(mApp.getLastProduct() != null);
		}
	}

	@Override
	protected void onPause()
	{
		// Une copie différente de ce qu'a le module est gardée pour la prochaine fois
		if (isFinishing())
		{
			// Tested only when finishing, so a rotation or a move to the background leaves the
			// stored copy alone. An unchanged copy removes any earlier stored copy for this serial
			// number.
			if (estModifie())
				DataManager.saveCurrent(mApp.getCpyProduct());
			else
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
		}
		super.onPause();
	}

	/**
	 * A demo module is emulated even when offline, because the first test excludes demo modules.
	 */
	@Override
	protected void initialChoice(boolean keepLast)
	{
		// Hors ligne: les données enregistrées seulement
		if (!mApp.getOrgProduct().mCD.isOnline() && !mApp.getOrgProduct().isDemo())
			updateUI();
		else if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, null);
		else
			requestRead();
	}

	/** La programmation ou le nom de la copie diffère de celle du module. */
	protected boolean estModifie()
	{
		// Only the program and the name count; a change of live state (mRSD) never makes the copy
		// modified.
		return mApp.getOrgProduct().mRD.isProgramDifferent(mApp.getCpyProduct().mRD) ||
				mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName());
	}

	/**
	 * Affichage des infos de Realtime
	 */
	protected void updateState()
	{
		updateRssiImage(mApp.getOrgProduct(), mRssiImageView);
		updateValveSensorTimeAlert(mApp.getOrgProduct(), mAlertImageView);
		// The pending runnable is removed before posting again, so repeated calls leave a single
		// one due 3 seconds later.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		mStateTextView.setText(estModifie() ? R.string.programmationAEnvoyer : R.string.programmationAJour);
		updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000L);
		mSection1Adapter.notifyDataSetChanged();
	}

	/**
	 * Changement d'état du bouton d'envoi selon les modifications apportées
	 */
	protected void updateSendButton()
	{
		mSendButton.setVisibility(estModifie() ? View.VISIBLE : View.INVISIBLE);
		// Shown only when there is something to send, and clickable only when the module is online
		// or a demo.
		enableView(mSendButton, mApp.getOrgProduct().mCD.isOnline() || mApp.getOrgProduct().isDemo());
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
	 * Pull on page (Swipe top->bottom) action
	 */
	public void onClickRefresh(View v)
	{
		// Ignored while an exchange runs, but the swipe spinner is stopped in every case so it
		// never keeps spinning.
		if (mInForeground && mPhase == PHASE_NONE)
			statusRefresh();
		swipeLayout.setRefreshing(false);
	}

	private void statusRefresh()
	{
		// An offline non-demo module is not polled at all.
		if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, null);
		else if (mApp.getOrgProduct().mCD.isOnline())
			requestStatus();
	}

	/**
	 * Click on Send Button: le nom du module s'il a changé, puis la programmation des lignes.
	 */
	@Override
	public void onClickTransmit(View v)
	{
		// Disabled at once against a double send; the updateUI run by finEchange or echec decides
		// it again.
		enableView(mSendButton, false);
		if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, new Runnable()
			{
				@Override
				public void run()
				{
					// In demo the copy simply becomes the module's data, as a successful send
					// would leave it.
					mApp.getCpyProduct().copyFieldsTo(mApp.getOrgProduct());
					mSoundPlayer.playSound(true);
				}
			});
		else
		{
			// Periodic status detection is removed so it cannot start during the send.
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			configRequest();
		}
	}

	// Choix sur une ligne: marche, arrêt, auto, ou sa programmation
	private void handleSection1ListClick(final int ligne)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(nomLigne(ligne));
		adb.setItems(R.array.ligneActions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Off and auto carry 0 minutes; only the on choice asks for a duration first.
				if (which == 0)
					askONTime(ligne);
				else if (which == 1)
					commandeManuelle(ligne, CtesWFBL.REL_LINE_STATEOFF, 0);
				else if (which == 2)
					commandeManuelle(ligne, CtesWFBL.REL_LINE_STATEAUTO, 0);
				else
					showLineDialog(ligne);
			}
		});
		adb.show();
	}

	protected String nomLigne(int ligne)
	{
		String nom = mApp.getCpyProduct().mRD.mLines[ligne].getName();
		// An unnamed line shows the string ligne and its 1-based number: index 2 gives that word
		// followed by 3.
		return nom.isEmpty() ? String.format("%s %d", getString(R.string.ligne), ligne + 1) : nom;
	}

	// Marche forcée: sa durée en minutes, 0 pour une marche sans fin
	private void askONTime(final int ligne)
	{
		View promptsView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);
		final EditText minutesEditText = (EditText) promptsView.findViewById(R.id.editText);
		minutesEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Four digits cap the duration at 9999 minutes, well within int range.
		minutesEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		minutesEditText.setText("60");

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(nomLigne(ligne));
		adb.setMessage(R.string.ligneDureeMarche);
		adb.setView(promptsView);
		adb.setNegativeButton(R.string.annuler, null);
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String value = minutesEditText.getText().toString();
				// An empty field becomes 0 instead of reaching parseInt, which throws on an empty
				// string.
				commandeManuelle(ligne, CtesWFBL.REL_LINE_STATEON, value.isEmpty() ? 0 : Integer.parseInt(value));
			}
		});
		adb.show();
	}

	protected void commandeManuelle(final int ligne, final int etat, final int minutes)
	{
		// In demo the new state is applied locally after the fake delay and copied to cpyProduct.
		// Offline, or while an exchange runs, the choice does nothing.
		if (mApp.getOrgProduct().isDemo())
			emulateCommunication(2000, new Runnable()
			{
				@Override
				public void run()
				{
					mApp.getOrgProduct().mRSD.setState(ligne, etat, CtesWFBL.REL_LINE_ORIGINE_MANUAL, minutes);
					mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
				}
			});
		else if (mApp.getOrgProduct().mCD.isOnline() && mPhase == PHASE_NONE)
		{
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			manualRequest(ligne, etat, minutes);
		}
	}

	// Programmation d'une ligne: nom, mode aléatoire et créneaux, dans cpyProduct
	private void showLineDialog(final int ligne)
	{
		// The dialog edits a scratch copy of the line, so Cancel leaves cpyProduct untouched. Slot
		// dialogs also change only this copy, and their changes are kept only if OK is pressed
		// here.
		final RelayLine edition = new RelayLine();
		mApp.getCpyProduct().mRD.mLines[ligne].copyFieldsTo(edition);

		View dialogView = getLayoutInflater().inflate(R.layout.relay_line_dialog, null);
		final EditText nameEditText = (EditText) dialogView.findViewById(R.id.nameEditText);
		nameEditText.setFilters(new InputFilter[] { mNameInputFilter });
		nameEditText.setText(edition.getName());
		final CheckBox randomCheckBox = (CheckBox) dialogView.findViewById(R.id.randomCheckBox);
		randomCheckBox.setChecked(edition.isRandom());
		final SlotsAdapter slotsAdapter = new SlotsAdapter(this, edition);
		NonScrollableListView slotsListView = (NonScrollableListView) dialogView.findViewById(R.id.slotsListView);
		slotsListView.setAdapter(slotsAdapter);
		slotsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showSlotDialog(edition.mSlots[position], slotsAdapter);
			}
		});

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(nomLigne(ligne));
		adb.setView(dialogView);
		adb.setNegativeButton(R.string.annuler, null);
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				edition.setName(nameEditText.getText().toString());
				edition.setRandom(randomCheckBox.isChecked());
				edition.copyFieldsTo(mApp.getCpyProduct().mRD.mLines[ligne]);
				// updateIJCPrograms is called only while the program differs from the module's, so
				// an edit that restores the original is not reported.
				if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD))
					updateIJCPrograms(mApp.getCpyProduct());
				updateUI();
			}
		});
		adb.show();
	}

	// Un créneau: de, jusqu'à (heures et minutes) et ses jours; Effacer le rend inutilisé
	private void showSlotDialog(final RelaySlot creneau, final SlotsAdapter slotsAdapter)
	{
		View dialogView = getLayoutInflater().inflate(R.layout.relay_slot_dialog, null);
		final TimePicker fromTimePicker = (TimePicker) dialogView.findViewById(R.id.fromTimePicker);
		final TimePicker uptoTimePicker = (TimePicker) dialogView.findViewById(R.id.uptoTimePicker);
		final LinearLayout joursLayout = (LinearLayout) dialogView.findViewById(R.id.joursLayout);
		// One-element arrays act as out parameters for getTime.
		int[] from = new int[1];
		int[] upto = new int[1];
		creneau.getTime(from, upto);
		// A slot with either end at or above REL_TIME_UNUSED is unused and opens at 08:00 to 20:00
		// (480 and 1200 minutes).
		if (from[0] >= CtesWFBL.REL_TIME_UNUSED || upto[0] >= CtesWFBL.REL_TIME_UNUSED)
		{
			from[0] = 8 * 60;
			upto[0] = 20 * 60;
		}
		fromTimePicker.setIs24HourView(true);
		// Minutes since midnight split into hour and minute: 1230 gives 20:30.
		fromTimePicker.setCurrentHour(from[0] / 60);
		fromTimePicker.setCurrentMinute(from[0] % 60);
		uptoTimePicker.setIs24HourView(true);
		uptoTimePicker.setCurrentHour(upto[0] / 60);
		uptoTimePicker.setCurrentMinute(upto[0] % 60);
		String[] jours = getResources().getStringArray(R.array.joursCourts);
		for (int j = 0; j < jours.length; j++)
		{
			CheckBox jour = new CheckBox(this);
			jour.setText(jours[j]);
			// Bit j of the days mask is day j of joursCourts: a mask of 5 (binary 101) checks the
			// first and third days.
			jour.setChecked((creneau.getDays() & (1 << j)) != 0);
			joursLayout.addView(jour);
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setView(dialogView);
		adb.setNegativeButton(R.string.annuler, null);
		adb.setNeutralButton(R.string.creneauEffacer, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Both ends set to unused and no days, which SlotsAdapter then shows as an unused
				// slot.
				creneau.setTime(CtesWFBL.REL_TIME_UNUSED, CtesWFBL.REL_TIME_UNUSED);
				creneau.setDays(0);
				slotsAdapter.notifyDataSetChanged();
			}
		});
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Built from the checkboxes in the order they were added, so the bits match those
				// read above: first and third checked give 1 | 4 = 5.
				int jours = 0;
				for (int j = 0; j < joursLayout.getChildCount(); j++)
					if (((CheckBox) joursLayout.getChildAt(j)).isChecked())
						jours |= 1 << j;
				// Stored as minutes since midnight: 20:30 becomes 20 * 60 + 30 = 1230.
				creneau.setTime(fromTimePicker.getCurrentHour() * 60 + fromTimePicker.getCurrentMinute(),
						uptoTimePicker.getCurrentHour() * 60 + uptoTimePicker.getCurrentMinute());
				creneau.setDays(jours);
				slotsAdapter.notifyDataSetChanged();
			}
		});
		adb.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// La page info peut demander la mise à jour Bluetooth du module
		if (requestCode == 4041 && resultCode == InfoActivity.RESULT_UPDATE)
			launchBleDfuActivity(mApp.getOrgProduct());
		else if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY && resultCode != Activity.RESULT_OK)
		{
			// A failed or cancelled update leaves the module marked offline, with the error sound.
			mSoundPlayer.playSound(false);
			mApp.getOrgProduct().mCD.setOffLine();
			updateUI();
		}
		else if (requestCode == BleDfuActivity.BLE_DFU_ACTIVITY)
		{
			// After a successful update, the next onResume takes the first-visit path. The stored
			// copy is dropped there and the module is read again.
			mApp.setLastProduct(null);
			hasBeenRead = false;
		}
	}

	@Override
	protected void checkModuleUpdateReceived(boolean showPopup)
	{
		// Ignoré pendant un échange
		if (mPhase == PHASE_NONE)
		{
			// A pending OL refresh is served by a full read only while the screen is resumed and
			// the module online; otherwise OLToRefresh stays set for a later call.
			super.checkModuleUpdateReceived(showPopup);
			// Le serveur a envoyé une nouvelle programmation au module: elle est relue
			if (mApp.OLToRefresh && isResumed && mApp.getOrgProduct().mCD.isOnline())
			{
				mApp.OLToRefresh = false;
				requestRead();
			}
		}
	}

	// -------------------------------------------- Requêtes HTTP ---------------------------------------------------
	// Par le réseau local quand le module y a été trouvé, sinon par le serveur web

	private boolean distant()
	{
		// isByNet true means the local network, so the requests get false as their remote flag.
		return !mApp.getOrgProduct().mCD.isByNet();
	}

	protected void ok(boolean envoye)
	{
		// A request that could not be started ends the exchange at once; a started one ends later
		// in the handler.
		if (!envoye)
			echec();
	}

	@Override
	protected void requestRead()
	{
		showBusy(true);
		mPhase = PHASE_READ;
		// Identification first; the handler then chains the configuration and the status.
		ok(mApp.getOrgProduct().Identifie(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID()));
	}

	protected void requestStatus()
	{
		showBusy(true);
		mPhase = PHASE_STATUS;
		ok(mApp.getOrgProduct().LitEtat(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID()));
	}

	protected void configRequest()
	{
		showBusy(true);
		mPhase = PHASE_CONFIG;
		// When the name changed, it is sent first and the handler sends the configuration after
		// its reply; otherwise the configuration goes alone.
		if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName()))
			ok(mApp.getOrgProduct().EcritNom(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
					mApp.getCpyProduct().mGD.getName()));
		else
			ok(mApp.getOrgProduct().EcritConfiguration(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
					mApp.getCpyProduct().mRD));
	}

	protected void manualRequest(int ligne, int etat, int minutes)
	{
		showBusy(true);
		mPhase = PHASE_MODE;
		// The three values travel as one array in the order line, state, minutes.
		ok(mApp.getOrgProduct().EffectueCommandeManuelle(mHttpHandler, distant(), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
				new int[] { ligne, etat, minutes }));
	}

	@Override
	protected void ecritParametresInternet()
	{
		showBusy(true);
		// PHASE_INFO makes finEchange clear the internet and blacklist flags. False is passed as
		// the remote flag, where the other requests use distant().
		mPhase = PHASE_INFO;
		ok(mApp.getOrgProduct().EcritNom(mHttpHandler, false, WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
				CtesHTTPWF.NOM_INTERNET));
	}

	/**
	 * Lecture: identification, programmation puis état; envoi: nom puis programmation. Chaque
	 * réponse a déjà rempli les données de orgProduct.
	 */
	protected Handler mHttpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Read before the checks, but only used once the message is known to end a URL job of
			// a live exchange.
			int action = msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION);
			// Other messages, and late replies after echec or finEchange, are dropped.
			if (msg.what != CtesWFBL.NOTIFICATION_END_WORKURL || mPhase == PHASE_NONE)
				return;
			// Any failed step aborts the whole chain. A read goes URL_INFORMATION, then
			// URL_RELAYCFG, then status, then finEchange; a send goes name, then configuration,
			// then finEchange.
			if (msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT) != CtesWFBL.IRLT_SUCCES)
				echec();
			else if (action == CtesWFBL.URL_INFORMATION && mPhase == PHASE_READ)
				ok(mApp.getOrgProduct().LitConfiguration(mHttpHandler, distant(), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID()));
			else if (action == CtesWFBL.URL_RELAYCFG && mPhase == PHASE_READ)
				ok(mApp.getOrgProduct().LitEtat(mHttpHandler, distant(), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID()));
			else if (action == CtesWFBL.URL_INFORMATION && mPhase == PHASE_CONFIG)
				ok(mApp.getOrgProduct().EcritConfiguration(mHttpHandler, distant(), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID(),
						mApp.getCpyProduct().mRD));
			else
				finEchange();
		}
	};

	// -------------------------------------------- Gestion de la réponse ---------------------------------------------------

	/**
	 * Une réponse Bluetooth ou XML (mêmes clés): "erreurs", "informations", "statut" (une ligne
	 * par Bundle), "lignes" (RelayLine, de la lecture seule) vont dans orgProduct. Faux en cas d'erreur.
	 */
	protected boolean manageAnswer(Bundle resultBundle)
	{
		Product org = mApp.getOrgProduct();
		// An error list fails the answer even when empty, since only its presence is tested.
		if (resultBundle.getStringArrayList("erreurs") != null)
		{
			echec();
			return false;
		}
		Bundle infoBundle = resultBundle.getBundle("informations");
		if (infoBundle != null)
		{
			Utilitaires.BundleInfosToProduct(org, infoBundle);
			String alarme = infoBundle.getString("alarme");
			// The hour alarm is set only when the text contains heure; a missing alarm entry
			// clears it.
			org.mGD.setAlarmeHeure(alarme != null && alarme.contains("heure"));
		}
		ArrayList<Bundle> statut = resultBundle.getParcelableArrayList("statut");
		if (statut != null)
			Utilitaires.setStatusRelay(org, statut);
		ArrayList<RelayLine> lignes = resultBundle.getParcelableArrayList("lignes");
		// Line programs are copied only during a read, and only up to the shorter of the received
		// list and the module's lines; status and manual answers leave the program alone.
		for (int w = 0; lignes != null && mPhase == PHASE_READ && w < lignes.size() && w < org.mRD.mLines.length; w++)
			lignes.get(w).copyFieldsTo(org.mRD.mLines[w]);
		return true;
	}

	/** La fin de l'échange en cours, réussi. */
	protected void finEchange()
	{
		Product org = mApp.getOrgProduct();
		Product cpy = mApp.getCpyProduct();
		// The phase is saved and reset first, so calls made below, such as
		// checkModuleUpdateReceived, see the screen idle.
		int phase = mPhase;
		mPhase = PHASE_NONE;
		showBusy(false);
		org.mCD.setStatusDate(System.currentTimeMillis());

		if (phase == PHASE_READ)
		{
			hasBeenRead = true;
			// La copie prend ce qu'a le module, ou garde les modifications non envoyées
			org.copyFieldsTo(cpy);
			if (mApp.getLastProduct() != null)
				mApp.getLastProduct().copyFieldsTo(cpy);
			org.copyStatusTo(cpy);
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
		else if (phase == PHASE_CONFIG)
		{
			// Only a confirmed send gives orgProduct the new name and program, which makes
			// estModifie false and hides the send button.
			org.mGD.setName(cpy.mGD.getName());
			cpy.mRD.copyFieldsTo(org.mRD);
			DataManager.saveProduct(org);
			mSoundPlayer.playSound(true);
			IJCReportModuleDatasSent(org);
			IJCReportProgramsDatasSent(org);
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();
		}
		else if (phase == PHASE_INFO)
		{
			mInternetChange = false;
			mBlacklistOperation = false;
			DataManager.saveProduct(org);
		}
		else
		{
			// Status and manual exchanges refresh only the live state in the copy, leaving its
			// edits alone.
			org.copyStatusTo(cpy);
			DataManager.saveProduct(org);
		}
		updateUI();
	}

	protected void echec()
	{
		mPhase = PHASE_NONE;
		showBusy(false);
		mSoundPlayer.playSound(false);
		// Marking the module offline disables the send button and makes statusRefresh skip it.
		mApp.getOrgProduct().mCD.setOffLine();
		updateUI();
	}

	/**
	 * Les 4 lignes: nom de la copie, état, origine et temps restant lus sur le module.
	 */
	protected class LinesAdapter extends ArrayAdapter<String>
	{
		public LinesAdapter(Context context)
		{
			super(context, R.layout.custom_listitem);
		}

		@Override
		public int getCount()
		{
			// Always REL_MAX_LIGNES rows, whatever the program holds.
			return CtesWFBL.REL_MAX_LIGNES;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
			Product org = mApp.getOrgProduct();
			int etat = org.mRSD.getState(position);
			int reste = org.mRSD.getTimeLeft(position);

			// Any state other than on or off is shown as auto.
			StringBuilder info = new StringBuilder(getString(etat == CtesWFBL.REL_LINE_STATEON ? R.string.ligneMarche :
					etat == CtesWFBL.REL_LINE_STATEOFF ? R.string.ligneArret : R.string.ligneAuto));
			info.append(" - ").append(getString(org.mRSD.getOrigin(position) == CtesWFBL.REL_LINE_ORIGINE_MANUAL ?
					R.string.ligneManuel : R.string.ligneProgramme));
			// No time is shown for 0; 90 minutes passes 1 hour and 30 minutes to ligneRestant.
			if (reste > 0)
				info.append(" - ").append(getString(R.string.ligneRestant, reste / 60, reste % 60));

			((TextView) row.findViewById(R.id.titleTextView)).setText(nomLigne(position));
			((TextView) row.findViewById(R.id.infoTextView)).setText(info);
			((ImageView) row.findViewById(R.id.productImageView)).setImageResource(etat == CtesWFBL.REL_LINE_STATEON ?
					R.drawable.ligne_marche : etat == CtesWFBL.REL_LINE_STATEOFF ? R.drawable.ligne_arret : R.drawable.ligne_auto);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
			return row;
		}
	}

	/**
	 * Les 8 créneaux d'une ligne en cours de réglage.
	 */
	private class SlotsAdapter extends ArrayAdapter<String>
	{
		/**
		 * The scratch RelayLine of showLineDialog, so the list shows edits not yet confirmed.
		 */
		private final RelayLine mLigne;

		SlotsAdapter(Context context, RelayLine ligne)
		{
			super(context, R.layout.custom_listitem);
			mLigne = ligne;
		}

		@Override
		public int getCount()
		{
			return mLigne.mSlots.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
			int[] from = new int[1];
			int[] upto = new int[1];
			mLigne.mSlots[position].getTime(from, upto);
			String info;
			if (from[0] >= CtesWFBL.REL_TIME_UNUSED || upto[0] >= CtesWFBL.REL_TIME_UNUSED)
				info = getString(R.string.creneauInutilise);
			else
			{
				StringBuilder jours = new StringBuilder();
				String[] noms = getResources().getStringArray(R.array.joursCourts);
				for (int j = 0; j < noms.length; j++)
					if ((mLigne.mSlots[position].getDays() & (1 << j)) != 0)
						jours.append(' ').append(noms[j]);
				// A slot from 480 to 1230 with mask 5 shows 08:00 - 20:30 followed by the first
				// and third day names.
				info = String.format("%02d:%02d - %02d:%02d%s", from[0] / 60, from[0] % 60, upto[0] / 60, upto[0] % 60, jours);
			}
			((TextView) row.findViewById(R.id.titleTextView)).setText(getString(R.string.creneauNumero, position + 1));
			((TextView) row.findViewById(R.id.infoTextView)).setText(info);
			row.findViewById(R.id.productImageView).setVisibility(View.GONE);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
			return row;
		}
	}
}
