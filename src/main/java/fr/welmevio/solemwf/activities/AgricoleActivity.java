/*
 * Android screen that shows the live misting state of each output of an agricultural module and
 * sends edited programming back to it. It works on product objects held by the application:
 * orgProduct holds what was last read from the module, cpyProduct holds the user's edits, and
 * lastProduct, when set, holds data carried over from a scan. onResume decides whether to do a
 * first read, refresh the status, or reconcile edits after a child screen returns. Each request
 * sets mPhase, and manageAnswer dispatches the reply on it, chaining the next step: ID leads to
 * the key read, a matching key leads to the read suite, a name change leads to the config send,
 * and a config send leads to a status request. The list adapter draws each output from
 * orgProduct's status data, using program names from cpyProduct.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.BLAGMistingProgram;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

/**
 * Relies on inherited state such as mApp, mThisActivity, mInForeground, hasBeenRead, mNewName,
 * mKeyCode, the PHASE_ constants and the status-detection handler and runnable, all of which are
 * shared with WFBLActivity.
 */
public class AgricoleActivity extends WFBLActivity
{
	/* Constantes */
	public final static int AGRICOLE_ACTIVITY = 0x10f8;
	/**
	 * onResume reads mLaunched: any value other than LAUNCHED_NONE makes it reconcile edits with
	 * the module instead of reading or refreshing, and then reset the value.
	 */
	private final static int LAUNCHED_NONE		= 0;		// Rien n'a été lancé
	private final static int LAUNCHED_INFO		= 1;		// Click sur la page info module a été lancé
	private final static int LAUNCHED_STATION	= 2;		// Le réglage d'une station vient d'être lancé

	/* Display and Actions */
	private NonScrollableListView mSection1List;
	/**
	 * Built on orgProduct, so the row count and live status come from the module's last known
	 * state, not from the edited copy.
	 */
	private Section1Adapter mSection1Adapter;
	private FloatingActionButton mSendButton;
	private ImageView mRssiImageView;
	private ImageView mBatteryImageView;
	private ImageView mAlertImageView;

	// Variables
	private int mLaunched = LAUNCHED_NONE;
	protected boolean mImmediateStatus = false;
	/**
	 * Shared by the low-battery alarm popup and the empty-battery popup, so at most one of the two
	 * appears per activity instance; onCreate resets it.
	 */
	protected boolean mBatteryReported;

