/*
 * Shows the irrigation programs of the product copy held by the inherited mApp and lets the user
 * pick, add, rename and configure them. A radio group picks a program; its index lives in
 * mPgmSelection (-1 for none) and the matching program in mPgmCurrent. Two fixed-row lists show
 * that program's settings: the cycle and water budget rows open dialogs, and the start-time and
 * station-duration rows open other screens. showValues is the common refresh: it shows or hides
 * the detail view and rebuilds the radio buttons through updateProgramNames. A cycle choice is
 * kept in mProposedCycle and written to the program either at once or when the week or period
 * screen returns RESULT_OK.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;

import java.util.ArrayList;

public class ProgramActivity extends WFBLActivity {
	// Les constantes
	static final int CYCLE_ACTIVITY = 1;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts on WEEK_ACTIVITY and
	 * PERIOD_ACTIVITY.
	 */
	static final int WEEK_ACTIVITY = 2;
	static final int PERIOD_ACTIVITY = 3;
	static final int TIME_ACTIVITY = 4;

	private TextView mEnteteTextView;
	private RadioGroup mRadioGroup;
	private Context mContext;
	private ScrollView mProgramView;
	private TextView mAddButton;
	/**
	 * Rebuilt on every updateProgramNames call from the product's programs, so entry k is the name
	 * of program k.
	 */
	private ArrayList<String> mProgramNames;
	private CycleAdapter mCycleAdapter;
	/**
	 * Localized labels built from mCycleTitles in the same order, so an index picked in the cycle
	 * dialog is also a cycle index.
	 */
	private ArrayList<String> mCycleArrayList;
	private ArrayList<String> mCycleTitles;
	private Section1Adapter mSection1Adapter;
	private Section2Adapter mSection2Adapter;
	private NonScrollableListView mSection1List;
	private NonScrollableListView mSection2List;
	/**
	 * Cycle index picked in the cycle dialog, kept until the week or period screen returns so
	 * onActivityResult can apply it.
	 */
	private int mProposedCycle;
	/**
	 * Program whose values the lists show; it falls back to program 0 when nothing is selected, so
	 * it is never left unset.
	 */
	private IrrigationProgram mPgmCurrent;
	/**
	 * Index of the selected program in mPrograms and also the tag of its radio button; -1 means
	 * none is selected.
	 */
	private int mPgmSelection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_activity);
		// Kept so the anonymous listeners below can build intents and dialogs with the activity as
		// context.
		mContext = this;
		this.mProgramView = (ScrollView) findViewById(R.id.programView);
		// Action bar
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(mToolbar);
		// Les actions de la toolbar
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		mToolbar.setNavigationOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		this.mEnteteTextView = (TextView) findViewById(R.id. enteteTextView);
		mEnteteTextView.setText(R.string. programmes);
		initRunnableStatusDetect();
		this.mRadioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		this.mAddButton = (TextView) findViewById(R.id.addButton);
		// The rename hint is shown only for products where isBluetoothAndNextGen is true.
		if (mApp.getCpyProduct().isBluetoothAndNextGen())
			findViewById(R.id.renameTextView).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.renameTextView).setVisibility(View.GONE);
		this.mPgmSelection = -1;	// aucun programme sélectionné.
		// Program 0 is loaded before the adapters and the cycle titles are built, because they
		// need a program even while nothing is selected.
		this.mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
		// Le tableau des noms des programme
		updateProgramNames();
		// Les cycles
		mCycleArrayList = new ArrayList<String>();
		// The cycle titles are resource names, turned into display strings through
		// getStringResourceByName.
		mCycleTitles = mPgmCurrent.getCycleTitles();
		for (int c = 0; c < mCycleTitles.size(); c++){
			String name = getStringResourceByName(mCycleTitles.get(c));
			mCycleArrayList.add(name);
		}
		mCycleAdapter = new CycleAdapter(this,  R.layout.solemwf_dropdown_item, mCycleArrayList);

		// ------------------------ Les listes et adaptateurs ----------------------------
		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		// The adapters get no backing list; their row counts come from their overridden getCount.
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The positions match the row order that Section1Adapter.getView builds: 0 is the
				// cycle row and 1 is the water budget row.
				switch (position) {
				case 0:	// cycle
					onClickCycle(null);
					break;
				case 1: // waterbudget
					showWBDialog();
					break;
				default:
					break;
				}
			}
		});

		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem, mPgmCurrent, null);
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (position) {
				case 0: {	// Heures de de demarrage
					Intent nextIntent = new Intent (mContext, ProgramStartTimesActivity.class);
					// The child screen gets the selected index under "IndiceProg" and reads and
					// edits that program.
					nextIntent.putExtra("IndiceProg", mPgmSelection);
					startActivity(nextIntent);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;

				case 1: {	// Durée des stations
					Intent nextIntent = new Intent (mContext, ProgramDureesStationActivity.class);
					nextIntent.putExtra("IndiceProg", mPgmSelection);
					startActivity(nextIntent);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
				}
				break;
				default:
					break;
				}

			}
		});
		// ------------------------ Début de tout ---------------------------
		showValues();

		// A throwaway view tagged "0" acts as a tap on the first radio button; since mPgmSelection
		// is still -1, this selects program 0 at start-up.
		View v = new View(this);
		v.setTag("0");
		onClickPgm(v);
	}

	/**
	 * Affiche la boite de dialogue permettant de sélectionner le %
	 */
	private void showWBDialog() {
		// Layout pour le AlertDialog.Builder.create()
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(mContext);
		View view = layoutInflaterAndroid.inflate(R.layout.waterbudget_dialog, null);
		// Le number picker
		final CustomNumberPicker wbPicker = (CustomNumberPicker) view.findViewById(R.id.wbPicker);
		// Picker indexes run from 0 to 20 and each index stands for ten times its value in
		// percent.
		wbPicker.setMaxValue(20);
		wbPicker.setMinValue(0);
		wbPicker.setLongClickable(false);
		wbPicker.setClickable(false);
		// Les mapping
		String[] values = { "0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190",
				"200", "210", "220", "230", "240", "250", "260", "270", "280", "290", "300" };
		// The label at index k is k*10, so the picker shows the percentage and not the index.
		wbPicker.setDisplayedValues(values);
		// La valeur courante
		wbPicker.setValue(mPgmCurrent.getWaterBudget() / 10);
		// L'alert box
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.Waterbudget);
		alert.setView(view);
		alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//nothing
			}
		});
		alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The index is scaled back by 10, so index 12 stores 120. Then
				// notifyDataSetChanged redraws row 1 with the new value.
				mPgmCurrent.setWaterBudget(wbPicker.getValue() * 10);
				mSection1Adapter.notifyDataSetChanged();
			}
		});

		// Dialog buttons exist only after show(), so their colors are set afterwards.
		final AlertDialog dlg = alert.show();
		android.widget.Button button = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
		button.setTextColor(ContextCompat.getColor(this,R.color.welmevio_green));
		button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setTextColor(ContextCompat.getColor(this,R.color.welmevio_green));

	}

	/**
	 * Lecture des noms de programme de l'équipement
	 */
	private void updateProgramNames() {
		// A fresh list is built on each call, so names added or renamed since the last call are
		// picked up.
		this.mProgramNames = new ArrayList<String>();

		int i;
		for(i=0; i<mApp.getCpyProduct().mID.mPrograms.length; ++i) {
			String name = mApp.getCpyProduct().mID.mPrograms[i].getName();

			if(name != null  &&  !name.equals("")) {
				this.mProgramNames.add(name);
			}
			else {
				// Unnamed programs at or beyond IRRI_MAX_PGMES end the scan, so no later program
				// gets a name or a radio button.
				if (i >= CtesWFBL.IRRI_MAX_PGMES) break;
				// The default name is the "programme" string plus a letter from the index: i=0
				// gives 'A', i=2 gives 'C'.
				name = String.format("%s %s", ApplicationStringSingleton.getStringResourceByName("programme"), (char)(i+65));
				// The default is written back to the program, so later calls find it already
				// named.
				mApp.getCpyProduct().mID.mPrograms[i].setName(name);
				this.mProgramNames.add(name);
			}
		}

		// All checks are cleared first, so at most the button whose tag equals mPgmSelection ends
		// up checked; with -1, none is checked.
		this.mRadioGroup.clearCheck();	// on efface
		for (i=0; i<mRadioGroup.getChildCount(); i++)
		{
			// Each radio child's tag holds its program index as text; Integer.parseInt throws if a
			// tag is not numeric.
			int tag = Integer.parseInt(mRadioGroup.getChildAt(i).getTag().toString());
			// Pour chaque bouton correspondant à un programme
			if (tag < this.mProgramNames.size())
			{
				mRadioGroup.getChildAt(i).setVisibility(View.VISIBLE);
				((RadioButton)mRadioGroup.getChildAt(i)).setText(this.mProgramNames.get(i));
				if (this.mPgmSelection == tag)
					((RadioButton)mRadioGroup.getChildAt(i)).setChecked(true);
			}
			else
			{
				mRadioGroup.getChildAt(i).setVisibility(View.GONE);
			}

		}

		// The add button shows only when mProgrammationType is 0x01 and fewer than
		// IRRI_MAX_PGMES_NG programs have names.
		if (mApp.getCpyProduct().mID.mProgrammationType != 0x01 )
			this.mAddButton.setVisibility(View.GONE);
		else{
			// Le bouton
			if (mProgramNames.size() == CtesWFBL.IRRI_MAX_PGMES_NG)
				mAddButton.setVisibility(View.GONE);
			else
				mAddButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mPgmCurrent is fetched again from the product when the screen returns to the front, with
		// program 0 when nothing is selected.
		if (this.mPgmSelection == -1)
			this.mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
		else
			this.mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];

		showValues();

		// The flag and checkModuleUpdateReceived are inherited from the base activity.
		if (mApp.pushHasBeenReceived)
			checkModuleUpdateReceived();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retour = false;

		// Back goes through onClickDone, and returning true consumes the key event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickDone(null);
			retour = true;
		}
		else
			retour = super.onKeyDown(keyCode, event);

		return retour;
	}

	public void onClickDone(View v) {
		// This calls the superclass onBackPressed directly, which closes the screen.
		super.onBackPressed();
	}

	public void onClickPgm(View v) {
		//Une action s'il y a eu un changement de selection
		int position = Integer.parseInt(v.getTag().toString());
		// Tapping the selected program again clears the selection but leaves mPgmCurrent on that
		// program; showValues then hides the details.
		if (this.mPgmSelection == position)	// Deja selectionne, donc on (de)selectionne
			this.mPgmSelection = -1;
		else {
			this.mPgmSelection = position;
			this.mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[this.mPgmSelection];
		}

		showValues();
	}

	/**
	 * Ajout d'un programme nommé
	 * @param v
	 */
	public void onClickAdd(View v) {
		// A new program is only offered while fewer than IRRI_MAX_PGMES_NG names exist.
		if (this.mProgramNames.size() < CtesWFBL.IRRI_MAX_PGMES_NG) {
			// The name field starts empty, so OK stays disabled until something is typed.
			final String name = "";
			LayoutInflater layoutInflaterAndroid = getLayoutInflater();
			View dialogView = layoutInflaterAndroid.inflate(R.layout.simple_edittext_layout, null);
			final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
			nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			nomEditText.setFocusable(true);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.ChangerNom);
			alert.setMessage(R.string.changerlenommessage);

			nomEditText.setText(name);
			nomEditText.setSelection(nomEditText.length());
			alert.setView(dialogView);

			// 31 caracteres autorises
			mMaxLenghtInputFilter = CtesWFBL.TAILLE_NOMPROGRAMME;
			nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

			alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelled.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});

			alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
				// The new name is appended and selected as the last entry, and written to that
				// program before updateProgramNames rebuilds the list from the device programs.
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = nomEditText.getText().toString();
					mProgramNames.add(value);
					mPgmSelection = mProgramNames.size() -1; // Le dernier
					// For example, with two names the list grows to three, mPgmSelection becomes
					// 2, and mPrograms[2] receives the name.
					mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];
					// Mettre a jour
					mPgmCurrent.setName(value);
					// Les radios
					updateProgramNames();
					showValues();
					trtApresEcritureNomProgramme();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});

			// Buttons are read from the shown dialog; before show() they are not available.
			final AlertDialog dlg = alert.show();
			// Le bouton
			android.widget.Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			// OK starts disabled, and the watcher below enables it only while the text is
			// non-empty.
			button.setEnabled(false);
			nomEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					android.widget.Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
					String nom = nomEditText.getText().toString();
					if (nom.length() == 0)
						button.setEnabled(false);
					else{
						button.setEnabled(true);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});

			nomEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// The soft keyboard is forced visible once the field gets focus.
						dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			android.widget.Button nbutton = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			// Couleur du bouton positif
			android.widget.Button pbutton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
	}

	/**
	 * Action de selection du mode d'arrosage du programme
	 * @param v
	 */
	public void onClickCycle(View v) {
		//Affiche la boite de dialogue
		mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());
		new AlertDialog.Builder(this).setTitle(getString(R.string.Cycle))
		.setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The choice is stored so the week or period screen and onActivityResult can
				// compare it with the program's cycle.
				mProposedCycle = which;
				// Le cycle hebdo
				if (which == 0)
					delayedLaunchWeekActivity();
				// Le cycle synchro
				else {
					// Index 4 goes through the period screen in the same way; any other index is
					// written to the program at once.
					if (which == 4)
						delayedLaunchPeriodActivity();
					else
						mPgmCurrent.setCycle(which);
				}
				showValues();
				dialog.dismiss();
			}
		}).create().show();
	}

	/**
	 * Chaîne de ressource à partir de son nom
	 * @param theName
	 * @return
	 */
	private String getStringResourceByName(String theName)
	{
		// getIdentifier returns 0 for an unknown name, and getString then throws
		// Resources.NotFoundException.
		int resId = getResources().getIdentifier(theName, "string", getPackageName());
		return getString(resId);
	}

	/**
	 * Affichage des valeurs du programme
	 */
	private void showValues() {

		// Only with a selection is the detail view shown and section 1 rebound to mPgmCurrent;
		// section 2 needs no rebinding because its rows show no program values.
		if (this.mPgmSelection != -1) {

			mProgramView.setVisibility(View.VISIBLE);

			this.mSection1Adapter.setProgramCurrent(mPgmCurrent);
			this.mSection1Adapter.notifyDataSetChanged();
		}
		else
			mProgramView.setVisibility(View.GONE);

		// Les noms de programmations
		updateProgramNames();
	}

	private void delayedLaunchWeekActivity() {
		// The launch is posted to the main thread with a 10 ms delay, so it runs after the dialog
		// click handler, including dismiss, has finished.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				launchWeekActivity();
			}
		}, 10);
	}

	/**
	 * Lancement de la semaine
	 */
	private void launchWeekActivity() {
		Intent weekIntent = new Intent(this, WeekActivity.class);
		// When the cycle changes, the week screen gets the fixed value 0x007F instead of the
		// program's stored week days.
		if (mProposedCycle != mPgmCurrent.getCycle())
			weekIntent.putExtra("fr.welmevio.solemwf.jours", 0x007F);
		else
			weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
		weekIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
		// The chosen days come back in onActivityResult under the same "jours" key.
		startActivityForResult(weekIntent, ProgramActivity.WEEK_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	private void delayedLaunchPeriodActivity() {
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				launchPeriodActivity();
			}
		}, 10);
	}

	/**
	 * Changer le nom du programme selectionné.
	 *
	 * @param v
	 */
	@Override
	public void onClickName(View v) {
		// Renaming needs a selected program; with -1 nothing happens.
		if (this.mPgmSelection >= 0) {
			LayoutInflater layoutInflaterAndroid = getLayoutInflater();
			View dialogView = layoutInflaterAndroid.inflate(R.layout.simple_edittext_layout, null);
			final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
			nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			nomEditText.setFocusable(true);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.ChangerNom);
			alert.setMessage(R.string.changerlenommessage);

			// The field is pre-filled with the current name and the cursor is placed at the end.
			nomEditText.setText(this.mProgramNames.get(this.mPgmSelection));
			nomEditText.setSelection(nomEditText.length());
			alert.setView(dialogView);

			// 31 caracteres autorises
			mMaxLenghtInputFilter = CtesWFBL.TAILLE_NOMPROGRAMME;
			nomEditText.setFilters(new InputFilter[] { mNameInputFilter });

			alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelled.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});

			alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newName = nomEditText.getText().toString();

					// La mise a jour pour sauvegarde
					mPgmCurrent.setName(newName);
					updateProgramNames();
					trtApresEcritureNomProgramme();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
				}
			});

			final AlertDialog aDlg = alert.show();
			// Here the keyboard is forced visible as soon as the dialog shows, without waiting for
			// focus.
			aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			// Le bouton
			Button okBtn = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
			// OK starts disabled, because the pre-filled text equals the current name.
			okBtn.setEnabled(false);
			nomEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {
					Button okButton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
					String newName = nomEditText.getText().toString();
					// OK is enabled only for a non-empty name that differs from the program's
					// current name.
					if ((newName.length() == 0) || newName.equals(mPgmCurrent.getName()))
						okButton.setEnabled(false);
					else
						okButton.setEnabled(true);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});

			android.widget.Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
			// Couleur du bouton positif
			android.widget.Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
			pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
		}
	}


	/**
	 * Lancement de la période
	 */
	private void launchPeriodActivity() {
		Intent periodIntent = new Intent(this, PeriodActivity.class);
		// When the cycle changes, the period screen starts from period 0 and sync day 0 instead of
		// the program's stored values.
		if (mProposedCycle != mPgmCurrent.getCycle()) {
			periodIntent.putExtra("fr.welmevio.solemwf.periode", 0);
			periodIntent.putExtra("fr.welmevio.solemwf.synchro", 0);
		}
		else {
			periodIntent.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
			periodIntent.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
		}
		periodIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
		startActivityForResult(periodIntent, ProgramActivity.PERIOD_ACTIVITY);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

		// The proposed cycle is written only on RESULT_OK, so a cancelled week or period screen
		// leaves the program's cycle as it was.
		switch(requestCode){
		case ProgramActivity.WEEK_ACTIVITY:
			if (resultCode == RESULT_OK){
				mPgmCurrent.setCycle(mProposedCycle);
				// A missing extra reads as 0 through getIntExtra's default.
				int jours = resultIntent.getIntExtra("fr.welmevio.solemwf.jours",0);
				mPgmCurrent.setWeekDays(jours);
				showValues();
			}
			break;
		case ProgramActivity.PERIOD_ACTIVITY:
			if (resultCode == RESULT_OK){
				mPgmCurrent.setCycle(mProposedCycle);
				int synchro = resultIntent.getIntExtra("fr.welmevio.solemwf.synchro",0);
				// The sync day and the period length are both read with a default of 0 and stored
				// together with the cycle.
				int periode = resultIntent.getIntExtra("fr.welmevio.solemwf.periode",0);
				mPgmCurrent.setSynchroDay(synchro);
				mPgmCurrent.setPeriodLength(periode);
				showValues();
			}
			break;
		default:
			break;
		}
	}

	private void trtApresEcritureNomProgramme() {
	}

	@Override
	protected void updateUI() {
		// After the superclass refresh, mPgmCurrent is fetched again with the same fallback to
		// program 0 as in onResume, and then the views are redrawn.
		super.updateUI();
		if (this.mPgmSelection == -1)
			this.mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[0];
		else
			this.mPgmCurrent = mApp.getCpyProduct().mID.mPrograms[mPgmSelection];

		showValues();
	}




	/***********************************************************************
	 **************************************************************************
	 * La classe section A
	 **************************************************************************
	 **************************************************************************/
	private class Section1Adapter extends ArrayAdapter<String> {

		private Context mContext;
		private IrrigationProgram mProgram;

		/**
		 * Shows exactly two rows for mProgram, the cycle name and the water budget, whatever
		 * backing list it is given.
		 */
		private Section1Adapter(Context context, int layoutResourceId, IrrigationProgram pgmCurrent, ArrayList<String> state) {
			super(context, layoutResourceId, state);
			mContext = context;
			mProgram = pgmCurrent;

		}

		/**
		 * Called by showValues so the rows follow the selected program.
		 */
		public void setProgramCurrent(IrrigationProgram program) { mProgram = program; };

		@Override
		public int getCount() {
			return (2);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			// Icon and title are set only when a row is first inflated; a recycled row only gets
			// its info text refreshed.
			if(row == null)
			{
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				Holder holder = new Holder();
				row = inflater.inflate(R.layout.custom_listitem, parent, false);
				holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
				holder.ivAlert.setVisibility(View.GONE);		// Alerts

				switch (position) {
				case 0: {	// Cycle arrosage du programme
					holder.ivProduct.setImageResource(R.drawable.calendar);
					// mutate() gives this image its own drawable state, so the color filter does
					// not tint other users of the same drawable.
					holder.ivProduct.getDrawable().mutate();
					holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
					holder.tvTitle.setText(R.string.calendar);
					// getCycleName returns a resource name that is turned into display text, like
					// the titles in onCreate.
					holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));;
					break;
				}

				case 1: {	// WaterBudget du programme
					holder.ivProduct.setImageResource(R.drawable.drop);
					holder.ivProduct.getDrawable().mutate();
					holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
					holder.tvTitle.setText(R.string.Waterbudget);
					// The water budget is shown as a percentage; for example 120 renders as "120
					// %".
					holder.tvInfo.setText(String.format("%d %%", mProgram.getWaterBudget()));
					break;
				}
				default:
					break;
				}

				row.setTag(holder);
			}
			else
			{
				Holder holder = (Holder)row.getTag();
				switch (position) {
				case 0: {	// Cycle arrosage du programme
					holder.tvInfo.setText(getStringResourceByName(mProgram.getCycleName()));
					break;
				}

				case 1: {	// WaterBudget du programme
					holder.tvInfo.setText(String.format("%d %%", mProgram.getWaterBudget()));
					break;
				}
				default:
					break;
				}
			}
			return row;
		}

		private String getStringResourceByName(String theName)
		{
			// This works like the activity's helper but uses the adapter's context; an unknown
			// name throws Resources.NotFoundException.
			int resId = mContext.getResources().getIdentifier(theName, "string", mContext.getPackageName());
			return mContext.getString(resId);
		}

		class Holder
		{
			ImageView ivProduct;
			ImageView ivAlert;
			TextView tvTitle;
			TextView tvInfo;
		}
	}

	/***********************************************************************
	 **************************************************************************
	 * La classe section B
	 **************************************************************************
	 **************************************************************************/

	private class Section2Adapter extends ArrayAdapter<String> {

		private Context mContext;

		private Section2Adapter(Context context, int layoutResourceId, IrrigationProgram pgmCurrent, ArrayList<String> state) {
			super(context, layoutResourceId, state);
			mContext = context;
		}

		/**
		 * The station-duration row is row 1, so leaving it out needs only a count of 1 instead of
		 * 2.
		 */
		@Override
		public int getCount() {
			// Durées des stations uniquement en programmation de type 1
			if (mApp.getCpyProduct().mID.mProgrammationType == 0x01)
				return (2);
			else
				return (1);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			if(row == null)
			{
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				Holder holder = new Holder();
				row = inflater.inflate(R.layout.custom_listitem, parent, false);
				holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
				holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
				holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
				holder.ivAlert.setVisibility(View.GONE);	// Alerts

				switch (position) {
				case 0: {	// Heures de demarrage
					holder.ivProduct.setImageResource(R.drawable.play);
					holder.ivProduct.getDrawable().mutate();
					holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
					holder.tvTitle.setText(R.string.startTimes);
					// These rows only lead to other screens, so their info text is hidden.
					holder.tvInfo.setVisibility(View.GONE);
					break;
				}

				case 1: {	// Durées des stations
					holder.ivProduct.setImageResource(R.drawable.clock);
					holder.ivProduct.getDrawable().mutate();
					holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
					holder.tvTitle.setText(R.string.stationsDuration);
					holder.tvInfo.setVisibility(View.GONE);
					break;
				}
				default:
					break;
				}

				row.setTag(holder);
			}
			else
			{
				// Recycled rows hide the info text again, keeping both rows as title-only entries.
				Holder holder = (Holder)row.getTag();
				switch (position) {
				case 0:
					holder.tvInfo.setVisibility(View.GONE);
					break;

				case 1:
					holder.tvInfo.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
			return row;
		}

		class Holder
		{
			ImageView ivProduct;
			ImageView ivAlert;
			TextView tvTitle;
			TextView tvInfo;
		}
	}
}
