/*
 * Holds the general state of one module and converts it between two JSON shapes. jsonEncode and
 * jsonDecode use the G-prefixed keys for the full local record. jsonIJCEncode and jsonIJCDecode
 * use the server's keys for a subset: name, timestamps, location, and radio and battery levels.
 * Both decoders write into the current object, so decoding into a freshly constructed one gives
 * empty strings and zeros for absent keys. hasBeenSent derives the send state purely from the two
 * timestamp strings. The two alarm flags exist only in memory, because no JSON method reads or
 * writes them.
 */
package fr.welmevio.wfblbases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Données générales d'un module: nom, horodatages de mise à jour et d'envoi, état radio et pile,
 * installation, serveur web et emplacement.
 */
public class GeneralData {

    private String mName;
    private String mUpdatedAt;              // Dernière modification (WFBLUtils.getTimeRepresentation)
    private String mSentAt;                 // Dernier envoi au module
    private int mRssi;                      // 0..CtesWFBL.MAX_RSSI_LEVEL
    private int mBatterie;                  // 0..CtesWFBL.MAX_BATTERIE_LEVEL
    private boolean mAlarmePile;
    private boolean mAlarmeHeure;
    private String mSsidInstall;
    private int mBluetoothKey;              // 0 = pas de clé
    private String mParentSN;               // WF-MB d'un WF-IP
    private int mParentMajorVSoft;
    private boolean mJustCreated;           // Module tout juste créé sur le serveur
    private int mWebSrv;
    private String mWebURL;
    private String mWebSite;
    private String mWebGID;
    private String mLocationLabel;
    /**
     * Latitude and longitude default to 0, and isLocationSet reads 0 on both as having no
     * coordinates.
     */
    private double mLatitude;
    private double mLongitude;

    // Clés JSON (objet produit)
    private static final String JSON_CTES_NAME = "GName";
    private static final String JSON_CTES_UPDATED_AT = "GUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "GSentAt";
    private static final String JSON_CTES_RSSI = "GRssi";
    private static final String JSON_CTES_BATTERIE = "GBatterie";
    private static final String JSON_CTES_SSIDINSTALL = "GSsidInstall";
    private static final String JSON_CTES_BLUETOOTHKEY = "GBluetoothKey";
    private static final String JSON_CTES_PARENTSN = "GParentSN";
    private static final String JSON_CTES_PARENTMAJORVSOFT = "GParentMajorVSoft";
    private static final String JSON_CTES_JUSTCREATED = "GJustCreated";
    private static final String JSON_CTES_WEBSRV = "GWebSrv";
    private static final String JSON_CTES_WEBURL = "GWebURL";
    private static final String JSON_CTES_WEBSITE = "GWebSite";
    private static final String JSON_CTES_WEBGID = "GWebGID";
    private static final String JSON_CTES_LOCATION = "GLocationLabel";
    private static final String JSON_CTES_LATITUDE = "GLatitude";
    private static final String JSON_CTES_LONGITUDE = "GLongitude";

    // Clés JSON (module du serveur)
    private static final String JSON_CTES_WEB_NAME = "name";
    /**
     * Must match the server key character for character, and IrrigationProgram uses the same
     * string for its own timestamps.
     */
    private static final String JSON_CTES_WEB_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_WEB_SENT_AT = "sentAt";
    private static final String JSON_CTES_WEB_LOCATION = "address";
    private static final String JSON_CTES_WEB_LATITUDE = "latitude";
    private static final String JSON_CTES_WEB_LONGITUDE = "longitude";
    private static final String JSON_CTES_WEB_RSSI = "rssi";
    private static final String JSON_CTES_WEB_BATTERY = "battery";

    /**
     * Every string field starts as "" rather than null. This lets isNameDifferent and
     * isLocationSet call methods on them directly, and makes jsonEncode write empty strings
     * instead of dropping the key, since JSONObject.put with null removes it. Numbers start at 0
     * and flags at false.
     */
    public GeneralData() {
        mName = "";
        mUpdatedAt = "";
        mSentAt = "";
        mSsidInstall = "";
        mParentSN = "";
        mWebURL = "";
        mWebSite = "";
        mWebGID = "";
        mLocationLabel = "";
    }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    /**
     * Compares case-sensitively through String.equals, so "Jardin" against "jardin" counts as
     * different, and a null argument always counts as different.
     */
    public boolean isNameDifferent(String name) { return !mName.equals(name); }

