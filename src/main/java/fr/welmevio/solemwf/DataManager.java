/*
 * Stores products and related app data as JSON text files in the app's private files directory,
 * plus one per-module boolean in SharedPreferences. Every file access goes through file(name), so
 * init must run before any other call. A missing or unreadable file reads back as null, or as an
 * empty JSON object or array, rather than raising an error. Saved products are filed under a
 * type_SN key, and their insertion order is kept separately in order.json, which saveProduct,
 * dropProduct and getAllProductsInOrder keep in step. decode and convertIJCModuleToProduct both
 * decode twice: first into a plain Product to learn the type, then into the matching subclass.
 */
package fr.welmevio.solemwf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;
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

/**
 * Stockage des produits en JSON (Product.jsonEncode) dans les fichiers privés de l'application:
 * <ul>
 * <li>product_TYPE_SN.json: le produit enregistré (envoyé); order.json: la liste des clés TYPE_SN
 * dans l'ordre d'ajout;</li>
 * <li>current_SN.json: la copie modifiée et pas encore envoyée;</li>
 * <li>dfu_TYPE_ADRESSE (vide): une mise à jour BLE en cours; dfuproduct_TYPE_ADRESSE.json: le produit
 * gardé pendant cette mise à jour (ADRESSE: la MAC sans ':' en majuscules);</li>
 * <li>blacklist.json (réponse du serveur), sites.json, snssidip.json (SN+SSID vers IP).</li>
 * </ul>
 * Les fichiers V3 sont les produits enregistrés par SN seul, SN.json; convertAllFileV3toV4 les
 * passe au format V4.
 */
public class DataManager {

    private static final String PRODUCT = "product_";
    private static final String CURRENT = "current_";
    private static final String DFU = "dfu_";
    private static final String DFU_PRODUCT = "dfuproduct_";
    private static final String JSON = ".json";
    private static final String ORDER_FILE = "order.json";
    private static final String BLACKLIST_FILE = "blacklist.json";
    private static final String SITES_FILE = "sites.json";
    private static final String SNSSIDIP_FILE = "snssidip.json";
    /**
     * Matches names made only of hex digits before ".json", e.g. "A1B2.json". The other file names
     * used here never match, since each contains a non-hex letter or an underscore.
     */
    private static final String V3_FILE = "[0-9A-Fa-f]+\\.json";

    private static final String PREF_POWER_HUNGRY = "powerHungryAlert_";
    private static final String BLACKLIST_VALUES = "values";
    private static final String BLACKLIST_SN = "serialNumber";
    /**
     * Products whose web GID equals this value are not turned into sites by
     * updateSitesFromProducts.
     */
    private static final String GID_NONE = "00000000000000000000000000000000";

    /**
     * Set once by init. Both file and prefs dereference it, so any call made before init throws a
     * NullPointerException.
     */
    private static App sApp;

    /** Appelé par App.onCreate, avant tout accès. */
    public static void init(App app) {
        sApp = app;
    }

    //---------------------------------------------------------------------------------------------
    // Fichiers
    private static File file(String name) {
        return new File(sApp.getFilesDir(), name);
    }

