/*
 * Models a four-line Wi-Fi relay product on top of Product, adding relay configuration (RelayData)
 * and relay status (RelayStatusData) holders. The copy and JSON methods run the base class first
 * and then add the relay configuration; JSON carries the configuration but not the status. Each
 * exchange method follows the same path. With an XML link it only points the link's holder fields
 * at this product and returns true. With an HTTP link it does the same on that link, then starts
 * the matching URL request, whose answer reaches the given handler. The XML link is checked first,
 * and with neither link the method returns false.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLRelayControl;
import fr.welmevio.httplink.URLRelayState;
import fr.welmevio.httplink.URLRelaycfg;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

/**
 * Module relais Wi-Fi, 4 lignes, type 67. Ses données sont celles du BL-OL; il passe par les liens
 * Wi-Fi comme le WF-IS, avec les actions relais (CtesWFBL.URL_RELAYCFG, URL_RELAYSTATE,
 * URL_RELAYCONTROL).
 */
public class WFOL extends Product {

	public WFOL() {
		super();
		DansConstructeur();
	}

	public WFOL(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}

	/**
	 * Both constructors call this after super(), so the relay holders exist before demo data or
	 * copies use them; calling it again replaces them with new empty holders.
	 */
	public void DansConstructeur() {
		mRD = new RelayData();
		mRSD = new RelayStatusData();
		mMD.setType(CtesWFBL.MTYPE_WFOL);
		mMD.setNbOut(4);
	}

	@Override
	public void initDataForDemo(String bundleName) {
		// The first two hex digits "43" give type 0x43 = 67 through WFBLUtils.getWFMTypeFromMSN,
		// and "04" gives 4 outputs, matching the values set in DansConstructeur.
		mMD.setSN("4304ABCDEF0000");
		mMD.setAddress("58B961ABCDEF");
		mMD.setIHard('0');
		mMD.setVSoft("4.2.5");
		mCD.setAddress("58B961ABCDEF");
		mGD.setSsidInstall("Wifi");
		mGD.setName(getDefaultName(bundleName));
		mGD.setRssi(3);

		// Times are minutes from midnight, so 12*60=720 to 14*60=840 is 12:00 to 14:00; days 0x1f
		// sets bits 0 to 4, Monday to Friday, and 0x7f below sets all seven days.
		mRD.mLines[0].mSlots[0].setTime(12*60, 14*60);
		mRD.mLines[0].mSlots[0].setDays(0x1f);
		mRD.mLines[1].setRandom(true);
		mRD.mLines[1].mSlots[0].setTime(8*60, 10*60);
		mRD.mLines[1].mSlots[0].setDays(0x7f);

		mRSD.setState(0, 2, 1, 0);		// auto, origine programme
		mRSD.setONTime(1, 54);
		mRSD.setState(1, 1, 0, 54);		// marche forcée, 54 min restantes
		mRSD.setState(2, 0, 0, 0);
		mRSD.setState(3, 0, 1, 0);
	}

	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		// The destination's mRD and mRSD are written into directly, so they must already exist (a
		// product built with DansConstructeur); the method returns true in every case.
		super.copyFieldsTo(dstProduct);
		mRD.copyFieldsTo(dstProduct.mRD);
		mRSD.copyFieldsTo(dstProduct.mRSD);
		return true;
	}

	@Override
	public void copyStatusTo(Product dstProduct) {
		// Only state, origin and time left are copied, not the configuration or ON time; the loop
		// runs over this product's line count, so the destination's status arrays must be at least
		// that long.
		for (int iLig = 0; iLig < mRD.mLines.length; iLig++) {
			dstProduct.mRSD.setState(iLig, mRSD.getState(iLig), mRSD.getOrigin(iLig), mRSD.getTimeLeft(iLig));
		}
	}

	@Override
	public void jsonEncode(JSONObject jDest) {
		super.jsonEncode(jDest);
		mRD.jsonEncode(jDest);
	}

	@Override
	public void jsonIJCEncode(JSONObject jDest) {
		super.jsonIJCEncode(jDest);
		mRD.jsonIJCEncode(jDest);
	}

	@Override
	public void jsonDecode(JSONObject jSrc) {
		super.jsonDecode(jSrc);
		mRD.jsonDecode(jSrc);
	}

	@Override
	public void jsonIJCDecode(JSONObject jSrc) {
		super.jsonIJCDecode(jSrc);
		mRD.jsonIJCDecode(jSrc);
	}

	/**
	 * The link's fields are overwritten on each call, so they always refer to whichever product
	 * used this link last.
	 */
	private void affectationsPourLinkXML() {
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mRDToUse = mRD;
		mXMLLink.mRSDToUse = mRSD;
	}

	private void affectationsPourLinkHTTP() {
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mRDToUse = mRD;
		mHTTPLink.mRSDToUse = mRSD;
	}

	// Comme WFIS: avec un lien XML, seules les données sont liées; avec un lien HTTP, la requête
	// est lancée et son résultat arrive sur le handler; sans lien, false.
	@Override
	public boolean Identifie(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic) {
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			// The request object is built with the handler, and the fields are assigned before
			// lecture starts it, so the request sees this product's holders.
			URLInformation GETInfos = new URLInformation(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETInfos.lecture(vBoxDistante, vUrlServeur, vTopic);
		}
		return l_ok;
	}

	@Override
	public boolean EcritNom(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic, String vNewNom) {
		boolean l_ok = false;
		// In the XML branch only the holders are linked; vNewNom is passed on only in the HTTP
		// branch.
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLInformation POSTInfos = new URLInformation(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = POSTInfos.ecriture(vBoxDistante, vUrlServeur, vTopic, vNewNom);
		}
		return l_ok;
	}

	@Override
	public boolean LitConfiguration(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic) {
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			// Reading and writing the relay configuration use the same URLRelaycfg class, with
			// lecture here and ecriture with the vRelaycfg object in EcritConfiguration.
			URLRelaycfg GETRelayCfg = new URLRelaycfg(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETRelayCfg.lecture(vBoxDistante, vUrlServeur, vTopic);
		}
		return l_ok;
	}

	@Override
	public boolean EcritConfiguration(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic, Object vRelaycfg) {
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLRelaycfg POSTRelayCfg = new URLRelaycfg(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = POSTRelayCfg.ecriture(vBoxDistante, vUrlServeur, vTopic, vRelaycfg);
		}
		return l_ok;
	}

	@Override
	public boolean LitEtat(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic) {
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			// Reading and changing the line states share URLRelayState, with lecture here and
			// ecriture with vStatus in ChangeEtat.
			URLRelayState GETRelayState = new URLRelayState(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETRelayState.lecture(vBoxDistante, vUrlServeur, vTopic);
		}
		return l_ok;
	}

	@Override
	public boolean ChangeEtat(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic, Object vStatus) {
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLRelayState POSTRelayState = new URLRelayState(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = POSTRelayState.ecriture(vBoxDistante, vUrlServeur, vTopic, vStatus);
		}
		return l_ok;
	}

	@Override
	public boolean EffectueCommandeManuelle(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic, Object vManualOrder) {
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			// Manual orders go through URLRelayControl; the returned flag is whatever ecriture
			// returns, and the answer itself comes later on the handler.
			URLRelayControl POSTRelayCtrl = new URLRelayControl(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = POSTRelayCtrl.ecriture(vBoxDistante, vUrlServeur, vTopic, vManualOrder);
		}
		return l_ok;
	}
}
