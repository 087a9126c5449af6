/*
 * Application object that builds, in onCreate, the shared links and managers that screens reach
 * through it: the HTTP and XML Wi-Fi links, the BLE manager, the info manager and the sound
 * player. It also holds the products on screen, helpers for the current Wi-Fi SSID, a lazily
 * created Volley request queue, and boolean preferences kept in the shared file named by getKey().
 * It keeps the firmware update request code too, and at most one popup warning that the module on
 * screen was changed remotely.
 */
package fr.welmevio.solemwf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import fr.welmevio.blelink.bl.MaitreAction_ScanGeneral;
import fr.welmevio.httplink.HTTP_BaseLink;
import fr.welmevio.solemwf.com.BleManager;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.xmllink.XML_BaseLink;

/**
 * L'application: les produits à l'écran (original, copie de travail, copie non envoyée), les liens
 * Wi-Fi (HTTP et XML) et BLE, la file Volley, et les préférences de l'utilisateur.
 */
public class App extends Application {

    // Préférences, dans le fichier getKey() qui tient aussi "token", "user" et "regId"
    private static final String PREF_WIFI_ALLOWED = "wifiAllowed";
    /**
     * Renaming one of these keys loses the value saved under the old name, which then reads back
     * as false, or "" for the GID.
     */
    private static final String PREF_BLE_ALLOWED = "bleAllowed";
    private static final String PREF_V3TOV4 = "v3ToV4Conversion";
    private static final String PREF_EUIRRI = "euIrriConversion";
    private static final String PREF_SITE_POPUP = "sitePopup";
    private static final String PREF_SITE_FIX = "siteFix";
    private static final String PREF_GID = "gid";

    /** Les requêtes sans étiquette sont rangées sous celle-ci. */
    private static final String TAG_DEFAULT = "default";

    /**
     * Created in onCreate, not lazily, so these exist as soon as the process has started.
     */
    public HTTP_BaseLink mHTTPLink;
    public XML_BaseLink mXMLLink;
    public MaitreAction_ScanGeneral mBleScanner;
    public InfoManager mInfoManager;
    public ArrayList<Product> mProductArray = new ArrayList<>();
    public Sites mSites = new Sites();

    public boolean mBleFeature;
    public boolean mJustAskedBTActivation = false;
    public boolean mbFromHandleClick = false;
    public boolean mbXMLLastInstalledWF = false;
    public boolean noLocationPermission = false;
    public boolean pushHasBeenReceived = false;
    public boolean OLToRefresh = false;

    /**
     * These are only stored and returned here. The setters keep the reference given, so the caller
     * decides whether the working copy is a distinct object.
     */
    private Product mOrgProduct;
    private Product mCpyProduct;
    private Product mLastProduct;
    private String mStoredSsid = "";
    private int mOtafuRequestCode;

    private BleManager mBleManager;
    private SoundPlayer mSoundPlayer;
    private RequestQueue mRequestQueue;
    /**
     * Held so the popup can be dismissed later; it is tied to the activity passed to
     * showModuleUpdatePopup.
     */
    private AlertDialog mModuleUpdateDialog;

    @Override
    public void onCreate() {
        super.onCreate();

        // Les classes de données lisent leurs chaînes par nom, parfois avant le premier écran.
        ApplicationStringSingleton.setContextApp(this);
        ApplicationStringSingleton.setPackageNameApp(getPackageName());
        DataManager.init(this);

        // Checked once at startup; isBluetoothLEStarted combines this with the adapter state on
        // each call.
        mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        mHTTPLink = new HTTP_BaseLink(this);
        mXMLLink = new XML_BaseLink(this);
        mBleManager = new BleManager(this);
        mInfoManager = new InfoManager();
        mSoundPlayer = new SoundPlayer();
    }

    //---------------------------------------------------------------------------------------------
    // Produits à l'écran
    public Product getOrgProduct() { return mOrgProduct; }

    public void setOrgProduct(Product product) { mOrgProduct = product; }

    public Product getCpyProduct() { return mCpyProduct; }

    public void setCpyProduct(Product product) { mCpyProduct = product; }

    public Product getLastProduct() { return mLastProduct; }

    public void setLastProduct(Product product) { mLastProduct = product; }

    //---------------------------------------------------------------------------------------------
    // BLE
    public BleManager getBleManager() { return mBleManager; }

    /** Coupe la liaison; le gestionnaire reste disponible pour la suivante. */
    public void stopBleManager() { mBleManager.disconnect(); }

