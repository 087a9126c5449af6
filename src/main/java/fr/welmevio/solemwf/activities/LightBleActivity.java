package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

/**
 * The BL-OL screen: the relay screen over Bluetooth. Each exchange opens the link, sends the
 * frames of mPhase once it is ready (4901), and reads the answers (4902): read = time,
 * identification (with the lines' state) and the lines; status = statusRequestOL; send = the
 * module name if changed, then toBinLightingProduct; manual = its last frame, the lines' modes.
 */
public class LightBleActivity extends LightHTTPActivity
{
	private ArrayList<byte[]> mRequests = new ArrayList<>(1);

	// L'état voulu d'une ligne, envoyé à la liaison prête
	private int mLigne;
	private int mEtat;
	private int mMinutes;

	@Override
	protected void requestRead()
	{
		showBusy(true);
		mPhase = PHASE_READ;
		sendCommand();
	}

	@Override
	protected void requestStatus()
	{
		showBusy(true);
		mPhase = PHASE_STATUS;
		sendCommand();
	}

	@Override
	protected void configRequest()
	{
		showBusy(true);
		mPhase = PHASE_CONFIG;
		sendCommand();
	}

	@Override
	protected void manualRequest(int ligne, int etat, int minutes)
	{
		mLigne = ligne;
		mEtat = etat;
		mMinutes = minutes;
		showBusy(true);
		mPhase = PHASE_MODE;
		sendCommand();
	}

	private void sendCommand()
	{
		mApp.getBleManager().setHandler(mBleHandler);
		mApp.getBleManager().connect(mApp.getOrgProduct());
	}

	/**
	 * The manual frame gives every line its mode: a line left on keeps running for the time it
	 * has left.
	 */
	private static void dureesMarche(Product product)
	{
		for (int w = 0; w < CtesWFBL.REL_MAX_LIGNES; w++)
			if (product.mRSD.getState(w) == CtesWFBL.REL_LINE_STATEON)
				product.mRSD.setONTime(w, product.mRSD.getTimeLeft(w));
	}

	@Override
	public void bleTimeoutStop()
	{
		mApp.stopBleManager();
		mApp.getCpyProduct().mCD.setOffLine();
		echec();
	}

	protected Handler mBleHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 4901:
					mContinueCancelAlertDialog.hide();
					mApp.getOrgProduct().mGD.setRssi(msg.getData().getInt("blemanager_rssi", 0));
					FrameManager frames = mApp.getBleManager().mFrameManager;
					mRequests.clear();
					switch (mPhase)
					{
						case PHASE_READ:
							mRequests.addAll(frames.setTimeRequest());
							mRequests.addAll(frames.identificationRequest());
							mRequests.addAll(frames.readOLRequest());
							break;
						case PHASE_STATUS:
							mRequests.addAll(frames.statusRequestOL());
							break;
						case PHASE_CONFIG:
							if (mApp.getOrgProduct().mGD.isNameDifferent(mApp.getCpyProduct().mGD.getName()))
								mRequests.addAll(frames.writeNameRequest(mApp.getCpyProduct().mGD.getName()));
							dureesMarche(mApp.getCpyProduct());
							mRequests.addAll(frames.toBinLightingProduct(mApp.getCpyProduct()));
							break;
						case PHASE_MODE:
							// Les lignes telles qu'elles sont, celle-ci dans l'état voulu: seule la
							// trame manuelle, la dernière, part
							Product etats = new BLOL();
							mApp.getOrgProduct().copyFieldsTo(etats);
							dureesMarche(etats);
							etats.mRSD.setState(mLigne, mEtat, CtesWFBL.REL_LINE_ORIGINE_MANUAL, mMinutes);
							etats.mRSD.setONTime(mLigne, mMinutes);
							ArrayList<byte[]> trames = frames.toBinLightingProduct(etats);
							mRequests.add(trames.get(trames.size() - 1));
							break;
						default:
							break;
					}
					mApp.getBleManager().execRequests(mRequests);
					break;

				case 4902:	// Réponse a une requete BLE
					mFirstConnect = false;
					mApp.stopBleManager();
					Bundle bunRet = msg.getData();
					if (manageAnswer(bunRet))
						finEchange();
					break;

				// Failure outcomes end the session with the error beep and refresh the buttons.
				case 4903:
				case 4906:
					mApp.stopBleManager();
					echec();
					break;

				case 4904:
					showMsgBleTimeout1();
					break;

				case 4905:
					showMsgBleTimeout2();
					break;

				default:
					break;
			}
		}
	};
}
