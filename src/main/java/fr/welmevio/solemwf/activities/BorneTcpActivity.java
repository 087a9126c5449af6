package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlBorne;

/**
 * The hub screen for a WF-MB with firmware older than 4, over XML on TCP: what XmlBorne offers,
 * its identification and its associated WF-IP ("devices"), whose screens open as over HTTP. The
 * search, association, web server and update controls are hidden.
 */
public class BorneTcpActivity extends BorneHTTPActivity
{
	private XmlBorne mXmlBorne = new XmlBorne();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDetectButton.setVisibility(View.GONE);
		mInternetSwitch.setVisibility(View.GONE);
		mSection2List.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.findItem(R.id.otafu).setVisible(false);
		return true;
	}

	@Override
	protected void requestRead()
	{
		showBusy(true);
		mPhase = PHASE_READ;
		envoieXml(mXmlBorne.identificationRequest());
	}

	/** The name changed in the info screen; the answer is the identification, then the inventory is read again. */
	@Override
	protected void ecritLeNom()
	{
		showBusy(true);
		mPhase = PHASE_INFO;
		envoieXml(mXmlBorne.nameRequest(mApp.getCpyProduct().mGD.getName()));
	}

	/** The request goes on its own thread; the answer comes to mTcpHandler. */
	private void envoieXml(String xml)
	{
		TcpManager tcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());
		tcpMgr.setCommand(xml, CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		new Thread(tcpMgr).start();
	}

	/**
	 * The identification, then the inventory: each associated WF-IP takes the next slot of the
	 * association table, the others are freed.
	 */
	private Handler mTcpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mPhase == PHASE_NONE)
				return;
			Bundle resultBundle = (msg.what == CtesXMLWF.TCP_REPONSE) ?
					mXmlBorne.parseXml(msg.getData().getString(CtesXMLWF.TCP_ANSWER)) : null;
			if (resultBundle == null || resultBundle.getStringArrayList("erreurs") != null)
			{
				echec();
				return;
			}
			Product org = mApp.getOrgProduct();
			ArrayList<Bundle> devices = resultBundle.getParcelableArrayList("devices");
			if (devices == null)
			{
				if (resultBundle.getBundle("informations") != null)
					Utilitaires.BundleInfosToProduct(org, resultBundle.getBundle("informations"));
				envoieXml(mXmlBorne.inventoryRequest());
				return;
			}
			for (int i = 0; i < CtesWFBL.MB_MAX_WFXIP; i++)
			{
				Bundle device = (i < devices.size()) ? devices.get(i) : new Bundle();
				String sn = device.getString("numeroserie", "");
				org.mMBTA.setSN(i, sn);
				org.mMBTA.setNom(i, device.getString("nom", ""));
				org.mMBTA.setNbOut(i, sn.isEmpty() ? 0 : WFBLUtils.getWFNbOutFromMSN(sn));
			}
			finEchange();
		}
	};
}
