/*
 * Runs Bluetooth LE exchanges with the original product for this screen. Each request method sets
 * mPhase and calls sendCommand. sendCommand either runs frames at once on the current link or
 * connects with mBleHandler as the callback. When the handler gets code 4901, it builds the frames
 * for the current phase and runs them; on code 4902 it passes the answer bundle to manageAnswer.
 * mRequests is shared by sendCommand and the handler, so the phase must be set before sendCommand
 * is called. askForKey checks a typed key against mKeyCode and, on a match, stores it and starts
 * the full read.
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

import java.util.ArrayList;

public class AgricoleBleActivity extends AgricoleActivity {

    public final static int RESULT_BAD_KEY = 1;

    /**
     * Frames for the next execRequests batch. sendCommand clears the list, then fills it itself
     * for the read, key and connected-config phases, or leaves it to the handler after connecting.
     */
    private ArrayList<byte[]> mRequests = new ArrayList<>(1);

    @Override
    protected void configRequest() {
        mApp.mInfoManager.showProgress(this);
        // The phase must be set before sendCommand: it picks the branch there and the frames built
        // later in the handler.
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
        // The new name comes from the edited copy and the old one from the original; the handler
        // reads mNewName when it builds the name-write frames after connecting.
        mNewName = mApp.getCpyProduct().mGD.getName();
        mOldName = mApp.getOrgProduct().mGD.getName();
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

    @Override
    protected void requestStatus() {
        // Polls only while the original product is online. An immediate request clears its flag
        // and does not count. Otherwise each call below 11 increments mStatusLaps and polls; once
        // the counter reaches 11, further calls do nothing.
        if (mApp.getOrgProduct().mCD.isOnline()) {
            if(mImmediateStatus) {
                mImmediateStatus = false;
                showBusy(true);
                mPhase = PHASE_STATUS;
                sendCommand();
            } else {
                if(mStatusLaps < 11) {
                    mStatusLaps++;
                    showBusy(true);
                    mPhase = PHASE_STATUS;
                    sendCommand();
                }
            }
        }
    }

    @Override
    public void bleTimeoutStop() {
        // Arret du manager BLE en cours
        mApp.mInfoManager.hide();
        mApp.stopBleManager();

        // bip son
        mSoundPlayer.playSound(false);

        // Both the original and the copy are marked offline before the display and send button are
        // refreshed, so the screen shows the lost link.
        mApp.getOrgProduct().mCD.setOffLine();
        mApp.getCpyProduct().mCD.setOffLine();

        if(mFirstConnect){
            mFirstConnect = false;
        }
        // Mise a jour de l'affichage
        updateState();
        updateSendButton();
    }

    /**
     * Callbacks from the BLE manager, dispatched on msg.what.
     */
    protected Handler mBleHandler = new Handler(){
        public void handleMessage(Message msg) {
            Bundle bunRet;
            switch (msg.what){
                // After connecting, records the RSSI (0 if the key is absent), adds the frames for
                // the current phase to mRequests and runs them. Phases with no case here add
                // nothing, so only frames already queued are sent.
                case 4901:
                    // Remove alert Dialog
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);

                    Bundle bleBundle =  msg.getData();
                    if (bleBundle != null) {
                        mApp.getOrgProduct().mGD.setRssi(bleBundle.getInt("blemanager_rssi",0));
                    }

                    if (mApp.getBleManager() != null){
	                    // Creation de la requete loop
	                    switch (mPhase)
	                    {
	                        case PHASE_ID:
		                        mRequests.addAll(mApp.getBleManager().mFrameManager.identificationRequestNG());
	                    	break;
	                        case PHASE_STATUS:
		                        mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
		                        mRequests.addAll(mApp.getBleManager().mFrameManager.outputStatusRequestNG());
	                        	break;
	                        case PHASE_CONFIG:
		                        mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(),mApp.getOrgProduct()));
	                       		break;
	                        case PHASE_NAME:
		                        mRequests.addAll(mApp.getBleManager().mFrameManager.writeNameRequestNG(mNewName));
	                       		break;
	                    }
	                    // exec send
                    	mApp.getBleManager().execRequests(mRequests);
                    }
                    break;

                // Both codes end the exchange the same way: close the link, play the error beep
                // and refresh the button and state.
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

                    mFirstConnect = false;
                                                            
                    bunRet = msg.getData();

                    // Fin de chaque phase, Disconnect pour toutes sauf les phases 2, 14 et 8
					if( !((PHASE_ID == mPhase) ||
                        (PHASE_READ_KEY == mPhase) ||
                        (PHASE_NAME == mPhase)) ){

						// PHASE_READ and PHASE_READ_KEY in sendCommand call execRequests without
						// connecting, so they rely on a link left open by the phases excluded
						// here.
						mApp.stopBleManager();
						showBusy(false);
					}

                    // A false result from manageAnswer closes the link and marks the original
                    // product offline if it was online, then refreshes the display.
                    if (!manageAnswer(bunRet)){
                        mApp.stopBleManager();
                        if(mApp.getOrgProduct().mCD.isOnline())
                        {
                            mApp.getOrgProduct().mCD.setOffLine();
                        }
                    	updateState();
                    }
                    break;
            }
        }
    };

    /**
     * PHASE_READ and PHASE_READ_KEY send at once on the existing connection. PHASE_CONFIG sends at
     * once only if connected and connects otherwise. Every other phase connects first, and its
     * frames are built in the handler on code 4901.
     */
    private void sendCommand(){
    	
    	mRequests.clear();

    	if (PHASE_READ == mPhase) {
    		// The full read is one batch in this order: status, output status, time setting,
    		// characteristics, configuration, then raw data.
    		mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
    		mRequests.addAll(mApp.getBleManager().mFrameManager.outputStatusRequestNG());
			mRequests.addAll(mApp.getBleManager().mFrameManager.setTimeRequestNG());
			mRequests.addAll(mApp.getBleManager().mFrameManager.readCaracRequest());
    		mRequests.addAll(mApp.getBleManager().mFrameManager.readConfigRequestNG());
    		mRequests.addAll(mApp.getBleManager().mFrameManager.readRawData());
			mApp.getBleManager().execRequests(mRequests);
		} else if (PHASE_READ_KEY == mPhase) {

			mRequests.addAll(mApp.getBleManager().mFrameManager.installCodeRequest());
			mApp.getBleManager().execRequests(mRequests);
        }
        else if (PHASE_CONFIG == mPhase) {
			if (mApp.getBleManager().isConnected()) {
				mRequests.addAll(mApp.getBleManager().mFrameManager.configurationRequestNG(mApp.getCpyProduct(),mApp.getOrgProduct()));
				mApp.getBleManager().execRequests(mRequests);
			} else {
				// The handler must be set before connect so the connection callbacks reach
				// mBleHandler.
				mApp.getBleManager().setHandler(mBleHandler);
				mApp.getBleManager().connect(mApp.getOrgProduct());
			}
		}
        else{
			mApp.getBleManager().setHandler(mBleHandler);
			mApp.getBleManager().connect(mApp.getOrgProduct());
		}
    }

    @Override
    public void askForKey(){
        // Shows a non-cancellable numeric prompt. Cancel finishes the activity with
        // RESULT_BAD_KEY; Validate checks the entry against mKeyCode.
        showBusy(false);

        // Show dialog Box
        View promptsView = getLayoutInflater().inflate(R.layout.simple_edittext_layout, null);  

        final EditText keyEditText = (EditText) promptsView.findViewById(R.id.editText);

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(mAlertDlgTitle));
        adb.setMessage(getString(R.string.clefsecuritesaisir));
        keyEditText.setHint(R.string.clefsecurite);

        keyEditText.setFocusable(true);

        keyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        adb.setView(promptsView);  

        keyEditText.setFilters(new InputFilter[] {mKeyInputFilter});

        adb.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent returnIntent = new Intent();
                setResult(AgricoleBleActivity.RESULT_BAD_KEY, returnIntent);  
                finish();
            }
        });
        adb.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	// test du code
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
            	String value = keyEditText.getText().toString();
            	// An empty entry, or one that differs from mKeyCode, changes the title to the
            	// error string and shows the prompt again. For example, with mKeyCode 1234, typing
            	// 123 loops back. The new prompt is posted so it runs after this click handler
            	// returns.
            	if (value.length() == 0 || mKeyCode != Integer.parseInt(value))
            	{
   	        		mAlertDlgTitle = R.string.cleferronee;

                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            askForKey();
                        }
                    });
                    
            	}
            	else
            	{
            		// code OK : Memorize
            		mApp.getOrgProduct().mGD.setBluetoothKey(mKeyCode); 
            		// On a match, the key is stored in the original product and saved before
            		// requestReadSuite starts the full read.
            		DataManager.saveProduct(mApp.getOrgProduct());
            		
	                // Rechargement de la configuration
	            	requestReadSuite();
            	}
            }
        });

        AlertDialog aDlg = adb.show();
        // Not cancellable, so back or an outside tap cannot close the prompt without a choice.
        aDlg.setCancelable(false);

        // Changement de couleur pour les boutons
        aDlg.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }
    
    @Override
    public void clickInfo(){
		Intent infoIntent = new Intent(this, InfoBleNGActivity.class);
		// The result comes back through onActivityResult under request code 4041.
		startActivityForResult(infoIntent, 4041);
		overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
    }
    
}
