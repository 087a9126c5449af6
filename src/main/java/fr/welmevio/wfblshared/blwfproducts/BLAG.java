/*
 * Models a twelve-output product whose data is a misting program set in mAGMiD and a per-output
 * misting status in mAGMiSD, both built after the Product constructor runs. Demo setup fills them
 * with sample values, copyFieldsTo duplicates both into another product, and the JSON methods
 * carry only the program data, so decoding leaves the status untouched.
 */
package fr.welmevio.wfblshared.blwfproducts;

import fr.welmevio.wfblbases.BLAGMistingData;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLAG extends Product {

	public BLAG() {
		super();
		// Runs after super(), so the type and output count it sets replace whatever Product's
		// constructor left.
		DansConstructeur();
	}
	public BLAG(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}
	
	public void DansConstructeur() {
		mAGMiD = new BLAGMistingData(12);
		mAGMiSD = new BLAGMistingStatusData(12);
		
		mMD.setType(CtesWFBL.MTYPE_BLAG);
		mMD.setNbOut(12);
	}
	
	@Override
	public void initDataForDemo(String bundleName) {

		mMD.setSN("6204ABCDEF0000");
		mMD.setAddress("C8B961ABCDEF");
		mMD.setIHard('0');
		// The demo reports 4 outputs, while mAGMiD and mAGMiSD stay sized for 12.
		mMD.setNbOut(4);
		mMD.setVSoft("5.1");

		mCD.setAddress("C8B961ABCDEF");

		mGD.setName(getDefaultName(bundleName));
		mGD.setBatterie(3);
		mGD.setRssi(3);

		mAGMiD.mPrograms[0].mStartEnds[0].setTime(12*60,14*60);
		mAGMiD.mPrograms[0].mStartEnds[0].setMistingTime(2*60);
		mAGMiD.mPrograms[0].mStartEnds[0].setIntervalTime(10*60);
		
		mAGMiSD.setDureeRestante(  0, 2*3600 );
		mAGMiSD.setOffState(  1, 3 );
		mAGMiSD.setOrigin(2, 1);
		mAGMiSD.setDureeRestante(  2, 10*60 );
	}

	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);

		mAGMiD.copyFieldsTo( dstProduct.mAGMiD );
		mAGMiSD.copyFieldsTo( dstProduct.mAGMiSD );
		
		// Returns true whatever the parent copy returned.
		return true;
	}
	
	@Override
	public void jsonEncode( JSONObject jDest) {
		super.jsonEncode(jDest);
		
		mAGMiD.jsonEncode(jDest);
	}
	
	@Override
	public void jsonDecode( JSONObject jSrc) {
		super.jsonDecode(jSrc);
		
		mAGMiD.jsonDecode( jSrc);
	}	

}
