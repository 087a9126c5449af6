package fr.welmevio.wfblshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.UnWFForAdd;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFOL;
import fr.welmevio.xmllink.CtesXMLWF;
import fr.welmevio.xmllink.TcpManager;
import fr.welmevio.xmllink.XML_BaseLink;
import fr.welmevio.xmllink.XmlModule;

/** The Wi-Fi links as the product classes and the product list use them, against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiLinksTest {
    /**
     * Started in setUp and stopped in tearDown, around each test.
     */
    private ModulesWifi modules;
    private HTTP_BaseLink http;
    /**
     * Messages the handler received that attend has not yet taken; attend removes each one it
     * returns, so a later wait cannot see it again.
     */
    private final ArrayList<Message> recus = new ArrayList<>();
    /**
     * Bound to the main looper, so its messages are handled only while attend idles that looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The copy is needed because the looper recycles the original message once
            // handleMessage returns.
            recus.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        modules = ModulesWifi.start(app);
        http = new HTTP_BaseLink(app);
    }

    @After
    public void tearDown() throws Exception {
        modules.stop();
    }

    /**
     * Waits up to 10 seconds of wall time. Each round runs the main looper's tasks due within 100
     * ms of Robolectric's clock, then scans recus oldest first and returns the first message with
     * this what. Between rounds, work on other threads gets 5 ms of real time. On timeout fail
     * throws, so the final null is never returned.
     */
    private Message attend(int what) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Message m : recus) {
                if (m.what == what) {
                    // The loop returns right after the removal, so the iterator never advances
                    // past it.
                    recus.remove(m);
                    return m;
                }
            }
            Thread.sleep(5);
        }
        fail("no message " + what);
        return null;
    }

    /** The result of the request that ends with this action code. */
    private int resultat(int action) throws InterruptedException {
        // Takes the next end-of-request notification, checks that it belongs to the expected
        // action and returns its result code. Any earlier unread end notification would be taken
        // first.
        Bundle data = attend(CtesWFBL.NOTIFICATION_END_WORKURL).getData();
        assertEquals(action, data.getInt(CtesWFBL.INBUNDLE_NOTIFICATION_URL_ACTION));
        return data.getInt(CtesWFBL.INBUNDLE_NOTIFICATION_CODE_RESULTAT);
    }

    /**
     * Returns the same product it was given, so a test can build and tie it in one expression. The
     * shared http link makes every product send its requests through the same HTTP_BaseLink.
     */
    private <P extends Product> P relie(P p, ModulesWifi.Module m) {
        p.mMD.setSN(m.sn);
        p.mCD.setAddress(ModulesWifi.LOCAL);
        p.SetHTTPLink(http);
        return p;
    }

    @Test
    public void discoveredWfisIsIdentifiedAndItsConfigurationAndStateRead() throws Exception {
        // The test expects the link to report a Wi-Fi connection before it discovers anything.
        assertTrue(http.estConnecteEnWifi());
        // The WFOL serial is put in the server ID list beforehand. After discovery the list must
        // still hold exactly that one serial, neither duplicated nor joined by the other modules'
        // serials.
        http.getListeIDsServeur().add(modules.wfol.sn);
        http.decouvreLAN(handler);
        attend(CtesWFBL.NOTIFICATION_END_DNSSD);
        int annonces = 0;
        for (Message m : recus) {
            annonces += m.what == CtesWFBL.NOTIFICATION_SERVICE_DNSSD ? 1 : 0;
        }
        assertEquals(3, annonces);
        assertEquals(Collections.singletonList(modules.wfol.sn), http.getListeIDsServeur());
        // Keeps the last entry whose serial matches the WFIS module. If none matches, trouve stays
        // null and the next assertion throws a NullPointerException.
        UnWFForAdd trouve = null;
        for (UnWFForAdd wf : http.getListeWFToAdd()) {
            trouve = wf.mMSN.equals(modules.wfis.sn) ? wf : trouve;
        }
        assertEquals(18, trouve.mMType);
        assertEquals(12, trouve.mNbVoies);
        assertEquals(ModulesWifi.LOCAL, trouve.mAdIP);
        assertEquals("58:B9:61:A1:B2:C3", trouve.mMacAddr);
        assertFalse(trouve.mbInstallation);

        // As HelpWFActivity adds a module of firmware 4
        WFIS p = new WFIS();
        p.mMD.setSN(trouve.mMSN);
        p.mMD.setVSoft(trouve.mVSoft);
        p.mCD.setAddress(trouve.mAdIP);
        p.SetHTTPLink(http);
        // A request method returns true once the request is started; its outcome arrives later as
        // a NOTIFICATION_END_WORKURL message, read by resultat. With an empty address it returns
        // false, as in the unreachable-module test.
        assertTrue(p.Identifie(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_INFORMATION));
        // Identification fills the product's name and web ID from the module's answer.
        assertEquals("Jardin", p.mGD.getName());
        assertEquals(modules.wfis.mid, p.mMD.getIDWeb());

        assertTrue(p.LitConfiguration(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_IRRICFG));
        // Index 11 is the last of the twelve stations found by discovery.
        assertEquals("Voie 12", p.mID.mStations[11].getName());
        assertEquals(360, p.mID.mPrograms[0].getStartTimes()[0]);
        assertEquals(600, p.mID.getEUWateringDurationForStationAtIndex(0));

        modules.wfis.offState = 5;
        assertTrue(p.LitEtat(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_IRRISTATE));
        assertEquals(5, p.mISD.getOffState());
    }

    @Test
    public void writtenProgramNameAndWebSettingsAreReadBack() throws Exception {
        WFIS p = relie(new WFIS(), modules.wfis);
        // Before the write, program 1 becomes periodic with period length 3 and a start time of
        // 1200 at index 2. Station index 4 is set with 900 and 1, and program 3 and station 4 get
        // names. EcritConfiguration then sends all of p.mID in one request.
        p.mID.mPrograms[1].setCycle(CtesWFBL.IRRI_PGM_CYCLE_PERIODIQUE);
        p.mID.mPrograms[1].setPeriodLength(3);
        p.mID.mPrograms[1].setStartTimeAtIndex(2, 1200);
        p.mID.setEUProgramForStationAtIndex(4, 900, 1);
        p.mID.mPrograms[3].setName("Potager");
        p.mID.mStations[4].setName("Haie");
        assertTrue(p.EcritConfiguration(handler, false, "", "", p.mID));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_IRRICFG));

        WFIS relu = relie(new WFIS(), modules.wfis);
        // relu starts with a program name that was never written to the module. The read must
        // replace it, or the comparisons below fail.
        relu.mID.mPrograms[5].setName("ancien");
        assertTrue(relu.LitConfiguration(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_IRRICFG));
        assertFalse(relu.mID.isProgrammingDifferent(p.mID));
        assertFalse(relu.mID.areStationsNameDifferent(p.mID));
        // Four programs are expected to count as set after the read.
        assertEquals(4, relu.mID.numberOfSettedWateringPrograms());

        // The name is sent first; the web-server settings are set on mGD only just before the
        // second write, which sends them.
        assertTrue(p.EcritNom(handler, false, "", "", "Pelouse"));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_INFORMATION));
        // "internet" writes the product's web-server settings, not the name
        p.mGD.setWebSrv(1);
        p.mGD.setWebGID("0123456789abcdef0123456789abcdef");
        assertTrue(p.EcritNom(handler, false, "", "", CtesHTTPWF.NOM_INTERNET));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_INFORMATION));
        assertEquals("Pelouse", modules.wfis.nom);
        assertEquals(1, modules.wfis.webSrv);
        assertEquals("0123456789abcdef0123456789abcdef", modules.wfis.webGid);
    }

    @Test
    public void manualCommandsRunOnTheModules() throws Exception {
        WFIS p = relie(new WFIS(), modules.wfis);
        assertTrue(p.EffectueCommandeManuelle(handler, false, "", "", new int[] {CtesHTTPWF.ORDRE_PROGRAMME, 0, 0}));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_IRRICONTROL));
        assertEquals(0, modules.wfis.programme);
        assertEquals(1, modules.wfis.voie);
        assertEquals(10, modules.wfis.restante);
        // ChangeEtat ends as an IRRISTATE request, and the product's own off state takes the value
        // sent, 3.
        assertTrue(p.ChangeEtat(handler, false, "", "", 3));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_IRRISTATE));
        assertEquals(3, p.mISD.getOffState());

        WFOL ol = relie(new WFOL(), modules.wfol);
        // For a WFOL the array is line index 2, the state to set and 30. The relay state read back
        // must show that line on, of manual origin, with 30 left.
        assertTrue(ol.EffectueCommandeManuelle(handler, false, "", "", new int[] {2, CtesWFBL.REL_LINE_STATEON, 30}));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_RELAYCONTROL));
        assertEquals(CtesWFBL.REL_LINE_STATEON, ol.mRSD.getState(2));
        assertEquals(CtesWFBL.REL_LINE_ORIGINE_MANUAL, ol.mRSD.getOrigin(2));
        assertEquals(30, ol.mRSD.getTimeLeft(2));
    }

    @Test
    public void hubInventoryDetectionAndAssociation() throws Exception {
        WFMB_EU hub = relie(new WFMB_EU(), modules.wfmb);
        assertTrue(hub.FaitInventaire(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_INVENTORY));
        // Slots 0 and 1 hold children; slot 2 is free, and a free slot is reported with an empty
        // serial.
        assertEquals("F206A1B2D10000", hub.mMBTA.getSN(0));
        assertEquals(242, hub.mMBTA.getType(0));
        assertEquals(4, hub.mMBTA.getNbOut(1));
        assertEquals("Verger", hub.mMBTA.getNom(1));
        assertEquals("", hub.mMBTA.getSN(2));

        // Detection for irrigation children is expected to find one serial that is not yet in the
        // inventory.
        assertTrue(hub.PiloteDetection(handler, false, "", "", CtesWFBL.MB_DETECTE_IRRIGATION));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_DETECTION));
        assertEquals(CtesWFBL.MB_DETECTE_IRRIGATION, hub.mMBSD.getDetection());
        assertEquals(Collections.singletonList("F206A1B2D30000"), hub.mMBSD.getDetectes());

        // The hub answers only for its associated children
        WFIP_EU enfant = relie(new WFIP_EU(), modules.wfmb);
        enfant.mMD.setSN("F206A1B2D30000");
        assertTrue(enfant.LitConfiguration(handler, false, "", ""));
        // Before association the child's request still ends, but with IECHEC_PBACTION rather than
        // a link failure.
        assertEquals(CtesWFBL.IECHEC_PBACTION, resultat(CtesWFBL.URL_IRRICFG));

        // The detected serial is put in free slot 2 with a name, and Associe sends the inventory
        // with null as its last argument. The answer is expected to fill in that child's output
        // count, 6.
        hub.mMBTA.setSN(2, "F206A1B2D30000");
        hub.mMBTA.setNom(2, "Haie");
        assertTrue(hub.Associe(handler, false, "", "", null));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_INVENTORY));
        assertEquals(6, hub.mMBTA.getNbOut(2));
        assertTrue(enfant.Identifie(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_INFORMATION));
        assertEquals("Haie", enfant.mGD.getName());
        // Once the child is associated, a detection query is expected to return an empty list.
        assertTrue(hub.EtatDetection(handler, false, "", ""));
        assertEquals(CtesWFBL.IRLT_SUCCES, resultat(CtesWFBL.URL_DETECTION));
        assertTrue(hub.mMBSD.getDetectes().isEmpty());
    }

    @Test
    public void unreachableModuleEndsTheRequestWithAFailure() throws Exception {
        WFIS p = relie(new WFIS(), modules.wfis);
        p.mCD.setAddress("127.0.0.2");
        assertTrue(p.LitEtat(handler, false, "", ""));
        assertEquals(CtesWFBL.IECHEC_PBLIAISON, resultat(CtesWFBL.URL_IRRISTATE));
        p.mCD.setAddress("");
        assertFalse(p.LitEtat(handler, false, "", ""));
    }

    @Test
    public void oldModuleIdentifiedOverTcpAndFoundByTheXmlScans() throws Exception {
        XML_BaseLink xml = new XML_BaseLink(RuntimeEnvironment.getApplication());
        // As ProductFragment identifies a product of firmware 1
        TcpManager tcp = new TcpManager(handler, ModulesWifi.LOCAL);
        // The TcpManager posts the answer text under "answer" in a message with what 0x544D01, and
        // reports a failed connection as 0x544D02, as the waits below expect.
        tcp.setCommand(new XmlModule().identificationRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        new Thread(tcp).start();
        // parseXml is expected to leave "erreurs" out for a valid answer. The answer's
        // "informations" and "statut" bundles then carry the serial, firmware, MAC and state.
        Bundle reponse = new XmlModule().parseXml(attend(0x544D01).getData().getString("answer"));
        assertNull(reponse.getStringArrayList("erreurs"));
        Bundle infos = reponse.getBundle("informations");
        assertEquals(modules.ancien.sn, infos.getString("numeroserie"));
        assertEquals("1", infos.getString("software"));
        assertEquals("58B961A1B2C6", infos.getString("adressemac"));
        assertEquals("ON", reponse.getBundle("statut").getString("etat"));
        assertEquals(-1, reponse.getBundle("statut").getInt("encourspgm"));

        // The same TcpManager is run again with another command. An unknown command, like the
        // malformed document parsed next, must yield an error list.
        tcp.setCommand("<requete commande=\"inconnue\"/>", CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        new Thread(tcp).start();
        assertNotNull(new XmlModule().parseXml(attend(0x544D01).getData().getString("answer")).getStringArrayList("erreurs"));
        assertNotNull(new XmlModule().parseXml("<reponse><informations></reponse>").getStringArrayList("erreurs"));
        // A second TcpManager aimed at an address with no module must post 0x544D02 instead of an
        // answer.
        TcpManager absent = new TcpManager(handler, "127.0.0.2");
        absent.setCommand(new XmlModule().identificationRequest(), CtesXMLWF.HRSTEMPS_XML_SECTEUR);
        new Thread(absent).start();
        attend(0x544D02);

        // As HelpWFActivity: the installation address first, then the whole LAN
        xml.decouvreLAN(handler, true);
        // With true, the end message's obj is TRUE and its data is flagged isinstall. It carries
        // the installation module's informations, and nothing is added to the list of modules to
        // add.
        Message fin = attend(CtesWFBL.NOTIFICATION_END_SCANXML);
        assertEquals(Boolean.TRUE, fin.obj);
        assertTrue(fin.getData().getBoolean("isinstall"));
        assertEquals(modules.installation.sn, fin.getData().getBundle("informations").getString("numeroserie"));
        assertTrue(xml.getListeWFToAdd().isEmpty());

        // With false the whole LAN is scanned, and only the old module is expected in the list.
        // Its version is given as "1.0" though it answered "1", and its MAC is written with
        // colons.
        xml.decouvreLAN(handler, false);
        fin = attend(CtesWFBL.NOTIFICATION_END_SCANXML);
        assertFalse(fin.getData().getBoolean("iserror"));
        assertEquals(1, xml.getListeWFToAdd().size());
        UnWFForAdd wf = xml.getListeWFToAdd().get(0);
        assertEquals(modules.ancien.sn, wf.mMSN);
        assertEquals(ModulesWifi.LOCAL, wf.mAdIP);
        assertEquals("1.0", wf.mVSoft);
        assertEquals("58:B9:61:A1:B2:C6", wf.mMacAddr);
    }
}
