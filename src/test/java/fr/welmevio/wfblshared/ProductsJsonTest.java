/*
 * Checks, for each of the eleven product classes listed, that JSON written from a product survives
 * a round trip. The product is filled with demo data and encoded, its text is decoded into a new
 * instance of the same class, and that instance is encoded again. The two JSON texts must be
 * equal, so a field that encoding writes but decoding drops or reads differently fails the test.
 */
package fr.welmevio.wfblshared;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.welmevio.wfblbases.ApplicationStringSingleton;

import fr.welmevio.wfblshared.blwfproducts.BLAG;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;
import fr.welmevio.wfblshared.blwfproducts.WFIP_EU;
import fr.welmevio.wfblshared.blwfproducts.WFIP_US;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFMB_US;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

@RunWith(RobolectricTestRunner.class)
public class ProductsJsonTest {

    /** A stored product (its demo data) reads back whole into a new product of its type. */
    @Test
    public void everyProductTypeReadsBackWhatItStores() throws Exception {
        // The singleton gets Robolectric's application and its package name before any product is
        // constructed, so it holds them whenever a product uses it.
        ApplicationStringSingleton.setContextApp(RuntimeEnvironment.getApplication());
        ApplicationStringSingleton.setPackageNameApp(RuntimeEnvironment.getApplication().getPackageName());
        Product[] produits = { new BLAG(), new BLIP(), new BLIS(), new BLNR(), new BLOL(), new WFIP_EU(),
                new WFIP_US(), new WFIS(), new WFMB_EU(), new WFMB_US(), new WFOL() };
        for (Product p : produits) {
            p.mMD.setSN("0000ABCDEF0000");
            p.initDataForDemo("fr.welmevio.solemwf");
            p.mGD.setName(p.getClass().getSimpleName());
            JSONObject stocke = new JSONObject();
            p.jsonEncode(stocke);
            // newInstance needs a public no-argument constructor in every class listed. Decoding
            // reads a copy reparsed from the stored text, so the new product shares no object with
            // the stored JSON.
            Product relu = p.getClass().newInstance();
            relu.jsonDecode(new JSONObject(stocke.toString()));
            JSONObject restocke = new JSONObject();
            relu.jsonEncode(restocke);
            // The class's simple name is the failure message, which tells which of the eleven
            // products failed.
            assertEquals(p.getClass().getSimpleName(), stocke.toString(), restocke.toString());
        }
    }
}
