package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XmlModule;

/**
 * An irrigation module of firmware 1 to 3 over XML on TCP, as ProductFragment talks to it: one
 * TcpManager exchange per request, its answer parsed by XmlModule into the bundle FrameManager
 * gives, and handled by mPhase like a Bluetooth answer. Identification (with the status), then
 * configuration, make the read; the status is an identification. The requests name the module:
 * a WF-IP answers through its hub, at the hub's address.
 */
public class ModuleTcpActivity extends ModuleActivity {

    private final XmlModule mXmlModule = new XmlModule();

    protected Handler mHandlerXML = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CtesXMLWF.TCP_REPONSE) {
                showBusy(false);
                manageAnswer(mXmlModule.parseXml(msg.getData().getString(CtesXMLWF.TCP_ANSWER)));
            } else {
                communicationFailed();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mXmlModule.setNumeroSerie(mApp.getOrgProduct().mMD.getSN());
    }

    /** One request to the module, answered on mHandlerXML. */
    static void sendCommand(Handler handler, String address, String xml) {
        TcpManager tcpMgr = new TcpManager(handler, address);
        tcpMgr.setCommand(xml, CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        new Thread(tcpMgr).start();
    }

    private void sendCommand(int phase, String xml) {
        showBusy(true);
        mPhase = phase;
        sendCommand(mHandlerXML, mApp.getOrgProduct().mCD.getAddress(), xml);
    }

    @Override
    protected void requestRead() {
        sendCommand(PHASE_ID, mXmlModule.identificationRequest());
    }

    /** No key on these modules: the configuration follows the identification. */
    @Override
    protected void requestReadKey() {
        requestReadSuite();
    }

    @Override
    protected void requestReadSuite() {
        sendCommand(PHASE_READ, mXmlModule.configurationRequest());
    }

    @Override
    protected void requestStatus() {
        if (mApp.getOrgProduct().mCD.isOnline()) {
            mImmediateStatus = false;
            sendCommand(PHASE_STATUS, mXmlModule.identificationRequest());
        }
    }

    @Override
    protected void nameRequest() {
        sendCommand(PHASE_NAME, mXmlModule.nameRequest(mNewName));
    }

    @Override
    protected void configRequest() {
        sendCommand(PHASE_CONFIG, mXmlModule.writeConfigurationRequest(mApp.getCpyProduct().mID));
    }

    @Override
    protected void manualStationRequest(int station, int minutes) {
        sendCommand(PHASE_MANUAL, mXmlModule.manualRequest(CtesHTTPWF.ORDRE_VOIE, station + 1, minutes));
    }

    @Override
    protected void manualProgramRequest(int program) {
        sendCommand(PHASE_MANUAL, mXmlModule.manualRequest(CtesHTTPWF.ORDRE_PROGRAMME, program, 0));
    }

    @Override
    protected void manualStopRequest() {
        sendCommand(PHASE_MANUAL, mXmlModule.manualRequest(CtesHTTPWF.ORDRE_ARRET, 0, 0));
    }

    @Override
    protected void launchOnOffActivity() {
        startActivity(new Intent(this, OnOffTcpActivity.class));
    }
}
