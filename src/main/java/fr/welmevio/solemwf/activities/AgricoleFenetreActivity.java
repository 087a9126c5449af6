/*
 * Edits one misting window of one program, or a one-off manual run when the intent flag
 * forManualCommand is set, and sends or stops that run in manual mode. Changes go into a working
 * copy (mStartEndCpy) or into the manual fields, not into the stored window. Dialogs opened from
 * the first list report back through mButtonHandler, which adjusts misting and interval so
 * together they fit the duration, then redraws. In window mode, the option text copies the working
 * copy back only if it crosses no other window, and the second list resets the stored window. An
 * interval of 0 means continuous watering, which hides the misting and interval rows.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.MistingIntervalDialog;
import fr.welmevio.solemwf.dialogs.MistingSpanDialog;
import fr.welmevio.solemwf.dialogs.MistingStartEndDialog;
import fr.welmevio.solemwf.dialogs.MistingTimeDialog;
import fr.welmevio.wfblbases.BLAGMistingStartEnd;

public class AgricoleFenetreActivity extends WFBLActivity {
	protected TextView mEnteteTextView;
	protected LinearLayout mButtonsLayout;
	protected TextView mOptionTextView;

	protected NonScrollableListView mSection1List;
	protected Section1Adapter mSection1Adapter;
	protected NonScrollableListView mSection2List;
	protected Section2Adapter mSection2Adapter;
	protected FloatingActionButton mSendButton;
	protected FloatingActionButton mStopButton;


	/**
	 * Working copy edited by the dialogs; its fields reach mStartEndCurrent only when the option
	 * text validates without a crossing window, so leaving by back discards the edits.
	 */
	protected BLAGMistingStartEnd mStartEndCpy;
	/**
	 * The stored window being edited: taken from the copy product in window mode and from the
	 * original product in manual mode.
	 */
	protected BLAGMistingStartEnd mStartEndCurrent;

	protected int mProgramSelection;
	protected int mFenetreSelection;

	/**
	 * The manual fields below use units inferred from how they are displayed: timeForManual in
	 * minutes, mistingForManual and intervalForManual in 5-second steps.
	 */
	protected boolean forManualCommand;
	protected boolean arrosageContinu;
	protected int timeForManual;
	protected int mistingForManual;
	protected int intervalForManual;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agricole_fenetre_activity);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Set up the Action Bar
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
		mOptionTextView = (TextView)findViewById(R.id.optionTextView);
		mOptionTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		mOptionTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCrossingWindow returns -1 when the edited window overlaps no other window of
				// the program; any other value is used as the index of the window it crosses.
				int error = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].getCrossingWindow(mFenetreSelection, mStartEndCpy);
				if(error == -1) {
					mStartEndCpy.copyFieldsToStartEnd(mStartEndCurrent);
					onBackPressed();
				} else {
					// The index is shown 1-based, so a clash with window index 2 reads as window
					// 3, followed by that window's own text.
					showCrossingWindowPopup(String.format(getString(R.string.crossingWindows), error+1, mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].mStartEnds[error].getStringRepresentation(mThisActivity)));
				}
			}
		});

		initRunnableStatusDetect();

		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
		} else {
			mProgramSelection = getIntent().getExtras().getInt("indice");
			mFenetreSelection = getIntent().getExtras().getInt("nbFenetre");
			forManualCommand = getIntent().getExtras().getBoolean("forManualCommand");
		}

		// In manual mode the window is read from the original product, so initValues seeds the
		// manual fields from what the device holds.
		if(forManualCommand) {
			mStartEndCurrent = mApp.getOrgProduct().mAGMiD.mPrograms[mProgramSelection].mStartEnds[mFenetreSelection];
		} else {
			mStartEndCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].mStartEnds[mFenetreSelection];
		}
		//Copy values (to cancel if needed)
		mStartEndCpy = new BLAGMistingStartEnd();
		// The copy must exist before initValues and showValues run, since both read and adjust it.
		mStartEndCurrent.copyFieldsToStartEnd(mStartEndCpy);

		mSection1List = (NonScrollableListView) findViewById(R.id.section1);
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection1ListClick(position);
			}
		});

		mSection2List = (NonScrollableListView) findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection2ListClick(position);
			}
		});
		mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
		mStopButton = (FloatingActionButton) findViewById(R.id.stopButton);

		mButtonsLayout = (LinearLayout) findViewById(R.id.buttons);

		// initValues seeds the values, then showValues sets header, buttons and list contents; in
		// window mode showValues calls initValues again, which is harmless here.
		initValues();
		showValues();
	}

	private void showCrossingWindowPopup(String error){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(mThisActivity);
		builder.setTitle(getString(R.string.error));
		builder.setMessage(error);
		builder.setPositiveButton(R.string.ok, null);
		final Button pbutton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
		pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
	}

	/**
	 * Receives the result of each dialog, keyed by the dialog's OK code, and always redraws and
	 * re-evaluates the send and stop buttons afterwards.
	 */
	protected Handler mButtonHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MistingStartEndDialog.MISTING_STARTEND_OK: // start/end dialog result
					Bundle resultBundle = msg.getData();
					// The old times are kept so the misting defaults are re-applied only when
					// start or end really changed.
					int oldStart = mStartEndCpy.getFromTime();
					int oldEnd = mStartEndCpy.getUptoTime();
					mStartEndCpy.setFromTime(resultBundle.getInt("misting_start_result",-1));
					mStartEndCpy.setUptoTime(resultBundle.getInt("misting_end_result",-1));

					// Default misting is 2 steps (10 s) on products with more than 2 outputs, else
					// 1 step (5 s), with a 6-step (30 s) interval; skipped for continuous
					// watering, where the interval must stay 0.
					if( (oldStart != mStartEndCpy.getFromTime() || oldEnd != mStartEndCpy.getUptoTime()) && !arrosageContinu){
						//User have changed start or end time, update misting_time and interval if needed
						if(mApp.getOrgProduct().mMD.getNbOut() > 2) {
							mStartEndCpy.setMistingTime(2);
						} else {
							mStartEndCpy.setMistingTime(1);
						}
						mStartEndCpy.setIntervalTime(6);
					}
					break;
				case MistingSpanDialog.MISTING_SPAN_OK: // misting span dialog result
					resultBundle = msg.getData();
					if(forManualCommand){
						// The dialog answers in seconds and is stored in 5-second steps, so 25 s
						// becomes 5 steps.
						mistingForManual = resultBundle.getInt("misting_span_result") / 5;
						if(mistingForManual*5 + intervalForManual*5 > timeForManual*60) {
							// If misting plus interval exceeds the duration, the interval shrinks
							// to what remains, rounded down to a multiple of 30 s (6 steps):
							// duration 2 min (120 s), misting 10 steps (50 s), interval 24 steps
							// (120 s) gives 170 > 120, so the interval becomes (70 / 30) * 6 = 12
							// steps (60 s).
							intervalForManual = (((timeForManual * 60) - (mistingForManual * 5)) / 30) * 6;
						}
					} else {
						mStartEndCpy.setMistingTime(resultBundle.getInt("misting_span_result") / 5);
						if(mStartEndCpy.getMistingTime()*5 + mStartEndCpy.getIntervalTime()*5 > mStartEndCpy.getDuration()*60) {
							// Same clamp as the manual branch, using the window's duration in
							// minutes.
							mStartEndCpy.setIntervalTime((((mStartEndCpy.getDuration() * 60) - (mStartEndCpy.getMistingTime() * 5)) / 30) * 6);
						}
					}
					break;
				case MistingTimeDialog.MISTING_TIME_OK: // misting time dialog result
					resultBundle = msg.getData();
					// The old duration is kept so the misting defaults are reset only when the
					// duration really changed; a duration of 0 leaves them untouched.
					int oldTime = timeForManual;
					timeForManual = resultBundle.getInt("misting_time_result");

					//Update Misting_Time and Interval_time only if time selected is different than previous one AND time is not 0 AND it's not continuous watering
					if(oldTime != timeForManual && timeForManual != 0 && !arrosageContinu) {
						if(mApp.getOrgProduct().mMD.getNbOut() > 2) {
							mistingForManual = 2;
						} else {
							mistingForManual = 1;
						}
						intervalForManual = 6;
					}
					break;
				case MistingIntervalDialog.MISTING_INTERVAL_OK: // misting interval dialog result
					resultBundle = msg.getData();
					if(forManualCommand){
						intervalForManual = resultBundle.getInt("misting_interval_result") / 5;
						if(mistingForManual*5 + intervalForManual*5 > timeForManual*60) {
							// Here misting shrinks to fill what the interval leaves: duration 1
							// min (60 s), interval 10 steps (50 s) gives misting (60 - 50) / 5 = 2
							// steps (10 s).
							mistingForManual = ((timeForManual * 60) - (intervalForManual * 5)) / 5;
						}
					} else {
						mStartEndCpy.setIntervalTime(resultBundle.getInt("misting_interval_result") / 5);
						if(mStartEndCpy.getMistingTime()*5 + mStartEndCpy.getIntervalTime()*5 > mStartEndCpy.getDuration()*60) {
							// Window-mode version of the same clamp, keeping misting plus interval
							// within the duration.
							mStartEndCpy.setMistingTime(((mStartEndCpy.getDuration() * 60) - (mStartEndCpy.getIntervalTime() * 5)) / 5);
						}
					}
					break;
			}
			showValues();
			updateSendAndStopButton();
		}

	};

	/**
	 * Positions match Section1Adapter rows. Position 1 is the continuous-watering switch, handled
	 * by its own listener, and positions 2 and 3 exist only while watering is not continuous.
	 */
	public void handleSection1ListClick(int item) {
		switch (item) {
			case 0://Start/End
				if(forManualCommand) {
					// In manual mode the first row sets a duration instead of start and end times.
					MistingTimeDialog spanDlg = new MistingTimeDialog(this, mButtonHandler, timeForManual);
					spanDlg.show();
				} else {
					MistingStartEndDialog startendDlg = new MistingStartEndDialog(this, mButtonHandler, 0, mStartEndCpy.getFromTime(), mStartEndCpy.getUptoTime(), false);
					startendDlg.show();
				}
				break;
			case 2://Misting span
				if(forManualCommand) {
					// The dialog gets the current misting in seconds and a maximum of the duration
					// minus 30 s, so at least 30 s stays for the interval.
					MistingSpanDialog spanDlg = new MistingSpanDialog(this, mApp.getOrgProduct(), mButtonHandler, mistingForManual * 5, (timeForManual * 60) - 30);
					spanDlg.show();
				} else {
					MistingSpanDialog spanDlg = new MistingSpanDialog(this, mApp.getOrgProduct(), mButtonHandler, mStartEndCpy.getMistingTime() * 5, (mStartEndCpy.getDuration() * 60) - 30);
					spanDlg.show();
				}
				break;
			case 3://Misting Interval
				if(forManualCommand) {
					// Interval dialog gets the current interval in seconds and the same
					// duration-minus-30-s limit.
					MistingIntervalDialog intervalDlg = new MistingIntervalDialog(mThisActivity, mButtonHandler, intervalForManual * 5, (timeForManual * 60) - 30);
					intervalDlg.show();
				} else {
					MistingIntervalDialog intervalDlg = new MistingIntervalDialog(mThisActivity, mButtonHandler, mStartEndCpy.getIntervalTime() * 5, (mStartEndCpy.getDuration() * 60) - 30);
					intervalDlg.show();
				}
				break;
		}
	}

	/**
	 * The list has a single delete row, so any position resets the stored window itself, not the
	 * copy, and leaves.
	 */
	public void handleSection2ListClick(int item) {
		mStartEndCurrent.doReset();
		onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showValues();

		// Checks for a module update when a push arrived while the screen was not in front.
		if (mApp.pushHasBeenReceived) {
			checkModuleUpdateReceived();
		}
	}

	/**
	 * Manual mode only re-checks for continuous watering and shows the send and stop buttons;
	 * window mode re-runs initValues on the copy and hides them. Both end by redrawing the first
	 * list, whose row count depends on arrosageContinu.
	 */
	private void showValues(){
		if(forManualCommand){
			if (intervalForManual == 0){
				arrosageContinu = true;
				// In continuous watering misting fills the whole duration: 2 min gives (2 * 60) /
				// 5 = 24 steps.
				mistingForManual = (timeForManual * 60) / 5;
			}
			mButtonsLayout.setVisibility(View.VISIBLE);
			updateSendAndStopButton();
			mEnteteTextView.setText(getString(R.string.commandemanuelle));
		} else {
			initValues();
			mButtonsLayout.setVisibility(View.GONE);
			mEnteteTextView.setText(String.format("%s %d",getString(R.string.fenetre), (mFenetreSelection+1)));
		}
		mSection1Adapter.notifyDataSetChanged();
	}

	/**
	 * Send requires the product online and a duration above 0; stop only requires the product
	 * online.
	 */
	public void updateSendAndStopButton() {
		if(mApp.getOrgProduct().mCD.isOnline()) {
			if(timeForManual > 0) {
				enableView(mSendButton, true);
			} else {
				enableView(mSendButton, false);
			}
			enableView(mStopButton, true);
		} else {
			enableView(mSendButton, false);
			enableView(mStopButton, false);
		}
	}

	@Override
	public void enableView(View v, boolean bEnable) {
		v.setEnabled(bEnable);
	}

	/**
	 * Seeds defaults: duration at least 1 minute, default misting when none is set, and continuous
	 * watering when the interval is 0.
	 */
	private void initValues(){
		if(forManualCommand) {
			if(mStartEndCurrent.getDuration() < 1) {
				timeForManual = 1;
			} else {
				timeForManual = mStartEndCurrent.getDuration();
			}
			intervalForManual = mStartEndCurrent.getIntervalTime();
			if(mStartEndCurrent.getMistingTime() < 1){
				if(mApp.getOrgProduct().mMD.getNbOut() > 2) {
					mistingForManual = 2;
				} else {
					mistingForManual = 1;
				}
				// When the interval alone takes the whole duration, 6 steps (30 s) are removed to
				// leave room for the default misting: duration 1 min and interval 12 steps (60 s)
				// become 6 steps (30 s).
				if(intervalForManual*5 == timeForManual*60){
					intervalForManual -= 6;//6 is the default
				}
			} else {
				mistingForManual = mStartEndCurrent.getMistingTime();
			}
			if(intervalForManual == 0) {
				arrosageContinu = true;
				mistingForManual = (timeForManual * 60) / 5;
			}
		} else {
			mOptionTextView.setVisibility(View.VISIBLE);
			// A window that is not in its reset state already exists, so the delete list is shown
			// and the option reads as validate rather than add.
			if(!mStartEndCurrent.isReset()){
				mSection2List.setVisibility(View.VISIBLE);
				mOptionTextView.setText(R.string.valider);
			} else {
				mOptionTextView.setText(R.string.add);
			}

			// A negative start time is replaced by setTime(0, 0) so the start/end dialog and the
			// text always get a valid value.
			if (mStartEndCpy.getFromTime() < 0 ) {
				mStartEndCpy.setTime(0,0);
			}

			if(mStartEndCpy.getMistingTime() < 1){
				if(mApp.getOrgProduct().mMD.getNbOut() > 2) {
					mStartEndCpy.setMistingTime(2);
				} else {
					mStartEndCpy.setMistingTime(1);
				}
				// Same rule as in manual mode: an interval equal to the whole duration loses 6
				// steps (30 s).
				if(mStartEndCpy.getIntervalTime()*5 == mStartEndCpy.getDuration()*60){
					mStartEndCpy.setIntervalTime(mStartEndCpy.getIntervalTime() - 6);//6 is the default
				}
			}

			// Interval 0 marks continuous watering; misting is then stretched to the full duration
			// in 5-second steps.
			if(mStartEndCpy.getIntervalTime() == 0) {
				arrosageContinu = true;
				mStartEndCpy.setMistingTime((mStartEndCpy.getDuration() * 60) / 5);
			}
		}
	}

	/**
	 * Leading units that are zero are dropped: 0 h 1 m 5 s prints as 01 and 05 with the minute and
	 * second suffix strings, and a zero seconds value still prints as 00 with its suffix.
	 */
	private void showDuration(TextView tv, int hh, int mm, int ss) {
		String txtDuration;
		if(hh > 0) {
			txtDuration = String.format("%02d%s %02d%s %02d%s",
					hh, getString(R.string.h), mm, getString(R.string.m), ss, getString(R.string.s));
		} else if (mm > 0) {
			txtDuration = String.format("%02d%s %02d%s",
					mm, getString(R.string.m), ss, getString(R.string.s));
		} else {
			txtDuration = String.format("%02d%s",
					ss, getString(R.string.s));
		}
		tv.setText(txtDuration);
	}

	/**
	 * Same scheme for hours and minutes only, used for the manual duration.
	 */
	private void showDuration(TextView tv, int hh, int mm) {
		String txtDuration;
		if(hh > 0) {
			txtDuration = String.format("%02d%s %02d%s",
					hh, getString(R.string.h), mm, getString(R.string.m));
		} else {
			txtDuration = String.format("%02d%s", mm, getString(R.string.m));
		}
		tv.setText(txtDuration);
	}
	@Override
	protected void updateUI() {
		super.updateUI();
		showValues();
	}
	/**
	 * In demo mode the run is simulated by passing 2000 and a runnable to emulateCommunication;
	 * the runnable marks the program's origin as 1 and passes the duration in seconds to
	 * setDureeRestante. Otherwise progress is shown before the request hook.
	 */
	@Override
	public void onClickTransmit(View v) {
		if(mApp.getOrgProduct().isDemo()) {
			emulateCommunication(2000, new Runnable() {
				@Override
				public void run() {
					mSoundPlayer.playSound(true);
					mApp.getOrgProduct().mAGMiSD.setOrigin(mProgramSelection, 1);
					mApp.getOrgProduct().mAGMiSD.setDureeRestante(mProgramSelection, timeForManual*60);
				}
			});
		} else {
			showBusy(true);
			manualRunValveRequest();
		}
	}
	/**
	 * Hook called after showBusy(true); it does nothing here, and subclasses can override it to
	 * send the real request.
	 */
	protected void manualRunValveRequest() {}

	/**
	 * Mirror of onClickTransmit: the demo runnable sets origin 0 and a remaining duration of 0.
	 */
	public void onClickStop(View v) {
		if(mApp.getOrgProduct().isDemo()) {
			emulateCommunication(2000, new Runnable() {
				@Override
				public void run() {
					mSoundPlayer.playSound(true);
					mApp.getOrgProduct().mAGMiSD.setOrigin(mProgramSelection, 0);
					mApp.getOrgProduct().mAGMiSD.setDureeRestante(mProgramSelection, 0);
				}
			});
		} else {
			showBusy(true);
			manualStopRequest();
		}
	}
	protected void manualStopRequest() {}

	@Override
	protected void showBusy(boolean show) {
		if(show) {
			mApp.mInfoManager.showProgress(this);
			enableView(mSendButton, false);
			enableView(mStopButton, false);
		} else {
			mApp.mInfoManager.hide();
			updateSendAndStopButton();
		}
	}



	/**
	 * Shows the one red delete-window row; rows are reused through the Holder tag because every
	 * row has the same layout.
	 */
	private class Section2Adapter extends ArrayAdapter<String> {

		private Context mContext;

		private Section2Adapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;
		}

		@Override
		public int getCount(){
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final Holder holder;
			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				holder = new Holder();
				row = inflater.inflate(R.layout.half_centered_custom_listitem, parent, false);
				holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
				holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
				holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
				holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
				holder.ivAlert.setVisibility(View.GONE);
				holder.tvInfo.setVisibility(View.GONE);
				holder.ivProduct.setVisibility(View.GONE);
				row.setTag(holder);
			}
			else
				holder  = (Holder) row.getTag();

			switch(position){
				case 0://delete
					holder.tvTitle.setText(getString(R.string.deleteWindow));
					holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.redcolor));
					break;
			}
			return row;
		}

		class Holder {
			ImageView ivProduct;
			ImageView ivAlert;
			TextView tvTitle;
			TextView tvInfo;
		}
	}

	private class Section1Adapter extends ArrayAdapter<String> {

		private Context mContext;

		private Section1Adapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mContext = context;
		}

		@Override
		public int getCount(){
			// In continuous watering only the duration row and the switch row are listed;
			// otherwise the misting and interval rows follow.
			return arrosageContinu ? 2:4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Rows are always inflated anew and convertView is ignored, since position 1 uses a
			// different layout from the others and a recycled row could have the wrong one.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			Holder holder = new Holder();
			switch(position){
				case 0://Time/duration
					row = inflater.inflate(R.layout.custom_listitem, parent, false);
					holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
					holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
					holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
					holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
					holder.ivAlert.setVisibility(View.GONE);
					if(forManualCommand) {
						holder.ivProduct.setImageResource(R.drawable.clock);
						holder.ivProduct.getDrawable().mutate();
						holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
						holder.tvTitle.setText(mContext.getString(R.string.duree));
						// timeForManual is in minutes: 90 gives hh = 1 and mm = 30.
						int hh = timeForManual / 60;
						int mm = timeForManual-(hh*60);

						showDuration(holder.tvInfo, hh, mm);
					} else {
						holder.ivProduct.setImageResource(R.drawable.play);
						holder.ivProduct.getDrawable().mutate();
						holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
						holder.tvTitle.setText(String.format("%s / %s",mContext.getString(R.string.debut),mContext.getString(R.string.fin)));
						holder.tvInfo.setText(mStartEndCpy.getStringRepresentation(mThisActivity));
					}
					break;
				case 1://Continuous watering
				 row = inflater.inflate(R.layout.internet_listitem, parent, false);
					holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
					holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
					holder.continuousSwitch = (Switch)row.findViewById(R.id.internetSwitch);
					Drawable d1 = ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonecontinue);
					d1.mutate();
					d1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey),PorterDuff.Mode.SRC_ATOP);
					Drawable d2 = ContextCompat.getDrawable(mThisActivity, R.drawable.continu);
					d2.mutate();
					d2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green),PorterDuff.Mode.SRC_ATOP);
					LayerDrawable d = new LayerDrawable(new Drawable[] { d1,d2 });
					holder.ivProduct.setImageDrawable(d);
					holder.tvTitle.setText(R.string.arrosageContinu);
					// The state is set before the listener is attached, so rebuilding the row does
					// not fire the listener.
					holder.continuousSwitch.setChecked(arrosageContinu);
					holder.continuousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
							// Turning continuous watering on only sets the interval to 0; turning
							// it off restores the default misting and 6-step interval, and
							// showValues redraws with the new row count.
							arrosageContinu = b;
							if (arrosageContinu) {
								//Continous watering -> interval = 0
								if(forManualCommand) {
									intervalForManual = 0;
								} else {
									mStartEndCpy.setIntervalTime(0);
								}
							} else {
								//Closed watering -> default misting & interval = 6 (default value)
								if(forManualCommand) {
									if(mApp.getOrgProduct().mMD.getNbOut() > 2) {
										mistingForManual = 2;
									} else {
										mistingForManual = 1;
									}
									intervalForManual = 6;
								} else {
									if(mApp.getOrgProduct().mMD.getNbOut() > 2) {
										mStartEndCpy.setMistingTime(2);
									} else {
										mStartEndCpy.setMistingTime(1);
									}
									mStartEndCpy.setIntervalTime(6);
								}
							}
							showValues();
						}
					});
					break;
				case 2://Misting duration
					row = inflater.inflate(R.layout.custom_listitem, parent, false);
					holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
					holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
					holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
					holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
					holder.ivAlert.setVisibility(View.GONE);
					holder.ivProduct.setImageResource(R.drawable.drop_new_reverse);
					holder.ivProduct.getDrawable().mutate();
					holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext,R.color.welmevio_green),PorterDuff.Mode.SRC_ATOP);
					holder.tvTitle.setText(mContext.getString(R.string.wateringDuration));

					int duree;
					if(forManualCommand) {
						// Misting steps are converted to seconds and split into h/m/s: 25 steps
						// give 125 s, shown as 2 m 5 s.
						duree = mistingForManual*5;
					} else {
						duree = mStartEndCpy.getMistingTime() * 5;
					}
					int h = duree / 3600;
					int m = (duree - h*3600) / 60;
					int s = duree - h*3600 - m*60;
					showDuration(holder.tvInfo, h, m, s);
					break;
				case 3://Ressuyage duration
					row = inflater.inflate(R.layout.custom_listitem, parent, false);
					holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
					holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
					holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
					holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
					holder.ivAlert.setVisibility(View.GONE);
					d1 = ContextCompat.getDrawable(mThisActivity, R.drawable.drop_alonesoak);
					d1.mutate();
					d1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_grey),PorterDuff.Mode.SRC_ATOP);
					d2 = ContextCompat.getDrawable(mThisActivity, R.drawable.soak);
					d2.mutate();
					d2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green),PorterDuff.Mode.SRC_ATOP);
					d = new LayerDrawable(new Drawable[] { d1,d2 });
					holder.ivProduct.setImageDrawable(d);
					holder.tvTitle.setText(mContext.getString(R.string.ressuyage));

					if(forManualCommand) {
						// The interval is converted from 5-second steps in the same way: 6 steps
						// give 30 s.
						duree = intervalForManual*5;
					} else {
						duree = mStartEndCpy.getIntervalTime() * 5;
					}
					h = duree / 3600;
					m = (duree-h*3600) / 60;
					s = duree - h*3600 - m*60 ;
					showDuration(holder.tvInfo, h, m, s);
					break;
			}
			return row;
		}

		class Holder {
			ImageView ivProduct;
			ImageView ivAlert;
			TextView tvTitle;
			TextView tvInfo;

			Switch continuousSwitch;
		}
	}

}
