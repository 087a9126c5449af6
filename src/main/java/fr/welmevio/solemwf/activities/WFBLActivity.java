/*
 * Base Android screen for a module: it tracks whether it is in the foreground, fades a status text
 * in and out, runs the name, mode, recovery, internet and blacklist dialogs, and exchanges product
 * data with a remote service through Volley requests queued on mApp. The two products returned by
 * getOrgProduct and getCpyProduct are compared to decide what changed, then stamped and saved
 * through DataManager. Many steps end in empty protected hooks such as ecritLeNom, modeRequest,
 * initialChoice and updateUI, which a subclass fills in, while this class fixes the order of
 * dialog answer, hook, then save or report. Delayed work runs on Handlers, and onPause clears the
 * status and communication handlers so none of it fires after the screen leaves the foreground.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.solemwf.dialogs.NameDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WFBLActivity extends BaseActivity {

    // Variables de classe
    static final int PHASE_NONE = 0;
    /**
     * Phase codes run from PHASE_NONE at 0 to PHASE_READ_KEY at 14 with no gaps or repeats, so
     * every value is distinct and can serve as a switch label.
     */
    static final int PHASE_READ = 1;
    static final int PHASE_ID = 2;
    static final int PHASE_STATUS = 3;
    static final int PHASE_CONFIG = 4;
    static final int PHASE_RESET_STATION = 5;
    static final int PHASE_NAME_BL = 6;
    static final int PHASE_KEY = 7;
    static final int PHASE_NAME = 8;
    static final int PHASE_NAME_STATION = 9;
    static final int PHASE_NAME_LIGNE = 10;
    static final int PHASE_ERASE = 11;
    static final int PHASE_MODE = 12;
    static final int PHASE_INFO = 13;
    static final int PHASE_READ_KEY = 14;

    // Variables d'instance
    protected boolean mInForeground = false;

    /**
     * Set by showRecupDialog and reset to null in onCreate and onPause, so onPause can hide a
     * recovery dialog that is still on screen.
     */
    protected AlertDialog mRecupDialog = null;

    /**
     * Created by initRunnableStatusDetect; onPause and onClickName both call removeCallbacks on
     * it, so that method has to run before either of them.
     */
    protected Handler mStatusDetectHandler;
    protected Runnable mStatusDetectRunnable;

    /**
     * Target of the fade in updateStatusStringRunnable; while it stays null the runnable does
     * nothing.
     */
    protected TextView mStateTextView = null;
    protected TextView mEnteteTextView;

    protected boolean mFirstConnect;

    protected String mOldName;
    protected String mNewName;

    protected Boolean mbluetoothKeyError = false;

    protected int mAlertDlgTitle;

    /**
     * showBlackListedPopup raises mInternetChange and mBlacklistOperation just before calling
     * ecritParametresInternet, so code that runs after that write can see the change came from the
     * blacklist.
     */
    protected boolean mInternetChange = false;
    protected boolean mBlacklistOperation = false;
    protected boolean hasBeenRead = false;

    protected int mKeyCode;

    /**
     * Runs updateStatusStringRunnable on the main looper; onPause removes any pending post.
     */
    protected Handler updateStatusStringHandler;
    protected Runnable updateStatusStringRunnable;

    /**
     * Carries the delayed steps of emulateCommunication; onPause removes all its callbacks and
     * messages, so a pending emulated exchange is dropped together with its showBusy(false) and
     * updateUI steps.
     */
    protected Handler communicationHandler;

    /**
     * Both animations are loaded once here and reused by every run of the status runnable.
     */
    protected Animation animFadein;
    protected Animation animFadeout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mInForeground is true after onCreate and onResume and false from onPause on.
        mInForeground = true;
        mRecupDialog = null;

        animFadein  = AnimationUtils.loadAnimation(mApp, R.anim.fade_in);
        animFadeout = AnimationUtils.loadAnimation(mApp, R.anim.fade_out);

        updateStatusStringHandler = new Handler(mApp.getMainLooper());

        communicationHandler = new Handler(mApp.getMainLooper());

        updateStatusStringRunnable = new Runnable() {
            @Override
            public void run() {
                // The status string is computed before the fade starts, so the text shown after
                // the fade-out is the status at the moment the runnable ran, not when the fade
                // ends.
                final String statusString = Utilitaires.ChaineStatut(mApp.getOrgProduct());
                // Nouveau contenu du textview
                if (mStateTextView!=null) {
                    // The listener is set again on every run, replacing any earlier one, so only
                    // the latest string is applied when the fade-out ends.
                    animFadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) { }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mStateTextView.setText(statusString);
                            // The listener is cleared before fading in, so a later use of
                            // animFadeout without a listener cannot write this old string again.
                            animFadeout.setAnimationListener(null);
                            mStateTextView.startAnimation(animFadein);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) { }
                    });
                    mStateTextView.startAnimation(animFadeout);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limit event delivery to the time the
        // screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mInForeground = true;
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    // Gestion du nom du module
    protected void initGUID() {
        // findViewById only finds the view once the layout is set, so this must be called after
        // setContentView; the header shows the name from getCpyProduct's mGD.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(mApp.getCpyProduct().mGD.getName());
    }

    public void onClickTransmit(View v) {}

    // Runnable de détection du statut
    protected void initRunnableStatusDetect() {
        // new Handler() binds to the looper of the calling thread, so this should be called on the
        // UI thread like the other handlers here.
        mStatusDetectHandler = new Handler();

        mStatusDetectRunnable =new Runnable() {
            public void run() {
                fonctionRunnableStatusDetect();
            }
        };
    }

    @Override
    protected void onPause() {
        mInForeground = false;
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        updateStatusStringHandler.removeCallbacks(updateStatusStringRunnable);

        // A null token removes every pending callback and message on this handler, not just one
        // runnable.
        communicationHandler.removeCallbacksAndMessages(null);

        // The recovery dialog is hidden and the reference dropped on every pause; showRecupDialog
        // has to be called again to ask once more.
        if (mRecupDialog != null) {
            mRecupDialog.hide();
            mRecupDialog = null;
        }
        super.onPause();
    }

    public void clickInfo() {
        Intent infoIntent = new Intent(this, InfoActivity.class);
        // The result comes back through onActivityResult under request code 4041; the slide
        // animations apply to this transition only.
        startActivityForResult(infoIntent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickName(View v) {
        // Status detection is stopped while the name dialog is open; the dialog reports through
        // mNameDialogHandlerXMLorBL, and nothing in this class posts mStatusDetectRunnable again.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        NameDialog dlg = new NameDialog(this, mNameDialogHandlerXMLorBL);
        dlg.show();
    }

    protected void showInternetAlert() {
        // The progress display is hidden first so it does not stay over the alert.
        mApp.mInfoManager.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.accesinternet));
        // Ecriture du message affiché
        builder.setMessage(getString(R.string.accountNecessary));
        builder.setPositiveButton(R.string.ok, null);
        // Affichage du  dialogue
        Button pbutton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
    }


    public void InternetButtonVisibility(boolean isHTTP, Product product) { }

    /**
     * The handler is created at field init on the activity's thread. Only message NAME_OK triggers
     * the pre-write hook and then the write; other codes are ignored.
     */
    protected Handler mNameDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == NameDialog.NAME_OK) {
                trtAvantEcritureNomV4();
                ecritLeNom();
            }
        }
    };

    /**
     * Empty hook run just before ecritLeNom when the name dialog confirms; an override prepares
     * the write.
     */
    protected void trtAvantEcritureNomV4() {
    }

    /**
     * Body of mStatusDetectRunnable; it is empty here, so posting that runnable has no effect
     * unless this is overridden.
     */
    protected void fonctionRunnableStatusDetect() {
    }

    protected void requestRead() {
    }

    /**
     * Unlike mNameDialogHandler, this forwards every message whatever its what code, leaving any
     * check to trtApresEcritureNom.
     */
    protected Handler mNameDialogHandlerXMLorBL = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            trtApresEcritureNom(msg);
        }
    };

    protected void trtApresEcritureNom(Message msg) {
    }

    /**
     * Empty here; called by mNameDialogHandler after trtAvantEcritureNomV4, so an override can
     * rely on that hook having run.
     */
    protected void ecritLeNom() {
    }

    /**
     * Empty here; showBlackListedPopup calls it after clearing and saving the web settings.
     */
    protected void ecritParametresInternet() {
    }

    protected void checkSnBlacklist(final Runnable toDoAfter) {

        // An empty saved token selects the two-step path: request type 1 obtains a token, then
        // request type 29 uses it; a saved token goes straight to request type 29.
        if (this.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) {
            WebRequest request = WebConstants.createWebRequest(mThisActivity, 1,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Any err key, whatever its value, counts as failure; the blacklist is
                        // then not saved.
                        if (response.opt("err") != null) {
                            new Handler().post(toDoAfter);
                        } else {
                            String tokenRecup = "";
                            try {
                                // The header is token_type, a space, then access_token; for
                                // example Bearer and abc give Bearer abc. If either key is
                                // missing, the JSONException leaves the header empty. This token
                                // is used for the one request below and is not written to the
                                // preferences.
                                tokenRecup = response.getString("token_type") + " " + response.getString("access_token");
                            } catch (JSONException e) {
                            }

                            WebRequest request = WebConstants.createWebRequest(mThisActivity, 29, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    if (response.opt("err") != null) {
                                        new Handler().post(toDoAfter);
                                    } else {
                                        try {
                                            Log.e("BlackList", response.toString(4));
                                            DataManager.saveBlacklist(response);
                                        } catch (JSONException e) {
                                        }

                                        new Handler().post(toDoAfter);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    new Handler().post(toDoAfter);
                                }
                            });

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", tokenRecup);
                            request.addHeaders(headers);

                            mApp.addToRequestQueue(request);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        new Handler().post(toDoAfter);
                    }
                });

            HashMap<String, String> headers = new HashMap<>();
            try {
                // The Basic credential is the Base64 of the UTF-8 bytes of a string resource,
                // encoded with NO_WRAP so no line break ends up in the header value.
                headers.put("Authorization", "Basic " + Base64.encodeToString((getResources().getString(R.string.codeUtf8_prod)).getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
            }
            request.addHeaders(headers);

            JSONObject params = new JSONObject();
            try {
                // Form parameters of the client-credentials grant: grant_type client_credentials
                // and scope *.
                params.put("grant_type", "client_credentials");
                params.put("scope", "*");
            } catch (JSONException e) {
            }
            request.addParams(params);

            mApp.addToRequestQueue(request);
        } else {
            WebRequest request = WebConstants.createWebRequest(mThisActivity, 29, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    if (response.opt("err") != null) {
                        new Handler().post(toDoAfter);
                    } else {
                        try {
                            Log.e("BlackList", response.toString(4));
                            DataManager.saveBlacklist(response);
                        } catch (JSONException e) {
                        }

                        new Handler().post(toDoAfter);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    new Handler().post(toDoAfter);
                }
            });

            HashMap<String, String> headers = new HashMap<>();
            // The saved token is sent as stored, with no scheme prefix added here.
            headers.put("Authorization", this.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
            request.addHeaders(headers);

            mApp.addToRequestQueue(request);
        }
    }

    protected void showBlackListedPopup() {
        mApp.mInfoManager.hide();
        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        // The popup is not cancelable, so the user must press OK; OK only acts when getWebSrv()
        // returns 1, and any other value leaves the product unchanged.
        adb.setCancelable(false);
        adb.setMessage(R.string.deviceBlacklistedText);
        adb.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (mApp.getOrgProduct().mGD.getWebSrv() == 1) {
                    // Server flag, URL, site and GID are reset and saved before
                    // ecritParametresInternet runs, so that hook writes the cleared values.
                    mApp.getOrgProduct().mGD.setWebSrv(0x00);
                    mApp.getOrgProduct().mGD.setWebURL("");
                    mApp.getOrgProduct().mGD.setWebSite("");
                    mApp.getOrgProduct().mGD.setWebGID("00000000000000000000000000000000");
                    DataManager.saveProduct(mApp.getOrgProduct());

                    mInternetChange = true;
                    mBlacklistOperation = true;
                    ecritParametresInternet();
                }
            }
        });
        Button nbutton = adb.show().getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    protected void showRecupDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.reprendre);
        adb.setNegativeButton(R.string.non, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                initialChoice(false);
            }
        });
        adb.setPositiveButton(R.string.oui, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                initialChoice(true);
            }
        });
        // Not cancelable, so the user has to answer; the positive button calls initialChoice(true)
        // and the negative one initialChoice(false).
        adb.setCancelable(false);
        // Kept in mRecupDialog so onPause can hide it.
        mRecupDialog = adb.show();
        Button nbutton = mRecupDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton = mRecupDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    protected void initialChoice(boolean choice) {
    }

    @Override
    protected void onUpdateModuleProgramming(String message, boolean option) {
        super.onUpdateModuleProgramming(message, option);

        // Only a notification whose message equals the current product's getIdIJC is handled, and
        // none is handled while getOrgProduct is null; option is passed on as showPopup.
        if ( mApp.getOrgProduct() != null && mApp.getOrgProduct().mMD.getIdIJC().equals(message) ) {
            checkModuleUpdateReceived(option);
        }
    }

    /**
     * Shorthand that always allows the popup when a difference is found.
     */
    protected void checkModuleUpdateReceived() {
        checkModuleUpdateReceived(true);
    }

    protected void checkModuleUpdateReceived(boolean showPopup) {
        // updateUI runs even while the screen is not resumed; the comparison, the popup and the
        // flag reset only run when isResumed.
        updateUI();

        if (isResumed) {

            if ( mApp.getLastProduct() != null) {
                boolean isDifferent = false;

                // Name changed
                if ( !mApp.getCpyProduct().mGD.getName().equals( mApp.getOrgProduct().mGD.getName()) ) {
                    isDifferent = true;
                } else if ( mApp.getCpyProduct().mID != null) { // Programs changed
                    if (mApp.getOrgProduct().mMD.getType() == CtesWFBL.MTYPE_BLNR && mApp.getOrgProduct().mMiD.isMisting()) {
                        if(mApp.getCpyProduct().mMiD.isDifferent(mApp.getOrgProduct().mMiD)) {
                            isDifferent = true;
                        }
                    } else if (mApp.getCpyProduct().mID.isProgramDifferent(mApp.getOrgProduct().mID)) {
                        isDifferent = true;
                    }
                } else if (mApp.getCpyProduct().mRD != null && mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)) {
                    isDifferent = true;
                }

                // There are three outcomes: a difference with showPopup shows the popup, no
                // difference hides it, and a difference without showPopup leaves the popup as it
                // is.
                if (showPopup && isDifferent) {
                    mApp.showModuleUpdatePopup(mThisActivity);
                } else if (!isDifferent) {
                    mApp.hideModuleUpdatePopup();
                }
            }
            else {
                mApp.hideModuleUpdatePopup();
            }

            // pushHasBeenReceived is reset only on this resumed path.
            mApp.pushHasBeenReceived = false;
        }
    }

    protected void initUiAfterRead() {
        updateUI();
    }

    protected void updateUI() { }

    /**
     * Reports getOrgProduct's module data first, then its program data.
     */
    protected void updateAndReportDataSent() {
        updateAndReportModuleDataSent();
        updateAndReportProgramsDataSent();
    }

    protected void updateAndReportModuleDataSent() {
        // The first callback reports the module data; the second stamps mGD's sentAt with the
        // current time and saves getOrgProduct.
        updateIJCModule(mApp.getOrgProduct(), new Runnable() {
            @Override
            public void run() {
                IJCReportModuleDatasSent(mApp.getOrgProduct());
            }
        }, new Runnable() {
            @Override
            public void run() {
                String newTime = WFBLUtils.getTimeRepresentation();

                mApp.getOrgProduct().mGD.setSentAt(newTime);
                DataManager.saveProduct(mApp.getOrgProduct());
            }
        });
    }

    protected void updateAndReportProgramsDataSent() {
        updateIJCPrograms(mApp.getOrgProduct(), new Runnable() {
            @Override
            public void run() {
                IJCReportProgramsDatasSent(mApp.getOrgProduct());
            }
        }, new Runnable() {
            @Override
            public void run() {
                // One timestamp is shared, so every program or line stamped in this run carries
                // the same sentAt.
                String newTime = WFBLUtils.getTimeRepresentation();

                int index;
                if (mApp.getOrgProduct().mID != null) {
                    // Only the first numberOfSettedWateringPrograms entries of mPrograms are
                    // stamped; with 3 set programs that is indexes 0 to 2.
                    for (index = 0; index < mApp.getOrgProduct().mID.numberOfSettedWateringPrograms(); ++index) {
                        mApp.getOrgProduct().mID.mPrograms[index].setSentAt(newTime);
                    }

                    // The getCpyProduct side is stamped too when its serial number matches, so
                    // both products agree; only getOrgProduct is saved.
                    if (mApp.getCpyProduct() != null && mApp.getCpyProduct().mMD.getSN().equals(mApp.getOrgProduct().mMD.getSN())) {
                        for (index = 0; index < mApp.getCpyProduct().mID.numberOfSettedWateringPrograms(); ++index) {
                            mApp.getCpyProduct().mID.mPrograms[index].setSentAt(newTime);
                        }
                    }
                } else if (mApp.getOrgProduct().mRD != null) {
                    // Lines are stamped only when mID is null, and every entry of mLines gets the
                    // time.
                    for (index = 0; index < mApp.getOrgProduct().mRD.mLines.length; ++index) {
                        mApp.getOrgProduct().mRD.mLines[index].setSentAt(newTime);
                    }

                    if (mApp.getCpyProduct() != null && mApp.getCpyProduct().mMD.getSN().equals(mApp.getOrgProduct().mMD.getSN())) {
                        for (index = 0; index < mApp.getCpyProduct().mRD.mLines.length; ++index) {
                            mApp.getCpyProduct().mRD.mLines[index].setSentAt(newTime);
                        }
                    }
                }

                DataManager.saveProduct(mApp.getOrgProduct());
            }
        });
    }

    protected void addBackupToModule(final String name) {
        addBackupToModule(name, null, null);
    }

    protected void addBackupToModule(final String name, final Runnable successRunnable, final Runnable errorRunnable) {
        boolean moduleDataHasChanged = false;
        boolean programsDataHasChanged = false;
        // Because && binds tighter than ||, module data counts as changed when the names differ,
        // or when mID exists and the station names differ.
        if ( !mApp.getCpyProduct().mGD.getName().equals( mApp.getOrgProduct().mGD.getName()) || mApp.getOrgProduct().mID != null && mApp.getCpyProduct().mID.areStationsNameDifferent(mApp.getOrgProduct().mID) ) {
            moduleDataHasChanged = true;
        }

        if ( mApp.getOrgProduct().mID != null && mApp.getCpyProduct().mID.isProgrammingDifferent(mApp.getOrgProduct().mID)) {
            programsDataHasChanged = true;
        } else if (mApp.getOrgProduct().mRD != null && mApp.getCpyProduct().mRD.isProgramDifferent(mApp.getOrgProduct().mRD)) {
            programsDataHasChanged = true;
        }

        // The steps form a chain of module update, then program update if needed, then addBackup;
        // at each step the second callback calls errorRunnable and ends the chain. With only
        // programs changed, updateIJCPrograms runs and its first callback calls addBackup.
        if (moduleDataHasChanged) {
            // Copied into a final local so the anonymous Runnable can read it.
            final boolean finalProgramsDataHasChanged = programsDataHasChanged;
            updateIJCModule(mApp.getCpyProduct(), new Runnable() {
                @Override
                public void run() {
                    if (finalProgramsDataHasChanged) {
                        updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                            @Override
                            public void run() {
                                addBackup(name, successRunnable, errorRunnable);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                if (errorRunnable != null) {errorRunnable.run();}
                            }
                        });
                    } else {
                        addBackup(name, successRunnable, errorRunnable);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) {errorRunnable.run();}
                }
            });
        } else if (programsDataHasChanged) {
            updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                @Override
                    public void run() {
                    addBackup(name, successRunnable, errorRunnable);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (errorRunnable != null) {errorRunnable.run();}
                }
            });
        } else {
            addBackup(name, successRunnable, errorRunnable);
        }
    }

    /**
     * Sends request type 25 for getOrgProduct's module id with an optional name. When the product
     * is null, not IJC-compatible, or no token is saved, nothing is sent and neither callback
     * runs.
     */
    protected void addBackup(final String name, final Runnable successRunnable, final Runnable errorRunnable) {
        if (mApp.getOrgProduct() != null && mApp.getOrgProduct().isIJCCompatible()) {
            boolean tokenExists = !(mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty());

            if (tokenExists) {
                WebRequest request = WebConstants.createWebRequest(mThisActivity, 25, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A body with an err key counts as failure even though Volley delivered it
                        // as a successful response.
                        if (response.opt("err") != null) {
                            try {
                                Log.e("addBackupToModuleError", response.optJSONObject("err").toString(4));
                            } catch (JSONException e) {
                            }

                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        } else {
                            try {
                                Log.e("addBackupSuccess", response.toString(4));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("addBackupToModuleError", "error");

                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                });

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                request.addHeaders(headers);

                JSONObject body = new JSONObject();
                try {
                    // An empty name is left out, so only the module field is sent; a name that is
                    // not empty is sent as given.
                    if (!name.isEmpty()) {
                        body.put("name", name);
                    }
                    body.put("module", mApp.getOrgProduct().mMD.getIdIJC());
                } catch (JSONException e) {
                }
                request.addParams(body);

                mApp.addToRequestQueue(request);
            }
        }
    }

    protected void checkJustCreatedFlags() {
        // With a last product, getCpyProduct's module data is pushed and the just-created flag is
        // cleared and saved in the first callback; without one, updateAndReportModuleDataSent runs
        // instead.
        if (mApp.getOrgProduct().mGD.isJustCreated()) {
            if (mApp.getLastProduct() != null) {
                updateIJCModule(mApp.getCpyProduct(), new Runnable() {
                    @Override
                    public void run() {
                        mApp.getOrgProduct().mGD.setJustCreated(false);
                        DataManager.saveProduct(mApp.getOrgProduct());
                    }
                }, null);
            } else {
                updateAndReportModuleDataSent();
            }
        }

        // Program flags follow the same rule; mRD is checked only when mID is null or mID is not
        // just created.
        if (mApp.getOrgProduct().mID != null && mApp.getOrgProduct().mID.isJustCreated()) {
            if (mApp.getLastProduct() != null) {
                updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                    @Override
                    public void run() {
                        mApp.getOrgProduct().mID.setJustCreated(false);
                        DataManager.saveProduct(mApp.getOrgProduct());
                    }
                }, null);
            } else {
                updateAndReportProgramsDataSent();
            }
        } else if ( mApp.getOrgProduct().mRD != null && mApp.getOrgProduct().mRD.isJustCreated()) {
            if (mApp.getLastProduct() != null) {
                updateIJCPrograms(mApp.getCpyProduct(), new Runnable() {
                    @Override
                    public void run() {
                        mApp.getOrgProduct().mRD.setJustCreated(false);
                        DataManager.saveProduct(mApp.getOrgProduct());
                    }
                }, null);
            } else {
                updateAndReportProgramsDataSent();
            }
        }
    }

    /**
     * Asks before switching a BL-NR to misting mode (true) or back to irrigation: a demo module switches at once, a
     * module online through modeRequest(), whose answer ends in modeDone.
     */
    protected void onClickMode(final boolean misting) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(misting ? R.string.modebrumisation : R.string.modearrosage);
        adb.setMessage(misting ? R.string.modebrumisationmessage : R.string.modearrosagemessage);
        adb.setNegativeButton(R.string.annuler, null);
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With a product that is neither demo nor online, OK closes the dialog and nothing
                // changes.
                if (mApp.getOrgProduct().isDemo()) {
                    modeDone(misting);
                } else if (mApp.getOrgProduct().mCD.isOnline()) {
                    modeRequest();
                }
            }
        });
        AlertDialog aDlg = adb.show();
        aDlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        aDlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /** Sends the mode switch to the module. */
    protected void modeRequest() {
    }

    /** The module is in this mode now: the list opens the matching screen next time. */
    protected void modeDone(boolean misting) {
        // Both products get the new mode, but only getOrgProduct is saved; the screen then plays
        // the sound, returns RESULT_OK and closes.
        mApp.getOrgProduct().mMiD.setMisting(misting);
        mApp.getCpyProduct().mMiD.setMisting(misting);
        DataManager.saveProduct(mApp.getOrgProduct());
        mSoundPlayer.playSound(true);
        setResult(RESULT_OK);
        finish();
    }

    protected void showBusy(boolean busy) {
        if (busy) {
            mApp.mInfoManager.showProgress(mThisActivity);
        } else {
            mApp.mInfoManager.hide();
        }
    }

    /**
     * Simulates a module exchange: the busy indicator shows, then after delay milliseconds the
     * action runs if one is given, the indicator hides and updateUI refreshes the screen. With a
     * delay of 1500, the screen stays busy for 1.5 seconds.
     */
    protected void emulateCommunication(int delay, final Runnable action) {
        showBusy(true);
        communicationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null action is allowed; the busy indicator and the refresh still happen.
                if (action != null) {action.run();}
                showBusy(false);
                updateUI();
            }
        }, delay);
    }
}
