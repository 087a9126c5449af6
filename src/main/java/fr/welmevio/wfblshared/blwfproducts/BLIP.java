/*
 * Models a twelve-output irrigation product holding program data in mID and run status in mISD.
 * The constructors build both after Product's own setup, demo setup fills two sample programs, and
 * copyFieldsTo duplicates both objects. The plain and IJC JSON pairs each append or read only mID,
 * after the parent's fields.
 */
package fr.welmevio.wfblshared.blwfproducts;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLIP extends Product {

	public BLIP() {
		super();
		DansConstructeur();
	}
	
	public BLIP(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}
	
	@Override
	public void initDataForDemo(String bundleName) {
		mMD.setSN("E206ABCDEF0000");
		mMD.setAddress("C8B961ABCDEF");
		mMD.setIHard('0');
		mMD.setNbOut(6);
		mMD.setVSoft("5.1");

		mCD.setAddress("C8B961ABCDEF");

		mGD.setName(getDefaultName(bundleName));
		mGD.setBatterie(3);
		mGD.setRssi(3);

		mID.mPrograms[0].setCycle(2);
		mID.mPrograms[0].setWaterBudget(80);
		mID.mPrograms[0].setStartTimeAtIndex(0, 720);
		mID.mPrograms[0].setStartTimeAtIndex(1, 1140);
		// Stations 0 and 1 get 7200 with last argument 0, and station 2 below gets 18000 with 1,
		// matching the index of the program set up just before each.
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
		mISD = new IrrigationStatusData(12);
		mID = new IrrigationData(12);

		mMD.setType(CtesWFBL.MTYPE_BLIP);
		mMD.setNbOut(12);
		
	}
	
	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);

		mID.copyFieldsTo(dstProduct.mID);
		mISD.copyFieldsTo(dstProduct.mISD);
		
		// Always true; the parent's result is not checked.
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
		
		// IJC encoding keeps the same order as plain encoding: parent fields first, then mID.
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

	
}
