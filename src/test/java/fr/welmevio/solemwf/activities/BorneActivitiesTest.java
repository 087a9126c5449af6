/*
 * Exercises the hub screens over both transports against a ModulesWifi server started before each
 * test and stopped after it. hub builds a WFMB_EU product pointing at the local server with either
 * the app's HTTP link or its XML link. lue opens a screen on it and waits until the first read is
 * done and no phase runs; the tests then drive list clicks, dialogs and activity results. Checks
 * cover both the screen's lists and the server's module records: children, names and received
 * update files.
 */
package fr.welmevio.solemwf.activities;

import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.app;
import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.attend;
import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.choisit;
import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.clique;
import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.cliqueLigne;
import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.dernier;
import static fr.welmevio.solemwf.activities.RelaisActivitiesTest.ouvre;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import fr.welmevio.httplink.CtesHTTPWF;
import fr.welmevio.solemwf.R;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.xmllink.CtesXMLWF;

/** The hub screens against the Wi-Fi stand-in: inventory, detection, association, firmware update. */
@RunWith(RobolectricTestRunner.class)
public class BorneActivitiesTest {
    /**
     * The server's module records (hubs, their children and neighbours) are read by the tests
     * after each action.
     */
    private ModulesWifi modules;

    @Before
    public void setUp() throws IOException {
        // demarre comes from RelaisActivitiesTest, which also supplies the app and the click and
        // wait helpers used here.
        modules = RelaisActivitiesTest.demarre();
    }

    @After
    public void tearDown() throws IOException {
        modules.stop();
    }

    /**
     * Serial number and version come from the server module, and the product is marked online by
     * network at the local address. http selects the HTTP link, otherwise the XML link; the tests
     * pair HTTP with BorneHTTPActivity and XML with BorneTcpActivity.
     */
    private Product hub(ModulesWifi.Module m, boolean http) {
        WFMB_EU p = new WFMB_EU();
        p.mMD.setSN(m.sn);
        p.mMD.setVSoft(m.vsoft);
        p.mCD.setAddress(ModulesWifi.LOCAL);
        p.mCD.setByNet(true);
        p.mCD.setOnline();
        if (http) {
            p.SetHTTPLink(app.mHTTPLink);
        } else {
            p.SetXMLLink(app.mXMLLink);
        }
        return p;
    }

    private BorneHTTPActivity lue(Class<? extends BorneHTTPActivity> ecran, ModulesWifi.Module m, boolean http) throws Exception {
        // Two separate products are built from the same module and handed to ouvre.
        final BorneHTTPActivity a = ouvre(ecran, hub(m, http), hub(m, http));
        // Waits until both the first read has finished and no phase is running before the test
        // acts on the screen.
        attend(() -> a.hasBeenRead && a.mPhase == WFBLActivity.PHASE_NONE);
        return a;
    }

    private static String titre(ListView liste, int position) {
        // The row view is inflated from the adapter to read its title as the list would show it.
        return ((TextView) liste.getAdapter().getView(position, null, liste).findViewById(R.id.titleTextView)).getText().toString();
    }

    private static void ouvreLeModule(Activity hub, ListView associes, int position, Class<?> ecran, String sn) {
        cliqueLigne(associes, position);
        ShadowActivity.IntentForResult module = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(ecran.getName(), module.intent.getComponent().getClassName());
        // The started class, request code 4342 and the app's org product together show which
        // module screen opened and for which serial number.
        assertEquals(4342, module.requestCode);
        assertEquals(sn, app.getOrgProduct().mMD.getSN());
    }

    @Test
    public void hubListsFindsAndAssociatesWfip() throws Exception {
        final BorneHTTPActivity a = lue(BorneHTTPActivity.class, modules.wfmb, true);
        ListView associes = a.findViewById(R.id.section1);
        // wfmb starts with two associated modules, and row 1 is "Verger".
        assertEquals(2, associes.getAdapter().getCount());
        assertEquals("Verger", titre(associes, 1));

        a.findViewById(R.id.detectButton).performClick();
        // Detection runs as a phase; when it ends, one module is found, the first neighbour of
        // wfmb.
        attend(() -> a.mPhase == WFBLActivity.PHASE_NONE);
        ListView trouves = a.findViewById(R.id.section2);
        assertEquals(1, trouves.getAdapter().getCount());
        String nouveau = (String) trouves.getAdapter().getItem(0);
        assertEquals(modules.wfmb.voisins.get(0).sn, nouveau);

        cliqueLigne(trouves, 0);
        // Confirming the association dialog moves the module from the found list to the associated
        // list: 3 rows, the server's third child is the new module, and the found list is empty.
        clique(dernier(), DialogInterface.BUTTON_POSITIVE);
        attend(() -> a.mPhase == WFBLActivity.PHASE_NONE);
        assertEquals(3, associes.getAdapter().getCount());
        assertEquals(nouveau, modules.wfmb.enfants[2].sn);
        assertEquals(0, trouves.getAdapter().getCount());

        // The new module's row, position 2, opens ModuleHttpActivity for it.
        ouvreLeModule(a, associes, 2, ModuleHttpActivity.class, nouveau);
    }

