/*
 * Base activity for the app's screens, holding behaviour they all share. On creation it registers
 * itself with the App's info manager, builds an empty placeholder continue/cancel dialog and
 * caches the location manager. On pause it hides the info manager, stops the BLE manager and
 * dismisses that dialog. It provides input filters that cap text by UTF-8 bytes or by characters,
 * helpers that draw RSSI, battery and alert icons from a Product, BLE timeout dialogs, and update
 * prompts that lead to BleDfuActivity. Its IJC methods send product data through the App's request
 * queue, and two of them chain a comparison request before a request that marks data as sent.
 */
package fr.welmevio.solemwf.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.SoundPlayer;
import fr.welmevio.solemwf.VersionManager;
import fr.welmevio.solemwf.com.BLDFU;
import fr.welmevio.solemwf.com.MessageEvent;
import fr.welmevio.solemwf.com.WebConstants;
import fr.welmevio.solemwf.com.WebRequest;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLAG;
import fr.welmevio.wfblshared.blwfproducts.BLIP;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses override onUpdateModuleProgramming and bleTimeoutStop, both empty here, to react to
 * "updateModule" events and to the cancel or OK button of the BLE timeout dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; the anonymous listeners and the IJC methods use it as the Context
     * for shared preferences and web requests.
     */
    public BaseActivity mThisActivity;
    /**
     * Static, so each activity's onCreate reassigns it, always to the one application object that
     * getApplication returns in the process.
     */
    public static App mApp;
    /**
     * Only changes the wording of checkSsidSame's dialog. onCreate resets it to false, so a
     * subclass must set it after calling super.onCreate.
     */
    protected boolean mSwitch2RootActivityWhenAPChanges;
    /**
     * Tracks the BLE timeout dialog currently shown so onPause can dismiss it; onCreate fills it
     * with an empty dialog so that dismiss is never called on null.
     */
    protected AlertDialog mContinueCancelAlertDialog;
    /**
     * Static and fetched again in each onCreate, so all activities share the last instance
     * obtained.
     */
    public static LocationManager mLocationManager;
    /**
     * Byte limit checked by mNameInputFilter. It defaults to 0, so a subclass must set it before
     * the filter is used, or any text that stays non-empty is refused.
     */
    public int mMaxLenghtInputFilter;

    private boolean mNewInternetSetting = false;

    /**
     * Taken from the App in onCreate, so subclasses can play sounds without looking it up again.
     */
    protected SoundPlayer mSoundPlayer;

    /**
     * True between onResume and onPause or onPauseWithoutDisconnect; lets callbacks check whether
     * this screen is in front.
     */
    public boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // on conserve l'activite courrante dans la classe base pour etre aucpere par les autres
        mThisActivity= this;

        // The cast requires the manifest's application class to be App; every static and instance
        // use of mApp depends on it.
        mApp = (App) getApplication();
        mSoundPlayer = mApp.getSoundPlayer();
        
        // par defaut, on ne revient pas a l'activite racine si on detecte que l'access point courant est different
        // des reglages faits sur le device
        mSwitch2RootActivityWhenAPChanges= false;

        // Points the shared info manager at this activity. Because each new activity does the same
        // in onCreate, the most recently created screen is the one it draws on.
        mApp.mInfoManager.setActivity(this);

        // Placeholder only. The BLE timeout methods replace it with the dialog they show, and
        // onPause dismisses whichever one is current.
        mContinueCancelAlertDialog= new AlertDialog.Builder(this).create();

        mLocationManager = (LocationManager) mThisActivity.getSystemService(Context.LOCATION_SERVICE);

    }


    public void onBackPressed() {
        super.onBackPressed();
        // Compares exact class names, so only SplashActivity itself skips the reverse slide
        // animation; subclasses of it would still get the animation.
        if (!mThisActivity.getClass().getName().equals(SplashActivity.class.getName())) {
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
        }
    }

    /**
     * Called on the main thread. Only events whose type is "updateModule" are passed on, with the
     * event's message and option, to the overridable hook.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.type.equals("updateModule")) {
            onUpdateModuleProgramming(event.message, event.option);
        }
    }

    /**
     * Empty by default. Screens that show module programming override it to refresh themselves.
     */
    protected void onUpdateModuleProgramming(String message, boolean option) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared first, so code reacting to the steps below already sees the screen as not
        // resumed.
        isResumed= false;

        mApp.mInfoManager.hide();

        // This step ends the BLE session. It is the one onPauseWithoutDisconnect leaves out.
        mApp.stopBleManager();

        // Dismisses either the onCreate placeholder or a BLE timeout dialog still on screen, so no
        // dialog outlives the pause.
        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }

    // fait comme le onPause mais ne deconnecte pas de module
    protected void onPauseWithoutDisconnect() {
        // Calls AppCompatActivity.onPause directly, skipping BaseActivity.onPause. A subclass's
        // onPause can call this instead of super.onPause to keep the BLE link open while still
        // meeting the framework's requirement to call super.
        isResumed= false;
        mApp.mInfoManager.hide();

        mContinueCancelAlertDialog.dismiss();

        super.onPause();
    }


    protected boolean checkSsidSame() {

        // Stays true when no SSID is present (empty name) or when it matches the stored one; only
        // a non-empty, different SSID sets it to false.
        boolean apSame= true;
        boolean go2Root= mSwitch2RootActivityWhenAPChanges;

        String apName= mApp.getPresentSsid();

        // Example: present "HomeNet", stored "Garden" gives the dialog and false. Present "" gives
        // no dialog and true, whatever is stored.
        if ((apName.length() > 0) && (!apName.equals(mApp.getStoredSsid())))
        {
            apSame= false;

            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            String line= String.format(getString(R.string.etesconnecte), apName);

            String msg;
            // go2Root only adds the return-to-home text to the message. This method never
            // navigates, so the caller acts on the false result.
            if (go2Root) {
                msg= String.format("%s%s", line, getString(R.string.retouraccueil));
            }
            else {
                msg= line;
            }
            adb.setMessage(msg);
            adb.setTitle(getString(R.string.autrepointacces));
            adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // rien a faire
                }
            });
            // getButton only returns the button once the dialog has been shown, which is why the
            // colour is set after show.
            Button pbutton= adb.show().getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));

        }

        return apSame;
    }

    /**
     * Asks whether to drop unsaved edits. "Yes" finishes the activity without saving; "No" leaves
     * everything as it was.
     */
    protected void giveupChanges() {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(R.string.renoncermodifs);
        adb.setNegativeButton(R.string.non, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
            // rien a faire
        } });
        adb.setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {
            finish();
        } });

        AlertDialog alert= adb.show();

        Button nbutton= alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton= alert.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    /**
     * Returns the size in bytes of the UTF-8 encoding, which the filters below use as a length.
     * Example: "abc" gives 3 and "é" gives 2. In the fallback path the result is the size of the
     * one-element array, 1.
     */
    protected int utf8Length(String s) {

        byte[] bytes= { 0 };
        try {
            bytes= s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes[0] = 0;
        }

        return (bytes.length);
    }

    protected InputFilter mPwdInputFilter= new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // end > start means characters are being inserted. Pure deletions have an empty source
            // range and pass through untouched.
            if (end > start) {
                // quand l'utilisateur rentre un nouveau champs
                if ((utf8Length(source.toString()) + utf8Length(dest.toString())) > 63) {
                    // Per the InputFilter contract, "" drops the insertion and null accepts it
                    // unchanged. Example: 60 bytes present plus "é" gives 62, which is accepted;
                    // then pasting "ab" gives 64, which is refused.
                    return("");
                }
                else {
                    return null;
                }
            }

            return (null);
       }};

    protected InputFilter mSsidInputFilter= new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // On ne peut pas entrer de caractere spciaux dans le nom
            String ssidInvalidChars = new String("\\/:*?\"<>|&");

            // Problem :les caracteres non-latin ont une longeur en octets de 2 ou 3
            //Un simple length() n'est donc pas suffisant

            for (int i = start; i < end; i++) {
                // Checks only the characters actually being inserted (start to end). One forbidden
                // character rejects the whole insertion, not just that character.
                if (ssidInvalidChars.indexOf(source.charAt(i)) >= 0)
                    return "";
            }

            // Same byte rule as the password filter, with a 32-byte cap. Example: 30 bytes present
            // plus "é" gives 32, which is accepted; a further "a" gives 33, which is refused.
            if (end > start) {
                // quand l'utilisateur rentre un nouveau champs
                if ((utf8Length(source.toString()) + utf8Length(dest.toString())) > 32) {
                    return ("");
                } else {
                    return null;
                }
            }

            return (null);
        }
    };

    protected InputFilter mKeyInputFilter= new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Counts characters, not bytes. The filter rebuilds the text the field would hold
            // after the edit and compares its length with 7.
            String src= source.toString();
            String dst= dest.toString();

            // quand l'utilisateur rentre un nouveau champs
            String tst= dst.substring(0, dstart);
            // The text after the edit is the part before dstart, then the inserted range, then the
            // part after dend, which also accounts for any replaced selection.
            tst+= src.substring(start, end);
            tst+= dst.substring(dend, dst.length());

            if (tst.length() > 7) {
                // Keeps as much of the source as fits instead of refusing it all. Example: "12345"
                // with the cursor at the end plus a pasted "abcd" gives 9 characters, 2 too many,
                // so "ab" is inserted and the field holds "12345ab".
                return(src.substring(0, src.length() - (tst.length()-7)));
            }
            else {
                // Fits within 7 characters: null accepts the source as typed.
                return null;
            }
        }};

    public InputFilter mNameInputFilter= new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            String s;
            String src= source.toString();

            // Looks for '&', '<' or '>' anywhere in the source string, not only in the inserted
            // range. Any one of them refuses the whole insertion.
            if (src.contains("&") || (src.contains("<")) || (src.contains(">"))) {
                s= "";
            }
            else {
                String dst = dest.toString();
                // Unlike the password and SSID filters, this one measures the text the field would
                // actually contain after the edit, so a replaced selection is not counted twice.
                String tst = dst.substring(0, dstart);
                tst += src.substring(start, end);
                tst += dst.substring(dend, dst.length());

                int longueurtotale = utf8Length(tst);
                // Example with a limit of 10: "abcdefgh" (8 bytes) plus "é" gives 10, which is
                // accepted; another "é" would give 12, which is refused.
                if (longueurtotale > mMaxLenghtInputFilter) {
                    s = "";
                } else {
                    s = null;
                }
            }

            return (s);
        }
    };

    protected int dpScreenHeight() {
        DisplayMetrics dm= this.getResources().getDisplayMetrics();
        // Converts pixels to dp and truncates. Example: 1920 px at density 3.0 gives 640; 1080 px
        // at 2.625 gives 411.4, truncated to 411.
        return((int)((float)dm.heightPixels / dm.density));
    }

    protected int dpScreenWidth() {
        DisplayMetrics dm= this.getResources().getDisplayMetrics();
        return((int)((float)dm.widthPixels / dm.density));
    }

    protected int pxScreenHeight() {
        // Raw pixels from the current display metrics, with no density scaling.
        return(this.getResources().getDisplayMetrics().heightPixels);
    }

    protected int pxScreenWidth() {
        return(this.getResources().getDisplayMetrics().widthPixels);
    }

    /**
     * Greys a view out without hiding it: the background alpha goes to 0x60 (96 of 255) when
     * disabled and back to 0xff when enabled.
     */
    public void enableView(View v, boolean enable) {

        v.setEnabled(enable);

        Drawable d = v.getBackground();
        if (d != null) {
            d.setAlpha(enable ? 0xff : 0x60);
        }

        String n = v.getClass().getName();

        // Matches exact class names, so only these four button classes get their text faded; a
        // Button subclass with another name keeps full-strength text.
        if (n.equals("android.widget.Button") ||
                n.equals("android.widget.RadioButton") ||
                n.equals("android.support.v7.widget.AppCompatButton") ||
                n.equals("android.support.v7.widget.AppCompatRadioButton")

                ) {
            Button b= (Button)v;
            ColorStateList csl = b.getTextColors();
            // withAlpha applies the alpha to every state colour of the list, so pressed and normal
            // text fade together.
            b.setTextColor(csl.withAlpha(enable ? 0xff : 0x60));
        }
    }

    protected void showMsgBleTimeout1() {

        // Hides any progress or info currently shown, so the dialog is not drawn under it.
        if (mApp.mInfoManager != null) {
            mApp.mInfoManager.hide();
        }

        AlertDialog.Builder alert= new AlertDialog.Builder(this);

        alert.setTitle(R.string.connexionimpossible);
        // First timeout: the user is offered a retry. Continue calls bleTimeoutContinue and Cancel
        // calls bleTimeoutStop.
        alert.setMessage(String.format("%s %s", getString(R.string.horsdeportee), getString(R.string.appuyercontinuer)));
        alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        alert.setPositiveButton(R.string.continuer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutContinue();
            }
        });
        // Not cancelable, so back or an outside tap cannot close it; the user has to pick one of
        // the two buttons.
        alert.setCancelable(false);

        // Stored so that onPause dismisses it if the screen goes away while it is shown.
        mContinueCancelAlertDialog= alert.show();

        Button nbutton= mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        Button pbutton= mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    protected void showMsgBleTimeout2() {


        if (mApp.mInfoManager != null) {
            mApp.mInfoManager.hide();
        }

        AlertDialog.Builder alert= new AlertDialog.Builder(this);

        alert.setTitle(R.string.connexionimpossible);
        // Second timeout: no retry is offered, and the only button leads to bleTimeoutStop.
        alert.setMessage(R.string.horsdeportee);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bleTimeoutStop();
            }
        });
        alert.setCancelable(false);

        mContinueCancelAlertDialog= alert.show();

        Button pbutton= mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
    }

    public void bleTimeoutContinue() {
        // Shows the progress indicator again and starts the BLE manager's second timeout. It is
        // reached from the Continue button of the first timeout dialog.
        mApp.mInfoManager.showProgress(this);
        mApp.getBleManager().startSecondTimeout();
    }

    /**
     * Empty by default. Subclasses override it to leave the connection attempt, for example by
     * finishing the screen.
     */
    public void bleTimeoutStop() {

    }

    // returns true if a BLE Update is present
    public boolean isBleUpdateAvailable(final Product product, final Runnable onLater) {

        // True means this method has taken over the flow, either by launching the update or by
        // showing a dialog. The caller should then not carry on with its normal path.
        boolean showDialog= false;
        // Demo products never trigger an update check.
        if (product.isDemo()) {
            showDialog= false;
        }
        else {
            // A DFU file already stored for this product type and address makes the update start
            // at once, without asking.
            if (DataManager.isDfuFileExist(product.mMD.getType(), product.mMD.getAddress())) {
                showDialog= true;

                // Posted to the current thread's looper, so the activity is started only after
                // this method has returned and the caller has finished its current work.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        launchBleDfuActivity(product);
                    }});
            }
            else
            {
                // Checked first; only when it allows asking is the availability of a BLE update
                // checked.
                boolean mustcheckupdate= VersionManager.mustAskForUpdate(this, product, mApp.getPackageName());

                if (mustcheckupdate) {
                    boolean updateAvailable= VersionManager.isBleUpdateAvailable(this, product, mApp.getPackageName());
                    if (updateAvailable == true) {
                        showDialog= true;

                        AlertDialog.Builder adb= new AlertDialog.Builder(this);
                        adb.setTitle(product.mGD.getName());

                        // Optional update: the offered version is recorded and the product saved
                        // before the dialog is shown, and a "Later" button is added.
                        if (VersionManager.isUpdateObligatory(this, product) == false) {
                            // si ce n'est pas obligatoire, on memorise la derniere version proposee
                            product.mCD.setLastVersionAskedForUpdate(BLDFU.donneVersions(this, product.mMD.getType(), mApp.getPackageName()));
                            DataManager.saveProduct(product);

                            adb.setMessage(String.format("%s \n %s", getString(R.string.miseajourtitre), getString(R.string.miseajourtext)));
                            adb.setNegativeButton(R.string.plustard, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    if (onLater != null) {
                                        // "Later" runs onLater, posted after the dialog closes,
                                        // only for optional updates. A mandatory update has no way
                                        // to reach onLater.
                                        new Handler().post(onLater);
                                    }
                                }
                            });
                        }
                        else {
                            // Mandatory update: without a negative button and with the dialog not
                            // cancelable, the only way out is the update button.
                            adb.setMessage(String.format("%s. \n %s", getString(R.string.majrequisetitre), getString(R.string.majrequisetext)));
                        }
                        adb.setPositiveButton(R.string.miseajour, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        launchBleDfuActivity(product);
                                    }});
                            }
                        });
                        adb.setCancelable(false);

                        AlertDialog dlg= adb.show();

                        // Centres the message text, which is found through the platform's standard
                        // message id after show.
                        TextView textView = (TextView) dlg.findViewById(android.R.id.message);
                        textView.setGravity(Gravity.CENTER);

                        Button nbutton= dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // Guarded because only the optional case configured a negative button.
                        if (nbutton != null) {
                            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                        }
                        Button pbutton= dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
                    }
                }
            }

        }
        return(showDialog);
    }


    public void launchBleDfuActivity(Product product) {
        // The product is handed to the next screen through the App, not through the intent extras.
        mApp.setOrgProduct(product);
        Intent intent = new Intent(this, BleDfuActivity.class);
        // Started for a result with BleDfuActivity's request code, so the outcome comes back to
        // the calling subclass's onActivityResult.
        startActivityForResult(intent, BleDfuActivity.BLE_DFU_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    protected void launchBleDfuActivity(String name, String macAdr, int type, BluetoothDevice d) {

        Product product;
        // Maps the scanned module type to a product class. Any type not listed, including unknown
        // ones, becomes a BLAG.
        if (type == CtesWFBL.MTYPE_BLNR) {
            product= new BLNR();
        }
        else if (type == CtesWFBL.MTYPE_BLIP) {
            product= new BLIP();
        }
        else if (type == CtesWFBL.MTYPE_BLIS) {
            product= new BLIS();
        }
        else if (type == CtesWFBL.MTYPE_BLOL) {
            product= new BLOL();
        }
        else {
            product= new BLAG();
        }

        // Only name, address and Bluetooth device are filled in, which is all this path gives the
        // update screen.
        product.mGD.setName(name);
        product.mMD.setAddress(macAdr);
        product.mCD.setBluetoothDevice(d);

        launchBleDfuActivity(product);
    }


    protected void updateRssiImage(Product product, ImageView rssiImageView) {

        // Offline products always show level 0, whatever RSSI was last stored.
        int rssi= 0;

        if (product.mCD.isOnline()) {
            rssi= product.mGD.getRssi();
        }

        // The drawable is found by name, so level n needs a drawable named "rssi" plus n. Example:
        // RSSI 3 gives "rssi3".
        String drawableName= String.format("rssi%d", rssi);
        final int rId= this.getResources().getIdentifier(drawableName, "drawable", getPackageName());
        rssiImageView.setImageResource(rId);
        // mutate gives this view its own drawable state, so later changes to it do not affect
        // other views that use the same resource.
        rssiImageView.getDrawable().mutate();

        // Only Bluetooth products and the two WFIP types show signal strength. INVISIBLE keeps the
        // icon's layout space for the other types.
        if (Product.isBluetooth(product.mMD.getType()) || (product.mMD.getType()== CtesWFBL.MTYPE_WFIP_EU) || (product.mMD.getType()== CtesWFBL.MTYPE_WFIP_US)) {
            rssiImageView.setVisibility(View.VISIBLE);
        }
        else {
            rssiImageView.setVisibility(View.INVISIBLE);
        }
    }

    protected void updateBatteryImage(Product product, ImageView batteryImageView) {

        boolean animated= false;

        int rId;

        if (product.mCD.isOnline()) {

            // Level 0 with the battery alarm set shows the animated alert; any other level, or
            // level 0 without the alarm, uses a static image.
            if ((product.mGD.getBatterie() == 0) && (product.mGD.getAlarmePile() == true)) {
                // batterie vide avec alarme pile: on affiche l'animation d'alerte
                batteryImageView.setVisibility(View.GONE);
                rId = R.drawable.batteryalert_animation;
                animated = true;
            }
            else {
                // Static image chosen by name. Example: level 2 gives "battery2".
                String drawableName= String.format("battery%d", product.mGD.getBatterie());
                rId= this.getResources().getIdentifier(drawableName, "drawable", getPackageName());
            }
        }
        else {
            // Offline products always show the empty-battery image.
            String drawableName= String.format("battery%d", 0);
            rId= this.getResources().getIdentifier(drawableName, "drawable", getPackageName());
        }

        batteryImageView.setBackgroundResource(rId);

        if (animated) {
            // The cast is only valid because animated is set only when the animation resource was
            // applied.
            AnimationDrawable timeAlarm = (AnimationDrawable)batteryImageView.getBackground();
            timeAlarm.start();
        }

        // Only battery-powered types show the icon; the rest get INVISIBLE, which keeps the layout
        // stable.
        if (WFBLUtils.isBattery(product.mMD.getType())) {
            batteryImageView.setVisibility(View.VISIBLE);
        }
        else {
            batteryImageView.setVisibility(View.INVISIBLE);
        }

    }

    protected void updateValveSensorTimeAlert(Product product, ImageView alerteImageView) {

        if (product.mCD.isOnline()) {

            // Hidden first, so the visibility test below always passes and only the time alarm
            // decides this branch.
            alerteImageView.setVisibility(View.INVISIBLE);
            // Order of priority: time alarm, then the irrigation sensor alert, then the other
            // sensor alert. Only the first one that applies is animated.
            if ((alerteImageView.getVisibility() == View.INVISIBLE) && (product.mGD.getAlarmeHeure())) {

                alerteImageView.setBackgroundResource(R.drawable.timealert_animation);
                alerteImageView.setVisibility(View.VISIBLE);
                AnimationDrawable timeAlarm = (AnimationDrawable)alerteImageView.getBackground();
                timeAlarm.start();
            }
            else if ((product.mISD != null) && (product.mISD.getSensorAlert()==true)) {

                alerteImageView.setBackgroundResource(R.drawable.sensoralert_animation2);
                alerteImageView.setVisibility(View.VISIBLE);
                AnimationDrawable timeAlarm = (AnimationDrawable)alerteImageView.getBackground();
                timeAlarm.start();
            }
            else if ((product.mAGMiSD != null) && (product.mAGMiSD.getSensorAlert()==true)) {

                alerteImageView.setBackgroundResource(R.drawable.sensoralert_animation2);
                alerteImageView.setVisibility(View.VISIBLE);
                AnimationDrawable timeAlarm = (AnimationDrawable)alerteImageView.getBackground();
                timeAlarm.start();
            }
        }
        else {
            alerteImageView.setVisibility(View.INVISIBLE);
        }
    }

    protected void showMsgUpdate(final Product product) {

        AlertDialog.Builder adb= new AlertDialog.Builder(this);

        // Nothing happens when no update is available; the dialog appears only in that case.
        if (VersionManager.isUpdateAvailable(this, product, mApp.getPackageName()))
        {

            adb.setTitle(R.string.majdispo);

            // Saves only when the current software version string differs from the one already
            // stored, which avoids a needless write.
            if (!product.mCD.getLastVersionAskedForUpdate().equals(product.mMD.getVSoftString())) {
                product.mCD.setLastVersionAskedForUpdate(product.mMD.getVSoftString());
                DataManager.saveProduct(product);
            }

            // Single OK button and not cancelable, so the message has to be acknowledged.
            adb.setMessage(getString(R.string.utilisationadistance) + " " + getString(R.string.effetuermaj));
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
            adb.setCancelable(false);

            Button pbutton= adb.show().getButton(AlertDialog.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }

    }

    // Envoyer les caractéristiques du module
    public void updateIJCModule(Product product) {
        // Shorthand with no callbacks; results are dropped.
        updateIJCModule(product, null, null);
    }
    public void updateIJCModule(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        // A null product returns before anything changes, and no runnable runs.
        if (product==null) return;

        // Stamped locally before the compatibility and token checks, so the timestamp changes even
        // when no request goes out.
        product.mGD.setUpdatedAt(WFBLUtils.getTimeRepresentation());

        if (!product.isIJCCompatible()) return;

        // Without a token saved in the preferences file named by mApp.getKey(), the method returns
        // silently and neither runnable runs.
        if (mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) return;

        // Request code 22, the same code used by updateIJCRssiAndBattery and updateIJCLocation,
        // each with a different module object.
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 22,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply that carries an "err" key counts as a failure even though the
                        // HTTP call succeeded.
                        if (response.opt("err") !=null) {
                            // en effet, le serveur n'a pas reussi a traiter cet demande
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                        else {
                            try {
                                JSONObject data= new JSONObject(response.toString());
                                // Overwrites the local timestamp with the server's value. If the
                                // key is absent, the stored value becomes the empty string.
                                String updatedAt= data.optString("realyUpdatedAt", "");
                                product.mGD.setUpdatedAt(updatedAt);
                            } catch (JSONException e) {
                                // A parse failure is only logged; successRunnable still runs
                                // afterwards.
                                e.printStackTrace();
                            }

                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // cela veut dire que la requete n'a pas pu aboutir
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        // The raw stored token is sent as the Authorization header, with no prefix added.
        headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            // If building the module fails, the exception is swallowed and the request goes out
            // with an empty body.
            JSONObject module= DataManager.convertProductToIJCModule(product);
            body.put("module", module);
        } catch (JSONException e) {
        }
        request.addParams(body);

        // Queued on the App's queue; the listeners above run when the reply arrives, after this
        // method has returned.
        mApp.addToRequestQueue(request);
    }

    // Envoyer les caractéristiques des programmes
    public void updateIJCPrograms(Product product) {
        updateIJCPrograms(product, null, null);
    }
    public void updateIJCPrograms(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        if (product==null) return;

        final int typeProduit= product.mMD.getType();
        JSONArray programsJson= new JSONArray();

        // BLOL and WFOL products send relay lines; every other type sends irrigation programs.
        if ((typeProduit == CtesWFBL.MTYPE_BLOL) || (typeProduit == CtesWFBL.MTYPE_WFOL)) {
            // A product of that kind without relay data reports an error through errorRunnable and
            // sends nothing.
            if (product.mRD == null) {
                // en effet, il n'y a pas de relay programme chez cette product
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
                return;
            }
            // Walks the whole line array. Every line gets a new local timestamp, but only lines
            // with a non-empty id are encoded into the request.
            for (int indice=0; indice < product.mRD.mLines.length; indice++) {
                RelayLine line= product.mRD.mLines[indice];
                line.setUpdatedAt(WFBLUtils.getTimeRepresentation());
                if (! line.getId().isEmpty()) {
                    JSONObject programJson= new JSONObject();
                    line.jsonIJCEncode(programJson);
                    programsJson.put(programJson);
                }
            }
        }
        else {
            if (product.mID == null) {
                // en effet, il n'y a pas de irrigation programme chez cette product
                if (errorRunnable != null) {
                    errorRunnable.run();
                }
                return;
            }
            // Only the first numberOfSettedWateringPrograms entries are walked; later slots are
            // neither stamped nor sent.
            for (int indice=0; indice < product.mID.numberOfSettedWateringPrograms(); indice++) {
                IrrigationProgram program= product.mID.mPrograms[indice];
                program.setUpdatedAt(WFBLUtils.getTimeRepresentation());
                if (! program.getId().isEmpty()) {
                    JSONObject programJson= program.jsonIJCEncode();
                    programsJson.put(programJson);
                }
            }
        }

        // These checks come after the local stamping, so timestamps change even when nothing is
        // sent. These two exits stay silent, while an empty list calls errorRunnable.
        if (!product.isIJCCompatible()) return;
        if (mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) return;
        if (programsJson.length() <= 0)
        {
            // il n'y a aucun programme a mettre a jour
            if (errorRunnable != null) {
                errorRunnable.run();
            }
            return;
        }

        // Request code 27. The listeners use the final typeProduit captured here to walk the same
        // structure that was encoded.
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 27,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") !=null) {
                            // en effet, le serveur n'a pas reussi a traiter cet demande
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                        else {
                            try {
                                JSONObject resp= new JSONObject(response.toString());
                                // getJSONArray throws if "values" is missing; the catch below only
                                // logs it, and successRunnable still runs.
                                JSONArray values= resp.getJSONArray("values");

                                if ((typeProduit == CtesWFBL.MTYPE_BLOL) || (typeProduit == CtesWFBL.MTYPE_WFOL)) {
                                    for (int indice = 0; indice < product.mRD.mLines.length; indice++) {
                                        RelayLine programToUpdate= product.mRD.mLines[indice];
                                        if (!programToUpdate.getId().isEmpty()) {
                                            // Matches by id, not by position. Example: local ids
                                            // "a", "" and "c" with values holding only id "c": "c"
                                            // gets the server time, "a" keeps its local one, and
                                            // the empty id is skipped.
                                            for (int index=0; index < values.length(); index++) {
                                                JSONObject ijcProgram= values.optJSONObject(index);
                                                if (ijcProgram != null) {
                                                    String updatedAt= ijcProgram.optString("realyUpdatedAt");
                                                    String id= ijcProgram.optString("id");
                                                    if (id.equals(programToUpdate.getId())) {
                                                        programToUpdate.setUpdatedAt(updatedAt);
                                                        // Stops at the first entry with the same id, so if
                                                        // ids repeat the first one wins.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    for (int indice = 0; indice < product.mID.numberOfSettedWateringPrograms(); indice++) {
                                        IrrigationProgram programToUpdate= product.mID.mPrograms[indice];
                                        if (!programToUpdate.getId().isEmpty()) {
                                            for (int index=0; index < values.length(); index++) {
                                                JSONObject ijcProgram= values.optJSONObject(index);
                                                if (ijcProgram != null) {
                                                    String updatedAt= ijcProgram.optString("realyUpdatedAt");
                                                    String id= ijcProgram.optString("id");
                                                    if (id.equals(programToUpdate.getId())) {
                                                        programToUpdate.setUpdatedAt(updatedAt);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // cela veut dire que la requete n'a pas pu aboutir
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            // The body carries the encoded programs under "programs", in the order they were
            // collected above.
            body.put("programs", programsJson);
        } catch (JSONException e) {
        }
        request.addParams(body);

        mApp.addToRequestQueue(request);
    }

    // Envoyer le rssi et la batterie
    public void updateIJCRssiAndBattery(Product product) {
        // Shorthand with no callbacks.
        updateIJCRssiAndBattery(product, null, null);
    }
    public void updateIJCRssiAndBattery(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        if (product==null) return;
        // Unlike the module and program updates, nothing is stamped locally, so these early
        // returns leave the product unchanged.
        if (!product.isIJCCompatible()) return;
        if (mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) return;

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 22,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") !=null) {
                            // en effet, le serveur n'a pas reussi a traiter cet demande
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                        else {
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // cela veut dire que la requete n'a pas pu aboutir
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            JSONObject module= new JSONObject();
            // Sends only id, RSSI and battery under "module", using the same request code as the
            // full module update.
            module.put("id", product.mMD.getIdIJC());
            module.put("rssi", product.mGD.getRssi());
            module.put("battery", product.mGD.getBatterie());
            body.put("module", module);
        } catch (JSONException e) {
        }
        request.addParams(body);

        mApp.addToRequestQueue(request);
    }

    // Envoyer l'emplacement fourni par le téléphone
    public void updateIJCLocation(Product product) {
        // Shorthand with no callbacks.
        updateIJCLocation(product, null, null);
    }
    public void updateIJCLocation(Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        if (product==null) return;
        if (!product.isIJCCompatible()) return;
        if (mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) return;

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 22,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") !=null) {
                            // en effet, le serveur n'a pas reussi a traiter cet demande
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                        else {
                            if (successRunnable != null) {
                                successRunnable.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // cela veut dire que la requete n'a pas pu aboutir
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            JSONObject module= new JSONObject();
            module.put("id", product.mMD.getIdIJC());
            // Sends the product's stored location label and coordinates; this method reads them
            // and never changes them.
            module.put("address", product.mGD.getLocationLabel());
            module.put("latitude", product.mGD.getLatitude());
            module.put("longitude", product.mGD.getLongitude());
            body.put("module", module);
        } catch (JSONException e) {
        }
        request.addParams(body);

        mApp.addToRequestQueue(request);
    }


    // signale à IJC que les données ont été envoyées au module
    public void IJCReportModuleDatasSent(Product product) {
        // Shorthand with no callbacks.
        IJCReportModuleDatasSent(product, null, null);
    }
    public void IJCReportModuleDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        if (product==null) return;

        // The local sentAt is set and saved even when the product is not compatible or no token
        // exists, so the module counts as sent locally either way.
        String newTime= WFBLUtils.getTimeRepresentation();
        product.mGD.setSentAt(newTime);
        DataManager.saveProduct(product);
        // The App's copy product, when it has the same serial number, gets the same time. The copy
        // is not saved here.
        if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN()))) {
            (mApp.getCpyProduct()).mGD.setSentAt(newTime);
        }

        if (!product.isIJCCompatible()) return;
        if (mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) return;

        // On regarde si les données sont les mêmes qu'avant l'envoi
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 28,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") !=null) {
                            // en effet, le serveur n'a pas reussi a traiter cet demande
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                        else {
                            boolean isDifferent= false;

                            // on compare ce qui a ete recu avec le produit, on commence par le nom
                            String name= response.optString("name");
                            if (!name.equals(product.mGD.getName())) {
                                isDifferent = true;
                            }

                            // et on regarde les noms des stations
                            JSONArray stationsName = response.optJSONArray("stationsName");
                            if (stationsName != null) {
                                for (int i=0; i < stationsName.length(); i++) {
                                    // Station names beyond the local station array, or sent when
                                    // there is no mID, are ignored. Example: three names from the
                                    // server and two local stations compares only the first two.
                                    if ((product.mID != null) && (i < product.mID.mStations.length)) {
                                        name= stationsName.optString(i);
                                        if (!name.equals(product.mID.mStations[i].getName())) {
                                            isDifferent = true;
                                        }
                                    }
                                }
                            }

                            if (!isDifferent)
                            {
                                // *****************************************************************
                                // Si les données sont les mêmes on peut marquer le module envoyé
                                // *****************************************************************
                                WebRequest request = WebConstants.createWebRequest(mThisActivity, 30,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                if (response.opt("err") !=null) {
                                                    // en effet, le serveur n'a pas reussi a traiter cet demande
                                                    if (errorRunnable != null) {
                                                        errorRunnable.run();
                                                    }
                                                }
                                                else {
                                                    // on marque l'heure rendue par IJC
                                                    product.mGD.setSentAt(response.optString("sentAt"));
                                                    product.mGD.setJustCreated(false);
                                                    DataManager.saveProduct(product);
                                                    if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN()))) {
                                                        // on marque aussi l'heure dans la copie
                                                        (mApp.getCpyProduct()).mGD.setSentAt(response.optString("sentAt"));
                                                    }
                                                    if (successRunnable != null) {
                                                        successRunnable.run();
                                                    }
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // cela veut dire que la requete n'a pas pu aboutir
                                                if (errorRunnable != null) {
                                                    errorRunnable.run();
                                                }
                                            }
                                        }
                                );

                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                                request.addHeaders(headers);

                                JSONObject body = new JSONObject();
                                try {
                                    body.put("module", product.mMD.getIdIJC());
                                } catch (JSONException e) {
                                }
                                request.addParams(body);

                                mApp.addToRequestQueue(request);
                            }
                            else if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // cela veut dire que la requete n'a pas pu aboutir
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            // Both requests send only the module's IJC id under "module".
            body.put("module", product.mMD.getIdIJC());
        } catch (JSONException e) {
        }
        request.addParams(body);

        mApp.addToRequestQueue(request);
    }

    // signale à IJC que les programmes ont été envoyés au module
    public void IJCReportProgramsDatasSent(Product product) {
        // Shorthand with no callbacks.
        IJCReportProgramsDatasSent(product, null, null);
    }
    public void IJCReportProgramsDatasSent(final Product product, final Runnable successRunnable, final Runnable errorRunnable) {

        if (product==null) return;

        String newTime= WFBLUtils.getTimeRepresentation();
        // Irrigation programs take precedence: when mID exists, relay lines are not stamped, even
        // if mRD also exists.
        if (product.mID != null) {
            // Only the set programs are stamped with the shared time, which is also copied to the
            // App's copy product when it has the same serial number.
            for (int ind=0; ind < product.mID.numberOfSettedWateringPrograms(); ind++) {
                product.mID.mPrograms[ind].setSentAt(newTime);
            }
            if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN()))) {
                for (int ind=0; ind < (mApp.getCpyProduct()).mID.numberOfSettedWateringPrograms(); ind++) {
                    (mApp.getCpyProduct()).mID.mPrograms[ind].setSentAt(newTime);
                }
            }
        }
        else if (product.mRD != null) {
            // Relay products stamp every line, whatever its id.
            for (int ind=0; ind < product.mRD.mLines.length; ind++) {
                product.mRD.mLines[ind].setSentAt(newTime);
            }
            if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN()))) {
                for (int ind=0; ind < (mApp.getCpyProduct()).mRD.mLines.length; ind++) {
                    (mApp.getCpyProduct()).mRD.mLines[ind].setSentAt(newTime);
                }
            }
        }
        else {
            // a ce moment, on n'aurait jamais du entrer dans la procedure
            if (errorRunnable != null) {
                errorRunnable.run();
            }
        }

        // Saved before the compatibility and token checks, so the local send time is kept even
        // when the server is never contacted.
        DataManager.saveProduct(product);

        if (!product.isIJCCompatible()) return;
        if (mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", "").isEmpty()) return;

        // On regarde si les données sont les mêmes qu'avant l'envoi
        WebRequest request = WebConstants.createWebRequest(mThisActivity, 14,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.opt("err") !=null) {
                            // en effet, le serveur n'a pas reussi a traiter cet demande
                            if (errorRunnable != null) {
                                errorRunnable.run();
                            }
                        }
                        else {
                            // on compare les caractéristiques des programmes recues avec celles du module
                            boolean isDifferent= false;

                            JSONArray ja = response.optJSONArray("values");
                            if (ja != null) {
                                int prog;
                                // How many server entries are compared: 3 for irrigation types, 4
                                // for BLOL and WFOL. Extra entries are ignored.
                                if ((product.mMD.getType() != CtesWFBL.MTYPE_BLOL) && (product.mMD.getType() != CtesWFBL.MTYPE_WFOL)) {
                                    prog = 3;
                                }
                                else {
                                    prog = 4;
                                }
                                for (int i=0; (i < ja.length()) && (i<prog); i++) {
                                    JSONObject jo= ja.optJSONObject(i);
                                    if (jo != null) {
                                        JSONObject params = jo.optJSONObject("programCharacteristics");
                                        if (params != null) {
                                            int programType= params.optInt("programType");
                                            // A program type of 0, or one that does not fit the
                                            // product's data kind, ends the callback at once; no
                                            // marking request is sent and neither runnable runs.
                                            if (programType==0) {
                                                // c'est que ce ne sont pas les memes caracteristiques, il faut refuser
                                                return;
                                            }
                                            else {
                                                // A product with irrigation data must not receive a
                                                // PRG_ECL program, and one with relay data must
                                                // receive only PRG_ECL; either mismatch stops as
                                                // above.
                                                if ((product.mID != null) && (programType == CtesWFBL.PRG_ECL)) {
                                                    // c'est que ce ne sont pas les memes caracteristiques, il faut refuser
                                                    return;
                                                }
                                                else if ((product.mRD != null) && (programType != CtesWFBL.PRG_ECL)) {
                                                    // c'est que ce ne sont pas les memes caracteristiques, il faut refuser
                                                    return;
                                                }
                                                else {
                                                    // Entries are compared by position: server entry i
                                                    // with local program or line i. Only types 1 and 2
                                                    // are compared; any other type is skipped without
                                                    // changing isDifferent.
                                                    switch (programType) {
                                                        case 1: {
                                                            IrrigationProgram program= new IrrigationProgram();
                                                            program.jsonIJCDecode(jo);
                                                            if (product.mID.mPrograms[i].isDifferent(program)) {
                                                                isDifferent = true;
                                                            }
                                                            break;
                                                        }
                                                        case 2: {
                                                            RelayLine line= new RelayLine();
                                                            line.jsonIJCDecode(jo);
                                                            if (product.mRD.mLines[i].isDifferent(line)) {
                                                                isDifferent = true;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }

                            // When any compared program differs, nothing more is sent and no
                            // runnable runs.
                            if (!isDifferent)
                            {
                                // *****************************************************************
                                // Si les données sont les mêmes on peut marquer TOUS les programmes envoyés
                                // *****************************************************************
                                WebRequest request = WebConstants.createWebRequest(mThisActivity, 31,
                                        new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                if (response.opt("err") !=null) {
                                                    // en effet, le serveur n'a pas reussi a traiter cet demande
                                                    if (errorRunnable != null) {
                                                        errorRunnable.run();
                                                    }
                                                }
                                                else {
                                                    // on marque l'heure d'envoi
                                                    JSONArray ja = response.optJSONArray("values");
                                                    if (ja != null) {
                                                        for (int i = 0; i < ja.length(); i++) {
                                                            JSONObject jo= ja.optJSONObject(i);
                                                            if (jo != null) {
                                                                String newTime= jo.optString("sentAt");
                                                                if ((product.mID != null) && (i < product.mID.numberOfSettedWateringPrograms())) {
                                                                    product.mID.mPrograms[i].setSentAt(newTime);
                                                                    if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN()))) {
                                                                        // The copy product's own structure and size are
                                                                        // checked before writing, so it only gets times for
                                                                        // slots it actually has.
                                                                        if ((mApp.getCpyProduct()).mID != null) {
                                                                            if (i < (mApp.getCpyProduct()).mID.numberOfSettedWateringPrograms())
                                                                                mApp.getCpyProduct().mID.mPrograms[i].setSentAt(newTime);
                                                                        }
                                                                    }
                                                                    // The just-created flag is cleared and the product
                                                                    // saved for each entry handled, not once at the end.
                                                                    product.mID.setJustCreated(false);
                                                                    DataManager.saveProduct(product);
                                                                }
                                                                else if ((product.mRD != null) && (i < product.mRD.mLines.length)) {
                                                                    product.mRD.mLines[i].setSentAt(newTime);
                                                                    if ((mApp.getCpyProduct() != null) && (mApp.getCpyProduct().mMD.getSN().equals(product.mMD.getSN()))) {
                                                                        if ((mApp.getCpyProduct()).mRD != null) {
                                                                            if (i < (mApp.getCpyProduct()).mRD.mLines.length)
                                                                                mApp.getCpyProduct().mRD.mLines[i].setSentAt(newTime);
                                                                        }
                                                                    }
                                                                    product.mRD.setJustCreated(false);
                                                                    DataManager.saveProduct(product);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // successRunnable runs even when "values" is missing
                                                    // or empty, in which case no send time is stored.
                                                    if (successRunnable != null) {
                                                        successRunnable.run();
                                                    }
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // cela veut dire que la requete n'a pas pu aboutir
                                                if (errorRunnable != null) {
                                                    errorRunnable.run();
                                                }
                                            }
                                        }
                                );

                                HashMap<String, String> headers = new HashMap<>();
                                headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
                                request.addHeaders(headers);

                                JSONObject body = new JSONObject();

                                JSONArray programsIDs= new JSONArray();
                                if (product.mID != null) {
                                    // Collects ids from the whole program array, not only the set
                                    // count used for stamping; slots with an empty id are left
                                    // out.
                                    for (int index=0; index < product.mID.mPrograms.length; index++) {
                                        if (!product.mID.mPrograms[index].getId().isEmpty())
                                            programsIDs.put(product.mID.mPrograms[index].getId());
                                    }
                                }
                                else if (product.mRD != null) {
                                    for (int index=0; index < product.mRD.mLines.length; index++) {
                                        if (!product.mRD.mLines[index].getId().isEmpty())
                                            programsIDs.put(product.mRD.mLines[index].getId());
                                    }
                                }
                                try {
                                    body.put("programs", programsIDs);
                                } catch (JSONException e) {
                                }
                                request.addParams(body);

                                mApp.addToRequestQueue(request);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // cela veut dire que la requete n'a pas pu aboutir
                        if (errorRunnable != null) {
                            errorRunnable.run();
                        }
                    }
                }
        );

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", mThisActivity.getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE).getString("token", ""));
        request.addHeaders(headers);

        JSONObject body = new JSONObject();
        try {
            // This first request sends the module's IJC id under "id", unlike the other requests,
            // which use "module".
            body.put("id", product.mMD.getIdIJC());
        } catch (JSONException e) {
        }
        request.addParams(body);

        mApp.addToRequestQueue(request);
    }


}
