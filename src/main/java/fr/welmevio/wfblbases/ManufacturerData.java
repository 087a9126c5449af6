/*
 * Holds a module's factory identity: type, serial number, output count, MAC address, server and
 * web identifiers, software version and hardware index. The software version is kept both as its
 * string and as numeric major and minor parts, and setVSoft is the only place that assigns any of
 * them, so the three stay in step. The same fields are written and read under two key sets, one
 * for the locally stored product object (jsonEncode/jsonDecode) and one for the server's module
 * record (jsonIJCEncode/jsonIJCDecode). On decoding, an absent key keeps the current value.
 */
package fr.welmevio.wfblbases;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Données de fabrication d'un module: type, numéro de série, nombre de sorties, adresse MAC,
 * identifiants web et versions.
 */
public class ManufacturerData {

    private int mType;
    private String mSN;                 // TTNN + 6 chiffres hexa de la MAC + 4 du code client
    private int mNbOut;
    private String mAddress;            // Adresse MAC
    private String mIdIJC;              // Identifiant du module sur le serveur
    private String mIDWeb;              // Identifiant web / UUID
    private String mVSoft;              // Version logicielle "M.m" ou "M.m.p"
    private int mMajorVSoft;
    private int mMinorVSoft;
    private char mIHard;                // Indice matériel

    // Clés JSON (objet produit)
    private static final String JSON_CTES_TYPE = "MType";
    private static final String JSON_CTES_SN = "MSN";
    private static final String JSON_CTES_NBOUT = "MNbOut";
    private static final String JSON_CTES_ADDRESS = "MAddress";
    private static final String JSON_CTES_IDIJC = "MIdIJC";
    private static final String JSON_CTES_IDWEB = "MIDWeb";
    private static final String JSON_CTES_VSOFT = "MVSoft";
    private static final String JSON_CTES_IHARD = "MIHard";

    // Clés JSON (module du serveur)
    private static final String JSON_CTES_WEB_ID = "id";
    private static final String JSON_CTES_WEB_TYPE = "type";
    private static final String JSON_CTES_WEB_SN = "serialNumber";
    private static final String JSON_CTES_WEB_NBOUT = "numberOfOutputs";
    private static final String JSON_CTES_WEB_ADDRESS = "macAddress";
    private static final String JSON_CTES_WEB_IDWEB = "webId";
    private static final String JSON_CTES_WEB_VSOFT = "softwareVersion";
    private static final String JSON_CTES_WEB_IHARD = "hardwareIndex";

    public ManufacturerData() {
        mType = 0;
        mSN = "";
        mNbOut = 0;
        mAddress = "";
        mIdIJC = "";
        mIDWeb = "";
        // Going through setVSoft leaves major and minor at 0 from the start, because an empty
        // version parses to no number.
        setVSoft("");
        mIHard = '0';
    }

    public int getType() { return mType; }

    public void setType(int type) { mType = type; }

    public String getSN() { return mSN; }

    public void setSN(String sn) { mSN = sn; }

    public int getNbOut() { return mNbOut; }

    public void setNbOut(int nbOut) { mNbOut = nbOut; }

    public String getAddress() { return mAddress; }

    public void setAddress(String address) { mAddress = address; }

    public String getIdIJC() { return mIdIJC; }

    public void setIdIJC(String idIJC) { mIdIJC = idIJC; }

    public String getIDWeb() { return mIDWeb; }

    public void setIDWeb(String idWeb) { mIDWeb = idWeb; }

    public char getIHard() { return mIHard; }

    public void setIHard(char iHard) { mIHard = iHard; }

    public String getVSoftString() { return mVSoft; }

    public int getMajorVSoft() { return mMajorVSoft; }

    public int getMinorVSoft() { return mMinorVSoft; }

    /**
     * "M.m" ou "M.m.p": le majeur et le mineur sont retenus, le correctif est ignoré. Une partie
     * absente ou non numérique vaut 0.
     */
    public void setVSoft(String vSoft) {
        mVSoft = vSoft;
        // The dot is escaped because split takes a regular expression. Examples: "2.13.4" gives
        // major 2 and minor 13, with the third part dropped; "3" gives 3 and 0, since the missing
        // second part throws and donneNombre returns 0; "" gives 0 and 0.
        String[] parties = vSoft.split("\\.");
        mMajorVSoft = donneNombre(parties, 0);
        mMinorVSoft = donneNombre(parties, 1);
    }

