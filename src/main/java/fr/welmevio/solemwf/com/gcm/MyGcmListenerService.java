/*
 * Receives push messages, turning an "action" field in the JSON payload into a refresh of one
 * module's programs or of its name and station names, and an "alert" field into a system
 * notification. The refresh path posts onto the main looper, finds the local product whose module
 * id matches, and queues an authenticated web request. The response is merged into the stored
 * product and into any pending edits saved as the "current" product. When the module is the
 * product the App holds in view, the App's original and edited copies are updated too. An
 * "updateModule" EventBus event then carries the module id and a flag saying whether the edited
 * copy was overwritten.
 */
package fr.welmevio.solemwf.com.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmListenerService;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.solemwf.com.MessageEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Static, but fetched again from the context before every notify, so no earlier value is ever
     * relied on.
     */
    private static NotificationManager mNotificationManager = null;

    /**
     * Both fields are filled in onCreate, which runs before any message callback, so the request
     * methods can cast and use them without checks.
     */
    private Context mContext = null;
    private App mApp = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as the context for preferences, system services and the
        // application object.
        mContext = this;
        mApp = (App)getApplication();
    }

    @Override
    public void onMessageReceived(String from, final Bundle data) {
        // A null bundle is ignored entirely: no refresh and no notification.
        if (data != null) {
            Log.e("data:", data.toString());
            // Starting from an empty object means a missing or malformed "payload" still leaves a
            // usable object. A missing key gives "" to the constructor, which throws, so optString
            // below returns "" and no action runs.
            JSONObject payload = new JSONObject();
            try {
                payload = new JSONObject(data.getString("payload", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String action = payload.optString("action");
            // The action and the alert are handled independently, so one push can both trigger a
            // refresh and show a notification.
            if (!action.isEmpty()) { // push asking to refresh module data

                // Final copies are needed because the anonymous Runnable captures them.
                final String finalAction = action;
                final JSONObject finalPayload = payload;

                // Posting to the main looper makes the product lookup, the request creation and
                // the queueing run on the main thread rather than on the thread delivering the
                // message.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the two known action names do anything; any other value is dropped
                        // silently.
                        if (finalAction.equals("updatedModulePrograms")) {
                            String moduleId = finalPayload.optString("module");
                            if (!moduleId.isEmpty()) {
                                Product productToUse = null;
                                ArrayList<Product> products = DataManager.getAllProductsInOrder();
                                // Linear scan over all local products; the first whose module id
                                // equals the pushed id wins. An unknown id means no request is
                                // sent.
                                for (Product localProduct : products) {
                                    if (localProduct.mMD.getIdIJC().equals(moduleId)) {
                                        productToUse = localProduct;
                                        break;
                                    }
                                }
                                if (productToUse != null) {
                                    getModulePrograms(productToUse);
                                }
                            }
                        }
                        else if (finalAction.equals("updatedModule")) {
                            // Same lookup as above, but this action refreshes the module's general
                            // data (name, location, station names) instead of its programs.
                            String moduleId = finalPayload.optString("module");
                            if (!moduleId.isEmpty()) {
                                Product productToUse = null;
                                ArrayList<Product> products = DataManager.getAllProductsInOrder();
                                for (Product localProduct : products) {
                                    if (localProduct.mMD.getIdIJC().equals(moduleId)) {
                                        productToUse = localProduct;
                                        break;
                                    }
                                }
                                if (productToUse != null) {
                                    getModule(productToUse);
                                }
                            }
                        }
                    }
                });
            }

            // getString returns null when the key is absent, which skips the notification.
            String alert = data.getString("alert");
            if (alert != null) {
                sendNotification(alert);
            }
        }
    }

    /**
     * Fetches the module's programs with request code 14, sending the module id as "id". The
     * response is then merged program by program into the current or stored product, and the App's
     * in-view copies are refreshed.
     */
    private void getModulePrograms(final Product productToUse) {
        WebRequest wr = WebConstants.createWebRequest((App)mContext.getApplicationContext(), 14, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any "err" key in the response, whatever its value, aborts the whole merge; only
                // responses without it are applied.
                if (response.opt("err") == null) {
                    boolean save = false;
                    boolean hasBeenSent = false;
                    boolean currentAlreadyExist = false;
                    boolean showPopup = false;
                    // Running maxima over all accepted entries. Starting at 0 means entries whose
                    // dates fail to parse (0) never raise them.
                    long lastServerUpdatedAt = 0, lastLocalUpdatedAt = 0;
                    long lastServerSentAt = 0, lastLocalSentAt = 0;

                    // retrieve current to merge
                    Product product = DataManager.loadCurrentProduct(productToUse.mMD.getSN());
                    if (product == null) {
                        product = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
                    } else {
                        currentAlreadyExist = true;
                    }

                    if (product != null) {
                        JSONArray ja = response.optJSONArray("values");
                        if (ja != null) {
                            // Local products hold 3 program slots, or 4 for BLOL and WFOL module
                            // types; extra server entries beyond that are ignored.
                            int maxProgramsForProduct = 3;

                            if (product.mMD.getType() == CtesWFBL.MTYPE_BLOL || product.mMD.getType() == CtesWFBL.MTYPE_WFOL) {
                                maxProgramsForProduct = 4;
                            }

                            // Server entry i is merged into local slot i, so the server's array
                            // order must match the local slot order.
                            for (int i = 0; i < ja.length() && i < maxProgramsForProduct; i++) {
                                JSONObject jo = ja.optJSONObject(i);
                                if (jo != null) {
                                    // Entries without a parsable "realyUpdatedAt" are skipped
                                    // completely and do not affect the timestamp maxima.
                                    long updatedAtMillis = WFBLUtils.getDateMillis(jo.optString("realyUpdatedAt"));
                                    if (updatedAtMillis != 0) {
                                        long sentAtMillis = WFBLUtils.getDateMillis(jo.optString("sentAt"));
                                        if (updatedAtMillis > lastServerUpdatedAt) {
                                            lastServerUpdatedAt = updatedAtMillis;
                                        }
                                        if (sentAtMillis > lastServerSentAt) {
                                            lastServerSentAt = sentAtMillis;
                                        }
                                        JSONObject params = jo.optJSONObject("programCharacteristics");
                                        if (params != null) {
                                            int programType = params.optInt("programType");
                                            // Type 0 is rejected. A product with irrigation data
                                            // (mID) accepts only non-relay programs, and one with
                                            // relay data (mRD) accepts only relay (PRG_ECL)
                                            // programs.
                                            if ((programType != 0) &&
                                                    ((product.mID == null) || (programType != CtesWFBL.PRG_ECL)) &&
                                                    ((product.mRD == null) || (programType == CtesWFBL.PRG_ECL))) {

                                                switch (programType) {
                                                    case CtesWFBL.PRG_IRRI: { // irrigation
                                                        IrrigationProgram ip = new IrrigationProgram();
                                                        ip.jsonIJCDecode(jo);
                                                        // The local slot's own timestamps feed the local
                                                        // maxima only for entries the server actually sent.
                                                        if (WFBLUtils.getDateMillis(product.mID.mPrograms[i].getUpdatedAt()) > lastLocalUpdatedAt) {
                                                            lastLocalUpdatedAt = WFBLUtils.getDateMillis(product.mID.mPrograms[i].getUpdatedAt());
                                                        }
                                                        if (WFBLUtils.getDateMillis(product.mID.mPrograms[i].getSentAt()) > lastLocalSentAt) {
                                                            lastLocalSentAt = WFBLUtils.getDateMillis(product.mID.mPrograms[i].getSentAt());
                                                        }
                                                        // A save is needed only when content differs and the
                                                        // server is newer. For example, local updatedAt 1000
                                                        // vs server 2000 with different fields sets save;
                                                        // with local at 3000 it does not.
                                                        if (product.mID.mPrograms[i].isDifferent(ip) &&
                                                                WFBLUtils.getDateMillis(product.mID.mPrograms[i].getUpdatedAt()) < updatedAtMillis) {
                                                            save = true;
                                                        }
                                                        // The server values are copied into the local slot
                                                        // even when not newer, so save only decides whether
                                                        // the current record is written, not whether the
                                                        // in-memory product changes.
                                                        ip.copyFieldsToProgram(product.mID.mPrograms[i]);
                                                        break;
                                                    }
                                                    case CtesWFBL.PRG_ECL: { // relay
                                                        RelayLine rl = new RelayLine();
                                                        rl.jsonIJCDecode(jo);
                                                        // The relay branch mirrors the irrigation one on the
                                                        // product's relay lines.
                                                        if (WFBLUtils.getDateMillis(product.mRD.mLines[i].getUpdatedAt()) > lastLocalUpdatedAt) {
                                                            lastLocalUpdatedAt = WFBLUtils.getDateMillis(product.mRD.mLines[i].getUpdatedAt());
                                                        }
                                                        if (WFBLUtils.getDateMillis(product.mRD.mLines[i].getSentAt()) > lastLocalSentAt) {
                                                            lastLocalSentAt = WFBLUtils.getDateMillis(product.mRD.mLines[i].getSentAt());
                                                        }
                                                        if (product.mRD.mLines[i].isDifferent(rl) &&
                                                                WFBLUtils.getDateMillis(product.mRD.mLines[i].getUpdatedAt()) < updatedAtMillis) {
                                                            save = true;
                                                        }
                                                        rl.copyFieldsTo(product.mRD.mLines[i]);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A program set counts as sent when its latest send time is after its
                        // latest update. For example, sentAt 5000 and updatedAt 4000 gives true,
                        // while sentAt 4000 and updatedAt 5000 gives false.
                        if (lastServerSentAt > lastServerUpdatedAt) {
                            hasBeenSent = true;
                        }
                        // With sentAt 5000 on the server and 3000 locally, the server's sent
                        // programs replace the stored product's. Equal or older local send times
                        // fall through to the ordinary save check.
                        if (hasBeenSent && lastServerSentAt > lastLocalSentAt) { // programs sent from the server are newer than the local ones
                            // copy the received programs into the stored product
                            Product oldProduct = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
                            if (product.mID != null) {
                                product.mID.copyFieldsTo(oldProduct.mID);
                            } else if (product.mRD != null) {
                                product.mRD.copyFieldsTo(oldProduct.mRD);
                            }
                            DataManager.saveProduct(oldProduct);
                            // The current record is rewritten only if one existed before, so a
                            // push never creates pending edits that were not there.
                            if (currentAlreadyExist) {
                                DataManager.saveCurrent(product);
                            }
                        } else if (save) {
                            DataManager.saveCurrent(product);
                        }
                        // Once the merged product reports its data as sent, the pending-edits
                        // record is removed; this runs after the saves above, so a just-written
                        // current record can be dropped at once.
                        if (product.dataHasBeenSent()) {
                            DataManager.dropCurrent(product.mMD.getSN());
                        }

                        // Everything below touches only the App's in-view product, matched by
                        // module id; other modules only get the event at the end.
                        if (mApp.getOrgProduct() != null && mApp.getOrgProduct().mMD.getIdIJC().equals(product.mMD.getIdIJC())) {
                            mApp.pushHasBeenReceived = true;
                            // update the programs of the product in view from the stored product

                            if (mApp.getOrgProduct() != null) {
                                // The in-view original is refreshed from the stored product just
                                // saved. For irrigation, station names are excluded, since they
                                // belong to the module refresh in getModule.
                                Product newProduct = DataManager.loadProduct(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getSN());
                                if ((mApp.getOrgProduct().mID != null) && (newProduct.mID != null)) {
                                    newProduct.mID.copyFieldsWithoutStationsNameTo(mApp.getOrgProduct().mID);
                                } else if ((mApp.getOrgProduct().mRD != null) && (newProduct.mRD != null)) {
                                    newProduct.mRD.copyFieldsTo(mApp.getOrgProduct().mRD);
                                }
                            }

                            // update the edited copy from the current product, showing a popup if its programs differ

                            if (mApp.getCpyProduct() != null) {
                                // The edited copy is updated only when it is for the same serial
                                // number as the pushed module.
                                if (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN())) {
                                    // LastProduct is set to the pending-edits record, which may be
                                    // null; the OL refresh rule below depends on that null.
                                    mApp.setLastProduct(DataManager.loadCurrentProduct(mApp.getOrgProduct().mMD.getSN()));
                                    if (mApp.getLastProduct() != null) {
                                        if (mApp.getCpyProduct().mID != null) {
                                            // The popup flag is raised only when pending edits
                                            // exist and their programming differs from the edited
                                            // copy, which is then overwritten with the pending
                                            // edits.
                                            if (mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getLastProduct().mID)) {
                                                showPopup = true;
                                                mApp.getLastProduct().mID.copyFieldsWithoutStationsNameTo(mApp.getCpyProduct().mID);
                                            }
                                        } else if (mApp.getCpyProduct().mRD != null) {
                                            if (mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getLastProduct().mRD)) {
                                                showPopup = true;
                                                mApp.getLastProduct().mRD.copyFieldsTo(mApp.getCpyProduct().mRD);
                                            }
                                        }
                                    } else {
                                        // Without pending edits, the edited copy is reset from the
                                        // refreshed original, and no popup is raised.
                                        if (mApp.getCpyProduct().mID != null) {
                                            mApp.getOrgProduct().mID.copyFieldsWithoutStationsNameTo(mApp.getCpyProduct().mID);
                                        } else if (mApp.getCpyProduct().mRD != null) {
                                            mApp.getOrgProduct().mRD.copyFieldsTo(mApp.getCpyProduct().mRD);
                                        }
                                    }
                                }
                            }

                            // For BLOL and WFOL modules, OLToRefresh is true only when there are
                            // no pending edits and the original reports its data as sent.
                            // Otherwise it is cleared.
                            if ((mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLOL) || (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_WFOL)) {
                                if ((mApp.getLastProduct() == null) && mApp.getOrgProduct().dataHasBeenSent()) {
                                    mApp.OLToRefresh = true;
                                } else {
                                    mApp.OLToRefresh = false;
                                }
                            }
                        }

                        // Posted for every matched product, whether or not it is in view;
                        // showPopup stays false unless the edited copy was overwritten.
                        EventBus.getDefault().post(new MessageEvent("updateModule", product.mMD.getIdIJC(), showPopup));
                    }
                }
            }
            }, new Response.ErrorListener() {
                // Failed requests are ignored here, so local data stays as it was.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

        HashMap<String, String> headersReq = new HashMap<>();
        // The Authorization header is the stored token from preferences named by the App's key, or
        // "" when no token has been saved.
        headersReq.put("Authorization", mContext.getSharedPreferences(((App) mContext.getApplicationContext()).getKey(), MODE_PRIVATE).getString("token", ""));
        wr.addHeaders(headersReq);

        JSONObject jsReq = new JSONObject();
        try {
            // The programs request identifies the module under "id", unlike the module request,
            // which uses "module".
            jsReq.put("id", productToUse.mMD.getIdIJC());
        } catch (JSONException e) {
        }
        wr.addParams(jsReq);
        ((App)mContext.getApplicationContext()).addToRequestQueue(wr);
    }

    /**
     * Fetches the module's general data with request code 28. It merges location, name and station
     * names into the stored and current products, then mirrors them into the App's in-view copies
     * and posts the same "updateModule" event.
     */
    private void getModule(final Product productToUse) {
        WebRequest wr = WebConstants.createWebRequest((App)mContext.getApplicationContext(), 28, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.opt("err") == null) {
                    boolean save = false;
                    boolean hasBeenSent = false;
                    boolean currentAlreadyExist = false;
                    boolean showPopup = false;

                    // The server's location replaces the local one only when the server has one
                    // set. The stored product is saved either way before the name merge starts.
                    Product serverProduct = DataManager.convertIJCModuleToProduct(response);
                    if (serverProduct.mGD.isLocationSet()) {
                        productToUse.mGD.setLocationLabel(serverProduct.mGD.getLocationLabel());
                        productToUse.mGD.setLatitude(serverProduct.mGD.getLatitude());
                        productToUse.mGD.setLongitude(serverProduct.mGD.getLongitude());
                    }
                    DataManager.saveProduct(productToUse);

                    // retrieve current to merge
                    Product product = DataManager.loadCurrentProduct(productToUse.mMD.getSN());
                    if (product == null) {
                        product = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
                    } else {
                        currentAlreadyExist = true;
                    }

                    if (product != null) {
                        // merge product and stations names
                        long lastLocalSentAt = WFBLUtils.getDateMillis(product.mGD.getSentAt());

                        // Module data counts as sent when the server's sentAt is after its
                        // realyUpdatedAt. Missing dates give 0 on both sides, so hasBeenSent stays
                        // false.
                        if (WFBLUtils.getDateMillis(response.optString("sentAt")) > WFBLUtils.getDateMillis(response.optString("realyUpdatedAt"))) {
                            hasBeenSent = true;
                        }

                        long updatedAtMillis = WFBLUtils.getDateMillis(response.optString("realyUpdatedAt"));
                        // A zero server update time skips both the name merge and the timestamp
                        // copy below.
                        if (updatedAtMillis != 0) {
                            // Names are taken from the server only when the local update time is
                            // older. For example, local 1000 vs server 2000 merges, while local
                            // 2500 keeps the local names.
                            if (WFBLUtils.getDateMillis(product.mGD.getUpdatedAt()) < updatedAtMillis) {
                                String name = response.optString("name");
                                if (!name.isEmpty() && !name.equals(product.mGD.getName())) {
                                    product.mGD.setName(name);
                                    save = true;
                                }
                                JSONArray ja = response.optJSONArray("stationsName");
                                if (ja != null) {
                                    for (int i = 0; i < ja.length(); i++) {
                                        // Only as many names as local stations are used: 6 server
                                        // names against 4 stations updates stations 0 to 3. Empty
                                        // names never overwrite.
                                        if (product.mID != null && i < product.mID.mStations.length) {
                                            name = ja.optString(i);
                                            if (!name.isEmpty() && !name.equals(product.mID
                                                    .mStations[i].getName())) {
                                                product.mID.mStations[i].setName(name);
                                                save = true;
                                            }
                                        }
                                    }
                                }
                            }

                            // Timestamps are adopted from the server whenever it gave an update
                            // time, even if the names were not newer.
                            product.mGD.setSentAt(response.optString("sentAt"));
                            product.mGD.setUpdatedAt(response.optString("realyUpdatedAt"));
                        }
                        // Server-sent names newer than the local send time are written into the
                        // stored product. Station names are copied only up to the shorter of the
                        // two station arrays.
                        if (hasBeenSent && (WFBLUtils.getDateMillis(response.optString("sentAt")) > lastLocalSentAt)) { // names sent from the server are newer than the local ones
                            // copy the received names into the stored product
                            Product oldProduct = DataManager.loadProduct(productToUse.mMD.getType(), productToUse.mMD.getSN());
                            oldProduct.mGD.setName(product.mGD.getName());
                            if (product.mID != null) {
                                for (int i = 0; (i < product.mID.mStations.length) && (i < oldProduct.mID.mStations.length); i++) {
                                    oldProduct.mID.mStations[i].setName(product.mID.mStations[i].getName());
                                }
                            }
                            oldProduct.mGD.setSentAt(product.mGD.getSentAt());
                            oldProduct.mGD.setUpdatedAt(product.mGD.getUpdatedAt());
                            DataManager.saveProduct(oldProduct);
                            if (currentAlreadyExist) {
                                DataManager.saveCurrent(product);
                            }
                        } else if (save) {
                            DataManager.saveCurrent(product);
                        }
                        // As with programs, pending edits are discarded once the merged product
                        // reports its data as sent.
                        if (product.dataHasBeenSent()) {
                            DataManager.dropCurrent(product.mMD.getSN());
                        }

                        if (mApp.getOrgProduct() != null && mApp.getOrgProduct().mMD.getIdIJC().equals(product.mMD.getIdIJC())) {
                            mApp.pushHasBeenReceived = true;
                            // update the names of the product in view from the stored product

                            Product newProduct = DataManager.loadProduct(mApp.getOrgProduct().mMD.getType(), mApp.getOrgProduct().mMD.getSN());

                            mApp.getOrgProduct().mGD.setName(newProduct.mGD.getName());
                            if ((mApp.getOrgProduct().mID != null) && (newProduct.mID != null)) {
                                newProduct.mID.copyStationsNameTo(mApp.getOrgProduct().mID);
                            }
                            mApp.getOrgProduct().mGD.setUpdatedAt(newProduct.mGD.getUpdatedAt());
                            mApp.getOrgProduct().mGD.setSentAt(newProduct.mGD.getSentAt());
                            if (mApp.getCpyProduct() != null) {
                                if (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN())) {
                                    // load the current product
                                    mApp.setLastProduct(DataManager.loadCurrentProduct(mApp.getOrgProduct().mMD.getSN()));
                                    if (mApp.getLastProduct() != null) {
                                        if (!mApp.getCpyProduct().mGD.getName().equals(mApp.getLastProduct().mGD.getName())) {
                                            showPopup = true;
                                            mApp.getCpyProduct().mGD.setName(mApp.getLastProduct().mGD.getName());
                                        }
                                        if (mApp.getCpyProduct().mID != null) {
                                            if (mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getLastProduct().mID)) {
                                                showPopup = true;
                                                mApp.getLastProduct().mID.copyStationsNameTo(mApp.getCpyProduct().mID);
                                            }
                                        }
                                        mApp.getCpyProduct().mGD.setUpdatedAt(mApp.getLastProduct().mGD.getUpdatedAt());
                                        mApp.getCpyProduct().mGD.setSentAt(mApp.getLastProduct().mGD.getSentAt());
                                    } else {
                                        // Without pending edits, the edited copy is reset from the
                                        // refreshed original, with no popup.
                                        mApp.getCpyProduct().mGD.setName(mApp.getOrgProduct().mGD.getName());
                                        if (mApp.getCpyProduct().mID != null) {
                                            mApp.getOrgProduct().mID.copyStationsNameTo(mApp.getCpyProduct().mID);
                                        }
                                        mApp.getCpyProduct().mGD.setUpdatedAt(mApp.getOrgProduct().mGD.getUpdatedAt());
                                        mApp.getCpyProduct().mGD.setSentAt(mApp.getOrgProduct().mGD.getSentAt());
                                    }
                                }
                            }

                            // Same OL refresh rule as in getModulePrograms, applied after the name
                            // merge.
                            if ((mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLOL) || (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_WFOL)) {
                                if ((mApp.getLastProduct() == null) && mApp.getOrgProduct().dataHasBeenSent()) {
                                    mApp.OLToRefresh = true;
                                } else {
                                    mApp.OLToRefresh = false;
                                }
                            }
                        }

                        EventBus.getDefault().post(new MessageEvent("updateModule", product.mMD.getIdIJC(), showPopup));
                    }
                }
            }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

        HashMap<String, String> headersReq = new HashMap<>();
        headersReq.put("Authorization", mContext.getSharedPreferences(((App) mContext.getApplicationContext()).getKey(), MODE_PRIVATE).getString("token", ""));
        wr.addHeaders(headersReq);

        JSONObject jsReq = new JSONObject();
        try {
            jsReq.put("module", productToUse.mMD.getIdIJC());
        } catch (JSONException e) {
        }
        wr.addParams(jsReq);
        ((App)mContext.getApplicationContext()).addToRequestQueue(wr);
    }

    /**
     * The alert is first read as a JSON object with "title" and "body". A plain string that fails
     * to parse becomes the body, with the app name as the title.
     */
    public void sendNotification(String message) {
        String titlePayload = "";
        String bodyPayload = "";
        JSONArray jaTitle = new JSONArray();
        JSONArray jaBody = new JSONArray();

        try {
            // The localisation keys, their argument arrays and the launch image are read but do
            // not affect the notification built below.
            JSONObject jsfbpn = new JSONObject(message.toString());
            titlePayload = jsfbpn.optString("title");
            bodyPayload = jsfbpn.optString("body");
            String titleLocKeyPayload = jsfbpn.optString("title-loc-key");
            jaTitle = jsfbpn.optJSONArray("title-loc-args");
            String bodyLocKeyPayload = jsfbpn.optString("loc-key");
            jaBody = jsfbpn.optJSONArray("loc-args");
            String launchImage = jsfbpn.optString("launch-image");
        } catch (JSONException e) {
            // An empty non-JSON alert leaves the body empty, so nothing is shown.
            if (!message.isEmpty()) {
                titlePayload = getResources().getString(R.string.app_name);
                bodyPayload = message;
            }
        }

        // A JSON alert without "body" also shows nothing. A missing title falls back to the app
        // name.
        if (!bodyPayload.isEmpty()) {
            if (titlePayload.isEmpty()) {
                titlePayload = getResources().getString(R.string.app_name);
            }
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
            builder.setContentTitle(titlePayload);
            builder.setContentText(bodyPayload);


            // Tapping opens MainActivity, clearing activities above it if it is already in the
            // task. Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse and
            // update one pending intent.
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                    resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);


            // The LED blinks in the app colour, 1000 ms on and 5000 ms off.
            builder.setLights(ContextCompat.getColor(this, R.color.welmevio_green), 1000, 5000);
            builder.setTicker(bodyPayload);

            builder.setAutoCancel(true);

            // The ID is the current time in whole seconds, wrapped to the int range;
            // 1,700,000,000,000 ms gives 1,700,000,000. Two alerts in the same second share an ID,
            // so the later replaces the earlier.
            int notificationID = (int) (((new Date()).getTime() / 1000) % Integer.MAX_VALUE);

            // DEFAULT_ALL adds the system default sound, vibration and lights on top of the
            // settings above.
            builder.setDefaults(Notification.DEFAULT_ALL);


            Notification notif = builder.build();


            mNotificationManager.notify(notificationID, notif);
        }
    }
}
