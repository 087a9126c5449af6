/*
 * Runs the app's main screen: a toolbar with a header title, a ViewPager of page fragments
 * supplied by the nested PagerAdapter, a sliding tab strip and a floating action button. onCreate
 * runs one-time data conversions guarded by app preferences and wires the page listener, then
 * calls initFromUser, which reads the stored user JSON and rebuilds the adapter and tabs; an
 * EventBus UserEvent triggers the same rebuild. Page 0 receives this activity's own activity
 * results and module-programming refreshes, and the add actions branch on the package name to a
 * Bluetooth help screen, an incompatibility dialog or the welcome screen.
 */
package fr.welmevio.solemwf.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fr.welmevio.solemwf.DataManager;
import fr.welmevio.solemwf.Log;
import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.com.UserEvent;
import fr.welmevio.solemwf.com.gcm.RegistrationIntentService;
import fr.welmevio.solemwf.custom_views.SlidingTabLayout;
import fr.welmevio.solemwf.fragments.AccountFragment;
import fr.welmevio.solemwf.fragments.CustomersFragment;
import fr.welmevio.solemwf.fragments.LoginFragment;
import fr.welmevio.solemwf.fragments.ProductFragment;
import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Static, so it always refers to the pager of the most recently created MainActivity; onCreate
     * reassigns it.
     */
    public static ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private SlidingTabLayout mSlidingTabs;
    public FloatingActionButton fab;
    private TextView mEnteteTextView;
    /**
     * 9000 has no bits above the lower 16, so a result for it reaches the page 0 fragment through
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Parsed from the "user" entry of the shared preferences; it stays an empty object when the
     * entry is missing or is not valid JSON.
     */
    private JSONObject user = new JSONObject();
    private SharedPreferences sharedprefs;

    /**
     * Passed to each new PagerAdapter to choose its fragments, titles and icons; onClickFAB only
     * acts for "client", and the FAB slides sideways while swiping only for "professionnel".
     */
    private String userType = "client";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here and unregistered in onDestroy, so onUserEvent is only delivered while
        // the activity exists.
        EventBus.getDefault().register(this);

        ApplicationStringSingleton.setContextApp(this);
        ApplicationStringSingleton.setPackageNameApp(getPackageName());

        // initFromUser and onUserEvent read the "user" entry from this preferences file, named by
        // the app key.
        sharedprefs = getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);

        // The flag is set only after the conversion returns, so a conversion that throws leaves it
        // false and is retried on the next creation.
        if (!mApp.getV3ToV4ConversionPreference()) {
            new DataManager().convertAllFileV3toV4();
            mApp.setV3ToV4ConversionPreference(true);
        }

        // Runs after the V3 to V4 conversion, so it works on products already in the newer file
        // format.
        if (!mApp.getEUIrriConversionPreference()) {
            convertAllProductsToEUIrri();
            mApp.setEUIrriConversionPreference(true);
        }

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.Modules);

        mViewPager = (ViewPager)findViewById(R.id.main_ViewPager);
        mSlidingTabs = (SlidingTabLayout)findViewById(R.id.main_sliding_tabs);

        // Drives the FAB animation while swiping and the per-page work once a page settles; fab is
        // assigned further down, before any swipe can occur.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The width is read on every scroll callback and turns the pixel offset into a
                // fraction f of the screen.
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                // Position 0 means the swipe is between page 0 and page 1; with offset 540 on a
                // 1080 width, f is 0.5, giving alpha and scale 0.5 and, for a professionnel user,
                // a translation of -40 + 20 = -20.
                if (position == 0){
                    if (userType.equals("professionnel")) {
                        fab.setTranslationX(-40 + 40 * ((float)positionOffsetPixels / width));
                    }
                    // The FAB is shown again only if it is hidden and page 0's holder view is not
                    // showing.
                    if (!(fab.getVisibility() == View.VISIBLE) && !(((ProductFragment)mPagerAdapter.getItem(0)).holder.getVisibility() == View.VISIBLE)) {
                        fab.setVisibility(View.VISIBLE);
                    }
                    fab.setAlpha(1 - (float) positionOffsetPixels / width);
                    fab.setScaleX(1 - (float) positionOffsetPixels / width);
                    fab.setScaleY(1 - (float) positionOffsetPixels / width);
                } else {
                    // Once page 1 or later is the leftmost visible page, the FAB is hidden
                    // outright.
                    fab.setVisibility(View.GONE);
                }


            }

            @Override
            public void onPageSelected(int position) {

                // Hides the soft keyboard left open by a text field on the previous page.
                View view = mThisActivity.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                mEnteteTextView.setText(mPagerAdapter.getPageTitle(position));
                updateSlidingTabs(position);
                // Scans on page 0 are stopped whichever page is selected; returning to page 0 also
                // triggers its internet check, while other pages refresh the avatar only when page
                // 1 is an AccountFragment rather than a LoginFragment.
                if (position == 0) {
                    ((ProductFragment)mPagerAdapter.getItem(0)).stoppeAllScans();

                    ((ProductFragment)mPagerAdapter.getItem(0)).verifieProduitsInternet();
                } else {
                    ((ProductFragment)mPagerAdapter.getItem(0)).stoppeAllScans();

                    if (mPagerAdapter.getItem(1) instanceof AccountFragment) {
                        ((AccountFragment) mPagerAdapter.getItem(1)).refreshAvatar();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });



        fab = (FloatingActionButton) findViewById(R.id.FAB);
        // mutate gives this button its own drawable state, so the white tint does not spread to
        // other users of the same drawable.
        fab.getDrawable().mutate();
        fab.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

        // Needs mViewPager, mSlidingTabs and mEnteteTextView to be assigned first, which the steps
        // above do.
        initFromUser();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("OnPause", "MainActivity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For packages whose name contains that substring, the add-product flow starts on every
        // resume, including the first.
        if (mApp.getPackageName().contains("welmevio.tryme") ) onClickAddProduct();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only MY_PERMISSIONS_REQUEST (123) is handled; results with any other code leave noLocationPermission
        // unchanged.
        switch (requestCode) {
            case CtesWFBL.MY_PERMISSIONS_REQUEST:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        mApp.noLocationPermission = false;
                    } else {
                        mApp.noLocationPermission = true;
                    }
                } else {
                    // If user interaction was interrupted, the permission request is cancelled
                    // and you receive empty arrays.
                    mApp.noLocationPermission = true;
                }

        }

    }

    /**
     * Converts stations for each product that is not Bluetooth next-gen and has an mID, saves it,
     * then converts and saves the current copy loaded by the product's serial number if that copy
     * has an mID.
     */
    private void convertAllProductsToEUIrri() {
        ArrayList<Product> products;

        products = DataManager.getAllProductsInOrder();

        for (Product product : products) {
            if (!product.isBluetoothAndNextGen() && product.mID != null) {
                product.mID.convertStationsToEUIIrri();
                DataManager.saveProduct(product);

                Product lastProduct = DataManager.loadCurrentProduct(product.mMD.getSN());
                if (lastProduct != null && lastProduct.mID != null)  {
                    lastProduct.mID.convertStationsToEUIIrri();
                    DataManager.saveCurrent(lastProduct);
                }
            }
        }
    }

    /**
     * Rebuilds the pager from the stored user; an absent entry yields the empty string, which
     * org.json rejects, so the catch keeps the empty object set just before.
     */
    public void initFromUser() {
        user = new JSONObject();
        try {
            sharedprefs = getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
            user = new JSONObject(sharedprefs.getString("user", ""));
        } catch (JSONException e1) {
        }

        // A new adapter is built on each call, so the page count and the login or account page
        // follow the user just read.
        mPagerAdapter= new PagerAdapter(this, getSupportFragmentManager(), user, userType);
        mViewPager.setAdapter(mPagerAdapter);
        // The limit of 5 exceeds the one or two pages, so every page stays created next to the
        // current one.
        mViewPager.setOffscreenPageLimit(5);
        mSlidingTabs.setCustomTabView(R.layout.custom_tabview, R.id.tabImageView);
        mSlidingTabs.setDistributeEvenly(true);
        // Tab indicators are drawn in the toolbar items color for packages containing "rain.rain"
        // and in white otherwise.
        mSlidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                int color;
                if (BaseActivity.mApp.getPackageName().contains("rain.rain")) {
                    color = ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color);
                } else {
                    color = ContextCompat.getColor(mThisActivity, R.color.whitecolor);
                }
                return color;
            }
        });
        mSlidingTabs.setViewPager(mViewPager);
        // With a single page the tab strip would hold one tab, so it is hidden.
        if (mPagerAdapter.getCount() < 2) mSlidingTabs.setVisibility(View.GONE);
        // Resets highlight, page and header to page 0, since the rebuilt adapter starts there.
        updateSlidingTabs(0);
        mViewPager.setCurrentItem(0);
        mEnteteTextView.setText(R.string.Modules);


        // GCM registration only starts for the matching package, a non-empty user and available
        // Play services; checkPlayServices may show an error dialog as a side effect.
        if (mApp.getPackageName().contains("welmevio.solemwf") && user.length() != 0 && checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * The tab strip's first child is the row of tab views; for each tab its icon is tinted white
     * and given alpha 255 if it is the selected position or 120 otherwise, so with two tabs and
     * position 1, tab 0 gets 120 and tab 1 gets 255.
     */
    private void updateSlidingTabs(int position) {
        Drawable d;
        ImageView iv;
        LinearLayout vg = (LinearLayout) mSlidingTabs.getChildAt(0);

        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            iv = (ImageView) vg.getChildAt(i).findViewById(R.id.tabImageView);
            d = iv.getDrawable();
            // Mutating before tinting keeps each tab's alpha from changing the other tabs' icons.
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(this, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);
            d.setAlpha(i != position ? 120 : 255);
        }
    }

    public void onClickFAB (View v) {
        // The FAB only adds a product on page 0 for a client user; in every other case the click
        // does nothing.
        if (mViewPager.getCurrentItem() == 0 && userType.equals("client")) {
           onClickAddProduct();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, after
        // clearing the Bluetooth activation flag.
        mApp.mJustAskedBTActivation = false;
        moveTaskToBack(true);
    }

    /**
     * Returns true only on SUCCESS; a recoverable error also shows Google's resolution dialog, and
     * every failure returns false.
     */
    public boolean checkPlayServices() {
        boolean result = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            result = false;
        }
        return result;
    }


    public void onClickAddProduct() {
        // Packages matching either substring go to the Bluetooth help screen with the BLNR type
        // when the BLE feature is present, otherwise to an incompatibility dialog; either way the
        // method returns early.
        if ( mApp.getPackageName().contains("welmevio.beewi") || mApp.getPackageName().contains("welmevio.tryme") ) {
            if (mApp.mBleFeature) {
                mApp.setBleAllowedPreference(true);

                Intent helpIntent = new Intent(this, HelpBlActivity.class);
                helpIntent.putExtra("fr.welmevio.solemwf.type", CtesWFBL.MTYPE_BLNR);
                // Request code 4846 comes back through onActivityResult and is handed to the page
                // 0 fragment.
                startActivityForResult(helpIntent, 4846);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            } else {
                // The OK button has an empty listener, so pressing it only dismisses the dialog.
                AlertDialog.Builder adb = new AlertDialog.Builder(this);

                adb.setMessage(R.string.pascompatible);

                adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = adb.show();
                // Not cancelable, so back or an outside touch does not close it; only OK does.
                alert.setCancelable(false);

                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }

            return;
        }

        // Same flow as above but with the BLAG help type for packages containing this substring.
        if ( mApp.getPackageName().contains("welmevio.solemag")) {

            if (mApp.mBleFeature) {
                mApp.setBleAllowedPreference(true);

                Intent helpIntent = new Intent(this, HelpBlActivity.class);
                helpIntent.putExtra("fr.welmevio.solemwf.type", CtesWFBL.MTYPE_BLAG);
                startActivityForResult(helpIntent, 4846);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);

                adb.setMessage(R.string.pascompatible);

                adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = adb.show();
                alert.setCancelable(false);

                Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            }

            return;
        }

        // Packages matching neither branch open the welcome screen, with this flag set first and
        // the help message switched off.
        mApp.mbFromHandleClick = true;

        Intent intent = new Intent(this, WelcomeActivity.class);
        Bundle hBundle = new Bundle(1);
        hBundle.putBoolean("fr.welmevio.solemwf.showmsginhelp", false);
        intent.putExtras(hBundle);

        this.startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Opens the personal screen with request type 4; its result, under request code 4, is
     * forwarded to the page 0 fragment.
     */
    public void onClickAddCustomer() {
        Intent intent = new Intent(this, PersonalActivity.class);
        intent.putExtra("requestType", 4);
        startActivityForResult(intent, 4);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onUpdateModuleProgramming (String code, boolean option) {
        super.onUpdateModuleProgramming(code, option);

        //The data set has changed so we need it to be refreshed
        ((ProductFragment)mPagerAdapter.getItem(0)).mHomeGridAdapter.notifyDataSetChanged();

        // Now we're ready for the next push message
        if (isResumed) mApp.pushHasBeenReceived = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(UserEvent event) {
        user = new JSONObject();
        try {
            sharedprefs = getSharedPreferences(mApp.getKey(), Context.MODE_PRIVATE);
            user = new JSONObject(sharedprefs.getString("user", ""));
        } catch (JSONException e1) {
        }

        initFromUser();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests a page fragment made itself come back with the fragment's index in the upper
        // 16 bits: the fragment manager decodes them and hands them to that fragment.
        if ((requestCode >> 16) != 0) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // This activity's own requests, such as 4846 from the help screens, are forwarded to the
        // page 0 fragment.
        mPagerAdapter.getItem(0).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Caches the fragment for each position in the fragments array, filled by getItem and
     * instantiateItem and cleared by destroyItem, so page 0 can be reached as a ProductFragment or
     * CustomersFragment from the activity.
     */
    @SuppressWarnings("deprecation")
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        private Fragment[] fragments;
        private FragmentActivity mActivity;
        private int mSize;
        private JSONObject mUser;
        private String mUserType;

        public PagerAdapter(FragmentActivity activity, FragmentManager fm, JSONObject user, String userType) {
            super(fm);
            this.mActivity = activity;
            this.mUser = user;
            this.mUserType = userType;
            // Packages matching either substring get two pages, the second being login or account
            // depending on whether the user JSON is empty; all others get only page 0.
            if (BaseActivity.mApp.getPackageName().contains("welmevio.solemwf") || BaseActivity.mApp.getPackageName().contains("rain.rain")) {
                if (mUser.length() == 0) {
                    mSize =	2; // ProductFragment - LoginFragment
                } else {
                    mSize = 2; // ProductFragment - AccountFragment
                }
            } else {
                mSize = 1; // ProductFragment
            }
            fragments = new Fragment[mSize];
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes the pager recreate every page whenever the data set changes
            // instead of keeping old fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            // Fragments are created lazily; a cached one is returned as is, so a later user change
            // does not swap a page until a new adapter is built.
            if(fragments[i] == null) {
                if (mUserType.equals("professionnel")) {
                    switch (i) {
                        case 0:
                            //return CustomersFragment
                            fragments[i] = new CustomersFragment();
                            break;
                        case 1:
                            //return AccountFragment fragment
                            fragments[i] = new AccountFragment();
                            break;
                        // Positions beyond 1 get a blank Fragment, though getCount is at most 2
                        // here.
                        default: fragments[i] = new Fragment();
                            break;
                    }
                } else {
                    switch (i) {
                        case 0:
                            //return ProductFragment
                            fragments[i] = new ProductFragment();
                            break;
                        case 1:
                            if (mUser.length() == 0) {
                                //return LoginFragment
                                fragments[i] = new LoginFragment();
                            } else {
                                //return AccountFragment fragment
                                fragments[i] = new AccountFragment();
                            }
                            break;
                        default: fragments[i] = new Fragment();
                            break;
                    }
                }
            }

            return fragments[i];
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Stores the fragment the manager actually returned, which may be one it restored, so
            // getItem hands out the displayed instance.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Clearing the slot makes the next getItem for this position build a fresh fragment.
            fragments[position] = null;
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence cs ="" ;

            if (mUserType.equals("professionnel")) {
                switch (position) {
                    case 0:
                        cs = mActivity.getResources().getString(R.string.listeclients);
                        break;
                    case 1:
                        cs = mActivity.getResources().getString(R.string.myAccount);
                        break;
                    default:
                        cs = "";
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        cs = mActivity.getResources().getString(R.string.listemodules);
                        break;
                    case 1:
                        cs = mActivity.getResources().getString(R.string.myAccount);
                        break;
                    default:
                        cs = "";
                        break;
                }
            }
            return cs;
        }

        /**
         * Returns null for any position other than 0 and 1.
         */
        public Drawable getPageIcon(int position) {
            Drawable drawable = null;

            if (mUserType.equals("professionnel")) {
                switch (position) {
                    case 0:
                        drawable = ContextCompat.getDrawable(mActivity, R.drawable.account);
                        break;
                    case 1:
                        drawable = ContextCompat.getDrawable(mActivity, R.drawable.gearing);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        drawable = ContextCompat.getDrawable(mActivity, R.drawable.product);
                        break;
                    case 1:
                        drawable = ContextCompat.getDrawable(mActivity, R.drawable.gearing);
                        break;
                }
            }
            return drawable;
        }

    }

}
