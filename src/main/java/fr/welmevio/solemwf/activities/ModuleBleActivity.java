/*
 * Runs the Bluetooth exchanges with one irrigation module. Each request method sets mPhase, shows
 * progress or the busy state, then calls sendCommand. On a link that is already open, sendCommand
 * queues the phase's frames at once; otherwise it asks the BLE manager to connect, and mBleHandler
 * builds the frames in the 4901 case. Answers arrive in the 4902 case and go to manageAnswer. The
 * link stays open after identification, key and name, so the key request and the read that follow
 * need no new connection; mRequests and mPhase are shared by all of these steps.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

/**
 * A BL-NR in irrigation mode, a BL-IS or a BL-IP over Bluetooth, the irrigation counterpart of
 * AgricoleBleActivity. mPhase drives the exchange: PHASE_ID identification, PHASE_READ_KEY install
 * code (the key), PHASE_READ the read, PHASE_STATUS status, PHASE_CONFIG configuration, PHASE_NAME
 * name, PHASE_MANUAL a manual order, PHASE_MODE the switch of a BL-NR to misting mode. Modules of firmware 5 and later (isBluetoothAndNextGen) get
 * the NG frames, the others the legacy ones.
 */
public class ModuleBleActivity extends ModuleActivity {

    /**
     * Result code set when the user cancels the key dialog, just before the activity finishes.
     */
    public final static int RESULT_BAD_KEY = 1;

    /**
     * Frames of the current phase. Each sendCommand clears it, then fills it either there or,
     * after connecting, in the 4901 case before it goes to execRequests.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<>(1);
    /** The frames of a manual order, sent once connected. */
    private ArrayList<byte[]> mManualRequests = new ArrayList<>(1);

    /**
     * Read from the original product on every call, so NG and legacy frames are chosen per request
     * rather than once.
     */
    private boolean isNG() {
        return mApp.getOrgProduct().isBluetoothAndNextGen();
    }

    /**
     * Output count of the original product. Legacy frame builders take it as an argument, and it
     * also bounds the NG station-name loop.
     */
    private int nbOut() {
        return mApp.getOrgProduct().mMD.getNbOut();
    }

    @Override
    protected void configRequest() {
        mApp.mInfoManager.showProgress(this);
        mPhase = PHASE_CONFIG;
        sendCommand();
    }

    @Override
    protected void requestRead() {
        mApp.mInfoManager.showProgress(this);
        mPhase = PHASE_ID;
        sendCommand();
    }

    @Override
    protected void nameRequest() {
        showBusy(true);
        mPhase = PHASE_NAME;
        sendCommand();
    }

    @Override
    protected void requestReadKey() {
        showBusy(true);
        mPhase = PHASE_READ_KEY;
        sendCommand();
    }

    @Override
    protected void requestReadSuite() {
        showBusy(true);
        mPhase = PHASE_READ;
        sendCommand();
    }

    /**
     * Does nothing while the original product is offline, which bleTimeoutStop causes. An
     * immediate request always goes out and is not counted. Otherwise, with mStatusLaps at 0,
     * calls 1 to 11 each send a status and the twelfth sends nothing.
     */
    @Override
    protected void requestStatus() {
        if (mApp.getOrgProduct().mCD.isOnline()) {
            if (mImmediateStatus) {
                mImmediateStatus = false;
                showBusy(true);
                mPhase = PHASE_STATUS;
                sendCommand();
            } else if (mStatusLaps < 11) {
                mStatusLaps++;
                showBusy(true);
                mPhase = PHASE_STATUS;
                sendCommand();
            }
        }
    }

    /**
     * Replaces the previous order instead of appending to it. PHASE_MANUAL always takes the
     * connect branch of sendCommand, so these frames are only copied into mRequests in the 4901
     * case.
     */
    private void manualRequest(ArrayList<byte[]> frames) {
        mManualRequests = frames;
        showBusy(true);
        mPhase = PHASE_MANUAL;
        sendCommand();
    }

    /** Outputs and programs are numbered from 1 in the frames; 0 is the whole module. */
    @Override
    protected void manualStationRequest(int station, int minutes) {
        FrameManager fm = new FrameManager(mApp.getOrgProduct());
        // A station index 0 from the screen becomes output 1 in the frame. The legacy builder also
        // needs the output count.
        manualRequest(isNG() ? fm.manualRunValveRequestNG(station + 1, minutes) : fm.manualRunValveRequest(station + 1, minutes, nbOut()));
    }

    @Override
    protected void manualProgramRequest(int program) {
        FrameManager fm = new FrameManager(mApp.getOrgProduct());
        manualRequest(isNG() ? fm.manualRunProgramRequestNG(program + 1) : fm.manualRunProgramRequest(program + 1, nbOut()));
    }

