/*
 * Sends the on/off command over Bluetooth LE and applies the device's reply to the product model.
 * manualOnRequest and manualOffRequest fill mRequests with a command frame followed by status
 * request frames, then sendCommand gives mBleHandler to the BLE manager and connects. The handler
 * then reacts to the manager's messages: once the manager is ready it runs the queued frames; on a
 * result it updates the model and resyncs the screen; on an error or timeout it stops the manager,
 * plays the failure sound and refreshes the send button.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;

import java.util.ArrayList;

public class OnOffBleActivity extends OnOffActivity {
	
	// Handle communication
	private ArrayList<byte[]> mRequests = new ArrayList<>(1);
	/**
	 * Receives the BLE manager's messages once sendCommand has registered it; each case either
	 * advances the exchange or ends it.
	 */
	protected Handler mBleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4901: // Bluetooth manager ready, exec requests
				mContinueCancelAlertDialog.hide();
				mApp.mInfoManager.showProgress(mThisActivity);
				// Runs the frames queued by the last manualOnRequest or manualOffRequest call, so
				// mRequests must be filled before connecting.
				mApp.getBleManager().execRequests(mRequests);
				break;
			case 4902:
				mApp.mInfoManager.hide();
				Bundle resultBundle = msg.getData();
				mApp.stopBleManager();				
				ArrayList<String> errorsArray = resultBundle.getStringArrayList("erreurs");
				// Any "erreurs" list, even an empty one, takes the failure path; only its absence
				// counts as success.
				if (errorsArray != null) {
					mSoundPlayer.playSound(false);
					updateSendButton();
				} else {
					if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) {
						mApp.getOrgProduct().mCD.setStatusDate(System.currentTimeMillis());
						Bundle infBundle = resultBundle.getBundle("informations");
						Bundle statusBundle = resultBundle.getBundle("statut");

						if (infBundle != null) {
							// Both alarms are cleared first, so only those named in the new
							// "alarme" text stay set; "pile" counts only for battery-powered
							// types.
							mApp.getOrgProduct().mGD.setAlarmeHeure(false);
							mApp.getOrgProduct().mGD.setAlarmePile(false);
							String alarm = infBundle.getString("alarme");
							if (alarm != null) {
								if (alarm.contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) mApp.getOrgProduct().mGD.setAlarmePile(true);
								if (alarm.contains("heure")) mApp.getOrgProduct().mGD.setAlarmeHeure(true);
							}
						}
						String batterie = statusBundle.getString("batterie");
						String rssi = statusBundle.getString("rssi");

						// Integer.parseInt throws NumberFormatException if the reported text is
						// not a plain integer.
						if (batterie != null) mApp.getOrgProduct().mGD.setBatterie(Integer.parseInt(batterie));
						if (rssi != null) mApp.getOrgProduct().mGD.setRssi(Integer.parseInt(rssi));

						BLAGMistingStatusData status = resultBundle.getParcelable("mistingStatus");
						if (status != null) {
							status.copyFieldsTo(mApp.getOrgProduct().mAGMiSD);

							// Copying the device state into mOffStateNew makes it equal to the
							// stored state, so the following updateSendButton hides the button.
							mOffStateNew = mApp.getOrgProduct().mAGMiSD.getOffState(indiceStation);
							setOnOff();
							updateSendButton();
						}
					} else {
						Bundle infBundle = resultBundle.getBundle("informations");
						if (infBundle != null) {
							mApp.getOrgProduct().mGD.setAlarmeHeure(false);
							mApp.getOrgProduct().mGD.setAlarmePile(false);
							String alarm = infBundle.getString("alarme");
							if (alarm != null) {
								if (alarm.contains("pile") && WFBLUtils.isBattery(mApp.getOrgProduct().mMD.getType())) mApp.getOrgProduct().mGD.setAlarmePile(true);
								if (alarm.contains("heure")) mApp.getOrgProduct().mGD.setAlarmeHeure(true);
							}
						}
						Bundle statusBundle = resultBundle.getBundle("statut");
						if (statusBundle != null) {
							mSoundPlayer.playSound(true);
							// Utilitaires.setStatusIrrigation loads the reply into the model
							// before mISD is read back on the next line.
							Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statusBundle);

							mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
							setOnOff();
							updateSendButton();
						}
					}
				}
				break;
			// Both codes end the exchange with the same cleanup as bleTimeoutStop.
			case 4903:
			case 4906:
				mApp.mInfoManager.hide();
				mApp.stopBleManager();
				mSoundPlayer.playSound(false);
				updateSendButton();
				break;

			case 4904: // Bluetooth manager has timeout
				showMsgBleTimeout1();
				break;
			case 4905: // Bluetooth manager has timeout
				showMsgBleTimeout2();
				break;
			}
		}
	};
	
	/**
	 * The handler is set before connecting so the manager's first message already reaches this
	 * activity.
	 */
	private void sendCommand() {
		mApp.getBleManager().setHandler(mBleHandler);
		mApp.getBleManager().connect(mApp.getOrgProduct());
	}

	@Override
	protected void manualOnRequest() {
		// Drops frames left over from a previous attempt before queuing new ones.
		mRequests.clear();
		if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
			if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) {
				// The frame takes a one-based station number, so index 0 is sent as station 1.
				mRequests.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG(indiceStation + 1));
				mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
				mRequests.addAll(mApp.getBleManager().mFrameManager.outputStatusRequestNG());
			} else {
				mRequests.addAll(mApp.getBleManager().mFrameManager.manualOnRequestNG());
				mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
			}
		} else {
			// Older frames take the product's output count instead of a station number.
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOnRequest(mApp.getOrgProduct().mMD.getNbOut()));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
		}
		sendCommand();
	}

	@Override
	protected void manualOffRequest(int value) {
		mRequests.clear();
		// MTYPE_BLNR is tested before the next-gen check, so it always uses the older frames.
		if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLNR) {
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(value, mApp.getOrgProduct().mMD.getNbOut()));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
		} else if (mApp.getOrgProduct().isBluetoothAndNextGen()) {
			if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLAG) {
				mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(indiceStation + 1, value));
				mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
				mRequests.addAll(mApp.getBleManager().mFrameManager.outputStatusRequestNG());
			} else {
				mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequestNG(value));
				mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequestNG());
			}
		} else {
			mRequests.addAll(mApp.getBleManager().mFrameManager.manualOffRequest(value, mApp.getOrgProduct().mMD.getNbOut()));
			mRequests.addAll(mApp.getBleManager().mFrameManager.statusRequest(mApp.getOrgProduct().mMD.getNbOut()));
		}
		sendCommand();
	}

	// React to bluetooth timeout
	@Override
	public void bleTimeoutStop() {
		// Same cleanup as the failure messages: hide progress, stop the manager, play the failure
		// sound and let updateSendButton restore the button.
		mApp.mInfoManager.hide();
		mApp.stopBleManager();
		mSoundPlayer.playSound(false);
		updateSendButton();
	}

}