    /**
     * Returns null both when the file does not exist and when reading fails, so callers cannot
     * tell the two apart. The bytes are gathered whole before being decoded as UTF-8.
     */
    private static String read(String name) {
        File f = file(name);
        if (!f.exists()) return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (FileInputStream in = new FileInputStream(f)) {
            for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
        } catch (IOException e) {
            return null;
        }
        return new String(data.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void write(String name, String text) {
        // FileOutputStream truncates an existing file, so each write replaces the whole content.
        // An I/O failure is only logged, and the caller is not told.
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("DataManager", "write " + name + ": " + e);
        }
    }

    private static void drop(String name) {
        // The result of delete is ignored, so dropping a file that does not exist does nothing.
        file(name).delete();
    }

    /**
     * A missing, unreadable or malformed file yields an empty object, so lookups on it simply find
     * nothing.
     */
    private static JSONObject readObject(String name) {
        String text = read(name);
        try {
            return (text == null) ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Same fallback as readObject: an empty array when the file is missing, unreadable or not a
     * JSON array.
     */
    private static JSONArray readArray(String name) {
        String text = read(name);
        try {
            return (text == null) ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Produits
    /** Un produit vierge de la classe de ce type, null pour un type inconnu. */
    private static Product newProduct(int type, boolean demo) {
        // Maps a manufacturer type to its Product subclass. decode, convertIJCModuleToProduct and
        // the demo factory all depend on this switch, so a type missing here loads as null.
        switch (type) {
            case CtesWFBL.MTYPE_WFMB_EU: return new WFMB_EU(demo);
            case CtesWFBL.MTYPE_WFMB_US: return new WFMB_US(demo);
            case CtesWFBL.MTYPE_WFIS: return new WFIS(demo);
            case CtesWFBL.MTYPE_WFOL: return new WFOL(demo);
            case CtesWFBL.MTYPE_WFIP_EU: return new WFIP_EU(demo);
            case CtesWFBL.MTYPE_WFIP_US: return new WFIP_US(demo);
            case CtesWFBL.MTYPE_BLIS: return new BLIS(demo);
            case CtesWFBL.MTYPE_BLOL: return new BLOL(demo);
            case CtesWFBL.MTYPE_BLNR: return new BLNR(demo);
            case CtesWFBL.MTYPE_BLAG: return new BLAG(demo);
            case CtesWFBL.MTYPE_BLIP: return new BLIP(demo);
            default: return null;
        }
    }

    /**
     * The first jsonDecode, into a base Product, only serves to read the type from mMD. The same
     * JSON is then decoded again into the subclass so that its type-specific fields are filled.
     * Malformed JSON or an unknown type gives null.
     */
    private static Product decode(String text) {
        if (text == null) return null;
        try {
            JSONObject jo = new JSONObject(text);
            Product probe = new Product();
            probe.jsonDecode(jo);
            Product product = newProduct(probe.mMD.getType(), false);
            if (product != null) product.jsonDecode(jo);
            return product;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String encode(Product product) {
        JSONObject jo = new JSONObject();
        product.jsonEncode(jo);
        return jo.toString();
    }

    /**
     * Type 7 with SN "A1B2" gives "7_A1B2". Because the type is part of the key, two modules of
     * different types that share an SN keep separate files.
     */
    private static String key(int type, String sn) {
        return type + "_" + sn;
    }

    /**
     * The product file is always rewritten, but the key is appended to order.json only if it is
     * absent, so re-saving a product keeps its original position.
     */
    public static void saveProduct(Product product) {
        String key = key(product.mMD.getType(), product.mMD.getSN());
        write(PRODUCT + key + JSON, encode(product));
        JSONArray order = readArray(ORDER_FILE);
        for (int i = 0; i < order.length(); i++)
            if (order.optString(i).equals(key)) return;
        // put appends to the array that was read and returns it. Example: order ["7_A1B2"] with
        // the new key "3_C3D4" becomes ["7_A1B2","3_C3D4"].
        write(ORDER_FILE, order.put(key).toString());
    }

    public static Product loadProduct(int type, String sn) {
        return decode(read(PRODUCT + key(type, sn) + JSON));
    }

    /**
     * Deletes the product file and rebuilds order.json without any occurrence of the key.
     */
    public static void dropProduct(Product product) {
        String key = key(product.mMD.getType(), product.mMD.getSN());
        drop(PRODUCT + key + JSON);
        JSONArray order = readArray(ORDER_FILE);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < order.length(); i++)
            if (!order.optString(i).equals(key)) kept.put(order.optString(i));
        write(ORDER_FILE, kept.toString());
    }

    /** Les produits dans l'ordre d'ajout, chaque WF-IP juste après son WF-MB. */
    public static ArrayList<Product> getAllProductsInOrder() {
        // A key whose file is missing or does not decode is skipped here but stays in order.json.
        ArrayList<Product> stored = new ArrayList<>();
        JSONArray order = readArray(ORDER_FILE);
        for (int i = 0; i < order.length(); i++) {
            Product product = decode(read(PRODUCT + order.optString(i) + JSON));
            if (product != null) stored.add(product);
        }
        ArrayList<Product> products = new ArrayList<>();
        // Only products with an empty parent SN are placed as parents. Each is followed by the
        // stored products that name its SN as parent, in stored order. Example: stored [IP1
        // (parent M1), M1, M2] gives [M1, IP1, M2].
        for (Product parent : stored) {
            if (!parent.mGD.getParentSN().isEmpty()) continue;
            products.add(parent);
            for (Product child : stored)
                if (child.mGD.getParentSN().equals(parent.mMD.getSN())) products.add(child);
        }
        // Products whose parent SN matches none of the placed parents are appended last, in stored
        // order.
        for (Product orphan : stored)
            if (!products.contains(orphan)) products.add(orphan);
        return products;
    }

    public static void saveCurrent(Product product) {
        // Keyed by SN alone, without the type, unlike the saved product files. Saving again
        // overwrites the previous unsent copy.
        write(CURRENT + product.mMD.getSN() + JSON, encode(product));
    }

    /** La copie non envoyée, ou null. */
    public static Product loadCurrentProduct(String sn) {
        return decode(read(CURRENT + sn + JSON));
    }

    public static void dropCurrent(String sn) {
        drop(CURRENT + sn + JSON);
    }

    /** Un produit de démonstration de ce type, null pour un type inconnu. */
    public static Product createDemoProductWithManufacturerType(int type, String packageName) {
        Product product = newProduct(type, true);
        if (product != null) product.initDataForDemo(packageName);
        return product;
    }

    /** Le numéro de série lu sur le module; ses 4 derniers caractères sont le code client. */
    public static void checkClientIdInSN(Product product, String serialNumber) {
        product.mMD.setSN(serialNumber);
    }

    //---------------------------------------------------------------------------------------------
    // Mise à jour BLE (DFU)
    private static String dfuKey(int type, String address) {
        // Example: type 7 with "aa:bb:cc:dd:ee:ff" gives "7_AABBCCDDEEFF", so lowercase and
        // colon-separated spellings of one MAC share a file. Locale.US keeps the upper-casing
        // independent of the device language.
        return type + "_" + address.replace(":", "").toUpperCase(Locale.US);
    }

    public static boolean isDfuFileExist(int type, String address) {
        return file(DFU + dfuKey(type, address)).exists();
    }

    public static void createDfuFile(int type, String address) {
        // Writes an empty file. Only its existence matters, as checked by isDfuFileExist.
        write(DFU + dfuKey(type, address), "");
    }

    public static void dropDfuFile(int type, String address) {
        drop(DFU + dfuKey(type, address));
    }

    public static boolean isDfuProductFileExist(int type, String address) {
        return file(DFU_PRODUCT + dfuKey(type, address) + JSON).exists();
    }

    public static Product loadDfuProduct(int type, String address) {
        return decode(read(DFU_PRODUCT + dfuKey(type, address) + JSON));
    }

    public static void saveDfuProduct(Product product) {
        // Keyed by the product's stored address, so loadDfuProduct finds the file only with the
        // same type and an address that normalizes to the same key.
        write(DFU_PRODUCT + dfuKey(product.mMD.getType(), product.mMD.getAddress()) + JSON, encode(product));
    }

    public static void dropDfuProduct(Product product) {
        drop(DFU_PRODUCT + dfuKey(product.mMD.getType(), product.mMD.getAddress()) + JSON);
    }

    //---------------------------------------------------------------------------------------------
    // Serveur
    /** Le module au format du serveur; "id" et "programs" compris. */
    public static JSONObject convertProductToIJCModule(Product product) throws JSONException {
        JSONObject module = new JSONObject();
        product.jsonIJCEncode(module);
        return module;
    }

    /** Le produit d'un module du serveur, de la classe de son "type"; null pour un type inconnu. */
    public static Product convertIJCModuleToProduct(JSONObject module) {
        // Same two-pass decoding as decode: the base Product reveals the type, then the subclass
        // decodes the module again.
        Product probe = new Product();
        probe.jsonIJCDecode(module);
        Product product = newProduct(probe.mMD.getType(), false);
        if (product != null) product.jsonIJCDecode(module);
        return product;
    }

    /** La liste noire du serveur: "values", ses numéros de série (ou des objets "serialNumber"). */
    public static void saveBlacklist(JSONObject blacklist) {
        write(BLACKLIST_FILE, blacklist.toString());
    }

    public static boolean checkBlacklisted(String sn) {
        // Entries in "values" may be plain strings or objects carrying "serialNumber", and the
        // comparison ignores case. A missing file or a missing "values" array means nothing is
        // blacklisted.
        JSONArray values = readObject(BLACKLIST_FILE).optJSONArray(BLACKLIST_VALUES);
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject entry = values.optJSONObject(i);
            String listed = (entry != null) ? entry.optString(BLACKLIST_SN) : values.optString(i);
            if (listed.equalsIgnoreCase(sn)) return true;
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // Sites
    public static Sites getAllSites() {
        // A missing or malformed sites.json gives an empty list.
        Sites sites = new Sites();
        sites.jsonDecode(readArray(SITES_FILE));
        return sites;
    }

    public static void saveAllSites(Sites sites) {
        try {
            // If encoding fails, nothing is written and the error is only logged.
            write(SITES_FILE, sites.jsonEncode().toString());
        } catch (JSONException e) {
            Log.e("DataManager", "saveAllSites: " + e);
        }
    }

    /** Ajoute les sites des produits enregistrés qui n'y sont pas encore. */
    public static void updateSitesFromProducts(Sites sites) {
        // Adds only to the given object in memory, so saveAllSites must be called to keep the
        // result. contains also sees sites added earlier in this loop, so two products with the
        // same GID add it once, with the first product's name and URL.
        for (Product product : getAllProductsInOrder()) {
            String gid = product.mGD.getWebGID();
            if (!gid.isEmpty() && !gid.equals(GID_NONE) && !sites.contains(gid))
                sites.mList.add(new Sites.Site(gid, product.mGD.getWebSite(), product.mGD.getWebURL()));
        }
    }

    //---------------------------------------------------------------------------------------------
    // Adresse IP de chaque module par réseau Wi-Fi, clé SN + SSID
    /** Les adresses connues sur ce réseau, par clé SN + SSID. */
    public static Bundle snSsidIpLoad(String ssid) {
        Bundle bundle = new Bundle();
        JSONObject table = readObject(SNSSIDIP_FILE);
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Keys are the SN followed by the SSID, so a suffix match selects the entries for this
            // network. The returned full keys can be passed to snSsidIpDropKey.
            if (key.endsWith(ssid)) bundle.putString(key, table.optString(key));
        }
        return bundle;
    }

    public static void snSsidIpDropKey(String key) {
        JSONObject table = readObject(SNSSIDIP_FILE);
        // JSONObject.remove returns the previous value, so the file is rewritten only when the key
        // existed.
        if (table.remove(key) != null) write(SNSSIDIP_FILE, table.toString());
    }

    //---------------------------------------------------------------------------------------------
    // Alerte de réglages gourmands en pile, par module (vraie tant que l'utilisateur ne l'a pas refusée)
    private static SharedPreferences prefs() {
        // The preferences file name comes from App.getKey.
        return sApp.getSharedPreferences(sApp.getKey(), Context.MODE_PRIVATE);
    }

    public static boolean getPowerHungryAlertPreference(Product product) {
        // Keyed by SN only and defaulting to true, so the alert stays on until
        // setPowerHungryAlertPreference stores false.
        return prefs().getBoolean(PREF_POWER_HUNGRY + product.mMD.getSN(), true);
    }

    public static void setPowerHungryAlertPreference(Product product, boolean alert) {
        prefs().edit().putBoolean(PREF_POWER_HUNGRY + product.mMD.getSN(), alert).apply();
    }

    //---------------------------------------------------------------------------------------------
    /** Passe chaque fichier V3 (SN.json) lisible au format V4, dans l'ordre des noms, puis le supprime. */
    public void convertAllFileV3toV4() {
        String[] names = sApp.getFilesDir().list();
        // File.list returns null when the directory cannot be listed, and then nothing is
        // converted.
        if (names == null) return;
        // Sorting fixes the order in which converted products are appended to order.json, after
        // any keys already there.
        Arrays.sort(names);
        for (String name : names) {
            if (!name.matches(V3_FILE)) continue;
            // A file that does not decode is left on disk, so it is tried again on the next call.
            Product product = decode(read(name));
            if (product != null) {
                saveProduct(product);
                drop(name);
            }
        }
    }
}
