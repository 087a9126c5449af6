/*
 * Sends manual valve commands for the selected program to the original product over BLE. Each
 * request method fills mRequests with the command followed by status and output-status frames,
 * then sendCommand connects with mBleHandler as the callback. Once connected (4901), the queued
 * frames are sent unchanged. On the answer (4902), the link is closed, a beep signals errors or
 * success, the alarm flags and misting status are copied into the product, and the send/stop
 * buttons are refreshed. Frames must be queued before sendCommand because the handler builds
 * nothing.
 */
package fr.welmevio.solemwf.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

public class AgricoleFenetreBleActivity extends AgricoleFenetreActivity {

    private ArrayList<byte[]> mRequests = new ArrayList<>(1);
    /**
     * Reset to 0 by sendCommand on each send.
     */
    private int mNbConnect = 0;

	@Override
	protected void manualStopRequest() {
		// Creation de la requete
		mRequests.clear();
		// The program sent is mProgramSelection+1, so selection 0 becomes program 1. The status
		// frames that follow let the answer refresh the shown state.
		mRequests.addAll(mApp.getBleManager().mFrameManager.manualStopRequestNG(mProgramSelection+1));
		mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
		mRequests.addAll(mApp.getBleManager().mFrameManager.outputStatusRequestNG());

		// exec send
		sendCommand();
	}

	@Override
	protected void manualRunValveRequest() {
		mRequests.clear();
		// The manual duration, misting and interval values go into the frame as they are; status
		// frames follow as for a stop.
		mRequests.addAll(mApp.getBleManager().mFrameManager.testValvesRequestNG(mProgramSelection+1, timeForManual, mistingForManual, intervalForManual));
		mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
		mRequests.addAll(mApp.getBleManager().mFrameManager.outputStatusRequestNG());
		sendCommand();
	}

	@Override
	public void bleTimeoutStop() {
		// Arret du manager BLE en cours
		showBusy(false);
		// Only stops and beeps; the product's online state and the buttons are left unchanged.
		mApp.stopBleManager();

		// bip son
		mSoundPlayer.playSound(false);
	}

    protected Handler mBleHandler = new Handler(){
        public void handleMessage(Message msg) {
            Bundle bunRet;
            switch (msg.what){
            	
                case 4904:
                	showMsgBleTimeout1();
                	break;

                case 4905:
                	showMsgBleTimeout2();
                	break;
                	
                case 4901:
                    // Remove alert Dialog
                    mContinueCancelAlertDialog.hide();
                    mApp.mInfoManager.showProgress(mThisActivity);
                	// The frames were queued by the request method before connecting, so they are
                	// sent as they are.
                	mApp.getBleManager().execRequests(mRequests);
                    break;

                // Both codes close the link with the error beep; the buttons are not refreshed
                // here.
                case 4903:
                case 4906:
                
                	showBusy(false);
                    mApp.stopBleManager();

                    // bip erreur
                    mSoundPlayer.playSound(false);                    

                    break;

                case 4902:  // Reponse a une requete BLE
                                                
                    mApp.mInfoManager.hide();
                    
                    bunRet = msg.getData();

                    // Arret du manager BLE en cours
                    mApp.stopBleManager();
                    
                    ArrayList<String> errorsArray = bunRet.getStringArrayList("erreurs");
                    
                    // Bip Erreur
                    if ( errorsArray != null) {
                        mSoundPlayer.playSound(false);
                    } else {
                        //bip sound
                        mSoundPlayer.playSound(true);
                    }

					Bundle infBundle =  bunRet.getBundle("informations");

					if (infBundle != null) {
                        // Both alarm flags are cleared first, so an alarm missing from this answer
                        // clears the stored flag.
                        mApp.getOrgProduct().mGD.setAlarmeHeure(false);
                        mApp.getOrgProduct().mGD.setAlarmePile(false);

						if (infBundle.getString("alarme") != null) {
							// The battery alarm sets the flag and shows a dialog only when the
							// product type is battery-powered; the time alarm sets its flag for
							// any type.
							if (infBundle.getString("alarme").contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) {
                                mApp.getOrgProduct().mGD.setAlarmePile(true);
								AlertDialog.Builder adb = new AlertDialog.Builder(AgricoleFenetreBleActivity.this);
                                adb.setMessage(getString(R.string.batteriealertemessage));
                                adb.setTitle(getString(R.string.batteriealerte));
                                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                AlertDialog adbr = adb.show();
                                Button pbutton = adbr.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                            }
							if (infBundle.getString("alarme").contains("heure")) {
                                mApp.getOrgProduct().mGD.setAlarmeHeure(true);
							}
						}
                        // The misting status is copied only when an informations bundle is
                        // present, since this sits inside that block.
                        BLAGMistingStatusData agmiSD = bunRet.getParcelable("mistingStatus");
                        if (agmiSD != null){
                            agmiSD.copyFieldsTo(mApp.getOrgProduct().mAGMiSD);
                        }

                    } 
                    updateSendAndStopButton();

                    break;
            }
        }
    };

    // Envoi de la commande
    private void sendCommand(){
    	mNbConnect = 0;
		// The handler must be set before connect so the connection callbacks reach mBleHandler.
		mApp.getBleManager().setHandler(mBleHandler);
    	mApp.getBleManager().connect(mApp.getOrgProduct());
	}

}