    @Override
    protected void manualStopRequest() {
        FrameManager fm = new FrameManager(mApp.getOrgProduct());
        manualRequest(isNG() ? fm.manualStopRequestNG() : fm.manualStopRequest(nbOut()));
    }

    @Override
    protected void modeRequest() {
        showBusy(true);
        mPhase = PHASE_MODE;
        sendCommand();
    }

    @Override
    protected void launchOnOffActivity() {
        // Without "indice": the whole module is switched
        startActivity(new Intent(this, OnOffBleActivity.class));
    }

    /**
     * Marks both the original and the copy offline, which also stops requestStatus from polling.
     * Clearing mFirstConnect and refreshing the state and send button leaves the screen in its
     * disconnected look.
     */
    @Override
    public void bleTimeoutStop() {
        // Arret du manager BLE en cours
        mApp.mInfoManager.hide();
        mApp.stopBleManager();

        mSoundPlayer.playSound(false);

        mApp.getOrgProduct().mCD.setOffLine();
        mApp.getCpyProduct().mCD.setOffLine();

        mFirstConnect = false;
        updateState();
        updateSendButton();
    }

    /** The configuration frames of the copy: NG changed programs and station names, or the whole legacy one. */
    private ArrayList<byte[]> configurationRequest(FrameManager fm) {
        // NG: global settings come from configurationRequestNG, then one name frame per station
        // whose name differs by index between copy and original. The loop stops at the smaller of
        // nbOut and the copy's station count; for example, with 4 outputs and 6 stations only
        // indexes 0 to 3 are compared. The original must have at least as many stations as are
        // compared. Legacy: the copy's module type picks the BL-NR or the IS/IP builder.
        Product cpy = mApp.getCpyProduct();
        Product org = mApp.getOrgProduct();
        ArrayList<byte[]> frames = new ArrayList<>();
        if (isNG()) {
            frames.addAll(fm.configurationRequestNG(cpy, org));
            for (int i = 0; i < nbOut() && i < cpy.mID.mStations.length; i++) {
                if (!cpy.mID.mStations[i].getName().equals(org.mID.mStations[i].getName())) {
                    frames.addAll(fm.writeOutputNameNG(cpy.mID.mStations[i].getName(), i));
                }
            }
        } else if (cpy.mMD.getType() == CtesWFBL.MTYPE_BLNR) {
            frames.addAll(fm.configurationRequestNR(cpy));
        } else {
            frames.addAll(fm.configuration_IP_IS_Request(cpy));
        }
        return frames;
    }

