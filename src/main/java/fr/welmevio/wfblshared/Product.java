/*
 * Holds one device's data and the link used to talk to it, and derives facts about the device from
 * its manufacturer data. The manufacturer, general and communication blocks always exist; the
 * other data blocks start null. At most one of the XML or HTTP links is active at a time, and only
 * the HTTP link is used, by the identification call. JSON encoding and decoding cover just the
 * three core blocks, while the command methods here do nothing and return false. Static helpers
 * classify device types and installation access points, and getDefaultName builds a display name
 * from the type, output count, calling package and serial number.
 */
package fr.welmevio.wfblshared;

import android.annotation.SuppressLint;
import android.os.Handler;

import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.httplink.URLInformation;
import fr.welmevio.wfblbases.BLAGMistingData;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.xmllink.XML_BaseLink;

import org.json.JSONObject;

public class Product
{
	/**
	 * Set only by the constructors and by copyFieldsTo; never changed afterwards within this
	 * class.
	 */
	private boolean isDemo;
	//les datas
	public ManufacturerData		mMD;
	public GeneralData			mGD;
	public CommunicationData	mCD;
	/**
	 * These optional blocks are left null by the constructors, so code that reads them, such as
	 * dataHasBeenSent, must check for null first.
	 */
	public IrrigationStatusData	mISD;
	public IrrigationData		mID;
	public MistingData			mMiD;
	public RelayData			mRD;
	public RelayStatusData		mRSD;
	public MBStatusData			mMBSD;
	public MBTableauAssociation	mMBTA;
	public BLAGMistingData		mAGMiD;	
	public BLAGMistingStatusData mAGMiSD;
	
	/**
	 * The two setters keep these two fields exclusive: setting one link clears the other.
	 */
	protected XML_BaseLink	mXMLLink = null;
	protected HTTP_BaseLink mHTTPLink = null;	
	//-------------------------------------------------------------
	//-------------------------------------------------------------
	public void initDataForDemo(String aPackageName){}
	public boolean isDemo(){return isDemo;}
	//-------------------------------------------------------------
	public void SetXMLLink(XML_BaseLink XMLLink)
	{
		mXMLLink = XMLLink;
		mHTTPLink = null;
	}
	//-------------------------------------------------------------
	public void SetHTTPLink(HTTP_BaseLink HTTPLink)
	{
		mXMLLink = null;
		mHTTPLink = HTTPLink;
	}
	//-------------------------------------------------------------
	public Product(){DansConstructeurs();isDemo = false;}
	/**
	 * DansConstructeurs runs first in both constructors, so the three core data blocks exist
	 * before any other method runs.
	 */
	public Product(boolean aIsDemo){DansConstructeurs();isDemo = aIsDemo;}
	//-------------------------------------------------------------
	private void DansConstructeurs(){
		mMD = new ManufacturerData();
		mGD = new GeneralData();
		mCD = new CommunicationData();
		mISD = null;
		mID = null;
		mMiD = null;
		mRD = null;
		mRSD = null;
		mMBSD = null;
		mMBTA = null;
		mAGMiD = null;
		mAGMiSD = null;
	}
	
	//-------------------------------------------------------------
	public boolean isDifferent(Product toCmp) {return mMD.isDifferent(toCmp.mMD);}
	
	//-------------------------------------------------------------
	public boolean copyFieldsTo(Product destProduct){
		// Copies just the demo flag and the name, and always returns true.
		destProduct.isDemo = isDemo;
		destProduct.mGD.setName(mGD.getName());
		return true;
	}
	
	//-------------------------------------------------------------
	public void transfertCommunicationDatas(Product destProduct){
		// The link objects are shared rather than duplicated, so both products then talk through
		// the same links.
		destProduct.mXMLLink = mXMLLink;
		destProduct.mHTTPLink = mHTTPLink;
	}
	
	//-------------------------------------------------------------
	public void copyStatusTo(Product dstProduct){
		//on recopie aussi l'état par net par websrv
		dstProduct.mGD.setBatterie(mGD.getBatterie());
		dstProduct.mGD.setRssi(mGD.getRssi());
		// Online is only ever set here, never cleared, so a destination that is already online
		// stays online even if this product is not.
		if(mCD.isOnline())
			dstProduct.mCD.setOnline();
		dstProduct.mCD.setByNet(mCD.isByNet());
		dstProduct.mCD.setByWebSrv(mCD.isByWebSrv());
		// The Bluetooth flag comes from whether a Bluetooth device object is present, not from a
		// stored flag.
		dstProduct.mCD.setByBluetooth( mCD.getBluetoothDevice()!=null);
	}
	
//-------------------------------------------------------------
	public void jsonEncode(JSONObject aob){
		// Each block writes its own keys into the same object; the same three-block order is kept
		// by the IJC variant and both decoders.
		mMD.jsonEncode(aob);
		mGD.jsonEncode(aob);
		mCD.jsonEncode(aob);
	}
	
