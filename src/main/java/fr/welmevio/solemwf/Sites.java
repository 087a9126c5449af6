/*
 * Holds the user's web sites as a list of GID, name and URL, converted to and from a JSON array of
 * objects with "gid", "name" and "url". DataManager loads and saves it through sites.json and adds
 * sites taken from saved products.
 */
package fr.welmevio.solemwf;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Les sites web de l'utilisateur: le groupe (GID) de serveur web de ses modules, avec le nom du
 * site et son URL.
 */
public class Sites {

    private static final String JSON_CTES_GID = "gid";
    private static final String JSON_CTES_NAME = "name";
    private static final String JSON_CTES_URL = "url";

    /**
     * Public and mutable: DataManager.updateSitesFromProducts appends to it directly.
     */
    public List<Site> mList = new ArrayList<>();

    public static class Site {
        private final String mGID;
        private final String mName;
        private final String mURL;

        public Site(String gid, String name, String url) {
            mGID = gid;
            mName = name;
            mURL = url;
        }

        public String getGID() { return mGID; }

        public String getName() { return mName; }

        public String getURL() { return mURL; }
    }

    /**
     * Linear scan with an exact, case-sensitive GID match.
     */
    public boolean contains(String gid) {
        for (Site site : mList)
            if (site.getGID().equals(gid)) return true;
        return false;
    }

    public JSONArray jsonEncode() throws JSONException {
        JSONArray ja = new JSONArray();
        for (Site site : mList)
            ja.put(new JSONObject().put(JSON_CTES_GID, site.mGID).put(JSON_CTES_NAME, site.mName).put(JSON_CTES_URL, site.mURL));
        return ja;
    }

    public void jsonDecode(JSONArray ja) {
        // Clears the list first, so decoding replaces it. Non-object entries are skipped, and
        // missing fields become "" through optString.
        mList.clear();
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.optJSONObject(i);
            if (jo != null)
                mList.add(new Site(jo.optString(JSON_CTES_GID), jo.optString(JSON_CTES_NAME), jo.optString(JSON_CTES_URL)));
        }
    }
}