    public String getUpdatedAt() { return mUpdatedAt; }

    public void setUpdatedAt(String updatedAt) { mUpdatedAt = updatedAt; }

    public String getSentAt() { return mSentAt; }

    public void setSentAt(String sentAt) { mSentAt = sentAt; }

    /**
     * Vrai quand un envoi est daté et n'est pas antérieur à la dernière modification: les
     * horodatages sont à la seconde, et l'envoi suit la modification dans la même seconde.
     */
    public boolean hasBeenSent() {
        // A sent time of 0 is read as never sent. For example, updated at 10:00:05 and sent at
        // 10:00:05 give equal milliseconds and return true. Sent at 10:00:04 returns false,
        // because the last change is newer than the last send.
        long sentAt = WFBLUtils.getDateMillis(mSentAt);
        return sentAt != 0 && sentAt >= WFBLUtils.getDateMillis(mUpdatedAt);
    }

    public int getRssi() { return mRssi; }

    public void setRssi(int rssi) { mRssi = rssi; }

    public int getBatterie() { return mBatterie; }

    public void setBatterie(int batterie) { mBatterie = batterie; }

    public boolean getAlarmePile() { return mAlarmePile; }

    public void setAlarmePile(boolean alarmePile) { mAlarmePile = alarmePile; }

    public boolean getAlarmeHeure() { return mAlarmeHeure; }

    public void setAlarmeHeure(boolean alarmeHeure) { mAlarmeHeure = alarmeHeure; }

    public String getSsidInstall() { return mSsidInstall; }

    public void setSsidInstall(String ssid) { mSsidInstall = ssid; }

    public int getBluetoothKey() { return mBluetoothKey; }

    public void setBluetoothKey(int key) { mBluetoothKey = key; }

    public String getParentSN() { return mParentSN; }

    public void setParentSN(String parentSN) { mParentSN = parentSN; }

    public int getParentMajorVSoft() { return mParentMajorVSoft; }

    public void setParentMajorVSoft(int vSoft) { mParentMajorVSoft = vSoft; }

    public boolean isJustCreated() { return mJustCreated; }

    public void setJustCreated(boolean justCreated) { mJustCreated = justCreated; }

    public int getWebSrv() { return mWebSrv; }

    public void setWebSrv(int webSrv) { mWebSrv = webSrv; }

    public String getWebURL() { return mWebURL; }

    public void setWebURL(String webURL) { mWebURL = webURL; }

    public String getWebSite() { return mWebSite; }

    public void setWebSite(String webSite) { mWebSite = webSite; }

    public String getWebGID() { return mWebGID; }

    public void setWebGID(String webGID) { mWebGID = webGID; }

    public String getLocationLabel() { return mLocationLabel; }

    public void setLocationLabel(String label) { mLocationLabel = label; }

    public double getLatitude() { return mLatitude; }

    public void setLatitude(double latitude) { mLatitude = latitude; }

    public double getLongitude() { return mLongitude; }

    public void setLongitude(double longitude) { mLongitude = longitude; }

    public boolean isLocationSet() {
        // Any one of the three is enough, so a label with 0,0 coordinates counts as set, and so
        // does latitude 0 with longitude 2.35. Only an empty label with both coordinates exactly 0
        // counts as unset.
        return !mLocationLabel.isEmpty() || mLatitude != 0 || mLongitude != 0;
    }