	//-------------------------------------------------------------
	public void jsonIJCEncode(JSONObject aob){
		mMD.jsonIJCEncode(aob);
		mGD.jsonIJCEncode(aob);
		mCD.jsonIJCEncode(aob);
	}
	
	//-------------------------------------------------------------
	public void jsonDecode(JSONObject aob){
		mMD.jsonDecode(aob);
		mGD.jsonDecode(aob);
		mCD.jsonDecode(aob);
	}
	//-------------------------------------------------------------
	public void jsonIJCDecode(JSONObject aob){
		mMD.jsonIJCDecode(aob);
		mGD.jsonIJCDecode(aob);
		mCD.jsonIJCDecode(aob);
	}
		
	//-------------------------------------------------------------
	public boolean Identifie(Handler handler, boolean forcerWebSrv, String aUrlWebServer, String aTopic)
	{
		boolean bRlt = false;
		// Without an HTTP link this returns false even if an XML link is set.
		if(mHTTPLink != null)
		{
			URLInformation GETInfos = new URLInformation(mHTTPLink, handler);
			// The link receives references to this product's own data objects before the read
			// starts.
			mHTTPLink.mMDToUse = mMD;
			mHTTPLink.mGDToUse = mGD;
			mHTTPLink.mCDToUse = mCD;			
			bRlt = GETInfos.lecture(forcerWebSrv, aUrlWebServer, aTopic);		
		}
		else
		{
			bRlt = false;
		}	
		return bRlt;
	}
	//-------------------------------------------------------------
	public boolean EcritNom(Handler handler, boolean forcerWebSrv, String aUrlWebServer,
	String aTopic, String aNomBox)
	{
		// These operations return false at this level, with no communication attempted.
		return false;
	}
	
	//-------------------------------------------------------------
	public boolean LitCleSecurite(Handler handler, boolean forcerWebSrv)
	{
		return false;
	}
	
	//-------------------------------------------------------------
	public boolean DebutInstallation(Handler handler, String cstAdresse)
	{
		return false;
	}
	
	//-------------------------------------------------------------
	public boolean FinInstallation(Handler handler, int aCleSecurite, boolean bAvecNouveauNom, String aNvxNom)
	{
		return false;
	}
	
	//-------------------------------------------------------------
	
	public boolean FaitInventaire(Handler handler, boolean forcerWebSrv, String aUrlWebServer,
			String aTopic){
		return false;
	}
	//-------------------------------------------------------------
	public boolean LitConfiguration(Handler handler, boolean forcerWebSrv, String aUrlWebServer,
			 String aTopic)
	{
		return false;
	}
	//-------------------------------------------------------------
	public boolean EcritConfiguration(Handler handler,boolean forcerWebSrv,String aUrlWebServer,String aTopic,Object aConfiguration)
	{
		return false;
	}
	//-------------------------------------------------------------
	public boolean LitEtat(Handler handler, boolean forcerWebSrv, String aUrlWebServer,String aTopic)
	{
		return false;
	}
	
	//-------------------------------------------------------------
	public boolean ChangeEtat(Handler handler, boolean forcerWebSrv, String aUrlWebServer,String aTopic, Object aEtat){
		return false;
	}
	//-------------------------------------------------------------
	public boolean EffectueCommandeManuelle(Handler handler, boolean forcerWebSrv, String aUrlWebServer, String aTopic,
                                            Object aOrdre)
	{
		return false;
	}
	//----------------------------------------------------------
	public boolean PiloteDetection(Handler handler, boolean forcerWebSrv, String aUrlWebServer, String aTopic, Object aDetection)
	{
		return false;
	}
	//----------------------------------------------------------
	public boolean ModeBrumiPossible()
	{
		return false;
	}
	//----------------------------------------------------------
	public boolean EtatDetection(Handler handler, boolean forcerWebSrv, String aUrlWebServer, String aTopic)
	{
		return false;
	}
	
	//----------------------------------------------------------
	public boolean Associe(Handler handler, boolean forcerWebSrv, String aUrlWebServer, String aTopic, Object aTableau)
	{
		return false;
	}
	//----------------------------------------------------------
	//----------------------------------------------------------
	public boolean otafu(Handler handler)
	{
	   return false;
	}
	//----------------------------------------------------------
	public boolean isBluetoothAndNextGen()
	{
		// Needs all three conditions. For example, a BLNR device with major version 5 is Bluetooth
		// but not in the listed types, so the result is false; a BLIP at version 4 fails the
		// version test.
		return (isBluetooth(mMD.getType())&& (mMD.getMajorVSoft() >= 5)
				&& ((mMD.getType() == CtesWFBL.MTYPE_BLIP)|| (mMD.getType() == CtesWFBL.MTYPE_BLIS) 
		|| (mMD.getType() == CtesWFBL.MTYPE_BLAG))) ; 
	}
	
