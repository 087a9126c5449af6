package fr.welmevio.xmllink;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import fr.welmevio.wfblbases.CommunicationData;
import fr.welmevio.wfblbases.GeneralData;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationStatusData;
import fr.welmevio.wfblbases.MBStatusData;
import fr.welmevio.wfblbases.MBTableauAssociation;
import fr.welmevio.wfblbases.ManufacturerData;
import fr.welmevio.wfblbases.RelayData;
import fr.welmevio.wfblbases.RelayStatusData;
import fr.welmevio.wfblbases.UnWFForAdd;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class XML_BaseLink {
    public ManufacturerData mMDToUse;
    public GeneralData mGDToUse;
    public CommunicationData mCDToUse;
    public IrrigationData mIDToUse;
    public IrrigationStatusData mISDToUse;
    public MBStatusData mMBSDToUse;
    public MBTableauAssociation mMBTAToUse;
    public RelayData mRDToUse;
    public RelayStatusData mRSDToUse;

    private final ArrayList<UnWFForAdd> mListeWFToAdd = new ArrayList<>();

    public XML_BaseLink(Context context) { } // SKELETON

    public boolean estConnecteEnWifi() { return false; } // SKELETON
    public void decouvreLAN(Handler handler, boolean installAddressOnly) { } // SKELETON
    public void stoppeDecouverteLAN() { } // SKELETON
    public ArrayList<UnWFForAdd> getListeWFToAdd() { return mListeWFToAdd; }
    public void clearAllLists() { mListeWFToAdd.clear(); }
}