    private static int donneNombre(String[] parties, int index) {
        try {
            return Integer.parseInt(parties[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Le code client: les 4 derniers caractères d'un numéro de série de 14; "" sinon. */
    public String getClientCode() {
        // Takes the characters at index 10 to 13, so a serial longer than 14 yields those four
        // rather than its last four.
        return mSN.length() >= 14 ? mSN.substring(10, 14) : "";
    }

    public boolean isDifferent(ManufacturerData toCmp) {
        // Leaves out the server identifier and the numeric version parts; the parts follow the
        // version string, which is compared.
        return mType != toCmp.mType || mNbOut != toCmp.mNbOut || mIHard != toCmp.mIHard
                || !mSN.equals(toCmp.mSN) || !mAddress.equals(toCmp.mAddress)
                || !mIDWeb.equals(toCmp.mIDWeb) || !mVSoft.equals(toCmp.mVSoft);
    }

    public void jsonEncode(JSONObject jo) {
        try {
            jo.put(JSON_CTES_TYPE, mType);
            jo.put(JSON_CTES_SN, mSN);
            jo.put(JSON_CTES_NBOUT, mNbOut);
            jo.put(JSON_CTES_ADDRESS, mAddress);
            jo.put(JSON_CTES_IDIJC, mIdIJC);
            jo.put(JSON_CTES_IDWEB, mIDWeb);
            jo.put(JSON_CTES_VSOFT, mVSoft);
            jo.put(JSON_CTES_IHARD, String.valueOf(mIHard));
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    /** Une clé absente laisse la valeur courante. */
    public void jsonDecode(JSONObject jo) {
        mType = jo.optInt(JSON_CTES_TYPE, mType);
        mSN = jo.optString(JSON_CTES_SN, mSN);
        mNbOut = jo.optInt(JSON_CTES_NBOUT, mNbOut);
        mAddress = jo.optString(JSON_CTES_ADDRESS, mAddress);
        mIdIJC = jo.optString(JSON_CTES_IDIJC, mIdIJC);
        mIDWeb = jo.optString(JSON_CTES_IDWEB, mIDWeb);
        setVSoft(jo.optString(JSON_CTES_VSOFT, mVSoft));
        // The hardware index is stored in JSON as a one-character string and read back as its
        // first character.
        mIHard = jo.optString(JSON_CTES_IHARD, String.valueOf(mIHard)).charAt(0);
    }

    public void jsonIJCEncode(JSONObject jo) {
        try {
            jo.put(JSON_CTES_WEB_ID, mIdIJC);
            jo.put(JSON_CTES_WEB_TYPE, mType);
            jo.put(JSON_CTES_WEB_SN, mSN);
            jo.put(JSON_CTES_WEB_NBOUT, mNbOut);
            jo.put(JSON_CTES_WEB_ADDRESS, mAddress);
            jo.put(JSON_CTES_WEB_IDWEB, mIDWeb);
            jo.put(JSON_CTES_WEB_VSOFT, mVSoft);
            jo.put(JSON_CTES_WEB_IHARD, String.valueOf(mIHard));
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }

    public void jsonIJCDecode(JSONObject jo) {
        // The server record carries the server identifier under its own id key; the other fields
        // match the local object one for one.
        mIdIJC = jo.optString(JSON_CTES_WEB_ID, mIdIJC);
        mType = jo.optInt(JSON_CTES_WEB_TYPE, mType);
        mSN = jo.optString(JSON_CTES_WEB_SN, mSN);
        mNbOut = jo.optInt(JSON_CTES_WEB_NBOUT, mNbOut);
        mAddress = jo.optString(JSON_CTES_WEB_ADDRESS, mAddress);
        mIDWeb = jo.optString(JSON_CTES_WEB_IDWEB, mIDWeb);
        setVSoft(jo.optString(JSON_CTES_WEB_VSOFT, mVSoft));
        mIHard = jo.optString(JSON_CTES_WEB_IHARD, String.valueOf(mIHard)).charAt(0);
    }
}