	//----------------------------------------------------------
	public static boolean isAP(String aAdresse, String macAddress)
	{
		boolean bRlt = false;
		// Both conditions must hold. A MAC address shorter than the OUI constant makes substring
		// throw, and a null address throws on equals.
		if(aAdresse.equals(CtesWFBL.ADDRESSE_INSTALLATION) && (macAddress.substring(0, CtesWFBL.OUI_WELMEVIO_WIFI.length()).equals(CtesWFBL.OUI_WELMEVIO_WIFI)))
			bRlt = true;
		return bRlt;
	}
	//----------------------------------------------------------
	public static boolean isBluetooth(int aType)
	{
		boolean bRlt = false;
		// Types not listed here also fall through with false.
		switch(aType)
		{
			case CtesWFBL.MTYPE_WFMB_EU:
		 	case CtesWFBL.MTYPE_WFMB_US:
			case CtesWFBL.MTYPE_WFIS:
			case CtesWFBL.MTYPE_WFOL:
			case CtesWFBL.MTYPE_WFIP_EU:
			case CtesWFBL.MTYPE_WFIP_US:
				bRlt = false;
				break;
			case CtesWFBL.MTYPE_BLIS:
			case CtesWFBL.MTYPE_BLOL:
			case CtesWFBL.MTYPE_BLNR:
			case CtesWFBL.MTYPE_BLAG:
			case CtesWFBL.MTYPE_BLIP:
				bRlt = true;
				break;
		}
		return bRlt;
	}
	//----------------------------------------------------------
	@SuppressLint("DefaultLocale")
	public String getDefaultName(String aPackageName)
	{
		StringBuffer productTypeStringBuffer = new StringBuffer();
		String productTypeString;
		// First builds the full type label, such as "WF-IS-4" or "BL-IP-4". An unlisted type
		// leaves the buffer empty.
		switch(mMD.getType())
		{
			case CtesWFBL.MTYPE_WFMB_EU:
				productTypeStringBuffer.append("WF-MB-EU");
				break;
			case CtesWFBL.MTYPE_WFMB_US:
				productTypeStringBuffer.append("WF-MB-US");
				break;
			case CtesWFBL.MTYPE_WFIS:
				productTypeStringBuffer.append(String.format("WF-IS-%d",mMD.getNbOut()));
				break;
			case CtesWFBL.MTYPE_BLIS:
			{
				// Inside the krain package the BLIS label becomes "BL24-n" instead of "BL-IS-n".
				if(aPackageName.contains("krain.krain"))
				{
					productTypeStringBuffer.append(String.format("BL24-%d",mMD.getNbOut()));
					break;
				}
				productTypeStringBuffer.append(String.format("BL-IS-%d",mMD.getNbOut()));
				break;
			}
			case CtesWFBL.MTYPE_WFOL:
				productTypeStringBuffer.append("WF-OL");
				break;
			case CtesWFBL.MTYPE_BLOL:
				productTypeStringBuffer.append("BL-OL");
				break;
			case CtesWFBL.MTYPE_WFIP_EU:
				productTypeStringBuffer.append(String.format("WF-IP-%d-EU",mMD.getNbOut()));
				break;
			case CtesWFBL.MTYPE_WFIP_US:
				productTypeStringBuffer.append(String.format("WF-IP-%d-US",mMD.getNbOut()));
				break;
			case CtesWFBL.MTYPE_BLIP:
			{
				if(aPackageName.contains("krain.krain"))
					productTypeStringBuffer.append(String.format("BL-KR%d",mMD.getNbOut()));
				else if(aPackageName.contains("rain.rain")){
					// Client code "0004" selects the "B-RAINn" label; other codes keep "BL-IP-n".
					if(mMD.getClientCode().equals("0004"))
						productTypeStringBuffer.append(String.format("B-RAIN%d",mMD.getNbOut()));
					else
						productTypeStringBuffer.append(String.format("BL-IP-%d",mMD.getNbOut()));
				}
				else if(aPackageName.contains("welmevio.solemwf")){
					if(mMD.getClientCode().equals("0004"))
						productTypeStringBuffer.append(String.format("B-RAIN%d",mMD.getNbOut()));
					else
						productTypeStringBuffer.append(String.format("BL-IP-%d",mMD.getNbOut()));
				}
				else
					productTypeStringBuffer.append(String.format("BL-IP-%d",mMD.getNbOut()));
				break;
			}
			case CtesWFBL.MTYPE_BLAG:
			{
				productTypeStringBuffer.append(String.format("BL-AG-%d",mMD.getNbOut()));
				break;
			}
			case CtesWFBL.MTYPE_BLNR:
			{
				if(aPackageName.contains("krain.krain"))
					productTypeStringBuffer.append("TC-KR");
				else
				productTypeStringBuffer.append("BL-NR");
				break;
			}
		}
		// The "-J" suffix lands at the end of the label, so names built only from its first five
		// characters do not include it.
		if(aPackageName.contains("jardibric.jardibric"))
			productTypeStringBuffer.append("-J");
		// Takes characters 4 to 9 of the serial number, so the serial must have at least 10
		// characters. For example, "0011A1B2C3" gives "A1B2C3".
		String serialNumberHexa = mMD.getSN().substring(4,10);
		// Bluetooth types get a short name chosen by package and client code; the other types take
		// the first five characters and replace the hyphen with the output count.
		if(isBluetooth(mMD.getType())){
			String aNameBT;
			if(mMD.getType()==CtesWFBL.MTYPE_BLNR){
				if(aPackageName.contains("krain.krain"))
					aNameBT = "TCKR";
				else
					aNameBT = "BLNR";
			}else {
				if(aPackageName.contains("krain.krain"))
					aNameBT = productTypeStringBuffer.toString().replace("-","");
				else if(aPackageName.contains("rain.rain"))
				{
					if(mMD.getType()==CtesWFBL.MTYPE_BLIP && !mMD.getClientCode().equals("0004"))
						aNameBT = productTypeStringBuffer.toString().substring(0, 5).replace("-",String.valueOf(mMD.getNbOut()));
					else
						aNameBT = productTypeStringBuffer.toString().replace("-","");
				}
				else if(aPackageName.contains("welmevio.solemwf"))
				{
					if(mMD.getType()==CtesWFBL.MTYPE_BLIP && mMD.getClientCode().equals("0004"))
						aNameBT = productTypeStringBuffer.toString().replace("-","");
					else
						aNameBT =productTypeStringBuffer.toString().substring(0, 5).replace("-",String.valueOf(mMD.getNbOut()));
				}
				else
					aNameBT = productTypeStringBuffer.toString().substring(0, 5).replace("-", String.valueOf(mMD.getNbOut()));
			}
			productTypeString = aNameBT;
		}else{
			// With zero outputs the hyphen is removed instead. For example, "WF-MB-EU" becomes
			// "WF-MB", then "WFMB"; "WF-IS-4" becomes "WF4IS".
			if(mMD.getNbOut() >0)
			productTypeString = productTypeStringBuffer.toString().substring(0, 5).replace("-", String.valueOf(mMD.getNbOut()));
			else
			productTypeString = productTypeStringBuffer.toString().substring(0, 5).replace("-", "");
		}
		// The short type name and serial are joined with a hyphen. For example, "BL4IP" and
		// "A1B2C3" give "BL4IP-A1B2C3".
		return String.format("%s-%s", productTypeString,serialNumberHexa);
	}
	//-------------------------------------------------------------
	public boolean dataHasBeenSent()
	{
		boolean bRlt = true;
		// The result is true only if the general data was sent and every present irrigation or
		// relay block was also sent. A null block counts as sent.
		if(mGD.hasBeenSent())
		{
			// If irrigation data is present and sent, the else branch still checks the relay data.
			if((mID!=null) && (!mID.hasBeenSent()))
			{
				bRlt = false;
			}
			else if((mRD != null) && !mRD.hasBeenSent())
			{
				bRlt = false;
			}
		}	
		else
		{
			bRlt = false;
		}
		return bRlt;
	}
	//-------------------------------------------------------------
	public boolean isIJCCompatible()
	{
		boolean rlt = false;
		// These five types are never compatible, whatever their version or web ID.
		if(mMD.getType() == CtesWFBL.MTYPE_BLNR
		|| mMD.getType() == CtesWFBL.MTYPE_BLOL
		|| mMD.getType() == CtesWFBL.MTYPE_BLAG
		|| mMD.getType() == CtesWFBL.MTYPE_WFIP_EU
		|| mMD.getType() == CtesWFBL.MTYPE_WFIP_US)
			rlt = false;
		else if(!mMD.getIDWeb().isEmpty())
			{
			if(isBluetoothAndNextGen())
				{
				rlt = true;
				}
			else if( !isBluetooth(mMD.getType())
					&&
					( mMD.getMajorVSoft() >= 4) )
				rlt = true;
			}
		return rlt;
	}
}
