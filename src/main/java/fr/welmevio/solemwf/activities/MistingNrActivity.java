/*
 * Runs the misting-mode screen of a module whose module data is read and written over BLE. The
 * module as read (orgProduct) and an edited copy (cpyProduct) are kept apart: the list rows and
 * dialogs change only the copy, and the send button appears while the copy's misting data differs
 * from the original. Each exchange sets mPhase and calls sendCommand. The connect message in
 * mBleHandler builds the frames for that phase, and manageAnswer applies the answer to the
 * products and then redraws through showValues. Unsent edits are saved when the screen finishes
 * and laid back over the next read.
 */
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.MistingIntervalDialog;
import fr.welmevio.solemwf.dialogs.MistingSpanDialog;
import fr.welmevio.solemwf.dialogs.MistingStartEndDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationStartEnd;
import fr.welmevio.wfblbases.MistingData;

/**
 * Screen of a BL-NR in misting mode. orgProduct.mMiD is the module as read, cpyProduct.mMiD the
 * edited copy: its start-end windows, misting span, interval and running days are sent when they
 * differ. The state (on / off / auto) is switched at once, and the module can go back to
 * irrigation mode. The BLE exchange runs through mPhase as in AgricoleBleActivity: PHASE_ID reads,
 * PHASE_CONFIG sends the copy, PHASE_STATUS sends the manual command, PHASE_MODE the mode.
 */
public class MistingNrActivity extends WFBLActivity {
    /**
     * Request code for WeekActivity, matched in onActivityResult to take back the edited
     * running-days mask.
     */
    static final int WEEK_ACTIVITY = 2;

