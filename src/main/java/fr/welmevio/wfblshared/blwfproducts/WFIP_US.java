/*
 * Models a six-output irrigation product and routes its device operations to whichever link is
 * attached. Construction runs the base constructor, then DansConstructeur, which allocates
 * irrigation program and status data sized for 6 and tags the shared model data with this
 * product's type. Each operation method follows one pattern: with an XML link it only points that
 * link's data slots at this product's objects and reports success; otherwise, with an HTTP link,
 * it builds the request object for that operation, points the HTTP link at the same objects and
 * returns the request's read or write result. The copy and JSON methods add the irrigation program
 * data on top of the base class's fields.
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

//===========================================================================================================
//
public class WFIP_US extends Product
//
//===========================================================================================================
{
    /**
     * The product-specific setup has to follow the base constructor, because DansConstructeur
     * writes into mMD and replaces mID and mISD.
     */
    public WFIP_US	()
    {
    	super();
    	DansConstructeur();
    }

    /**
     * Same setup as the default constructor, with the demo flag passed on to the base class.
     */
    public WFIP_US(boolean vForDemo)
	{
		super(vForDemo);
		DansConstructeur();
	}

    @Override
	public void initDataForDemo(String vPackageName)
	{
		// Fixed demo values for the model, configuration and general data; the station indices
		// used below (0, 1 and 2) fall within the count of 6 given to IrrigationData in
		// DansConstructeur.
		mMD.setSN("FA06ABCDEF0000");
		mMD.setAddress("58B961ABCDEF");
		mMD.setIHard('0');
		mMD.setNbOut(6);
		mMD.setVSoft("1.17");
		mCD.setAddress("58B961ABCDEF");
		mGD.setSsidInstall("Wifi");
		mGD.setName(getDefaultName(vPackageName));
		mGD.setBatterie(3);
		mGD.setRssi(3);
		// Program 0 gets two start times, at indices 0 and 1, while program 1 below gets one.
		mID.mPrograms[0].setCycle(2);
		mID.mPrograms[0].setWaterBudget(80);
		mID.mPrograms[0].setStartTimeAtIndex(0, 720);
		mID.mPrograms[0].setStartTimeAtIndex(1, 1140);
		mID.setEUProgramForStationAtIndex(0,7200,0);
		mID.setEUProgramForStationAtIndex(1,7200,0);

		mID.mPrograms[1].setCycle(4);
		mID.mPrograms[1].setWaterBudget(110);
		mID.mPrograms[1].setStartTimeAtIndex(0, 900);
		mID.setEUProgramForStationAtIndex(2,18000,1);

		// Status snapshot: program 0 current, a remaining duration of 12 and the sensor alert
		// raised.
		mISD.setEncoursPgm(0);
		mISD.setDureeRestante(12);
		mISD.setSensorAlert(true);

	}

    /**
     * Keep the count passed to IrrigationStatusData, IrrigationData and setNbOut in step, since
     * all three describe the same six outputs.
     */
    public void DansConstructeur()
    {
        //donnees propres a ce produit
        mISD = new IrrigationStatusData(6);
        mID = new IrrigationData(6);
        mMD.setType(CtesWFBL.MTYPE_WFIP_US);
        mMD.setNbOut(6);
    }

	//-----------------------------------------------------------------------------------
	//
	public boolean	copyFieldsTo(Product dstProduct)
	//-----------------------------------------------------------------------------------
	{
		// Base fields are copied first, then this product's program and status data go into the
		// destination's own objects, so dstProduct must already hold non-null mID and mISD. The
		// result is always true.
		super.copyFieldsTo(dstProduct);
		this.mID.copyFieldsTo(dstProduct.mID);
		this.mISD.copyFieldsTo(dstProduct.mISD);
		return true;
	}

	@Override
    public void jsonEncode(JSONObject vEntry) {
		// Only the program data mID is added after the base fields; the status data mISD is not
		// written to the JSON.
		super.jsonEncode(vEntry);
		mID.jsonEncode(vEntry);
    }

	@Override
    public void jsonIJCEncode(JSONObject vEntry) {
		// Same layering for the IJC form: base entries first, then mID's.
		super.jsonIJCEncode(vEntry);
		mID.jsonIJCEncode(vEntry);
    }

    @Override
    public void jsonDecode(JSONObject vEntry) {
		// Reads in the order jsonEncode writes, base fields then mID; mISD keeps its current
		// values.
		super.jsonDecode(vEntry);
		mID.jsonDecode(vEntry);
	}
	@Override
    public void jsonIJCDecode(JSONObject vEntry) {
		super.jsonIJCDecode(vEntry);
		mID.jsonIJCDecode(vEntry);
	}

    /**
     * These are reference assignments, not copies, so whatever the XML link writes into these
     * objects is seen directly by this product.
     */
    private void affectationsPourLinkXML()
    {
        mXMLLink.mMDToUse = mMD;
        mXMLLink.mGDToUse = mGD;
        mXMLLink.mCDToUse = mCD;
        mXMLLink.mIDToUse = mID;
        mXMLLink.mISDToUse = mISD;
    }

    /**
     * Each HTTP operation calls this right before its read or write call, so the link's slots
     * refer to this product when the request starts.
     */
    private void affectationsPourLinkHTTP()
    {
        mHTTPLink.mMDToUse = mMD;
        mHTTPLink.mGDToUse = mGD;
        mHTTPLink.mCDToUse = mCD;
        mHTTPLink.mIDToUse = mID;
        mHTTPLink.mISDToUse = mISD;
    }

    ///
	// @brief   fonction de recopie qui recopie le status irrigation
	// @param   destination product
	///
    @Override
	public void	copyStatusTo(Product dstProduct)
	{
		// Only the irrigation status is copied; every other data object in dstProduct is left as
		// it was.
		mISD.copyFieldsTo(dstProduct.mISD);
	}

	//-----------------------------------------------------------------------------------
    //
    public boolean Identifie(Handler vCBDoneHandler, boolean vBoxDistante, String vUrlServeur, String vTopic) {
		// The XML link takes precedence, so when both links exist no HTTP request is made. With
		// neither link the result stays false. In the XML branch true only means the data was
		// attached, not that anything was read.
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
        // Same dispatch as Identifie, with the write call of the same request type carrying
        // vNewNom; the XML branch ignores vNewNom.
        boolean l_ok = false;
        if (mXMLLink != null) {
            affectationsPourLinkXML();
            l_ok = true;
        } else if (mHTTPLink != null) {
			URLInformation POSTInfos = new URLInformation(mHTTPLink, vCBDoneHandler);
            affectationsPourLinkHTTP();
            l_ok = POSTInfos.ecriture(vBoxDistante, vUrlServeur,vTopic, vNewNom);
        }
        return l_ok;
    }

    //-----------------------------------------------------------------------------------
    //
    public boolean LitConfiguration(Handler vCBDoneHandler,boolean vBoxDistante, String vUrlServeur,String vTopic) {
        // Reads the irrigation configuration through URLIrricfg; false and true mean the same as
        // in Identifie.
        boolean l_ok = false;
        if (mXMLLink != null) {
            affectationsPourLinkXML();
            l_ok = true;
        } else if (mHTTPLink != null) {
			URLIrricfg GETIrriCfg = new URLIrricfg(mHTTPLink, vCBDoneHandler);
            affectationsPourLinkHTTP();
            l_ok = GETIrriCfg.lecture(vBoxDistante, vUrlServeur,vTopic);
        }
        return l_ok;
    }


    //-----------------------------------------------------------------------------------
    //
    public boolean EcritConfiguration(
            	Handler vCBDoneHandler,
            	boolean vBoxDistante,
            	String vUrlServeur,
            	String vTopic,
            	Object vIrricfg) {

        // vIrricfg is passed on as a plain Object, so its expected type is settled by URLIrricfg's
        // write call, not here.
        boolean l_ok = false;
        if (mXMLLink != null) {
            affectationsPourLinkXML();
            l_ok = true;
        } else if (mHTTPLink != null) {
			URLIrricfg POSTIrriCfg = new URLIrricfg(mHTTPLink, vCBDoneHandler);
            affectationsPourLinkHTTP();
            l_ok = POSTIrriCfg.ecriture(vBoxDistante, vUrlServeur,vTopic, vIrricfg);
        }
        return l_ok;
    }

    //-----------------------------------------------------------------------------------
    //
    public boolean LitEtat(Handler vCBDoneHandler,boolean vBoxDistante, String vUrlServeur,String vTopic) {
        // Reads the irrigation state through URLIrriState, the same request type ChangeEtat writes
        // with.
        boolean l_ok = false;
        if (mXMLLink != null) {
            affectationsPourLinkXML();
            l_ok = true;
        } else if (mHTTPLink != null) {
			URLIrriState GETIrriState = new URLIrriState(mHTTPLink, vCBDoneHandler);
            affectationsPourLinkHTTP();
            l_ok = GETIrriState.lecture(vBoxDistante, vUrlServeur,vTopic);
        }
        return l_ok;
    }


    //-----------------------------------------------------------------------------------
    //
    public boolean ChangeEtat(
            	Handler vCBDoneHandler,
            	boolean vBoxDistante,
            	String vUrlServeur,
            	String vTopic,
            	Object vStatus) {

        // vStatus goes unchanged to URLIrriState's write call; the XML branch does not use it.
        boolean l_ok = false;
        if (mXMLLink != null) {
            affectationsPourLinkXML();
            l_ok = true;
        } else if (mHTTPLink != null) {
			URLIrriState POSTIrriState = new URLIrriState(mHTTPLink, vCBDoneHandler);
            affectationsPourLinkHTTP();
            l_ok = POSTIrriState.ecriture(vBoxDistante, vUrlServeur,vTopic, vStatus);
        }
        return l_ok;
    }

    //-----------------------------------------------------------------------------------
    //
    public boolean EffectueCommandeManuelle(
            	Handler vCBDoneHandler,
            	boolean vBoxDistante,
                String vUrlServeur,
            	String vTopic,
            	Object vManualOrder) {
        // The manual order goes to URLIrriControl's write call; this class offers no read
        // counterpart for that request type.
        boolean l_ok = false;
        if (mXMLLink != null) {
            affectationsPourLinkXML();
            l_ok = true;
        } else if (mHTTPLink != null) {
			URLIrriControl POSTIrriCtrl = new URLIrriControl(mHTTPLink, vCBDoneHandler);
            affectationsPourLinkHTTP();
            l_ok = POSTIrriCtrl.ecriture(vBoxDistante, vUrlServeur, vTopic, vManualOrder);
        }
        return l_ok;
    }
}
