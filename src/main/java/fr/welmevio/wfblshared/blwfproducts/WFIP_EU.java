/*
 * Models a six-output irrigation product reached over an XML or HTTP link inherited from Product.
 * Program data lives in mID and run status in mISD; copying and JSON work as in the other
 * irrigation products, while copyStatusTo copies only mISD. Each link operation follows one
 * pattern: with an XML link it just points that link's ToUse fields at this product's data objects
 * and reports true without any request. Otherwise, with an HTTP link, it builds the matching URL
 * request object, points the HTTP link's fields the same way and returns that request's result.
 * With neither link it returns false.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Handler;

import fr.welmevio.httplink.URLInformation;
import fr.welmevio.httplink.URLIrriControl;
import fr.welmevio.httplink.URLIrriState;
import fr.welmevio.httplink.URLIrricfg;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class WFIP_EU extends Product {

	public WFIP_EU() {
		super();
		DansConstructeur();
	}
	public WFIP_EU(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}
	
	@Override
	public void initDataForDemo(String bundleName) {
		mMD.setSN("F206ABCDEF0000");
		mMD.setAddress("58B961ABCDEF");
		mMD.setIHard('0');
		mMD.setNbOut(6);
		mMD.setVSoft("1.17");

		mCD.setAddress("58B961ABCDEF");
		mGD.setSsidInstall("Wifi");
		
		mGD.setName(getDefaultName(bundleName));
		mGD.setBatterie(3);
		mGD.setRssi(3);
		
		
		mID.mPrograms[0].setCycle(2);
		mID.mPrograms[0].setWaterBudget(80);
		mID.mPrograms[0].setStartTimeAtIndex(0, 720);
		mID.mPrograms[0].setStartTimeAtIndex(1, 1140);
		mID.setEUProgramForStationAtIndex(0, 7200, 0);
		mID.setEUProgramForStationAtIndex(1, 7200, 0);
		
		mID.mPrograms[1].setCycle(4);
		mID.mPrograms[1].setWaterBudget(110);
		mID.mPrograms[1].setStartTimeAtIndex(0, 900);
		mID.setEUProgramForStationAtIndex(2, 18000, 1);
		
		mISD.setEncoursPgm(0);
		mISD.setDureeRestante(12);
		mISD.setSensorAlert(true);
	}

	public void DansConstructeur() {
		mISD = new IrrigationStatusData(6);
		mID = new IrrigationData(6);
		
		mMD.setType(CtesWFBL.MTYPE_WFIP_EU);
		// Six outputs here, matching the size given to mID and mISD.
		mMD.setNbOut(6);
	}
	
	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);

		mID.copyFieldsTo(dstProduct.mID);
		mISD.copyFieldsTo(dstProduct.mISD);
		
		return true;
	}

	@Override
	public void jsonEncode( JSONObject jDest) {
		super.jsonEncode(jDest);
		
		mID.jsonEncode(jDest);
	}
	
	@Override
	public void jsonIJCEncode( JSONObject jDest) {
		super.jsonIJCEncode(jDest);
		
		mID.jsonIJCEncode(jDest);
	}
	
	@Override
	public void jsonDecode( JSONObject jSrc) {
		super.jsonDecode(jSrc);
		
		mID.jsonDecode( jSrc);
	}

	@Override
	public void jsonIJCDecode( JSONObject jSrc) {
		super.jsonIJCDecode(jSrc);
		
		mID.jsonIJCDecode( jSrc);
	}

	/**
	 * Shares rather than copies: the link's ToUse fields reference this product's mMD, mGD, mCD,
	 * mID and mISD, so changes made through those fields land in these objects.
	 */
	private void affectationsPourLinkXML() {		// met à jour les variables à utiliser par les interfaces.
		mXMLLink.mMDToUse = mMD;
		mXMLLink.mGDToUse = mGD;
		mXMLLink.mCDToUse = mCD;
		mXMLLink.mIDToUse = mID;
		mXMLLink.mISDToUse = mISD;
	}	
	/**
	 * Same sharing for the HTTP link; each HTTP operation calls this after building its request
	 * object and before running it.
	 */
	private void affectationsPourLinkHTTP() {		// met à jour les variables à utiliser par les interfaces.
		mHTTPLink.mMDToUse = mMD;
		mHTTPLink.mGDToUse = mGD;
		mHTTPLink.mCDToUse = mCD;
		mHTTPLink.mIDToUse = mID;
		mHTTPLink.mISDToUse = mISD;
	}
	
	@Override
	public void copyStatusTo( Product dstProduct ) {
		// Only the status object is copied; programs in mID stay as they are in the destination.
		mISD.copyFieldsTo( dstProduct.mISD );
	}
	
	@Override
	public boolean Identifie(  Handler handler, boolean distant, String serverBaseUrl, String channel ) {
		boolean resultat = false;
		
		// The XML link wins when both links exist; the result is true with only the references
		// updated and no exchange performed.
		if( mXMLLink != null ) {
			resultat=true;
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {
			URLInformation urlI = new URLInformation( mHTTPLink, handler );
			// Assigned before lecture runs, so the link's fields point at this product's data
			// during the read.
			affectationsPourLinkHTTP();
			resultat = urlI.lecture( distant, serverBaseUrl, channel );
		}
		
		return resultat;
	}
	
	@Override
	public boolean EcritNom( Handler handler, boolean distant, String serverBaseUrl, String channel, String newName ) {
		boolean resultat = false;
		
		if( mXMLLink != null ) {
			resultat=true;
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {	

			URLInformation urlI = new URLInformation( mHTTPLink, handler );
			affectationsPourLinkHTTP();
			// newName goes to the information request's write; this method does not change the
			// local name in mGD.
			resultat = urlI.ecriture( distant, serverBaseUrl, channel, newName );
		}
		
		return resultat;
	}
	
	@Override
	public boolean LitConfiguration(  Handler handler, boolean distant, String serverBaseUrl, String channel ) {
		boolean resultat = false;
		
		if( mXMLLink != null ) {
			resultat=true;
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {
			// Configuration read and write both use URLIrricfg; only the call, lecture or
			// ecriture, differs.
			URLIrricfg urlIC = new URLIrricfg( mHTTPLink, handler );
			affectationsPourLinkHTTP();
			resultat = urlIC.lecture( distant, serverBaseUrl, channel );
		}
		
		return resultat;
	}
	
	@Override
	public boolean EcritConfiguration(  Handler handler, boolean distant, String serverBaseUrl, String channel, Object o ) {
		boolean resultat = false;
		
		if( mXMLLink != null ) {
			resultat=true;		
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {	

			URLIrricfg urlIC = new URLIrricfg( mHTTPLink, handler );
			affectationsPourLinkHTTP();
			// The payload o is passed on untouched; its expected type is up to URLIrricfg.
			resultat = urlIC.ecriture( distant, serverBaseUrl, channel, o );
		}
		
		return resultat;
	}	
	
	@Override
	public boolean LitEtat(  Handler handler, boolean distant, String serverBaseUrl, String channel ) {
		boolean resultat = false;
		
		if( mXMLLink != null ) {
			resultat=true;
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {
			// State read here and ChangeEtat both go through URLIrriState.
			URLIrriState urlIS = new URLIrriState( mHTTPLink, handler );
			affectationsPourLinkHTTP();
			resultat = urlIS.lecture( distant, serverBaseUrl, channel );
		}
		
		return resultat;
	}
	@Override
	public boolean ChangeEtat(  Handler handler, boolean distant, String serverBaseUrl, String channel, Object o ) {
		boolean resultat = false;
		
		if( mXMLLink != null ) {
			resultat=true;		
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {	

			URLIrriState urlIS = new URLIrriState( mHTTPLink, handler );
			affectationsPourLinkHTTP();
			resultat = urlIS.ecriture( distant, serverBaseUrl, channel, o );
		}
		
		return resultat;
	}
	
	@Override
	public boolean EffectueCommandeManuelle(  Handler handler, boolean distant, String serverBaseUrl, String channel, Object o ) {
		boolean resultat = false;

		if( mXMLLink != null ) {
			resultat=true;		
			affectationsPourLinkXML();
		} else  if( mHTTPLink != null ) {	

			// Manual commands use URLIrriControl and only write; this class has no read
			// counterpart for them.
			URLIrriControl urlIs = new URLIrriControl( mHTTPLink, handler );
			affectationsPourLinkHTTP();
			resultat = urlIs.ecriture( distant, serverBaseUrl, channel, o );
		}
		
		return resultat;
	}

	
}
