/*
 * Lets the user switch one output on, or off either permanently or for 1 to 15 days, and send that
 * choice to the product held by App. For products of type MTYPE_BLAG the state is read and written
 * per station in mAGMiSD, using the "indice" intent extra as the station index; for other products
 * the single state in mISD is used. The radio buttons and the day picker all write the wanted
 * state into mOffStateNew, and updateSendButton compares it with the stored state to show or hide
 * the send button. onClickTransmit either fakes a two-second exchange in demo mode or calls
 * manualOnRequest or manualOffRequest, which are empty here and overridden by OnOffBleActivity.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.wfblbases.CtesWFBL;

public class OnOffActivity extends WFBLActivity {
	
	private FloatingActionButton mSendButton;
	private RadioGroup mOnOffRadioGroup;
	private RadioButton mOnRadioButton;
	private RadioButton mOffRadioButton;
	private TextView mEnteteTextView;
	
	/**
	 * Picker labels; mOffDaysValues is parallel to it, with index 0 holding the permanent value
	 * and index i holding i days.
	 */
	String[] mOffDays;
	int[] mOffDaysValues;
	/**
	 * 0 means on, the value of permanent means off with no end, and 1 to 15 means off for that
	 * many days.
	 */
	int mOffStateNew; //Etat wizard ∆M desire par user
	/**
	 * Holds CtesWFBL.IRRI_OFF_PERMANENT and is set in onCreate before populateOffDays, setOnOff or
	 * any listener compares against it.
	 */
	private int permanent;
	private CustomNumberPicker mPicker;
	
	/**
	 * Stays -1 unless the product is MTYPE_BLAG; it is only used to index mAGMiSD in that case.
	 */
	int indiceStation  = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.onoff_ng_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.on) + " / " + getString(R.string.off));
        
        mApp = (App) getApplication();

        if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				// Bundle.getInt returns 0 when the "indice" key is absent, so the first station is
				// used then.
				indiceStation = getIntent().getExtras().getInt("indice");
			} else {
				finish();
			}
		}

        // Must be assigned before populateOffDays and setOnOff, because both store or compare
        // against it.
        permanent = CtesWFBL.IRRI_OFF_PERMANENT;

		initRunnableStatusDetect(); // pour ISD started
		
        
        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		
		if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
		}
				
		mOnOffRadioGroup = (RadioGroup) findViewById(R.id.onOffRadioGroup);
		
		mOnRadioButton = (RadioButton) findViewById(R.id.onRadioButton);
		mOffRadioButton = (RadioButton) findViewById(R.id.offRadioButton);
		
		// Sets the wanted state to 0 (on). updateSendButton only shows the button for a positive
		// state, so when online the request is sent at once instead of waiting for the send
		// button.
		mOnRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOffStateNew = 0;
				mPicker.setVisibility(View.INVISIBLE);
				updateSendButton();
				if (mApp.getOrgProduct().mCD.isOnline()) 
					onClickTransmit(null);

			}
		});
		
		// A previous on state (0) becomes permanent off. The picker index equals the day count,
		// except that permanent maps to index 0: a stored 5 shows "Off 5 days" at index 5.
		mOffRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOffStateNew == 0) {
					mOffStateNew = permanent;
				}
				if (mOffStateNew != permanent) {
					mPicker.setValue(mOffStateNew);
				} else {
					mPicker.setValue(0);
				}				
				mPicker.setVisibility(View.VISIBLE);
				updateSendButton();
			}
		});
		
		// The click listeners above read mPicker, but they can only fire after onCreate returns,
		// by which time it is assigned.
		mPicker = (CustomNumberPicker) findViewById(R.id.offDaysPicker);

		populateOffDays();

		// 16 labels give indices 0 to 15, so populateOffDays must run before the range is set.
		mPicker.setMaxValue(mOffDays.length - 1);
		mPicker.setMinValue(0);
		mPicker.setLongClickable(false);
		mPicker.setClickable(false);
		mPicker.setDisplayedValues(mOffDays);
		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				handleListClick(newVal);

			}
		});

		// Runs after the range is set, since NumberPicker clamps setValue to the current min and
		// max.
		setOnOff();
        updateSendButton();
	
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Check for module update
		if (mApp.pushHasBeenReceived) checkModuleUpdateReceived();
	}
	
	/**
	 * Checks the radio button and sets the picker from the state stored on the device model. A
	 * stored 0 checks On and hides the picker; any other value checks Off, copies the value into
	 * mOffStateNew and selects the matching picker index.
	 */
	protected void setOnOff() {
		int checkedId;

		if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) {
			if (mApp.getOrgProduct().mAGMiSD.getOffState(indiceStation) == 0) {
				checkedId = R.id.onRadioButton;
				mPicker.setVisibility(View.INVISIBLE);
			} else {
				checkedId = R.id.offRadioButton;
				mPicker.setVisibility(View.VISIBLE);
				mOffStateNew = mApp.getOrgProduct().mAGMiSD.getOffState(indiceStation);
				if (mOffStateNew != permanent) {
					mPicker.setValue(mOffStateNew);
				} else {
					mPicker.setValue(0);
				}
			}

		} else {
			if (mApp.getOrgProduct().mISD.getOffState() == 0) {
				checkedId = R.id.onRadioButton;
				mPicker.setVisibility(View.INVISIBLE);
			} else {
				checkedId = R.id.offRadioButton;
				mPicker.setVisibility(View.VISIBLE);
				mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
				if (mOffStateNew != permanent) {
					mPicker.setValue(mOffStateNew);
				} else {
					mPicker.setValue(0);
				}
			}
		}
		mOnOffRadioGroup.check(checkedId);
	}
	
	/**
	 * Maps a picker index back to a state: index 0 gives permanent, and index 7 gives 7 days.
	 */
	private void handleListClick(int position) {
		if (position == 0) {
			mOffStateNew = permanent;
		} else{
			mOffStateNew = position;
		}
		if (mOffStateNew != permanent) {
			mPicker.setValue(mOffStateNew);
		} else {
			mPicker.setValue(0);
		}
		updateSendButton();
	}

	/**
	 * Builds 16 entries: index 0 is permanent off, index 1 uses the singular day string, and
	 * indices 2 to 15 use the plural.
	 */
	private void populateOffDays() {		
		mOffDays = new String[16];
		mOffDaysValues = new int[16];
		
		mOffDays[0] = getString(R.string.off) + " " + getString(R.string.permanent);
		mOffDaysValues[0] = permanent;

		mOffDays[1] = getString(R.string.off) + " " +  String.format("1 %s", getString(R.string.jour));
		mOffDaysValues[1] = 1;
		
		for(int i = 2; i <= 15; i++) {
			mOffDays[i] = getString(R.string.off) + " " + String.format("%d %s", i, getString(R.string.jours));
			mOffDaysValues[i] = i;
		}
	}

	/**
	 * The button is shown only when a radio is checked (RadioGroup returns -1 when none is), the
	 * wanted state differs from the stored one, and the wanted state is positive. Its enabled
	 * state follows the connection only while it is visible.
	 */
	protected void updateSendButton() {
		int psel = mOnOffRadioGroup.getCheckedRadioButtonId();
		if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) {
			if (psel >= 0 && mOffStateNew != mApp.getOrgProduct().mAGMiSD.getOffState(indiceStation) && mOffStateNew > 0) {
				mSendButton.setVisibility(View.VISIBLE);
			} else {
				mSendButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (psel >= 0 && mOffStateNew != mApp.getOrgProduct().mISD.getOffState() && mOffStateNew > 0) {
				mSendButton.setVisibility(View.VISIBLE);
			} else {
				mSendButton.setVisibility(View.INVISIBLE);
			}
		}
		if  (mSendButton.getVisibility() == View.VISIBLE) {
			if (mApp.getOrgProduct().mCD.isOnline()) {
				enableView(mSendButton, true);
			} else {
				enableView(mSendButton, false);
			}
		}
    }

	/**
	 * Shows progress and disables the button before anything is sent, so it cannot be pressed
	 * twice during the exchange.
	 */
	@Override
	public void onClickTransmit(View v) {

		mApp.mInfoManager.showProgress(this);
		enableView(mSendButton, false);

		if(mOnOffRadioGroup.getCheckedRadioButtonId() == R.id.onRadioButton) {
			if (mApp.getOrgProduct().isDemo()) {
				emulateCommunication(2000, new Runnable() {
					@Override
					public void run() {
						// Demo mode writes the state straight into the model, so the following
						// updateSendButton sees no difference and hides the button.
						if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) mApp.getOrgProduct().mAGMiSD.setOffState(indiceStation, 0);
						else mApp.getOrgProduct().mISD.setOffState(0);
						mSoundPlayer.playSound(true);
						updateSendButton();
					}
				});
			} else {
				manualOnRequest();
			}
		} else {
			if (mApp.getOrgProduct().isDemo()) {
				emulateCommunication(2000, new Runnable() {
					@Override
					public void run() {
						if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) mApp.getOrgProduct().mAGMiSD.setOffState(indiceStation, mOffStateNew);
						else mApp.getOrgProduct().mISD.setOffState(mOffStateNew);
						mSoundPlayer.playSound(true);
						updateSendButton();
					}
				});
			} else {
				manualOffRequest(mOffStateNew);
			}
		}
	}

	// Override in OnOffBleActivity
	protected void manualOnRequest() {
	}
	// Override in OnOffBleActivity
	protected void manualOffRequest(int value) {
	}

	/**
	 * Only toggles the enabled flag of the given view.
	 */
	@Override
	public void enableView(View v, boolean enable) {
		v.setEnabled(enable);
	}
}