    @Test
    public void oldHubListsItsWfipOverTcp() throws Exception {
        // The old base's XML port is stored in the settings before the TCP screen is opened.
        app.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt(CtesXMLWF.CLE_PORT_XML, modules.portXml(modules.ancienBase)).commit();
        BorneHTTPActivity a = lue(BorneTcpActivity.class, modules.ancienBase, false);
        ListView associes = a.findViewById(R.id.section1);
        assertEquals(2, associes.getAdapter().getCount());
        assertEquals("Haie", titre(associes, 0));
        // Row 0 of the old base is "Haie" and opens ModuleTcpActivity for its first child.
        ouvreLeModule(a, associes, 0, ModuleTcpActivity.class, modules.ancienBase.enfants[0].sn);
    }

    @Test
    public void nameChangedInTheInfoScreenIsWrittenToTheHub() throws Exception {
        // The same rename is done over HTTP, then over TCP after the XML port is stored.
        renomme(lue(BorneHTTPActivity.class, modules.wfmb, true), modules.wfmb);
        app.getSharedPreferences(CtesHTTPWF.SETTINGS, Context.MODE_PRIVATE).edit()
                .putInt(CtesXMLWF.CLE_PORT_XML, modules.portXml(modules.ancienBase)).commit();
        renomme(lue(BorneTcpActivity.class, modules.ancienBase, false), modules.ancienBase);
    }

    private static void renomme(final BorneHTTPActivity a, ModulesWifi.Module m) throws Exception {
        // The info screen itself is not run: the test sets the copy's name and returns RESULT_OK
        // as if the info screen had been confirmed.
        a.clickInfo();
        ShadowActivity.IntentForResult info = shadowOf(a).getNextStartedActivityForResult();
        app.getCpyProduct().mGD.setName("Abri");
        shadowOf(a).receiveResult(info.intent, Activity.RESULT_OK, null);
        // Once the write phase ends, both the server's hub name and the app's org product hold
        // "Abri".
        attend(() -> a.mPhase == WFBLActivity.PHASE_NONE);
        assertEquals("Abri", m.nom);
        assertEquals("Abri", app.getOrgProduct().mGD.getName());
    }

    private static int position(ListView liste, String entree) {
        // A linear scan by equals over the adapter items; an absent entry fails the test with its
        // text as the message.
        for (int i = 0; i < liste.getAdapter().getCount(); i++) {
            if (liste.getAdapter().getItem(i).equals(entree)) {
                return i;
            }
        }
        throw new AssertionError(entree);
    }

    @Test
    public void hubUpdateSendsThePickedFiles() throws Exception {
        // Placeholder firmware files where the file list looks for them
        File sdcard = new File("/sdcard/");
        // mkdirs returns false when /sdcard already exists, so sdcardCree records whether this
        // test has to remove it.
        boolean sdcardCree = sdcard.mkdirs();
        // System.nanoTime in the folder name gives each run a new folder, so the mkdir below
        // succeeds.
        File dossier = new File(sdcard, "wfmb-" + System.nanoTime());
        File app1 = new File(dossier, "wfmb_app1.bin");
        File app2 = new File(dossier, "wfmb_app2.bin");
        assertTrue(dossier.mkdir());
        try {
            // Short known contents let the checks compare what the hub received with what was
            // written.
            Files.write(app1.toPath(), "APP1".getBytes(StandardCharsets.UTF_8));
            Files.write(app2.toPath(), "APP2".getBytes(StandardCharsets.UTF_8));
            final BorneHTTPActivity a = lue(BorneHTTPActivity.class, modules.wfmb, true);
            // The update menu item first asks for a choice; entry 0 is picked, and the file list
            // is then started for result.
            shadowOf(a).clickMenuItem(R.id.otafu);
            choisit(0);
            ShadowActivity.IntentForResult choix = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(OtafuListActivity.class.getName(), choix.intent.getComponent().getClassName());

            // Into the folder, back to the top, into it again: the path follows
            OtafuListActivity liste = Robolectric.buildActivity(OtafuListActivity.class, choix.intent).setup().get();
            // Folder rows end with "/"; entering, going back to the top and entering again checks
            // that the path is followed both ways.
            ListView fichiers = liste.findViewById(R.id.listotafu);
            cliqueLigne(fichiers, position(fichiers, dossier.getName() + "/"));
            liste.onBackPressed();
            cliqueLigne(fichiers, position(fichiers, dossier.getName() + "/"));
            cliqueLigne(fichiers, position(fichiers, app1.getName()));
            // Picking app1 finishes the list, and its result also carries app2's path under
            // APP2FILE_IDENTIFIER, so one pick in the folder selects both files.
            assertTrue(liste.isFinishing());
            Intent resultat = shadowOf(liste).getResultIntent();
            assertEquals(app2.getPath(), resultat.getStringExtra(CtesHTTPWF.APP2FILE_IDENTIFIER));

            // The list's result is handed to the hub screen, which sends both files; the server
            // sets its update flag and keeps each file's bytes under its name.
            shadowOf(a).receiveResult(choix.intent, Activity.RESULT_OK, resultat);
            attend(() -> a.mPhase == WFBLActivity.PHASE_NONE);
            assertTrue(modules.wfmb.otafu);
            assertArrayEquals("APP1".getBytes(StandardCharsets.UTF_8), modules.wfmb.fichiersOtafu.get(app1.getName()));
            assertArrayEquals("APP2".getBytes(StandardCharsets.UTF_8), modules.wfmb.fichiersOtafu.get(app2.getName()));
        } finally {
            // Files are deleted before the folder because a non-empty directory cannot be deleted;
            // /sdcard is removed only if this test created it.
            app1.delete();
            app2.delete();
            dossier.delete();
            if (sdcardCree) {
                sdcard.delete();
            }
        }
    }
}
