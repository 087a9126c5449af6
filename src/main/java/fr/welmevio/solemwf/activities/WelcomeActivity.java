/*
 * Shows a welcome screen that lists Bluetooth and Wi-Fi module types as tappable tiles, changing
 * tile labels and visibility by package name and dimming the Bluetooth tiles when the device lacks
 * BLE. A tap stores the tile's tag in mManufacturerType, switches on the matching allowed
 * preference, and opens the Wi-Fi or Bluetooth help screen with that type as an extra. For
 * Bluetooth, if BLE is not started, an activation screen is opened first, and an OK result from it
 * leads on to the help screen. onActivityResult handles each return: OK from a help screen
 * finishes this activity with OK, while any other result restores the Wi-Fi and BLE preferences
 * captured in onCreate.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.App;
import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.WFBLUtils;

public class WelcomeActivity extends BaseActivity {

	static final int WELCOME_ACTIVITY = 4843;
	
    private App mApp;
    private TextView mPermetTextView;
    private TextView mEnteteTextView;
 // L'alim Wifi et/ou BLE sera conservee si on quitte par le bas et annulee si on quitte en Back 
    private boolean mWifiWasAllowed;
    /**
     * Captured once in onCreate, before any tile click can set either preference to true, so a
     * cancelled help screen can put back the values the user had on arrival.
     */
    private boolean mBleWasAllowed;
    
    // Services disponibles
  	private boolean mBleFeature;
  	
 // Pour conserver le type de module qui a ete selectionne par l'utilisateur sur le service aide permissions
 	private int mManufacturerType;

	/**
	 * Builds every tile in one pass: dimming depends on mBleFeature, labels and hidden rows depend
	 * on the package name, and each tile's type constant is stored as a view tag for the click
	 * handlers.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        
        mApp = (App) getApplication();
            
        // Initialisation de la toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Routes the toolbar's up arrow through onBackPressed, so it plays the same reverse
        // transition; no result is set, so the caller receives RESULT_CANCELED.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    	
		// Les textes d'aide
		mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.bienvenue);
    	
		mPermetTextView = (TextView) findViewById(R.id.permetTextView);
		mPermetTextView.setText(String.format(getString(R.string.permetdepiloter), getString(R.string.app_name)));
		
        // Test du support BLE...A faire au plus tot
  		mBleFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    	// Without BLE the warning text stays visible and all five Bluetooth tiles are dimmed, not
    	// removed. Their backgrounds get alpha 96 out of 255, about 38% opacity, and their labels
    	// turn light grey. A tap on them still reaches onClickBt, which then does nothing.
    	if (mBleFeature) {
    		((TextView)findViewById(R.id.warningTextView)).setVisibility(View.INVISIBLE);
    	} else {
    		Drawable d; 
      		// Module LOL
            ImageView blnrImage = (ImageView) findViewById(R.id.blnrImageView);
            d = blnrImage.getBackground();
            if (d != null) d.setAlpha(96);
    		((TextView) findViewById(R.id.blnrTextView)).setTextColor(Color.LTGRAY);
    		
    		// Module LIS
    		ImageView blisImage = (ImageView) findViewById(R.id.blisImageView);
    		d = blisImage.getBackground();
    		if (d != null) d.setAlpha(96);
    		((TextView) findViewById(R.id.blisTextView)).setTextColor(Color.LTGRAY);
    		
    		// Module LIP 
    		ImageView blipImage = (ImageView) findViewById(R.id.blipImageView);
    		d = blipImage.getBackground();
    		if (d != null) d.setAlpha(96);
    		((TextView) findViewById(R.id.blipTextView)).setTextColor(Color.LTGRAY);
    		
    		// Module OL
    		ImageView blolImage = (ImageView) findViewById(R.id.blolImageView);
    		d = blolImage.getBackground();
    		if (d != null) d.setAlpha(96);
    		((TextView) findViewById(R.id.blolTextView)).setTextColor(Color.LTGRAY);
    		
    		// Module AG
    		ImageView blagImage = (ImageView) findViewById(R.id.blagImageView);
    		d = blagImage.getBackground();
    		if (d != null) d.setAlpha(96);
    		((TextView) findViewById(R.id.blagTextView)).setTextColor(Color.LTGRAY);
    	}
      	
		// Image and label of each tile get the same manufacturer-type constant as tag. Whichever
		// of the two is clicked, the handler reads the type from the clicked view.
		ImageView blnrImageView = (ImageView) findViewById(R.id.blnrImageView);
    	// Tag sur l'image
		blnrImageView.setTag(CtesWFBL.MTYPE_BLNR);		
		TextView blnrTextView = (TextView) findViewById(R.id.blnrTextView);
		// The default label comes from WFBLUtils.DonneLibelleManufacturerType; some package-name
		// substrings replace it with a fixed text. Only the first matching test in the chain
		// applies.
		if (mApp.getPackageName().contains("jardibric.jardibric")) blnrTextView.setText("BL-PNR");
		else if (mApp.getPackageName().contains("krain.krain")) blnrTextView.setText("TC-KR");
		else if (mApp.getPackageName().contains("welmevio.beewi")) blnrTextView.setText("B.Water");		
		else blnrTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_BLNR));		
		blnrTextView.setTag(CtesWFBL.MTYPE_BLNR);
		
    	ImageView blisImageView = (ImageView) findViewById(R.id.blisImageView);
    	// Tag sur l'image
    	blisImageView.setTag(CtesWFBL.MTYPE_BLIS);		
		TextView blisTextView = (TextView) findViewById(R.id.blisTextView);
		if (mApp.getPackageName().contains("jardibric.jardibric")) blisTextView.setText("BL-IS6");
		else if (mApp.getPackageName().contains("krain.krain")) blisTextView.setText("BL-24");
		else blisTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_BLIS));		
		blisTextView.setTag(CtesWFBL.MTYPE_BLIS);
		
   		ImageView blipImageView = (ImageView) findViewById(R.id.blipImageView);
    	// Tag sur l'image
		blipImageView.setTag(CtesWFBL.MTYPE_BLIP);		
		TextView blipTextView = (TextView) findViewById(R.id.blipTextView);
		if (mApp.getPackageName().contains("jardibric.jardibric")) blipTextView.setText("BL-IP6");
		else if (mApp.getPackageName().contains("krain.krain")) blipTextView.setText("BL-KR");
		else if (mApp.getPackageName().contains("rain.rain")) blipTextView.setText("B-RAIN");
		else blipTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_BLIP));		
		blipTextView.setTag(CtesWFBL.MTYPE_BLIP);
		
    	ImageView blolImageView = (ImageView) findViewById(R.id.blolImageView);
    	// Tag sur l'image
		blolImageView.setTag(CtesWFBL.MTYPE_BLOL);		
		TextView blolTextView = (TextView) findViewById(R.id.blolTextView);
		blolTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_BLOL));		
		blolTextView.setTag(CtesWFBL.MTYPE_BLOL);
		
    	ImageView blagImageView = (ImageView) findViewById(R.id.blagImageView);
    	// Tag sur l'image
		blagImageView.setTag(CtesWFBL.MTYPE_BLAG);		
		TextView blagTextView = (TextView) findViewById(R.id.blagTextView);
		blagTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_BLAG));		
		blagTextView.setTag(CtesWFBL.MTYPE_BLAG);
		
		ImageView wfipImageView = (ImageView) findViewById(R.id.wfipImageView);
    	// Tag sur l'image
    	wfipImageView.setTag(CtesWFBL.MTYPE_WFIP_EU);		
		TextView wfipTextView = (TextView) findViewById(R.id.wfipTextView);
		wfipTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_WFIP_EU));		
		wfipTextView.setTag(CtesWFBL.MTYPE_WFIP_EU);
		
    	ImageView wfisImageView = (ImageView) findViewById(R.id.wfisImageView);
    	// Tag sur l'image
		wfisImageView.setTag(CtesWFBL.MTYPE_WFIS);		
		TextView wfisTextView = (TextView) findViewById(R.id.wfisTextView);
		wfisTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_WFIS));		
		wfisTextView.setTag(CtesWFBL.MTYPE_WFIS);
		
		ImageView wfolImageView = (ImageView) findViewById(R.id.wfolImageView);
    	// Tag sur l'image
    	wfolImageView.setTag(CtesWFBL.MTYPE_WFOL);		
		TextView wfolTextView = (TextView) findViewById(R.id.wfolTextView);
		wfolTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_WFOL));		
		wfolTextView.setTag(CtesWFBL.MTYPE_WFOL);
		
		ImageView wfmbImageView = (ImageView) findViewById(R.id.wfmbImageView);
    	// Tag sur l'image
		wfmbImageView.setTag(CtesWFBL.MTYPE_WFMB_EU);		
		TextView wfmbTextView = (TextView) findViewById(R.id.wfmbTextView);
		wfmbTextView.setText(WFBLUtils.DonneLibelleManufacturerType(CtesWFBL.MTYPE_WFMB_EU));		
		wfmbTextView.setTag(CtesWFBL.MTYPE_WFMB_EU);
    	
		// Memorise l'etat de l'alim Wifi et de l'alim Ble
		mWifiWasAllowed = mApp.getWifiAllowedPreference();
		mBleWasAllowed = mApp.getBleAllowedPreference();
		
    	// Each test hides the image's parent container rather than the image alone. These are
    	// separate if statements, so more than one can apply to the same package name.
    	if (mApp.getPackageName().contains("jardibric.jardibric")) {
    		ImageView wfipImage = (ImageView) findViewById(R.id.wfipImageView);
    		((View) wfipImage.getParent()).setVisibility(View.GONE);   		
    		ImageView wfmbImage = (ImageView) findViewById(R.id.wfmbImageView);
    		((View) wfmbImage.getParent()).setVisibility(View.GONE);
    	}
    	
    	if (mApp.getPackageName().contains("rain.rain")) {   		
    		ImageView wfolImage = (ImageView) findViewById(R.id.wfolImageView);
    		((View) wfolImage.getParent()).setVisibility(View.GONE);  
    		ImageView blolImage = (ImageView) findViewById(R.id.blolImageView);
    		((View) blolImage.getParent()).setVisibility(View.GONE);
    	}
    	
    	if (mApp.getPackageName().contains("krain.krain")) {
    		findViewById(R.id.modulewfTextView).setVisibility(View.GONE);
    		findViewById(R.id.modulewfView).setVisibility(View.GONE);
    		
       		ImageView blolImage = (ImageView) findViewById(R.id.blolImageView);
       		((View) blolImage.getParent()).setVisibility(View.GONE);  		    		
    	}
    	
    	// The last tile type is shown only when one of these two substrings matches. For every
    	// other package name the else branch hides it.
    	if ((mApp.getPackageName().contains("welmevio.solemag")) ||
			(mApp.getPackageName().contains("welmevio.brl"))) {
		
    		findViewById(R.id.modulewfTextView).setVisibility(View.GONE);
    		findViewById(R.id.modulewfView).setVisibility(View.GONE);
    		
       		ImageView blnrImage = (ImageView) findViewById(R.id.blnrImageView);
       		((View) blnrImage.getParent()).setVisibility(View.GONE);  		    		
       		ImageView blisImage = (ImageView) findViewById(R.id.blisImageView);
       		((View) blisImage.getParent()).setVisibility(View.GONE);  
       		ImageView blolImage = (ImageView) findViewById(R.id.blolImageView);
       		((View) blolImage.getParent()).setVisibility(View.GONE);
    	}
    	else {
    		ImageView blagImage = (ImageView) findViewById(R.id.blagImageView);
    		((View) blagImage.getParent()).setVisibility(View.GONE);
    	}
    	
    	// Creation des animations d'entrees d'ecran sur les lignes constituant
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.item_enter_anim);
        // The two lists share one controller, so their rows play the same entry animation, one
        // after another, when first laid out.
        LayoutAnimationController layoutAnimationController = new LayoutAnimationController(animation);
        (((LinearLayout)findViewById(R.id.moduleblView))).setLayoutAnimation(layoutAnimationController);
        (((LinearLayout)findViewById(R.id.modulewfView))).setLayoutAnimation(layoutAnimationController);
        
        try {
            PackageInfo pInfo;
            pInfo = mThisActivity.getPackageManager().getPackageInfo(mThisActivity.getPackageName(), 0);
            
            boolean versionProduction = true;
            String buildVersion = "";
            // With the flag set to true the suffix stays empty, so the label is "V. " followed by
            // versionName alone.
            if (!versionProduction) buildVersion = " (" + pInfo.versionCode + "Q)";
            
            ((TextView)findViewById(R.id.versionTextView)).setText("V. " + pInfo.versionName + buildVersion);
            
        } catch (PackageManager.NameNotFoundException e) {
        	// If the package lookup fails, the version line is hidden rather than left empty.
        	findViewById(R.id.versionTextView).setVisibility(View.GONE);
        }
    }
    
	@Override
	protected void onResume() {		
		super.onResume();	
	}	// Fin de onResume
    
    @Override
	public void onBackPressed() {
        // The transition is overridden after super.onBackPressed(), which starts the finish, so it
        // replaces the default exit animation.
        super.onBackPressed();	
        
        // Animation depuis la gauche
       	overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }
    
    public void launchBlHelp() {   			
		Intent blHelpIntent = new Intent(this, HelpBlActivity.class);	
		// Pour transmettre le type de module qui a ete selectionne par l'utilisateur sur le service aide permissions
		blHelpIntent.putExtra("fr.welmevio.solemwf.type", mManufacturerType);
		// Request code 4846 is matched by the same case as the Wi-Fi help screen in
		// onActivityResult.
		startActivityForResult(blHelpIntent, 4846);
		
		// Animation depuis la droite
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    
    /**
     * Reads mManufacturerType, which onClickWiFi has just set.
     */
    public void launchWFHelp() {   	   			
		Intent wfHelpIntent = new Intent(this, HelpWFActivity.class);
		// Pour transmettre le type de module qui a ete selectionne par l'utilisateur sur le service aide permissions
		wfHelpIntent.putExtra("fr.welmevio.solemwf.type", mManufacturerType);
		startActivityForResult(wfHelpIntent, HelpWFActivity.HELP_WF_ACTIVITY);
		
		// Animation depuis la droite
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    
    /**
     * Unlike onClickBt there is no hardware check here. The preference is set to true before the
     * help screen opens and is restored only if that screen returns something other than
     * RESULT_OK.
     */
    public void onClickWiFi(View v) {
		// Positionne directement la pref, meme si la personne ne l'active pas finalement, on mettra a jour en cas de Back / Annul
		mApp.setWifiAllowedPreference(true);
		
		// The clicked view must carry one of the Integer tags set in onCreate; a view with no tag
		// would fail when its null tag is unboxed here.
		mManufacturerType = (Integer)v.getTag();

        // The launch is posted to this thread's looper, so it runs after the current click
        // dispatch has returned.
        new Handler().post(new Runnable() {
			  public void run() {						
		  		launchWFHelp();
			  }
           });	
    }
    
    /**
     * The type is stored before any branch, so launchBlHelp finds it even when it runs later,
     * after the activation round trip through request code 4141.
     */
    public void onClickBt(View v) {
    	if (mBleFeature) {
    		mManufacturerType = (Integer)v.getTag();
    		mApp.setBleAllowedPreference(true);
    		if (mApp.isBluetoothLEStarted()) {
    			new Handler().post(new Runnable() {
      			  public void run() {						
      		  		launchBlHelp();
      			  }
    	        });	
    		}
    		else {
    			// Bluetooth inactif : demande son activation
    			askBTActivation();
    		}
    	}
    }
    
    private void askBTActivation() {
		Intent askBleIntent = new Intent(this, AskBleActivity.class);
		// Its result arrives under case 4141 in onActivityResult.
		startActivityForResult(askBleIntent, 4141);
    }
    
	/**
	 * Cloture les appels d'activites d'aide Wifi et BL :
	 * sur RESULT_OK on quitte, sinon on retablit les valeurs d'entree
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both help screens share one case. RESULT_OK closes this screen with OK. Any other result
        // puts both preferences back to the values captured in onCreate; a result of 1, equal to
        // Activity.RESULT_FIRST_USER, also asks again for Bluetooth activation.
        switch (requestCode) {        
        	case HelpWFActivity.HELP_WF_ACTIVITY:
        	case 4846:
        		// The OK is passed on to this activity's own caller before it finishes.
        		if (resultCode == Activity.RESULT_OK) {
        			setResult(Activity.RESULT_OK);
        			finish();
        		}
        		else {
        			// SC Back
        			// Replace le Wifi et le Ble comme a l'entree
        			mApp.setWifiAllowedPreference(mWifiWasAllowed);
            		mApp.setBleAllowedPreference(mBleWasAllowed);
        			
        			// SC reclick sur logo pour activer le Bluetooth
            		// Seulement si on arrive d'un BT natif off
        			if (resultCode == 1) {        							
        				// Bum en reactivation du Bluetooth immediate	
        				if (!mApp.isBluetoothLEStarted()) {
        					// Only requested when BLE is still not started, and the request is
        					// posted so it starts after this callback returns.
        					new Handler().post(new Runnable() {
          			  		public void run() {		
          			  			// Demande l'activation du Bluetooth
          						askBTActivation();
        					}
        			        });     
        				}       			
        			}
				}
        		break;
        	// The activation screen's OK leads to the Bluetooth help screen for the type stored at
        	// the tap. The preferences are not restored in this case.
        	case 4141:
        		if (resultCode == Activity.RESULT_OK) {
        			 new Handler().post(new Runnable() {
      			  		public void run() {		
      			  			// Bluetooth active : ouvre l'aide BL
      						launchBlHelp();
        				}
        	        });          					
        			
        		}
        		// NOP si Back
        		break;
        	default:
        		break;
        }        
    } 
}