	// Refresh management
	protected int mPhase = PHASE_NONE;
	/**
	 * Reset to 0 before each status request issued from onResume or statusRefresh.
	 */
	protected int mStatusLaps;
	protected SwipeRefreshLayout swipeLayout;
	static final int STATUS_DELAY = 30000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agricole_activity);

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

		// Create objects
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		// Starts hidden; only updateSendButton makes it visible, once cpyProduct differs from
		// orgProduct.
		mSendButton.setVisibility(View.GONE);

		// Copie vers les datas de comm de orgProduct
		mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());

		// Bannière
		Display display = getWindowManager().getDefaultDisplay();
		// The banner is decoded to fit the full screen width and a third of the height, e.g. a
		// 1080x1920 display asks for a 1080x640 bitmap, which keeps memory use in line with what
		// is shown.
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y / 3;
		ImageView banner = (ImageView) findViewById(R.id.banner);
		banner.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.banner_agri, width, height));

		mAlertImageView = (ImageView) findViewById(R.id.alertImageView);
		mStateTextView = (TextView) findViewById(R.id.stateTextView);
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

		// Les stations du programme
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		// The item layout passed here is only stored by ArrayAdapter; getView inflates
		// agricole_listitem itself.
		mSection1Adapter = new Section1Adapter(AgricoleActivity.this, R.layout.agricole_listitem, mApp.getOrgProduct());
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
		// A swipe goes through the same path as a manual refresh; the null view argument is not
		// read.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onClickRefresh(null);
			}
		});
		// Set the scheme colors
		swipeLayout.setColorSchemeResources(R.color.welmevio_green, R.color.welmevio_green_dark);

		// Initialisation des zone du GUID
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		// Sets the header name again and loads the fixed product photo.
		initGUID();

		mRssiImageView = (ImageView) findViewById(R.id.rssiImageView);
		mBatteryImageView = (ImageView) findViewById(R.id.batteryImageView);
		// Runs before any read, so the synchro text and icons reflect whatever orgProduct and
		// cpyProduct already hold; the RSSI and battery views must be assigned first, hence this
		// order.
		updateState();

		// Initialise les variables du Runnable de detection de l'absence d'un module
		// en programmation
		initRunnableStatusDetect();
	}

	/**
	 * The list position is passed as the station number, so row i edits program i. Setting
	 * LAUNCHED_STATION before starting makes the next onResume compare and push edits rather than
	 * re-read the module.
	 */
	private void handleSection1ListClick(int i)
	{
		Intent intent = new Intent(this, AgricoleStationActivity.class);
		intent.putExtra("fr.welmevio.solemwf.numStation", i);
		mLaunched = LAUNCHED_STATION;
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_info, menu);
		Drawable d = menu.findItem(R.id.info).getIcon();
		// mutate() gives this icon its own drawable state, so the tint does not spread to other
		// users of the same resource.
		d.mutate();
		d.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRlt = true;

		// Only the info item is handled here; anything else, such as the home arrow, goes to the
		// superclass.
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
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

		Drawable d = ContextCompat.getDrawable(this, R.drawable.bl_ag_photo);
		((ImageView) findViewById(R.id.productImageView)).setImageDrawable(d);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Affiche le nom de cpyProduct
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());

		// Return from a child screen: cpyProduct is compared with the scanned lastProduct if one
		// exists, otherwise with orgProduct, and only the name or the programs that differ are
		// pushed through the IJC updates.
		if (mLaunched != LAUNCHED_NONE)
		{
			mLaunched = LAUNCHED_NONE;
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();

			/* Venant du scan on revient avec un lastProduct */
			if (mApp.getLastProduct() != null)
			{
				if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getLastProduct().mGD.getName()))
					updateIJCModule(mApp.getCpyProduct());
				if(mApp.getCpyProduct().mAGMiD.isProgramDifferent(mApp.getLastProduct().mAGMiD))
					updateIJCPrograms(mApp.getCpyProduct());
			}
			else	// En retour d'un réglage de la station même scannée
			{
				if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getOrgProduct().mGD.getName()))
					updateIJCModule(mApp.getCpyProduct());
				if(mApp.getCpyProduct().mAGMiD.isProgramDifferent(mApp.getOrgProduct().mAGMiD))
					updateIJCPrograms(mApp.getCpyProduct());
			}

			// Une station peut avoir été réglée
			mSection1Adapter.notifyDataSetChanged();
			mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());	// Retour info nom module possible

			updateSendButton();
			updateState();
		}
		else if (hasBeenRead)
		{
			if (mApp.pushHasBeenReceived)
				checkModuleUpdateReceived();

			mStatusLaps = 0;
			if (mApp.getOrgProduct().isDemo())
			{
				emulateCommunication(2000, null);
			}
			else
				requestStatus();
		}
		else
		{
			// Not yet read: a scanned lastProduct is kept and applied once the read answer
			// arrives.
			if (mApp.getLastProduct() != null)
			{
				// Venant de l'activité scan d'un autre module
				initialChoice(true);	// on a lastproduct si deja scanne
			}
			else
			{
				// Removes any stored copy for this serial number, so edits saved earlier are not
				// mixed with data that has not been read yet.
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());	// On ne peut pas sauver avant d'avoir lu
				initialChoice(false);
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Permet de ne pas garder un produit qui est standart si on n'a rien fait dessus de vraiment différent.
		if (mThisActivity.isFinishing())
		{
			if (mApp.getOrgProduct().mAGMiD.isProgramDifferent(mApp.getCpyProduct().mAGMiD) ||
					!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()))
				DataManager.saveCurrent(mApp.getCpyProduct());
			else
				DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
		}

		// super.onPause runs last, so the save or drop happens while the products are still in
		// place.
		super.onPause();
	}

	@Override
	protected void initialChoice(boolean keepLast)
	{
		// An offline product is only redrawn from stored data, and no communication starts.
		if (!mApp.getOrgProduct().mCD.isOnline())
		{
			mSection1Adapter.notifyDataSetChanged();
			updateSendButton();
			updateState();
		}
		else	// Read il faut le faire
		{
			// The busy indicator stays up until the read chain ends; a demo product fakes the read
			// for 2000 ms.
			showBusy(true);
			if (mApp.getOrgProduct().isDemo())
			{
				emulateCommunication(2000, null);
			}
			else
				requestRead();
		}
	}

	/**
	 * Affichage des infos de Realtime
	 */
	protected void updateState()
	{
		// The RSSI and battery views may still be null if this runs before onCreate assigns them.
		if (mRssiImageView != null)
			updateRssiImage(mApp.getOrgProduct(), mRssiImageView);
		if (mBatteryImageView != null)
			updateBatteryImage(mApp.getOrgProduct(), mBatteryImageView);
		updateValveSensorTimeAlert(mApp.getOrgProduct(), mAlertImageView);
		String IJCSynchro = getString(R.string.synchroOK);
		// A program difference and a name difference both show the same "to send" text; otherwise
		// the synchro-OK text is shown.
		if (mApp.getOrgProduct().mAGMiD.isProgramDifferent(mApp.getCpyProduct().mAGMiD)) IJCSynchro = getString(R.string.newProgrammingToSend);
		else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) IJCSynchro = getString(R.string.newProgrammingToSend);
		// Removing the pending callback before posting keeps only one delayed status-string update
		// in the queue, 3000 ms after the latest call.
		updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);
		mStateTextView.setText(IJCSynchro);
		updateStatusStringHandler.postDelayed(updateStatusStringRunnable, 3000L);

		mSection1Adapter.notifyDataSetChanged();
	}

	/**
	 * Pull on page (Swipe top->bottom) action
	 * @param v
	 */
	public void onClickRefresh(View v)
	{
		// Ignored while the screen is in the background. It stops absence detection first so that
		// it does not fire during the new request.
		if (mInForeground)
		{
			mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
			mImmediateStatus = true;
			// Seul udpate possible (Status)
			// Si Offline c'est qu'on n'a encore rien fait, utiliser read
			if (mApp.getOrgProduct().mCD.isOnline())
			{
	      		if (mApp.getOrgProduct().isDemo())
                    emulateCommunication(2000, null);
				else
					requestStatus();
			}
			// The spinner is stopped at once and does not wait for the answer; the busy state is
			// shown elsewhere.
			swipeLayout.setRefreshing(false);
		}
	}

	/**
	 * Click on Add/Send Button
	 * @param v
	 */
	@Override
	public void onClickTransmit(View v)
	{
		// Disabled first so repeated taps cannot start a second send; every branch below either
		// sends or ends by calling updateSendButton, which enables it again.
		enableView(mSendButton, false);
		String errors = Utilitaires.checkConsistencyBrumi(mApp.getCpyProduct());

		// An empty error string means the edited programming passed the consistency check.
		if (errors.length() == 0)
		{
			// If the user has not turned off the power-hungry warning and the new programming is
			// flagged as costly for the battery, sending waits for the popup's answer.
			if (DataManager.getPowerHungryAlertPreference(mApp.getOrgProduct()) && mApp.getCpyProduct().mAGMiD.checkConsoPile())
				showConsoPilePopup();
			else
			{
				// A demo product has no module, so after the fake delay the edited copy becomes
				// the module state and the success sound plays.
				if (mApp.getOrgProduct().isDemo())
                    emulateCommunication(2000, new Runnable()
					{
						@Override
						public void run()
						{
							mApp.getCpyProduct().copyFieldsTo(mApp.getOrgProduct());
							mSoundPlayer.playSound(true);
						}
					});
				else
				{
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					// A changed name is sent first; the PHASE_NAME answer re-checks consistency
					// and then calls configRequest, so both changes are sent in turn.
					if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()))
						nameRequest();
					else
						configRequest();
				}
			}
		}
		else
		{
			// Inconsistent programming is not sent; closing the dialog restores the send button
			// and the synchro text.
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage(errors);
			adb.setTitle(R.string.erreurspgm);
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					updateSendButton();
					updateState();
				}
			});
			Button pbutton;
			pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
	}

	/**
	 * Asks for confirmation before sending programming flagged by checkConsoPile. Both buttons
	 * store "do not show again" when it is ticked; only the positive button sends.
	 */
	private void showConsoPilePopup()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.conso_pile_dialog, null);
		ImageView icon = (ImageView) dialogView.findViewById(R.id.productImageView);
		TextView title = (TextView) dialogView.findViewById(R.id.titleTextView);
		TextView info = (TextView) dialogView.findViewById(R.id.infoTextView);
		final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

		title.setText(getString(R.string.consoPileTitle));
		info.setText(getString(R.string.consoPileInfo));

		Drawable d1 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out1);
		d1.mutate();
		d1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
		Drawable d2 = ContextCompat.getDrawable(mThisActivity, R.drawable.programme_out2);
		d2.mutate();
		d2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP );
		// The yellow and grey parts are stacked in one LayerDrawable to form a single two-tone
		// icon.
		LayerDrawable d = new LayerDrawable(new Drawable[] {d1, d2 });
		icon.setImageDrawable(d);

		checkBox.setText(getString(R.string.doNotShowAgain));
		checkBox.setChecked(false);
		// Set padding on checkbox
		final float scale = getResources().getDisplayMetrics().density;		// sizes for different dpi
        // Converts 16 dp to pixels with rounding, e.g. a density of 2.0 gives 32.5, truncated to
        // 32 px.
        int dpAsPixels = (int) (16 * scale + 0.5f);
		checkBox.setPadding(0, dpAsPixels, 0, dpAsPixels);

		builder.setView(dialogView);
		builder.setPositiveButton(R.string.Envoyer, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (checkBox.isChecked())
					DataManager.setPowerHungryAlertPreference(mApp.getOrgProduct(), false);

				// Same send path as onClickTransmit: a demo product copies the edits into
				// orgProduct after the fake delay, and a real module sends the name first if it
				// changed, otherwise the config.
				if (mApp.getOrgProduct().isDemo())
				{
					emulateCommunication(2000, new Runnable()
					{
						@Override
						public void run()
						{
							mApp.getCpyProduct().copyFieldsTo(mApp.getOrgProduct());
							mSoundPlayer.playSound(true);
						}
					});
				}
				else
				{
					// Stop detection absence
					mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
					if (!mApp.getOrgProduct().mGD.getName().equals(mApp.getCpyProduct().mGD.getName()))
						nameRequest();
					else
						configRequest();
				}
			}
		});
		builder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (checkBox.isChecked())
					DataManager.setPowerHungryAlertPreference(mApp.getOrgProduct(), false);
				// Cancelling leaves the send button disabled by onClickTransmit until
				// updateSendButton re-evaluates it.
				updateSendButton();
			}
		});
		AlertDialog alert = builder.show();
		Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
		Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		nbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
	}

	// Click on info
	public void onClickInfo(View v)
	{
		// Setting LAUNCHED_INFO makes the return from the info screen follow the reconciliation
		// branch of onResume; clickInfo has an empty body here.
		mLaunched = LAUNCHED_INFO;
		clickInfo();
	}

	@Override
	public void clickInfo()
	{
	}

	/**
	 * Réalisation de l'affichage en retour d'activité fils
	 *
	 * @param requestCode Identifiant de l'Intent
	 * @param resultCode  Code de retour
	 * @param resultIntent        Données retournées
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		switch (requestCode)
		{
			// With RESULT_OK, the rows, send button and synchro state are redrawn from the
			// products as they are now.
			case 2:
				if (resultCode == Activity.RESULT_OK)
				{
					mSection1Adapter.notifyDataSetChanged();
					updateSendButton();
					updateState();
				}
				break;

			case BleDfuActivity.BLE_DFU_ACTIVITY:
				// A failed firmware update plays the failure sound and marks the product offline,
				// which also disables sending.
				if (resultCode != Activity.RESULT_OK)
				{
					mSoundPlayer.playSound(false);
					mApp.getOrgProduct().mCD.setOffLine();
					updateState();
					updateSendButton();
				}
				else
				{
					/* Remise à zéro du nécessaire pour une ré-activité */
					mLaunched = LAUNCHED_NONE;
					mApp.setLastProduct(null);
					hasBeenRead = false;
				}
				break;

			case 4041:
				// The info screen can ask for a firmware update, which is started for orgProduct.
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
		// INVISIBLE rather than GONE keeps the button's layout space. The enabled state is only
		// set when the button is shown: it is enabled only while the product is online.
		int visibity = View.INVISIBLE;
		if (mApp.getOrgProduct().mAGMiD.isProgramDifferent(mApp.getCpyProduct().mAGMiD)) visibity = View.VISIBLE;
		else if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName())) visibity = View.VISIBLE;
		mSendButton.setVisibility(visibity);
		if (visibity == View.VISIBLE)
		{
			if (mApp.getOrgProduct().mCD.isOnline())
				enableView(mSendButton, true);
			else
				enableView(mSendButton, false);
		}
	}

	@Override
	protected void showBusy(boolean show)
	{
        if(show)
        	mApp.mInfoManager.showProgress(mThisActivity);
        else
        	mApp.mInfoManager.hide();
	}

	/**
	 * Gère l'affichage de l'état et la gestion de l'alarme
	 *
	 * @param resultBundle Une réponse status
	 */
	protected void manageStatusAnswer(Bundle resultBundle)
	{
		// Applies a status answer to orgProduct and cpyProduct alike, so the alarm, battery, RSSI
		// and misting status never make the two products look different.
		BLAGMistingStatusData status;

		// The status time is stamped on every answer, even one that carries no status fields.
		mApp.getOrgProduct().mCD.setStatusDate(System.currentTimeMillis());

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
				// A "pile" alarm is only taken into account for module types that isBattery
				// reports as battery powered.
				if (alarm.contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()))
				{
					mApp.getOrgProduct().mGD.setAlarmePile(true);
					mApp.getCpyProduct().mGD.setAlarmePile(true);
					if (!mBatteryReported)	// Affiche le popup une seule fois
					{
						mBatteryReported = true;
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setMessage(getString(R.string.batteriealertemessage));
						adb.setTitle(getString(R.string.batteriealerte));
						adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
							}
						});
						Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
						pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
					}
				}
				if (alarm.contains("heure"))
				{
					mApp.getOrgProduct().mGD.setAlarmeHeure(true);
					mApp.getCpyProduct().mGD.setAlarmeHeure(true);
				}
			}
		}
		// Et mettre à jour battery et RSSI
		String batterie = statusBundle.getString("batterie");
		String rssi = statusBundle.getString("rssi");
		// Battery and RSSI arrive as decimal strings and are parsed into integers; a missing key
		// leaves the stored value unchanged.
		if (batterie != null)
		{
			mApp.getOrgProduct().mGD.setBatterie(Integer.parseInt(batterie));
			mApp.getCpyProduct().mGD.setBatterie(Integer.parseInt(batterie));
		}
		if (rssi != null)
		{
			mApp.getOrgProduct().mGD.setRssi(Integer.parseInt(rssi));
			mApp.getCpyProduct().mGD.setRssi(Integer.parseInt(rssi));
		}

		status = resultBundle.getParcelable("mistingStatus");
		if (status != null)
		{
			// The status is saved with orgProduct before the display is refreshed, so the icons
			// read the new values.
			status.copyFieldsTo(mApp.getOrgProduct().mAGMiSD);
			status.copyFieldsTo(mApp.getCpyProduct().mAGMiSD);
			DataManager.saveProduct(mApp.getOrgProduct());
			updateState();

			// A battery level of exactly 0 on a battery module shows the empty-battery popup,
			// unless a battery popup has already been shown in this activity.
			if (WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType()) && (mApp.getOrgProduct().mGD.getBatterie() == 0) && !mBatteryReported)
			{
				// envoyer le message
				mBatteryReported = true;
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setMessage(R.string.batterievidemessage);
				adb.setTitle(R.string.batterievide);
				adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
				pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			}
		}
	}

	// -------------------------------------------- Gestion de la réponse ---------------------------------------------------
	protected boolean manageAnswer(Bundle resultBundle)
	{
		Bundle infoBundle;
		boolean withoutErrors = true;
		// Any "erreurs" list, even an empty one, counts as a failed exchange; the method returns
		// false in that case.
		ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");

		// Et gestion des erreurs éventuelles en analysant le tableau errorsArray
		if (errorsArray != null)
		{
			withoutErrors = false;
			mSoundPlayer.playSound(false);
			// After an error the product is marked offline, so updateSendButton leaves sending
			// disabled until a later read succeeds.
			mApp.getOrgProduct().mCD.setOffLine();
			updateState();
			updateSendButton();

			switch (mPhase)
			{
				case PHASE_CONFIG:
					// mPhase is cleared first, as after a successful send, so the check runs.
					mPhase = PHASE_NONE;
					// Check if a correction has been received
					if (mApp.pushHasBeenReceived)
						checkModuleUpdateReceived();
					break;

				default:
					break;
			}
			// Every error ends the current chain of requests.
			mPhase = PHASE_NONE;
		}
		else
		{
			switch (mPhase)
			{
				case PHASE_READ:
					// From here on onResume only refreshes the status instead of reading again.
					hasBeenRead = true;
					mPhase = PHASE_NONE;
					ArrayList<BLAGMistingProgram> programming = resultBundle.getParcelableArrayList("mistingProgrammes");	// If null considered as no errors
					// Valide un reception
					if (programming != null)
					{
						// Now programming datas to product
						for (int i = 0; i < mApp.getOrgProduct().mAGMiD.mPrograms.length; i++)
							programming.get(i).copyFieldsToProgram(mApp.getOrgProduct().mAGMiD.mPrograms[i]);
					}

					// Supprime le fichier dfu éventuel et vérifie si une mise à jour est disponible
					DataManager.dropDfuFile(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getAddress());
					// Checks for a firmware update for this module; the callback passed is empty.
					mThisActivity.isBleUpdateAvailable(mApp.getOrgProduct(), new Runnable()
					{
						@Override
						public void run()
						{}
					});
					// Sauver le produit au cas où la procédure d'update ou autre disparaisse
					DataManager.saveProduct(mApp.getOrgProduct());

					/* on prend orgProduct comme origine */
					mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
					mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
					mApp.getOrgProduct().mAGMiD.copyFieldsTo(mApp.getCpyProduct().mAGMiD);
					if (mApp.getLastProduct() != null)
					{
						// A scanned lastProduct then overwrites the copy's fields, so the scanned
						// configuration becomes the pending edit. Status and address are taken
						// back from orgProduct so they still describe the module actually
						// connected.
						mApp.getLastProduct().copyFieldsTo(mApp.getCpyProduct());
						mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
						mApp.getCpyProduct().mCD.setAddress(mApp.getOrgProduct().mCD.getAddress());		// Restaure l'adresse
					}
					else
					{
						mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
						mApp.getOrgProduct().copyStatusTo(mApp.getCpyProduct());
					}

					// Si initialisation + IJC en cours
					if (mApp.getOrgProduct().mGD.isJustCreated())
					{
						if(mApp.getLastProduct() != null)
						{
							updateIJCModule(mApp.getCpyProduct(), new Runnable()
							{
								@Override
								public void run()
								{
									mApp.getOrgProduct().mGD.setJustCreated(false);
									DataManager.saveProduct(mApp.getOrgProduct());
								}
							}, null);
						}
						else
							updateAndReportModuleDataSent();
					}
					if(mApp.getOrgProduct().mAGMiD.isJustCreated())
					{
						if(mApp.getLastProduct() != null)
						{
							updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
								@Override
								public void run() {
									mApp.getOrgProduct().mAGMiD.setJustCreated(false);
									DataManager.saveProduct(mApp.getOrgProduct());
								}
							}, null);
						}
						else
							updateAndReportProgramsDataSent();
					}

					// The read answer also carries status, so alarms, battery, RSSI and station
					// state are applied from the same bundle.
					manageStatusAnswer(resultBundle);	// Status + alarme + Récuperations batterie et rssi
					updateSendButton();
					updateState();
					break;

				case PHASE_ID:
					// On récupère toutes les données de l'info
					infoBundle = resultBundle.getBundle("informations");
					// Each identity field is applied to orgProduct only when present; the header
					// keeps showing cpyProduct's name.
					if (infoBundle != null)
					{
						if (infoBundle.getString("numeroserie") != null)
						{
							/* Changement ou initialisation du client id */
							DataManager.checkClientIdInSN(mApp.getOrgProduct(), infoBundle.getString("numeroserie"));
						}
						if (infoBundle.getString("nom") != null) mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
						if (infoBundle.getString("adressemac") != null) mApp.getOrgProduct().mMD.setAddress(infoBundle.getString("adressemac"));
						if (infoBundle.getString("software") != null) mApp.getOrgProduct().mMD.setVSoft(infoBundle.getString("software"));
						if (infoBundle.getString("ssid") != null) mApp.getOrgProduct().mGD.setSsidInstall(infoBundle.getString("ssid"));
						if (infoBundle.getString("uuid") != null) mApp.getOrgProduct().mMD.setIDWeb(infoBundle.getString("uuid"));
						mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
					}
					// The identity step always continues with the key read, whether or not
					// information came back.
					requestReadKey();
					break;

				/* pull down */
				case PHASE_STATUS:
					manageStatusAnswer(resultBundle);
					break;

				// mPhase is cleared first so that the push check below is not ignored by
				// checkModuleUpdateReceived.
				case PHASE_CONFIG:		// Communication d'envoi
					mPhase = PHASE_NONE;
					// Récupère le nom
					infoBundle = resultBundle.getBundle("informations");
					if (infoBundle != null)
					{
						if (infoBundle.getString("nom") != null) mApp.getOrgProduct().mGD.setName(infoBundle.getString("nom"));
						// The sent programming becomes the module state and is saved. The success
						// sound plays only when the answer carries an information bundle.
						mApp.getCpyProduct().mAGMiD.copyFieldsTo(mApp.getOrgProduct().mAGMiD);
						DataManager.saveProduct(mApp.getOrgProduct());

						mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
						updateSendButton();
						updateState();
						mSoundPlayer.playSound(true);
					}
					IJCReportModuleDatasSent(mApp.getOrgProduct());
					IJCReportProgramsDatasSent(mApp.getOrgProduct());
					// Check if a correction has been received
					if (mApp.pushHasBeenReceived)
						checkModuleUpdateReceived();
					// The send ends with a status request, so the list shows the module's state
					// after the new programming.
					requestStatus();
					break;

				case PHASE_NAME:			/* Réponse au changement de nom */
					// The name the module accepted is the one that was requested, so it is written
					// to both products.
					mApp.getOrgProduct().mGD.setName(mNewName);
					mApp.getCpyProduct().mGD.setName(mNewName);
					mApp.getOrgProduct().mGD.setUpdatedAt(mApp.getCpyProduct().mGD.getUpdatedAt());
					DataManager.saveProduct(mApp.getOrgProduct());

					mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
					// Consistency is checked again because the config send follows straight away;
					// on failure the busy indicator is hidden, because the chain stops here.
					String errors = Utilitaires.checkConsistencyBrumi(mApp.getCpyProduct());
					if (errors.length() == 0)
					{
						configRequest();
					}
					else
					{
						showBusy(false);
						AlertDialog.Builder adb = new AlertDialog.Builder(this);
						adb.setMessage(errors);
						adb.setTitle(R.string.erreurspgm);
						adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								updateSendButton();
								updateState();
							}
						});
						Button pbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
						pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
					}
					break;

				case PHASE_READ_KEY:		// Réponse contenant la clef
					infoBundle = resultBundle.getBundle("informations");
					if (infoBundle != null)
					{
						// A missing key reads as -1, which is treated like any key that does not
						// match.
						mKeyCode = infoBundle.getInt("bluetoothkey", -1);
						// A key of 0 means the module has no key: it is stored and the read
						// continues.
						if (mKeyCode == 0)		// Pas de clef
						{
							mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
							requestReadSuite();
						}
						else
						{
							// A key that differs from the stored one stops the read and absence
							// detection; askForKey is posted so it runs after this answer has been
							// handled. For example, a stored key of 1234 with an answer of 5678
							// asks the user, while an answer of 1234 goes on to requestReadSuite.
							if (mKeyCode != mApp.getOrgProduct().mGD.getBluetoothKey())
							{
								mbluetoothKeyError = true;
								mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
								mAlertDlgTitle = R.string.clefchangeetitre;
								// Demander la clef actuelle
								new Handler().post(new Runnable()
								{
									@Override
									public void run()
									{
										askForKey();
									}
								});
							}
							else
							{
								requestReadSuite();
							}
						}
					}
					break;

				default:
					break;
			}
		}
		// The rows are redrawn after every answer, whether it succeeded or failed.
		mSection1Adapter.notifyDataSetChanged();

		return withoutErrors;
	}

	/**
	 * Relance une demande de status
	 */
	private void statusRefresh()
	{
		// Resets the counter and asks for a fresh status, using a two-second fake exchange for
		// demo products.
		mStatusLaps = 0;
      	if (mApp.getOrgProduct().isDemo())
            emulateCommunication(2000, null);
		else
			requestStatus();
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
	 * In this class the communication requests have empty bodies, so a real module is only reached
	 * when they are overridden; a demo product goes through emulateCommunication instead.
	 */
	protected void configRequest()							{}
	protected void requestInfo()							{}
	@Override
	protected void requestRead()							{}
	protected void requestReadKey()							{}
	protected void askForKey()								{}
	protected void requestReadSuite()						{}
	protected void requestStatus()							{}
	protected void nameRequest()							{}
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
		// After the superclass refresh, the header, send button and synchro text are rebuilt from
		// the current products.
		super.updateUI();
		mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
		updateSendButton();
		updateState();
	}

	/**
	 * Classe de géstion des stations
	 */
	protected class Section1Adapter extends ArrayAdapter<String>
	{
		private Context mContext;
		private int mColor;
		private Product mProduct;

		public Section1Adapter(Context context, int layoutResourceId, Product product)
		{
			super(context, layoutResourceId);

			mContext = context;
			mColor = Color.BLACK;
			mProduct = product;
		}

		/**
		 * Replaces the product shown and redraws every row.
		 */
		public void setProduct(Product product)
		{
			mProduct = product;
			notifyDataSetChanged();
		}

		/**
		 * Le nombre de stations dans le programme courant
		 *
		 * @return le nombre de stations dans le programme courant
		 */
		@Override
		public int getCount()
		{
			// The row count is orgProduct's number of outputs, while titles come from cpyProduct's
			// program array at the same position, so both must cover every output.
			return mProduct.mMD.getNbOut();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			Holder holder;

			// New rows are inflated once and their views are cached in a Holder tag; recycled rows
			// reuse the holder and are restyled fully below.
			if (row == null)
			{
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				holder = new Holder();

				row = inflater.inflate(R.layout.agricole_listitem, parent, false);

				holder.ivProduct1 = (ImageView) row.findViewById(R.id.productImageView1);
				holder.ivProduct2 = (ImageView) row.findViewById(R.id.productImageView2);
				holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

				holder.ivAlert.setVisibility(View.GONE);
				holder.tvInfo.setVisibility(View.GONE);
				holder.tvTitle.setTextColor(mColor);

				row.setTag(holder);
			}
			else
			{
				holder = (Holder) row.getTag();
			}

			// Origin, remaining time and off days come from the status for this output; the sensor
			// alert applies to the whole module.
			int origin = mProduct.mAGMiSD.getOrigin(position);
			int dureeRestante = mProduct.mAGMiSD.getDureeRestante(position);						// la durée restante
			int offState = mProduct.mAGMiSD.getOffState(position);									// Les jours Off restants
			boolean sensorAlert = mProduct.mAGMiSD.getSensorAlert();

			holder.tvTitle.setText(mApp.getCpyProduct().mAGMiD.mPrograms[position].getName());
			StringBuffer status = new StringBuffer();
			// Any positive offState shows the output as off. 255 shows "off" alone, and other
			// values add a day count, e.g. 3 gives "off 3 days" and 1 uses the singular.
			if (offState > 0)
			{
				status.append(getString(R.string.off));
				if (offState != 255)
				{
					status.append(String.format(" %d ", offState));
					if (offState == 1) status.append(getString(R.string.jour));
					else status.append(getString(R.string.jours));
				}
				holder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecross));
				holder.ivProduct1.getDrawable().mutate();
				holder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
				holder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.cross_alone));
				holder.ivProduct2.getDrawable().mutate();
				holder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
			}
			else
			{
				// Watering is shown only when time remains and the origin is non-zero; anything
				// else is drawn as idle, with no text.
				if ((dureeRestante > 0) && (origin != 0))
				{
					// Arrondi à la minute supérieure
					if((dureeRestante % 60) != 0 ) dureeRestante += 60;
					int hh = dureeRestante / 3600;
					int mm = (dureeRestante - hh * 3600) / 60;
					// Origin 1 is manual watering; every other non-zero origin is treated as
					// programmed.
					if (origin == 1)	// Manuel
					{
						holder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonehand));
						holder.ivProduct1.getDrawable().mutate();
						holder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
						holder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.hand_alone));
						holder.ivProduct2.getDrawable().mutate();
						holder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
						status.append(String.format("%s", getString(R.string.manuel)));
						status.append(String.format(" %02d:%02d", hh, mm));
					}
					else
					{
						// A programmed run on an output whose program uses the sensor is shown as
						// stopped by the rain sensor while the module reports a sensor alert, and
						// the remaining time is not shown.
						if (sensorAlert && mProduct.mAGMiD.mPrograms[position].getUseSensor())
						{
							holder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecross));
							holder.ivProduct1.getDrawable().mutate();
							holder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
							holder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.cross_alone));
							holder.ivProduct2.getDrawable().mutate();
							holder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
							status.append(getString(R.string.off));
							status.append(String.format(" %s", getString(R.string.rainSensor)));
						}
						else
						{
							holder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_aloneprog));
							holder.ivProduct1.getDrawable().mutate();
							holder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_blue), PorterDuff.Mode.SRC_ATOP);
							holder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.prog_alone));
							holder.ivProduct2.getDrawable().mutate();
							holder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
							status.append(String.format("%s", getString(R.string.watering)));
							status.append(String.format(" %02d:%02d", hh, mm));
						}
					}
				}
				else
				{
					holder.ivProduct1.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_new_reverse));
					holder.ivProduct1.getDrawable().mutate();
					holder.ivProduct1.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
					holder.ivProduct2.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.drop_new_reverse));
					holder.ivProduct2.getDrawable().mutate();
					holder.ivProduct2.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
				}
			}

			// The info line is shown or hidden on every bind, because a recycled row may still
			// carry text from another output.
			if (status.length() > 0)
			{
				holder.tvInfo.setText(status);
				holder.tvInfo.setVisibility(View.VISIBLE);
			}
			else
				holder.tvInfo.setVisibility(View.GONE);

			return row;
		}

		/**
		 * Caches the row's views so getView does not search for them again on recycled rows.
		 */
		private class Holder
		{
			ImageView ivProduct1;
			ImageView ivProduct2;
			ImageView ivAlert;
			TextView tvTitle;
			TextView tvInfo;
		}
	}
}
