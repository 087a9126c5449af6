package fr.welmevio.solemwf.activities;

import android.os.Handler;
import android.os.Message;

import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlAutomat;

/**
 * The relay screen for a WF-OL with firmware older than 4, over XML on TCP: the identification
 * gives the lines' state and programming (read and status), the writes give the module name and
 * the lines, or the wanted state of one line; each answer is the module's state after it.
 */
public class LightTcpActivity extends LightHTTPActivity
{
	private XmlAutomat mXmlAutomat = new XmlAutomat();

	@Override
	protected void requestRead()
	{
		showBusy(true);
		mPhase = PHASE_READ;
		envoieXml(mXmlAutomat.identificationRequest());
	}

	@Override
	protected void requestStatus()
	{
		showBusy(true);
		mPhase = PHASE_STATUS;
		envoieXml(mXmlAutomat.identificationRequest());
	}

	@Override
	protected void configRequest()
	{
		showBusy(true);
		mPhase = PHASE_CONFIG;
		envoieXml(mXmlAutomat.configurationRequest(mApp.getCpyProduct().mGD.getName(), mApp.getCpyProduct().mRD));
	}

	@Override
	protected void manualRequest(int ligne, int etat, int minutes)
	{
		showBusy(true);
		mPhase = PHASE_MODE;
		envoieXml(mXmlAutomat.manualRequest(ligne, etat, minutes));
	}

	/** The request goes on its own thread; the answer comes to mTcpHandler. */
	private void envoieXml(String xml)
	{
		TcpManager tcpMgr = new TcpManager(mTcpHandler, mApp.getOrgProduct().mCD.getAddress());
		tcpMgr.setCommand(xml, CtesXMLWF.HRSTEMPS_XML_SECTEUR);
		new Thread(tcpMgr).start();
	}

	private Handler mTcpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (mPhase == PHASE_NONE)
				return;
			if (msg.what != CtesXMLWF.TCP_REPONSE)
				echec();
			else if (manageAnswer(mXmlAutomat.parseXml(msg.getData().getString(CtesXMLWF.TCP_ANSWER))))
				finEchange();
		}
	};
}