    /**
     * Given to the BLE manager in sendCommand and dispatched on msg.what.
     */
    protected Handler mBleHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4901:
                    // Remove alert Dialog
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);

                    Bundle bleBundle = msg.getData();
                    if (bleBundle != null) {
                        // The RSSI is stored as 0 when the bundle lacks the key.
                        mApp.getOrgProduct().mGD.setRssi(bleBundle.getInt("blemanager_rssi", 0));
                    }

                    // If the manager was stopped in the meantime, nothing is built or sent.
                    if (mApp.getBleManager() != null) {
                        FrameManager fm = mApp.getBleManager().mFrameManager;
                        // Creation de la requete loop
                        switch (mPhase) {
                            case PHASE_ID:
                                mRequests.addAll(isNG() ? fm.identificationRequestNG() : fm.identificationRequest());
                                break;
                            case PHASE_STATUS:
                                mRequests.addAll(isNG() ? fm.statusRequestNG() : fm.statusRequest(nbOut()));
                                break;
                            case PHASE_CONFIG:
                                mRequests.addAll(configurationRequest(fm));
                                break;
                            case PHASE_NAME:
                                mRequests.addAll(isNG() ? fm.writeNameRequestNG(mNewName) : fm.writeNameRequest(mNewName));
                                break;
                            case PHASE_MANUAL:
                                mRequests.addAll(mManualRequests);
                                break;
                            case PHASE_MODE:
                                // Same mode frame for NG and legacy modules.
                                mRequests.addAll(fm.modeRequest(true));
                                break;
                        }
                        // exec send
                        mApp.getBleManager().execRequests(mRequests);
                    }
                    break;

                // Both codes end the exchange the same way: busy off, manager stopped, sound, then
                // the send button and state are refreshed.
                case 4903:
                case 4906:
                    showBusy(false);
                    mApp.stopBleManager();
                    mSoundPlayer.playSound(false);
                    updateSendButton();
                    updateState();
                    break;

                case 4904:
                    showMsgBleTimeout1();
                    break;

                case 4905:
                    showMsgBleTimeout2();
                    break;

                case 4902:  // Reponse a une requete BLE
                    // Cleared on any answer, so later timeouts and state updates no longer treat
                    // the exchange as a first connection.
                    mFirstConnect = false;

                    // Fin de chaque phase, Disconnect pour toutes sauf PHASE_ID, PHASE_READ_KEY et PHASE_NAME
                    if (!((PHASE_ID == mPhase) || (PHASE_READ_KEY == mPhase) || (PHASE_NAME == mPhase))) {
                        mApp.stopBleManager();
                        showBusy(false);
                    }

                    // A rejected answer stops the manager even in the phases that kept the link
                    // open. For the other phases this repeats the stop done just above.
                    if (!manageAnswer(msg.getData())) {
                        mApp.stopBleManager();
                    }
                    break;
            }
        }
    };

    /**
     * Needs a BLE manager: unlike the handler, getBleManager() is used here without a null check.
     * Clearing first keeps frames of the previous phase from being sent again.
     */
    private void sendCommand() {
        mRequests.clear();
        FrameManager fm = mApp.getBleManager().mFrameManager;

        // PHASE_READ and PHASE_READ_KEY use the link kept open by the identification; PHASE_CONFIG reuses an open link.
        if (PHASE_READ == mPhase) {
            // The read sends status, then the clock setting, then the configuration read, in that
            // order, on the link left open by identification or the key phase.
            if (isNG()) {
                mRequests.addAll(fm.statusRequestNG());
                mRequests.addAll(fm.setTimeRequestNG());
                mRequests.addAll(fm.readCaracRequest());
                mRequests.addAll(fm.readConfigRequestNG());
            } else {
                mRequests.addAll(fm.statusRequest(nbOut()));
                mRequests.addAll(fm.setTimeRequest());
                // On legacy modules the configuration read depends on the module type: BL-NR or
                // IS/IP.
                mRequests.addAll((mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLNR) ? fm.readNRRequest() : fm.readConfig_IP_IS_Request(nbOut()));
            }
            mApp.getBleManager().execRequests(mRequests);
        } else if (PHASE_READ_KEY == mPhase) {
            mRequests.addAll(fm.installCodeRequest());
            mApp.getBleManager().execRequests(mRequests);
        } else if ((PHASE_CONFIG == mPhase) && mApp.getBleManager().isConnected()) {
            mRequests.addAll(configurationRequest(fm));
            mApp.getBleManager().execRequests(mRequests);
        } else {
            // The other phases start a new connection; their frames are added in the 4901 case.
            mApp.getBleManager().setHandler(mBleHandler);
            mApp.getBleManager().connect(mApp.getOrgProduct());
        }
    }

    @Override
    public void askForKey() {
        // The busy state is cleared so the dialog is usable while the link stays open.
        showBusy(false);

        // Show dialog Box
        View promptsView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);

        final EditText keyEditText = (EditText) promptsView.findViewById(R.id.editText);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(mAlertDlgTitle));
        adb.setMessage(getString(R.string.clefsecuritesaisir));
        keyEditText.setHint(R.string.clefsecurite);
        keyEditText.setFocusable(true);
        // Numeric input together with mKeyInputFilter limits what can be typed; the value is
        // checked on validation.
        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        adb.setView(promptsView);
        keyEditText.setFilters(new InputFilter[] {mKeyInputFilter});

        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling gives up the read: the caller gets RESULT_BAD_KEY and the activity
                // closes.
                setResult(ModuleBleActivity.RESULT_BAD_KEY, new Intent());
                finish();
            }
        });
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
                String value = keyEditText.getText().toString();
                // Empty input counts as a wrong key, and the length test keeps parseInt from
                // seeing an empty string. The typed number must equal mKeyCode.
                if (value.length() == 0 || mKeyCode != Integer.parseInt(value)) {
                    // A wrong key reopens the dialog with an error title, once this click is done.
                    mAlertDlgTitle = R.string.cleferronee;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            askForKey();
                        }
                    });
                } else {
                    // code OK : Memorize, then the read goes on over the link kept open.
                    mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode);
                    DataManager.saveProduct(mApp.getOrgProduct());
                    requestReadSuite();
                }
            }
        });

        AlertDialog aDlg = adb.show();
        // With cancel off, the back key cannot dismiss the dialog, so the user must validate a key
        // or cancel.
        aDlg.setCancelable(false);
        // Keeps the soft keyboard open for typing the key.
        aDlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    @Override
    public void clickInfo() {
        // NG modules get their own information screen.
        Intent infoIntent = new Intent(this, isNG() ? InfoBleNGActivity.class : InfoActivity.class);
        // Result 1 asks for the firmware update (onActivityResult, 4041).
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
