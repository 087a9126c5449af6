/*
 * It keeps stateAnswered from OnOffHttpActivity but sends each on/off order as one TCP exchange
 * through ModuleTcpActivity.sendCommand, at orgProduct's address. mHandlerXML parses the answer,
 * stores its STATUT bundle in orgProduct and reports success only when that bundle is present.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.XmlModule;

/**
 * Sends on/off to a Wi-Fi module of firmware 1 to 3 over XML on TCP (named, as ModuleTcpActivity
 * names it); the status it answers is stored in orgProduct.
 */
public class OnOffTcpActivity extends OnOffHttpActivity {

	private final XmlModule mXmlModule = new XmlModule();

	protected Handler mHandlerXML = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle statut = null;
			if (msg.what == CtesXMLWF.TCP_REPONSE) {
				statut = mXmlModule.parseXml(msg.getData().getString(CtesXMLWF.TCP_ANSWER)).getBundle(CtesXMLWF.TAG_STATUT);
			}
			// A non-TCP message, or an answer lacking the status bundle, counts as a failure and
			// leaves orgProduct unchanged.
			if (statut != null) {
				Utilitaires.setStatusIrrigation(mApp.getOrgProduct(), statut);
			}
			stateAnswered(statut != null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mXmlModule.setNumeroSerie(mApp.getOrgProduct().mMD.getSN());
	}

	@Override
	protected void manualOnRequest() {
		// Value 0 switches the module on; the off request passes its value through unchanged.
		ModuleTcpActivity.sendCommand(mHandlerXML, mApp.getOrgProduct().mCD.getAddress(), mXmlModule.onOffRequest(0));
	}

	@Override
	protected void manualOffRequest(int value) {
		ModuleTcpActivity.sendCommand(mHandlerXML, mApp.getOrgProduct().mCD.getAddress(), mXmlModule.onOffRequest(value));
	}
}
