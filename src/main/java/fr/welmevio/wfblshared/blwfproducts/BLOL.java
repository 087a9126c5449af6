/*
 * Models a four-output relay product, with schedule lines holding time slots in mRD and per-line
 * state in mRSD, both built after Product's constructor. Demo setup fills sample slots and states,
 * and copyFieldsTo copies both objects whole. copyStatusTo copies only line status. The plain and
 * IJC JSON methods add or read only mRD after the parent's fields.
 */
package fr.welmevio.wfblshared.blwfproducts;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblshared.Product;

import org.json.JSONObject;

public class BLOL extends Product {

	public BLOL() {
		super();
		DansConstructeur();
	}
	
	public BLOL(boolean vForDemo) {
		super(vForDemo);
		DansConstructeur();
	}
	
	@Override
	public void initDataForDemo(String bundleName) {
		mMD.setSN("4204ABCDEF0000");
		mMD.setAddress("C8B961ABCDEF");
		mMD.setIHard('0');
		mMD.setNbOut(4);
		mMD.setVSoft("1.11");

		mCD.setAddress("C8B961ABCDEF");

		mGD.setName(getDefaultName(bundleName));
		mGD.setRssi(3);
		
		
		mRD.mLines[0].mSlots[0].setTime(12*60,14*60);
		mRD.mLines[0].mSlots[0].setDays(0x1f);
		mRD.mLines[0].mSlots[1].setTime(3200,3260); 
		mRD.mLines[0].mSlots[1].setDays(0x60);		// test no repeat day
		mRD.mLines[1].setRandom(true);
		mRD.mLines[1].mSlots[0].setTime(8*60,3200); 
		mRD.mLines[1].mSlots[0].setDays(0x60);		// test no repeat day

		
		mRSD.setState(0, 2, 1, 0);		// state on, origine prog, minut état action courante
		mRSD.setState(1, 2, 1, 233);
		mRSD.setONTime(2, 54);
		mRSD.setState(2, 1, 0, 54);
		mRSD.setState(3, 0, 1, 0);
	}

	public void DansConstructeur() {
		mRD = new RelayData();
		mMD.setType(CtesWFBL.MTYPE_BLOL);
		mMD.setNbOut(4);
		mRSD = new RelayStatusData();
	}
	
	@Override
	public boolean copyFieldsTo(Product dstProduct) {
		super.copyFieldsTo(dstProduct);

		mRD.copyFieldsTo( dstProduct.mRD );
		mRSD.copyFieldsTo( dstProduct.mRSD );
		
		return true;
	}
	
	@Override
	public void copyStatusTo( Product dstProduct ) {
		// The bound is the number of lines in mRD, so the destination's mRSD must accept that many
		// indexes. Only state, origin and time left are passed, through getters and setState,
		// rather than by a whole-object copy.
		for (int iLig = 0 ; iLig < mRD.mLines.length  ; iLig++ ) {
			dstProduct.mRSD.setState(iLig, mRSD.getState(iLig), mRSD.getOrigin(iLig), mRSD.getTimeLeft(iLig) );
		}
	}
	
	@Override
	public void jsonEncode( JSONObject jDest) {
		super.jsonEncode(jDest);
		
		mRD.jsonEncode(jDest);
	}
	
	@Override
	public void jsonIJCEncode( JSONObject jDest) {
		super.jsonIJCEncode(jDest);
		
		mRD.jsonIJCEncode(jDest);
	}	
	
	@Override
	public void jsonDecode( JSONObject jSrc) {
		super.jsonDecode(jSrc);
		
		mRD.jsonDecode( jSrc);
	}
	
	@Override
	public void jsonIJCDecode( JSONObject jSrc) {
		super.jsonIJCDecode(jSrc);
		
		mRD.jsonIJCDecode( jSrc);
	}	

}