    /**
     * Chooses which frames are built when the BLE link comes up and how the answer is applied;
     * PHASE_NONE means no exchange is running.
     */
    private int mPhase = PHASE_NONE;
    /**
     * State chosen by the last state button, kept here because the manual frame is built only
     * later, when the connection message arrives.
     */
    private int mManualCommand;
    /**
     * Reused frame list, cleared on each connection before the frames of the current phase are
     * added.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<>(1);

    private FloatingActionButton mSendButton;
    private RadioGroup mStateRadioGroup;
    private Section1Adapter mSection1Adapter;
    private Section2Adapter mSection2Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mistingnr_activity);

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

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);
        // Hidden until showValues finds a difference between the copy and the module.
        mSendButton.setVisibility(View.GONE);
        mApp.getOrgProduct().transfertCommunicationDatas(mApp.getCpyProduct());
        initGUID();

        // Each state button sends its command at once, as the On button of OnOffActivity does.
        mStateRadioGroup = (RadioGroup) findViewById(R.id.stateRadioGroup);
        // Each button carries its own command value, so one listener class serves on, off and
        // auto.
        findViewById(R.id.onRadioButton).setOnClickListener(new StateClick(CtesWFBL.IRRI_MISTING_STATEON));
        findViewById(R.id.offRadioButton).setOnClickListener(new StateClick(CtesWFBL.IRRI_MISTING_STATEOFF));
        findViewById(R.id.autoRadioButton).setOnClickListener(new StateClick(CtesWFBL.IRRI_MISTING_STATEAUTO));

        // Les fenêtres
        NonScrollableListView section1List = (NonScrollableListView) findViewById(R.id.section1);
        mSection1Adapter = new Section1Adapter(this);
        section1List.setAdapter(mSection1Adapter);
        section1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mRows is rebuilt by the adapter's getCount, so a position maps to a window rank,
                // and the trailing add row maps to the first free rank; the dialog opens with that
                // window's current times.
                int rank = mSection1Adapter.mRows.get(position);
                IrrigationStartEnd startEnd = mApp.getCpyProduct().mMiD.mStartEnds[rank];
                new MistingStartEndDialog(mThisActivity, mDialogHandler, rank, startEnd.getFromTime(), startEnd.getUptoTime()).show();
            }
        });

        // Brumisation, intervalle, jours
        NonScrollableListView section2List = (NonScrollableListView) findViewById(R.id.section2);
        mSection2Adapter = new Section2Adapter(this);
        section2List.setAdapter(mSection2Adapter);
        section2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MistingData misting = mApp.getCpyProduct().mMiD;
                // Rows are fixed at three: 0 is the span, 1 the interval, and any other position
                // is the running days, edited in WeekActivity and returned through
                // onActivityResult.
                if (position == 0) {
                    new MistingSpanDialog(mThisActivity, mDialogHandler, misting.getSpan()).show();
                } else if (position == 1) {
                    new MistingIntervalDialog(mThisActivity, mDialogHandler, misting.getInterval()).show();
                } else {
                    Intent weekIntent = new Intent(mThisActivity, WeekActivity.class);
                    weekIntent.putExtra("fr.welmevio.solemwf.jours", misting.getRunningDays());
                    startActivityForResult(weekIntent, WEEK_ACTIVITY);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        });

        // Retour au mode arrosage
        NonScrollableListView section3List = (NonScrollableListView) findViewById(R.id.section3);
        // The list has a single row, so any click on it goes back to irrigation mode.
        section3List.setAdapter(new ArrayAdapter<String>(this, R.layout.half_centered_custom_listitem, R.id.titleTextView,
                new String[] { getString(R.string.modearrosage) }));
        section3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickMode(false);
            }
        });

        // The status detection and a first drawing from the stored values run before any read.
        initRunnableStatusDetect();
        showValues();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A received push is checked before the read so that the screen starts from the latest
        // known data.
        if (mApp.pushHasBeenReceived)
            checkModuleUpdateReceived();
        // The module is read once; a saved copy is kept only when it comes from the list.
        if (!hasBeenRead && mPhase == PHASE_NONE) {
            // Opened fresh rather than from the saved copies, so any leftover saved edits for this
            // serial number are dropped; with a last product the read lays those edits back over
            // the module's values.
            if (mApp.getLastProduct() == null)
                DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
            initialChoice(mApp.getLastProduct() != null);
        }
    }

    @Override
    protected void onPause() {
        // Only when the screen is closing for good: a copy that still differs is saved for the
        // next visit, otherwise the saved copy is removed so it cannot be reapplied later.
        if (isFinishing()) {
            if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD))
                DataManager.saveCurrent(mApp.getCpyProduct());
            else
                DataManager.dropCurrent(mApp.getOrgProduct().mMD.getSN());
        }
        super.onPause();
    }

    @Override
    protected void initialChoice(boolean keepLast) {
        // Offline modules are only redrawn; a demo module is marked read and only simulates a
        // two-second exchange; otherwise a real read starts in PHASE_ID.
        if (!mApp.getOrgProduct().mCD.isOnline()) {
            showValues();
        } else if (mApp.getOrgProduct().isDemo()) {
            hasBeenRead = true;
            emulateCommunication(2000, null);
        } else {
            showBusy(true);
            mPhase = PHASE_ID;
            sendCommand();
        }
    }

    @Override
    public void onClickTransmit(View v) {
        // Disabled first so that a second tap cannot start another exchange while this one runs.
        enableView(mSendButton, false);
        if (mApp.getOrgProduct().isDemo()) {
            emulateCommunication(2000, new Runnable() {
                @Override
                public void run() {
                    // In demo mode the copy is written into the original, so the two no longer
                    // differ and the send button hides on the next redraw.
                    mApp.getCpyProduct().mMiD.copyFieldsToMisting(mApp.getOrgProduct().mMiD);
                    mSoundPlayer.playSound(true);
                }
            });
        } else {
            showBusy(true);
            mPhase = PHASE_CONFIG;
            sendCommand();
        }
    }

    /**
     * Sends the chosen state at once, without going through the copy and the send button.
     */
    private class StateClick implements View.OnClickListener {
        private final int mState;

        StateClick(int state) {
            mState = state;
        }

        @Override
        public void onClick(View v) {
            if (!mApp.getOrgProduct().mCD.isOnline()) {
                showValues();
            } else if (mApp.getOrgProduct().isDemo()) {
                emulateCommunication(2000, new Runnable() {
                    @Override
                    public void run() {
                        // In demo mode the state is set directly on the original, which the radio
                        // group reflects.
                        mApp.getOrgProduct().mMiD.setMistingState(mState);
                        mSoundPlayer.playSound(true);
                    }
                });
            } else {
                showBusy(true);
                // Stored before the connection starts, because the 4901 message reads it to build
                // the manual frame.
                mManualCommand = mState;
                mPhase = PHASE_STATUS;
                sendCommand();
            }
        }
    }

