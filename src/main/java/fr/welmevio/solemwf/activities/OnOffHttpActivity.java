package fr.welmevio.solemwf.activities;

import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

/**
 * Sends on/off to a Wi-Fi module of firmware 4 and later through the product's ChangeEtat (HTTP,
 * local or through the web server); the state the module answers is stored in orgProduct.
 */
public class OnOffHttpActivity extends OnOffActivity {

	protected Handler mHttpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CtesWFBL.NOTIFICATION_END_WORKURL) {
				stateAnswered(msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT, 0) == CtesWFBL.IRLT_SUCCES);
			}
		}
	};

	/** The module's state is in orgProduct (or the request failed): sound and radios follow it. */
	protected void stateAnswered(boolean ok) {
		mApp.mInfoManager.hide();
		mSoundPlayer.playSound(ok);
		if (ok) {
			mOffStateNew = mApp.getOrgProduct().mISD.getOffState();
			setOnOff();
		}
		updateSendButton();
	}

	private void sendState(int offState) {
		Product org = mApp.getOrgProduct();
		if (!org.ChangeEtat(mHttpHandler, ModuleHttpActivity.distant(org), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(), offState)) {
			stateAnswered(false);
		}
	}

	@Override
	protected void manualOnRequest() {
		sendState(0);
	}

	@Override
	protected void manualOffRequest(int value) {
		sendState(value);
	}
}