    public boolean isBluetoothLEStarted() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager or adapter gives false rather than an exception.
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        return mBleFeature && adapter != null && adapter.isEnabled();
    }

    /** Le code client (2 derniers octets du numéro de série des modules BLE) de cette marque. */
    public int getClientID(String packageName) {
        // This is a plain substring test on the package name: a name containing "rain.rain" gives
        // 4, and any other name gives 0.
        return packageName.contains("rain.rain") ? 4 : 0;
    }

    public SoundPlayer getSoundPlayer() { return mSoundPlayer; }

    //---------------------------------------------------------------------------------------------
    // Wi-Fi
    /** Le SSID du réseau Wi-Fi rejoint, "" sans Wi-Fi. */
    public String getPresentSsid() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
        // Android reports a known SSID in double quotes and an unknown one as UNKNOWN_SSID. Both
        // cases are normalised, so a quoted Home becomes Home and an unknown network gives "". The
        // length check leaves a lone quote character as it is.
        String ssid = (info == null || info.getSSID() == null) ? "" : info.getSSID();
        if (ssid.equals(WifiManager.UNKNOWN_SSID)) ssid = "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    public String getStoredSsid() { return mStoredSsid; }

    public void setStoredSsid(String ssid) { mStoredSsid = ssid; }

    //---------------------------------------------------------------------------------------------
    // Serveur
    private RequestQueue getRequestQueue() {
        // Created on first use, so no Volley queue starts until a request is added.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(this);
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Untagged requests get TAG_DEFAULT so that cancelPendingRequests("default") can cancel
        // them; a tag set by the caller is kept.
        if (request.getTag() == null) request.setTag(TAG_DEFAULT);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // Before any request has been queued there is no queue, and so nothing to cancel.
        if (mRequestQueue != null) mRequestQueue.cancelAll(tag);
    }

    //---------------------------------------------------------------------------------------------
    // Préférences
    /** Le nom du fichier de préférences qui tient "token", "user" et "regId". */
    public String getKey() { return getPackageName(); }

    /**
     * Looked up on each call; Android caches the SharedPreferences object per file name.
     */
    private SharedPreferences prefs() { return getSharedPreferences(getKey(), Context.MODE_PRIVATE); }

    /**
     * A key that was never written reads as false, so every flag starts off false on a fresh
     * install.
     */
    private boolean getPref(String key) { return prefs().getBoolean(key, false); }

    /**
     * apply() updates memory at once and writes to disk in the background, so a following getPref
     * already sees the new value.
     */
    private void setPref(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }

    public boolean getWifiAllowedPreference() { return getPref(PREF_WIFI_ALLOWED); }

    public void setWifiAllowedPreference(boolean allowed) { setPref(PREF_WIFI_ALLOWED, allowed); }

    public boolean getBleAllowedPreference() { return getPref(PREF_BLE_ALLOWED); }

    public void setBleAllowedPreference(boolean allowed) { setPref(PREF_BLE_ALLOWED, allowed); }

    public boolean getV3ToV4ConversionPreference() { return getPref(PREF_V3TOV4); }

    public void setV3ToV4ConversionPreference(boolean done) { setPref(PREF_V3TOV4, done); }

    public boolean getEUIrriConversionPreference() { return getPref(PREF_EUIRRI); }

    public void setEUIrriConversionPreference(boolean done) { setPref(PREF_EUIRRI, done); }

    public boolean getSitePopupPreference() { return getPref(PREF_SITE_POPUP); }

    public void setSitePopupPreference(boolean shown) { setPref(PREF_SITE_POPUP, shown); }

    public boolean getSiteFixPreference() { return getPref(PREF_SITE_FIX); }

    public void setSiteFixPreference(boolean done) { setPref(PREF_SITE_FIX, done); }

    /**
     * Reads "" when no group ID has been saved.
     */
    public String GetPreferenceGID() { return prefs().getString(PREF_GID, ""); }

    public void SetPreferenceGID(String gid) { prefs().edit().putString(PREF_GID, gid).apply(); }

    //---------------------------------------------------------------------------------------------
    // Mise à jour de firmware Wi-Fi: 1 firmware du module, 2 firmware WLAN, 3 paquet web
    public int getOtafuRequestCode() { return mOtafuRequestCode; }

    public void setOtafuRequestCode(int requestCode) { mOtafuRequestCode = requestCode; }

    //---------------------------------------------------------------------------------------------
    // Le module à l'écran a été modifié à distance
    public void showModuleUpdatePopup(Activity activity) {
        // Dismissing any earlier dialog first keeps at most one on screen and drops the reference
        // to the activity it was built from.
        hideModuleUpdatePopup();
        mModuleUpdateDialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.modulemodifiedistance)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void hideModuleUpdatePopup() {
        // Does nothing when no popup is shown; clearing the field stops a second call from
        // dismissing the same dialog again.
        if (mModuleUpdateDialog != null) {
            mModuleUpdateDialog.dismiss();
            mModuleUpdateDialog = null;
        }
    }
}
