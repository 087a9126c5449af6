/*
 * Models a single-output irrigation product that also carries misting data in mMiD. Construction
 * sizes mID and mISD for one output and creates mMiD. Copying and both JSON paths handle parent
 * fields first, then mID, then mMiD, so misting settings travel with the irrigation programs.
 * ModeBrumiPossible gates misting on the firmware version held in mMD.
 */
package fr.welmevio.wfblshared.blwfproducts;

import android.os.Bundle;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLNR extends Product {

	public BLNR() {
		super();
		DansConstructeur();
	}
	
	public BLNR(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}
	
	@Override
	public void initDataForDemo(String bundleName) {
		mMD.setSN("5201ABCDEF0000");
		mMD.setAddress("C8B961ABCDEF");
		mMD.setIHard('0');
		mMD.setNbOut(6);
		mMD.setVSoft("2.11.0");
		
		mCD.setAddress("C8B961ABCDEF");

		mGD.setName(getDefaultName(bundleName));
		mGD.setBatterie(3);
		mGD.setRssi(3);
		
		
		mID.mPrograms[0].setCycle(2);
		mID.mPrograms[0].setWaterBudget(80);
		mID.mPrograms[0].setStartTimeAtIndex(0, 720);
		mID.mPrograms[0].setStartTimeAtIndex(1, 1140);
		mID.setEUProgramForStationAtIndex(0, 7200, 0);
		
		mISD.setEncoursPgm(0);
		mISD.setDureeRestante(12);
		mISD.setSensorAlert(true);
		
		mMiD.mStartEnds[0].setTime(12*60,14*60);
		mMiD.setMistingState(3);
		mMiD.setSpan(1*60);
		mMiD.setInterval(10*60);
		mMiD.setRunningDays(6*16);

		mISD.setEncoursPgm(0);
		mISD.setDureeRestante(12);
	}

	public void DansConstructeur() {
		mISD = new IrrigationStatusData(1);
		mID = new IrrigationData(1);
		
		mMD.setType(CtesWFBL.MTYPE_BLNR);
		mMD.setNbOut(1);
		
		mMiD = new MistingData();
	}
	
	public BLNR buildCopy()   {
		return null;}
	
	public void setMistingStatus(Bundle b) {
	}
	
	public void resetAll() {
		// Only the misting data is reset; mID and mISD keep their values.
		mMiD.resetAll();
		
	}

	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);

		mID.copyFieldsTo(dstProduct.mID);
		mISD.copyFieldsTo(dstProduct.mISD);
		// Misting data has its own copy method, copyFieldsToMisting, used in place of
		// copyFieldsTo.
		mMiD.copyFieldsToMisting(dstProduct.mMiD);
		
		return true;
	}
	
	@Override
	public void jsonEncode( JSONObject jDest) {
		super.jsonEncode(jDest);
		
		mID.jsonEncode(jDest);
		mMiD.jsonEncode(jDest);
	}
	
	@Override
	public void jsonIJCEncode( JSONObject jDest) {
		super.jsonIJCEncode(jDest);
		
		mID.jsonIJCEncode(jDest);
		mMiD.jsonIJCEncode(jDest);
	}	
	
	@Override
	public void jsonDecode( JSONObject jSrc) {
		super.jsonDecode(jSrc);
		
		// Decode order matches encode order: parent, then mID, then mMiD.
		mID.jsonDecode( jSrc);
		mMiD.jsonDecode(jSrc);
	}
	
	@Override
	public void jsonIJCDecode( JSONObject jSrc) {
		super.jsonIJCDecode(jSrc);
		
		mID.jsonIJCDecode( jSrc);
		mMiD.jsonIJCDecode(jSrc);
	}

	@Override
	public boolean ModeBrumiPossible() {
		boolean bRlt=false;
		// misting mode needs firmware 1.5 or later
		if( (mMD.getMajorVSoft() > 1) || ( (mMD.getMajorVSoft() == 1) && (mMD.getMinorVSoft() >= 5 ) ) ) {
			bRlt=true;
		}
		return bRlt;
	}
}