    /** Les derniers niveaux radio et pile lus sont enregistrés, pas les alarmes. */
    public void jsonEncode(JSONObject jo) {
        // All seventeen G keys are always written, even for empty strings or zeros. JSONObject.put
        // can throw JSONException, for example for a NaN or infinite coordinate. That exception is
        // rethrown unchecked so callers need no try block.
        try {
            jo.put(JSON_CTES_NAME, mName);
            jo.put(JSON_CTES_UPDATED_AT, mUpdatedAt);
            jo.put(JSON_CTES_SENT_AT, mSentAt);
            jo.put(JSON_CTES_RSSI, mRssi);
            jo.put(JSON_CTES_BATTERIE, mBatterie);
            jo.put(JSON_CTES_SSIDINSTALL, mSsidInstall);
            jo.put(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
            jo.put(JSON_CTES_PARENTSN, mParentSN);
            jo.put(JSON_CTES_PARENTMAJORVSOFT, mParentMajorVSoft);
            jo.put(JSON_CTES_JUSTCREATED, mJustCreated);
            jo.put(JSON_CTES_WEBSRV, mWebSrv);
            jo.put(JSON_CTES_WEBURL, mWebURL);
            jo.put(JSON_CTES_WEBSITE, mWebSite);
            jo.put(JSON_CTES_WEBGID, mWebGID);
            jo.put(JSON_CTES_LOCATION, mLocationLabel);
            jo.put(JSON_CTES_LATITUDE, mLatitude);
            jo.put(JSON_CTES_LONGITUDE, mLongitude);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Une clé absente laisse la valeur courante. */
    public void jsonDecode(JSONObject jo) {
        // Each field is read with opt* using the current value as fallback, so {"GRssi": 3}
        // changes only mRssi. A value of the wrong type also falls back: "abc" keeps the old
        // level, while the numeric string "3" is converted to 3.
        mName = jo.optString(JSON_CTES_NAME, mName);
        mUpdatedAt = jo.optString(JSON_CTES_UPDATED_AT, mUpdatedAt);
        mSentAt = jo.optString(JSON_CTES_SENT_AT, mSentAt);
        mRssi = jo.optInt(JSON_CTES_RSSI, mRssi);
        mBatterie = jo.optInt(JSON_CTES_BATTERIE, mBatterie);
        mSsidInstall = jo.optString(JSON_CTES_SSIDINSTALL, mSsidInstall);
        mBluetoothKey = jo.optInt(JSON_CTES_BLUETOOTHKEY, mBluetoothKey);
        mParentSN = jo.optString(JSON_CTES_PARENTSN, mParentSN);
        mParentMajorVSoft = jo.optInt(JSON_CTES_PARENTMAJORVSOFT, mParentMajorVSoft);
        mJustCreated = jo.optBoolean(JSON_CTES_JUSTCREATED, mJustCreated);
        mWebSrv = jo.optInt(JSON_CTES_WEBSRV, mWebSrv);
        mWebURL = jo.optString(JSON_CTES_WEBURL, mWebURL);
        mWebSite = jo.optString(JSON_CTES_WEBSITE, mWebSite);
        mWebGID = jo.optString(JSON_CTES_WEBGID, mWebGID);
        mLocationLabel = jo.optString(JSON_CTES_LOCATION, mLocationLabel);
        mLatitude = jo.optDouble(JSON_CTES_LATITUDE, mLatitude);
        mLongitude = jo.optDouble(JSON_CTES_LONGITUDE, mLongitude);
    }

    /**
     * Writes only the eight fields the server knows, under its key names; the SSID, Bluetooth key,
     * parent, creation flag, web settings and alarms stay local. The location label goes out as
     * address and the battery level as battery.
     */
    public void jsonIJCEncode(JSONObject jo) {
        try {
            jo.put(JSON_CTES_WEB_NAME, mName);
            jo.put(JSON_CTES_WEB_UPDATED_AT, mUpdatedAt);
            jo.put(JSON_CTES_WEB_SENT_AT, mSentAt);
            jo.put(JSON_CTES_WEB_LOCATION, mLocationLabel);
            jo.put(JSON_CTES_WEB_LATITUDE, mLatitude);
            jo.put(JSON_CTES_WEB_LONGITUDE, mLongitude);
            jo.put(JSON_CTES_WEB_RSSI, mRssi);
            jo.put(JSON_CTES_WEB_BATTERY, mBatterie);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Les horodatages absents du serveur valent "". */
    public void jsonIJCDecode(JSONObject jo) {
        // Name, location and levels keep their current value when the server omits them, as in
        // jsonDecode.
        mName = jo.optString(JSON_CTES_WEB_NAME, mName);
        // Unlike the surrounding fields, this has no fallback, so a server entry without
        // timestamps replaces the local ones instead of leaving them in place.
        mUpdatedAt = jo.optString(JSON_CTES_WEB_UPDATED_AT);
        mSentAt = jo.optString(JSON_CTES_WEB_SENT_AT);
        mLocationLabel = jo.optString(JSON_CTES_WEB_LOCATION, mLocationLabel);
        mLatitude = jo.optDouble(JSON_CTES_WEB_LATITUDE, mLatitude);
        mLongitude = jo.optDouble(JSON_CTES_WEB_LONGITUDE, mLongitude);
        mRssi = jo.optInt(JSON_CTES_WEB_RSSI, mRssi);
        mBatterie = jo.optInt(JSON_CTES_WEB_BATTERY, mBatterie);
    }
}