    @Override
    protected void modeRequest() {
        showBusy(true);
        mPhase = PHASE_MODE;
        sendCommand();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The extra falls back to 0, no day, if it is absent; a cancelled result leaves the copy
        // as it was.
        if (requestCode == WEEK_ACTIVITY && resultCode == RESULT_OK) {
            mApp.getCpyProduct().mMiD.setRunningDays(resultIntent.getIntExtra("fr.welmevio.solemwf.jours", 0));
            showValues();
        }
    }

    /**
     * Results of the misting dialogs, written into the copy.
     */
    protected Handler mDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle result = msg.getData();
            MistingData misting = mApp.getCpyProduct().mMiD;
            switch (msg.what) {
                case MistingStartEndDialog.MISTING_STARTEND_OK:
                    misting.mStartEnds[result.getInt(MistingStartEndDialog.MISTING_RANK_RESULT_KEY)].setTime(
                            result.getInt(MistingStartEndDialog.MISTING_START_RESULT_KEY),
                            result.getInt(MistingStartEndDialog.MISTING_END_RESULT_KEY));
                    break;
                case MistingSpanDialog.MISTING_SPAN_OK:
                    misting.setSpan(result.getInt(MistingSpanDialog.MISTING_SPAN_RESULT_KEY));
                    break;
                case MistingIntervalDialog.MISTING_INTERVAL_OK:
                    misting.setInterval(result.getInt(MistingIntervalDialog.MISTING_INTERVAL_RESULT_KEY));
                    break;
            }
            showValues();
        }
    };

    /**
     * The handler is set before connecting so that every connection, answer and timeout message
     * for this exchange reaches mBleHandler.
     */
    private void sendCommand() {
        mApp.getBleManager().setHandler(mBleHandler);
        mApp.getBleManager().connect(mApp.getOrgProduct());
    }

    protected Handler mBleHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Link is up: the RSSI is stored and the frames for mPhase are queued. A read
                // sends the identification frames followed by the misting read frames in one
                // batch.
                case 4901:
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);
                    mApp.getOrgProduct().mGD.setRssi(msg.getData().getInt("blemanager_rssi", 0));
                    mRequests.clear();
                    switch (mPhase) {
                        case PHASE_ID:
                            mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequest());
                            mRequests.addAll(mApp.getBleManager().mFrameManager.readMistingRequest());
                            break;
                        case PHASE_CONFIG:
                            mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNR(mApp.getCpyProduct().mMiD));
                            break;
                        case PHASE_STATUS:
                            mRequests.addAll(mApp.getBleManager().mFrameManager.manualMistingRequest(mManualCommand));
                            break;
                        case PHASE_MODE:
                            mRequests.addAll(mApp.getBleManager().mFrameManager.modeRequest(false));
                            break;
                    }
                    mApp.getBleManager().execRequests(mRequests);
                    break;

                // Connection failure: the exchange is ended and the BLE manager stopped. The
                // module is not marked offline here, unlike after an error answer.
                case 4903:
                case 4906:
                    mPhase = PHASE_NONE;
                    showBusy(false);
                    mApp.stopBleManager();
                    mSoundPlayer.playSound(false);
                    showValues();
                    break;

                case 4904:
                    showMsgBleTimeout1();
                    break;

                case 4905:
                    showMsgBleTimeout2();
                    break;

                // The answer bundle arrives here; the manager is stopped before the answer is
                // applied.
                case 4902:
                    mApp.stopBleManager();
                    showBusy(false);
                    manageAnswer(msg.getData());
                    break;
            }
        }
    };

    private void manageAnswer(Bundle resultBundle) {
        // The phase is kept locally and cleared first, so the screen is idle again whether the
        // answer succeeds or carries errors.
        int phase = mPhase;
        mPhase = PHASE_NONE;
        // Any error list marks the module offline, which disables the send button on the redraw;
        // none of the answer's data is applied.
        if (resultBundle.getStringArrayList("erreurs") != null) {
            mSoundPlayer.playSound(false);
            mApp.getOrgProduct().mCD.setOffLine();
            showValues();
            return;
        }
        Bundle infoBundle = resultBundle.getBundle("informations");
        Bundle statusBundle = resultBundle.getBundle("statut");
        switch (phase) {
            case PHASE_ID:
                hasBeenRead = true;
                if (infoBundle != null)
                    Utilitaires.BundleInfosToProduct(mApp.getOrgProduct(), infoBundle);
                // The read misting values go into the original, which is then flagged as being in
                // misting mode.
                MistingData misting = resultBundle.getParcelable("brumisation");
                if (misting != null) {
                    misting.copyFieldsToMisting(mApp.getOrgProduct().mMiD);
                    mApp.getOrgProduct().mMiD.setMisting(true);
                }
                if (statusBundle != null)
                    Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
                DataManager.saveProduct(mApp.getOrgProduct());
                // The copy starts from the module, with the unsent edits of an earlier visit laid on top.
                mApp.getOrgProduct().copyFieldsTo(mApp.getCpyProduct());
                if (mApp.getLastProduct() != null)
                    mApp.getLastProduct().mMiD.copyFieldsToMisting(mApp.getCpyProduct().mMiD);
                initGUID();
                break;

            case PHASE_CONFIG:
                // After a successful send the original takes the copy's values, so the two match
                // and the send button hides.
                mApp.getCpyProduct().mMiD.copyFieldsToMisting(mApp.getOrgProduct().mMiD);
                DataManager.saveProduct(mApp.getOrgProduct());
                mSoundPlayer.playSound(true);
                break;

            case PHASE_STATUS:
                if (statusBundle != null) {
                    // Both products take the new status so that a later comparison of the copies
                    // does not see a stale state.
                    Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);
                    Utilitaires.setStatusIrrigation(mApp.getCpyProduct(), statusBundle);
                    DataManager.saveProduct(mApp.getOrgProduct());
                }
                mSoundPlayer.playSound(true);
                break;

            case PHASE_MODE:
                // Returns early: modeDone takes over the screen, so this screen is not redrawn.
                modeDone(false);
                return;
        }
        showValues();
    }

    @Override
    public void bleTimeoutStop() {
        // Ends the exchange after a timeout and marks both the original and the copy offline, so
        // the send button is disabled on the redraw.
        mPhase = PHASE_NONE;
        mApp.mInfoManager.hide();
        mApp.stopBleManager();
        mSoundPlayer.playSound(false);
        mApp.getOrgProduct().mCD.setOffLine();
        mApp.getCpyProduct().mCD.setOffLine();
        showValues();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        showValues();
    }

    private void showValues() {
        // The radio group shows the module's state as read, not the copy's; any value other than
        // on or off shows as auto.
        int state = mApp.getOrgProduct().mMiD.getMistingState();
        mStateRadioGroup.check((state == CtesWFBL.IRRI_MISTING_STATEON) ? R.id.onRadioButton
                : (state == CtesWFBL.IRRI_MISTING_STATEOFF) ? R.id.offRadioButton : R.id.autoRadioButton);
        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        // The send button shows while the copy differs, enabled only when the module is online.
        if (mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
            mSendButton.setVisibility(View.VISIBLE);
            enableView(mSendButton, mApp.getOrgProduct().mCD.isOnline());
        } else {
            mSendButton.setVisibility(View.INVISIBLE);
        }
    }

    /** 90061 s gives "1j 01h 01min 01s". */
    private String duration(int seconds) {
        // The day part appears only from one day up; for example 3725 s has no day part and gives
        // hours 01, minutes 02, seconds 05.
        String days = (seconds >= 86400) ? String.format("%d%s ", seconds / 86400, getString(R.string.j)) : "";
        return String.format("%s%02d%s %02d%s %02d%s", days, seconds % 86400 / 3600, getString(R.string.h),
                seconds % 3600 / 60, getString(R.string.m), seconds % 60, getString(R.string.s));
    }

    /** The running days, bit 0 = Monday, as the locale's short weekday names. */
    private String runningDays(int days) {
        // The short names are indexed 1 to 7 from Sunday, so (i + 1) % 7 + 1 maps bit 0 to index
        // 2, Monday, and bit 6 to index 1, Sunday; a mask of 65 gives those two names.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((days & (1 << i)) != 0)
                sb.append(sb.length() > 0 ? " " : "").append(names[(i + 1) % 7 + 1]);
        }
        return sb.toString();
    }

    /**
     * One row per set window, then an "add" row for the first free one while there is one.
     */
    private class Section1Adapter extends ArrayAdapter<String> {
        private ArrayList<Integer> mRows = new ArrayList<>();

        private Section1Adapter(Context context) {
            super(context, R.layout.custom_half_listitem);
        }

        @Override
        public int getCount() {
            // Rebuilds the position-to-rank map on each count. A window is set when its start time
            // is not negative. For example, with rank 0 and rank 2 set and rank 1 free, the rows
            // are 0, 2, 1 and the count is 3. When every window is set, no add row appears.
            mRows.clear();
            int free = -1;
            IrrigationStartEnd[] startEnds = mApp.getCpyProduct().mMiD.mStartEnds;
            for (int i = 0; i < startEnds.length; i++) {
                if (startEnds[i].getFromTime() >= 0)
                    mRows.add(i);
                else if (free < 0)
                    free = i;
            }
            if (free >= 0)
                mRows.add(free);
            return mRows.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, so each field is set again below for both
            // kinds of row.
            View row = (convertView != null) ? convertView
                    : ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_half_listitem, parent, false);
            ImageView ivProduct = (ImageView) row.findViewById(R.id.productImageView);
            TextView tvTitle = (TextView) row.findViewById(R.id.titleTextView);
            row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
            row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
            IrrigationStartEnd startEnd = mApp.getCpyProduct().mMiD.mStartEnds[mRows.get(position)];
            if (startEnd.getFromTime() >= 0) {
                ivProduct.setImageDrawable(null);
                // Times are shown as minutes from midnight, so 450 shows as 07:30.
                tvTitle.setText(String.format("%02d:%02d - %02d:%02d", startEnd.getFromTime() / 60, startEnd.getFromTime() % 60,
                        startEnd.getUptoTime() / 60, startEnd.getUptoTime() % 60));
                tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.black));
            } else {
                ivProduct.setImageResource(R.drawable.plus);
                tvTitle.setText(R.string.addFenetre);
                tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
            }
            return row;
        }
    }

    /**
     * Misting span, interval and running days of the copy.
     */
    private class Section2Adapter extends ArrayAdapter<String> {
        private Section2Adapter(Context context) {
            super(context, R.layout.custom_listitem);
        }

        @Override
        public int getCount() {
            // Always three rows: span, interval and running days.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = (convertView != null) ? convertView
                    : ((Activity) getContext()).getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
            ImageView ivProduct = (ImageView) row.findViewById(R.id.productImageView);
            TextView tvTitle = (TextView) row.findViewById(R.id.titleTextView);
            TextView tvInfo = (TextView) row.findViewById(R.id.infoTextView);
            row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
            MistingData misting = mApp.getCpyProduct().mMiD;
            switch (position) {
                case 0:
                    ivProduct.setImageResource(R.drawable.drop_new_reverse);
                    tvTitle.setText(R.string.wateringDuration);
                    tvInfo.setText(duration(misting.getSpan()));
                    break;
                case 1:
                    ivProduct.setImageResource(R.drawable.soak);
                    tvTitle.setText(R.string.ressuyage);
                    tvInfo.setText(duration(misting.getInterval()));
                    break;
                default:
                    ivProduct.setImageResource(R.drawable.calendar);
                    tvTitle.setText(R.string.joursfonctionnement);
                    tvInfo.setText(runningDays(misting.getRunningDays()));
                    break;
            }
            // Mutated before tinting so that the green filter stays on this row's drawable and
            // does not spread to other users of the same resource.
            ivProduct.getDrawable().mutate();
            ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
            return row;
        }
    }
}
