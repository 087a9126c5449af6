/*
 * Models a product with no outputs that keeps status data and an association table in place of
 * irrigation data. DansConstructeur, run after the base constructor, creates both objects and tags
 * the model data with this product's type. The operations cover identification, renaming,
 * inventory read and association write, detection control and state, and a call through URLOtafu.
 * Each one points the attached XML link at this product's data and reports success, or else builds
 * the matching HTTP request, points the HTTP link at the same data and returns the request's
 * result.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.URLDetection;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLInventory;
import fr.welmevio.httplink.URLOtafu;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblshared.Product;

//===========================================================================================================
//
public class WFMB_EU extends Product
//
//===========================================================================================================
{
	/**
	 * The product-specific setup has to follow the base constructor, because DansConstructeur
	 * writes into mMD.
	 */
	public WFMB_EU()
	{
		super();
		DansConstructeur();
	}

	public WFMB_EU(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}

	public void DansConstructeur()
	{
		//donnees propres a ce produit
		mMBSD = new MBStatusData();
		// With no outputs, setNbOut(0) matches a product that carries no irrigation program data;
		// mID and mISD are not created here.
		mMBTA = new MBTableauAssociation();
		mMD.setType(CtesWFBL.MTYPE_WFMB_EU);
		mMD.setNbOut(0);
	}

	//-----------------------------------------------------------------------------------
	//
	public boolean	copyFieldsTo(Product dstProduct)
//-----------------------------------------------------------------------------------
	{
		// After the base fields, the status and association data go into the destination's own
		// objects, so dstProduct must already hold non-null mMBSD and mMBTA. The result is always
		// true.
		super.copyFieldsTo(dstProduct);
		this.mMBSD.copyFieldsTo(dstProduct.mMBSD);
		this.mMBTA.copyFieldsTo(dstProduct.mMBTA);
		return true;
	}

	//-----------------------------------------------------------------------------------
	//
	private void affectationsPourLinkXML()
	{
		// The irrigation slots of the link are not set here, only the model, general,
		// configuration, status and association ones.
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mMBSDToUse = mMBSD;
		mXMLLink.mMBTAToUse = mMBTA;
	}

	private void affectationsPourLinkHTTP()
	{
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mMBSDToUse = mMBSD;
		mHTTPLink.mMBTAToUse = mMBTA;
	}

	//-----------------------------------------------------------------------------------
	public boolean Identifie(Handler vCBDoneHandler,
							 boolean vBoxDistante,
							 String vUrlServeur,
							 String vTopic) {
		// The XML link takes precedence over HTTP; with neither link the result is false, and in
		// the XML branch true means only that the data was attached.
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLInformation GETInfos = new URLInformation(mHTTPLink, vCBDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETInfos.lecture(vBoxDistante, vUrlServeur, vTopic);
		}
		return l_ok;
	}

	//-----------------------------------------------------------------------------------
	//
	public boolean EcritNom(
			Handler vCBDoneHandler,
			boolean vBoxDistante,
			String vUrlServeur,
			String vTopic,
			String vNewNom) {

		boolean l_ok = false;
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
	//-----------------------------------------------------------------------------------
	//
	public boolean FaitInventaire(
			Handler vDoneHandler,
			boolean vDistBox,
			String vUrlServeur,
			String vTopic)
//-----------------------------------------------------------------------------------
	{
		// FaitInventaire and Associe share URLInventory: this one uses its read call, Associe its
		// write call.
		boolean l_ok = false;
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLInventory GETInventaire = new URLInventory(mHTTPLink, vDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETInventaire.lecture(vDistBox, vUrlServeur, vTopic);
		}
		return l_ok;
	}

	//-----------------------------------------------------------------------------------
	//
	public boolean PiloteDetection(
			Handler vDoneHandler,
			boolean vDistBox,
			String vUrlServeur,
			String vTopic,
			Object vPilotage)
//-----------------------------------------------------------------------------------
	{
		// vPilotage goes to URLDetection's write call, while EtatDetection uses the read call of
		// the same type.
		boolean l_ok = false;
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLDetection POSTDetection = new URLDetection(mHTTPLink, vDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = POSTDetection.ecriture(vDistBox, vUrlServeur, vTopic, vPilotage);
		}
		return l_ok;
	}

	//-----------------------------------------------------------------------------------
	//
	public boolean EtatDetection(
			Handler vDoneHandler,
			boolean vDistBox,
			String vUrlServeur,
			String vTopic)
//-----------------------------------------------------------------------------------
	{
		boolean l_ok = false;
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLDetection GETDetection = new URLDetection(mHTTPLink, vDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETDetection.lecture(vDistBox, vUrlServeur, vTopic);
		}
		return l_ok;
	}

	//-----------------------------------------------------------------------------------
	//
	public boolean Associe(
			Handler vDoneHandler,
			boolean vDistBox,
			String vUrlServeur,
			String vTopic,
			Object vOptionnal)
//-----------------------------------------------------------------------------------
	{
		// vOptionnal is handed to URLInventory's write call as is; the XML branch does not use it.
		boolean l_ok = false;
		if (mXMLLink != null)
		{
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLInventory POSTInventaire = new URLInventory(mHTTPLink, vDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = POSTInventaire.ecriture(vDistBox, vUrlServeur, vTopic, vOptionnal);
		}
		return l_ok;
	}

	public boolean otafu(Handler vDoneHandler)
	{
		// Unlike the other operations, the caller supplies only a handler: the read call always
		// gets false and empty strings for the box, server and topic arguments.
		boolean l_ok = false;
		if (mXMLLink != null) {
			affectationsPourLinkXML();
			l_ok = true;
		} else if (mHTTPLink != null) {
			URLOtafu GETOtafu = new URLOtafu(mHTTPLink, vDoneHandler);
			affectationsPourLinkHTTP();
			l_ok = GETOtafu.lecture(false, "","");
		}
		return l_ok;
	}
}
