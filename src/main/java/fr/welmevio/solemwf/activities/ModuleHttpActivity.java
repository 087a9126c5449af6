/*
 * Each request method sets mPhase, shows the busy state and starts one call on orgProduct with
 * mHttpHandler, the remote flag from distant, the web server base URL and the preference GID. The
 * handler then acts on the completion according to mPhase: the read is chained by the action of
 * the request that just finished, the status and manual phases copy the status to cpyProduct, and
 * the writes hand over to configDone or nameDone. A call that does not start, or a completion
 * whose result is not a success, goes to communicationFailed.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

/**
 * An irrigation module of firmware 4 and later (WF-IS, or a WF-IP through its hub) over the
 * module's HTTP API, on the LAN or relayed by the web server, through the product's link methods.
 * Each request fills orgProduct and ends with NOTIFICATION_END_WORKURL: mPhase chains the read
 * (information, configuration, state), the name and the configuration writes, and the status.
 */
public class ModuleHttpActivity extends ModuleActivity {

    /** Through the web server when the module is not on the LAN. */
    static boolean distant(Product product) {
        // The remote route is taken whenever isByNet is false; OnOffHttpActivity uses the same
        // test for its on/off requests.
        return !product.mCD.isByNet();
    }

    protected Handler mHttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int action = msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION, 0);
            int resultat = msg.getData().getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT, 0);
            // Other message kinds are ignored, so only a finished request moves the phases on; a
            // missing key reads as 0.
            if (msg.what != CtesWFBL.NOTIFICATION_END_WORKURL) {
                return;
            }
            // A failed result ends the exchange whatever the phase.
            if (resultat != CtesWFBL.IRLT_SUCCES) {
                communicationFailed();
                return;
            }
            Product org = mApp.getOrgProduct();
            switch (mPhase) {
                case PHASE_READ:
                    // Information, then configuration, then state
                    if (action == CtesWFBL.URL_INFORMATION) {
                        sent(org.LitConfiguration(mHttpHandler, distant(org), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID()));
                    } else if (action == CtesWFBL.URL_IRRICFG) {
                        sent(org.LitEtat(mHttpHandler, distant(org), WebConstants.getBaseUrl(mThisActivity), mApp.GetPreferenceGID()));
                    } else {
                        statusDone();
                        readDone();
                    }
                    break;
                case PHASE_STATUS:
                case PHASE_MANUAL:
                    showBusy(false);
                    org.copyStatusTo(mApp.getCpyProduct());
                    statusDone();
                    // The manual order shares the status handling; only it also plays the success
                    // sound.
                    if (mPhase == PHASE_MANUAL) {
                        mSoundPlayer.playSound(true);
                    }
                    // With PHASE_NONE, a later completion falls to the default case and changes
                    // nothing.
                    mPhase = PHASE_NONE;
                    break;
                case PHASE_CONFIG:
                    configDone();
                    break;
                case PHASE_NAME:
                    nameDone();
                    break;
                default:
                    break;
            }
        }
    };

    /** A request that did not leave fails at once. */
    private void sent(boolean ok) {
        if (!ok) {
            communicationFailed();
        }
    }

    @Override
    protected void requestRead() {
        Product org = mApp.getOrgProduct();
        showBusy(true);
        mPhase = PHASE_READ;
        sent(org.Identifie(mHttpHandler, distant(org), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID()));
    }

    @Override
    protected void requestStatus() {
        if (mApp.getOrgProduct().mCD.isOnline()) {
            Product org = mApp.getOrgProduct();
            showBusy(true);
            // An immediate status is consumed here, and every online call sends, with no poll
            // counter.
            mImmediateStatus = false;
            mPhase = PHASE_STATUS;
            sent(org.LitEtat(mHttpHandler, distant(org), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID()));
        }
    }

    @Override
    protected void nameRequest() {
        Product org = mApp.getOrgProduct();
        showBusy(true);
        mPhase = PHASE_NAME;
        sent(org.EcritNom(mHttpHandler, distant(org), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(), mNewName));
    }

    @Override
    protected void configRequest() {
        Product org = mApp.getOrgProduct();
        showBusy(true);
        mPhase = PHASE_CONFIG;
        // The configuration written is the copy's mID, not orgProduct's.
        sent(org.EcritConfiguration(mHttpHandler, distant(org), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
                mApp.getCpyProduct().mID));
    }

    private void manualRequest(int ordre, int numero, int minutes) {
        Product org = mApp.getOrgProduct();
        showBusy(true);
        mPhase = PHASE_MANUAL;
        sent(org.EffectueCommandeManuelle(mHttpHandler, distant(org), WebConstants.getBaseUrl(this), mApp.GetPreferenceGID(),
                new int[] {ordre, numero, minutes}));
    }

    @Override
    protected void manualStationRequest(int station, int minutes) {
        // Stations are numbered from 1 in the order: station 0 is sent as 1.
        manualRequest(CtesHTTPWF.ORDRE_VOIE, station + 1, minutes);
    }

    @Override
    protected void manualProgramRequest(int program) {
        // The program index is passed as it is, unlike the station.
        manualRequest(CtesHTTPWF.ORDRE_PROGRAMME, program, 0);
    }

    @Override
    protected void manualStopRequest() {
        // Stop carries neither a number nor a duration.
        manualRequest(CtesHTTPWF.ORDRE_ARRET, 0, 0);
    }

    @Override
    protected void launchOnOffActivity() {
        startActivity(new Intent(this, OnOffHttpActivity.class));
    }
}
