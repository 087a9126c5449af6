/*
 * Robolectric tests of DataManager's storage. They check saving, loading and dropping products by
 * type and serial number, the separate current copy, DFU marker and product files, and list order
 * with a Wi-Fi child after its hub. They also run the one-time V3 file and EU station conversions,
 * and the cloud module, blacklist and site conversions. Every product comes from product(), which
 * builds the demo product of a type and gives it a serial number and a name.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * One product of each of these types is saved. Their order here is the order
     * getAllProductsInOrder is expected to return.
     */
    private static final int[] TYPES = { 1, 9, 18, 67, 242, 250, 34, 66, 82, 98, 226 };

    /**
     * Products start as demo products; the test at isDemo checks that after a save and a load they
     * no longer report demo.
     */
    private static Product product(int type, String sn, String name) {
        Product p = DataManager.createDemoProductWithManufacturerType(type, "fr.welmevio.solemwf");
        p.mMD.setSN(sn);
        p.mGD.setName(name);
        return p;
    }

    @Test
    public void keepsEveryTypeItsCurrentCopyAndItsDfuMarker() {
        // The serial number is the type in two hex digits, then "06ABCDEF", then the index in four
        // digits. For example, type 18 at index 2 gives "1206ABCDEF0002", and type 34 at index 6
        // gives "2206ABCDEF0006".
        for (int i = 0; i < TYPES.length; i++)
            DataManager.saveProduct(product(TYPES[i], String.format("%02X06ABCDEF%04d", TYPES[i], i), "Module " + i));
        // Saving the same type and serial number again replaces the stored product: the count
        // stays at TYPES.length, and index 2 has the new name.
        DataManager.saveProduct(product(18, "1206ABCDEF0002", "Renommé"));

        ArrayList<Product> all = DataManager.getAllProductsInOrder();
        assertEquals(TYPES.length, all.size());
        for (int i = 0; i < TYPES.length; i++) {
            Product p = all.get(i);
            assertEquals(TYPES[i], p.mMD.getType());
            // The loaded product must have the class that the factory gives that type.
            assertSame(DataManager.createDemoProductWithManufacturerType(TYPES[i], "x").getClass(), p.getClass());
            assertFalse(p.isDemo());
            assertEquals(i == 2 ? "Renommé" : "Module " + i, p.mGD.getName());
        }
        Product blis = DataManager.loadProduct(34, "2206ABCDEF0006");
        // The demo BLIS program 0 water budget, 80, must survive a save and a load.
        assertEquals(80, blis.mID.mPrograms[0].getWaterBudget());

        DataManager.dropProduct(blis);
        assertNull(DataManager.loadProduct(34, "2206ABCDEF0006"));
        // dropProduct removes the stored product, so the list has one product fewer.
        assertEquals(TYPES.length - 1, DataManager.getAllProductsInOrder().size());

        blis.mGD.setName("Pas envoyé");
        // The current copy is stored apart from the product: it can be saved after a drop and is
        // removed only by dropCurrent.
        DataManager.saveCurrent(blis);
        assertEquals("Pas envoyé", DataManager.loadCurrentProduct("2206ABCDEF0006").mGD.getName());
        DataManager.dropCurrent("2206ABCDEF0006");
        assertNull(DataManager.loadCurrentProduct("2206ABCDEF0006"));

        // BleDfuActivity crée la marque avant de mettre les ':' dans l'adresse, et l'efface après.
        DataManager.createDfuFile(226, "C8B961ABCDEF");
        // The marker was created without colons and is found with them, but only for the same
        // type.
        assertTrue(DataManager.isDfuFileExist(226, "C8:B9:61:AB:CD:EF"));
        assertFalse(DataManager.isDfuFileExist(34, "C8:B9:61:AB:CD:EF"));
        DataManager.dropDfuFile(226, "C8:B9:61:AB:CD:EF");
        // Dropping with colons also removes the marker when it is looked up without colons.
        assertFalse(DataManager.isDfuFileExist(226, "C8B961ABCDEF"));

        Product blip = product(226, "E206ABCDEF0000", "Avant mise à jour");
        // The DFU copy of a product is keyed by type and address and is dropped by dropDfuProduct.
        DataManager.saveDfuProduct(blip);
        assertEquals("Avant mise à jour", DataManager.loadDfuProduct(226, blip.mMD.getAddress()).mGD.getName());
        DataManager.dropDfuProduct(blip);
        assertFalse(DataManager.isDfuProductFileExist(226, blip.mMD.getAddress()));
    }

    @Test
    public void listsEachWifiChildRightAfterItsHub() {
        // The WF-IP child is saved before its hub and names the hub's serial number as parent. The
        // list must still place it right after the hub, with "Autre" first.
        WFIP_EU child = (WFIP_EU) product(242, "F206ABCDEF0001", "Enfant");
        child.mGD.setParentSN("0100ABCDEF0001");
        DataManager.saveProduct(child);
        DataManager.saveProduct(product(18, "1206ABCDEF0001", "Autre"));
        DataManager.saveProduct(product(1, "0100ABCDEF0001", "Hub"));

        ArrayList<Product> all = DataManager.getAllProductsInOrder();
        assertEquals("Autre", all.get(0).mGD.getName());
        assertTrue(all.get(1) instanceof WFMB_EU);
        assertEquals("Enfant", all.get(2).mGD.getName());
    }

    /** The two one-time conversions of MainActivity.onCreate, with the same calls. */
    @Test
    public void convertsV3FilesThenEuStationsOfStoredProducts() throws Exception {
        BLIS old = (BLIS) product(34, "2206ABCDEF0001", "Ancien");
        // The stored product is a BLIS with software "4.2", and station 1 lasts 600 in program 0
        // and 900 in program 2.
        old.mMD.setVSoft("4.2");
        old.mID.mPrograms[0].setDureeStation(1, 600);
        old.mID.mPrograms[2].setDureeStation(1, 900);
        JSONObject jo = new JSONObject();
        old.jsonEncode(jo);
        // The V3 file is named after the serial number and holds the jsonEncode output in UTF-8.
        File v3 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "2206ABCDEF0001.json");
        try (FileOutputStream out = new FileOutputStream(v3)) {
            out.write(jo.toString().getBytes("UTF-8"));
        }
        DataManager.saveCurrent(old);
        // A BLIP with the same durations shows what the EU conversion leaves alone.
        BLIP ng = (BLIP) product(226, "E206ABCDEF0001", "NG");
        ng.mID.mPrograms[0].setDureeStation(1, 600);
        ng.mID.mPrograms[2].setDureeStation(1, 900);
        DataManager.saveProduct(ng);

        // The conversion must delete the .json file and store the product so that it loads by type
        // and serial number.
        new DataManager().convertAllFileV3toV4();
        assertFalse(v3.exists());
        assertEquals("Ancien", DataManager.loadProduct(34, "2206ABCDEF0001").mGD.getName());

        for (Product product : DataManager.getAllProductsInOrder()) {
            // Only products that are not Bluetooth next-generation and that have irrigation data
            // are converted, so the BLIP is skipped. The current copy is converted as well when
            // there is one.
            if (!product.isBluetoothAndNextGen() && product.mID != null) {
                product.mID.convertStationsToEUIIrri();
                DataManager.saveProduct(product);
                Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
                if (lastProduct != null) {
                    lastProduct.mID.convertStationsToEUIIrri();
                    DataManager.saveCurrent(lastProduct);
                }
            }
        }

        // Both the stored product and the current copy keep 600 in program 0, and station 1 of
        // program 2 drops to 0.
        for (Product p : new Product[] { DataManager.loadProduct(34, "2206ABCDEF0001"), DataManager.loadCurrentProduct("2206ABCDEF0001") }) {
            assertEquals(600, p.mID.mPrograms[0].getDureeStations()[1]);
            assertEquals(0, p.mID.mPrograms[2].getDureeStations()[1]);
        }
        // The skipped BLIP keeps its 900.
        assertEquals(900, DataManager.loadProduct(226, "E206ABCDEF0001").mID.mPrograms[2].getDureeStations()[1]);
    }

    @Test
    public void cloudModulesBlacklistAndSites() throws Exception {
        WFIS wfis = (WFIS) product(18, "1206ABCDEF0001", "Jardin");
        wfis.mMD.setIdIJC("m42");
        wfis.mGD.setWebGID("0123456789ABCDEF0123456789ABCDEF");
        wfis.mGD.setWebSite("Maison");
        JSONObject module = DataManager.convertProductToIJCModule(wfis);
        // The cloud module carries the product type as the int "type".
        assertEquals(18, module.getInt("type"));

        // The round trip keeps the class, the cloud id and the name, and gives the demo defaults
        // such as the water budget of 80.
        Product back = DataManager.convertIJCModuleToProduct(module);
        assertTrue(back instanceof WFIS);
        assertEquals("m42", back.mMD.getIdIJC());
        assertEquals("Jardin", back.mGD.getName());
        assertEquals(80, back.mID.mPrograms[0].getWaterBudget());
        // A module of an unknown type gives null.
        assertNull(DataManager.convertIJCModuleToProduct(new JSONObject("{\"type\":5}")));

        // The blacklist values may be bare serial numbers or objects with a serialNumber field.
        DataManager.saveBlacklist(new JSONObject("{\"values\":[\"1206ABCDEF0001\",{\"serialNumber\":\"2206ABCDEF0001\"}]}"));
        assertTrue(DataManager.checkBlacklisted("1206ABCDEF0001"));
        assertTrue(DataManager.checkBlacklisted("2206ABCDEF0001"));
        assertFalse(DataManager.checkBlacklisted("4304ABCDEF0000"));

        DataManager.saveProduct(wfis);
        Sites sites = DataManager.getAllSites();
        // Sites stay empty until updateSitesFromProducts builds them from the stored products.
        assertEquals(0, sites.mList.size());
        DataManager.updateSitesFromProducts(sites);
        DataManager.saveAllSites(sites);
        assertEquals("Maison", DataManager.getAllSites().mList.get(0).getName());
        // The site takes its name from the product's webSite and its GID from webGID.
        assertEquals("0123456789ABCDEF0123456789ABCDEF", DataManager.getAllSites().mList.get(0).getGID());
    }
}
