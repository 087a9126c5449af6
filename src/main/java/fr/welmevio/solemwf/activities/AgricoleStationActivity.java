/*
 * Shows and edits one misting program of the product held by mApp, which it picks from the index
 * passed in the launching intent. The screen has four non-scrolling lists. Section 1 is the
 * calendar cycle, section 2 the time windows, section 3 rainfall and the rain-sensor switch, and
 * section 4 manual command and on/off. Each list has its own inner adapter that reads mPgmCurrent
 * directly whenever it draws, and showValues refreshes all four together. A cycle picked in the
 * dialog is applied at once, except choices 0 and 4, which open WeekActivity or PeriodActivity and
 * are applied only when that screen returns RESULT_OK.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.CycleAdapter;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.BLAGMistingProgram;

import java.util.ArrayList;

public class AgricoleStationActivity extends WFBLActivity {
    // Constants
    static final int CONTEXT_MENU_REMOVE_ITEM = 102;
    static final int CONTEXT_MENU_CANCEL = 103;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which picker
     * returned.
     */
    static final int WEEK_ACTIVITY = 2;
    static final int PERIOD_ACTIVITY = 3;

    // Instance variables
    private CycleAdapter mCycleAdapter;
    /**
     * mCycleTitles holds resource names from the program, and mCycleArrayList holds their display
     * strings in the same order. Because the order is the same, the position chosen in the cycle
     * dialog can be passed straight to setCycle as the cycle index.
     */
    private ArrayList<String> mCycleTitles, mCycleArrayList;
    /**
     * Program being edited, shared by every adapter and handler. It is fetched again in onCreate,
     * onResume and updateUI, so always read it through this field rather than keeping a copy.
     */
    private BLAGMistingProgram mPgmCurrent;

    private Section1Adapter mSection1Adapter;
    private NonScrollableListView mSection1List;
    private Section2Adapter mSection2Adapter;
    private NonScrollableListView mSection2List;
    private Section3Adapter mSection3Adapter;
    private NonScrollableListView mSection3List;
    private Section4Adapter mSection4Adapter;
    private NonScrollableListView mSection4List;

    private TextView mEnteteTextView;
    /**
     * Index of the long-pressed window. It is set before the context menu opens, then read for the
     * menu title and for the remove action.
     */
    private int fenetreToSuppress;
    /**
     * Program index from the intent. It stays 0 when the intent has no extras, becomes -1 when
     * extras exist without the key, and otherwise takes the given value. It is forwarded as the
     * "indice" extra to child screens, and -1 disables renaming.
     */
    private int mPgmSelection;
    /**
     * Cycle picked in the dialog. It is held until the week or period picker returns, so the cycle
     * can be committed only on RESULT_OK.
     */
    private int mProposedCycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.agricole_station_activity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.programmes);


        initRunnableStatusDetect();

        // When there are no extras, the field keeps its default of 0. That selects program 0, the
        // same program chosen by the -1 case below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mPgmSelection = getIntent().getExtras().getInt("fr.welmevio.solemwf.numStation", -1);
        }

        // -1 falls back to program 0. Any other value is used directly as the index into
        // mPrograms.
        if (mPgmSelection == -1) {
            mPgmCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[0];
        } else {
            mPgmCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[mPgmSelection];
        }

        // -------------------- Prepare Cycle Adapter
        mCycleArrayList = new ArrayList<>();
        mCycleTitles = mPgmCurrent.getCycleTitles();
        for (int c = 0; c < mCycleTitles.size(); c++) {
            String name = getStringResourceByName(mCycleTitles.get(c));
            mCycleArrayList.add(name);
        }
        mCycleAdapter = new CycleAdapter(this, R.layout.solemwf_dropdown_item, mCycleArrayList);

        // -------------------- 1st SECTION
        mSection1List = (NonScrollableListView) findViewById(R.id.section1);
        // This adapter has no backing list. getCount is fixed at 1, and the row's text comes from
        // mPgmCurrent.
        mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem, null);
        mSection1List.setAdapter(mSection1Adapter);
        mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        onClickCycle(null);
                        break;
                }
            }

        });

        // -------------------- 2nd SECTION
        mSection2List = (NonScrollableListView) findViewById(R.id.section2);
        // The row count of this list depends on the program's windows, not on a list; see
        // Section2Adapter.getCount.
        mSection2Adapter = new Section2Adapter(this, R.layout.custom_half_listitem);
        mSection2List.setAdapter(mSection2Adapter);
        mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the window number. On the trailing "add" row it points at the
                // first reset slot, so the child screen edits a new window.
                onClickFenetre(position);
            }
        });
        mSection2List.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only existing windows can be removed. The context menu is registered on section
                // 1 just long enough to open it, then unregistered. Because of this, a long press
                // on section 1 itself never shows the menu, and the menu content depends only on
                // fenetreToSuppress.
                if (!mPgmCurrent.mStartEnds[i].isReset()) {
                    fenetreToSuppress = i;
                    registerForContextMenu(mSection1List);
                    mThisActivity.openContextMenu(mSection1List);
                    unregisterForContextMenu(mSection1List);
                }
                // Returning true consumes the long press on every row, including the "add" row.
                return true;
            }
        });

        // -------------------- 3rd SECTION
        mSection3List = (NonScrollableListView) findViewById(R.id.section3);
        // Fixed two rows. Row 0 opens pluviometry, and row 1 holds the rain-sensor switch, which
        // handles its own changes, so it has no click action here.
        mSection3Adapter = new Section3Adapter(this, R.layout.custom_listitem, null);
        mSection3List.setAdapter(mSection3Adapter);
        mSection3List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        onClickPluviometrie(null);
                        break;
                }
            }

        });

        // -------------------- 4th SECTION
        mSection4List = (NonScrollableListView) findViewById(R.id.section4);
        mSection4Adapter = new Section4Adapter(this, R.layout.custom_listitem, null);
        mSection4List.setAdapter(mSection4Adapter);
        mSection4List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent onOffBleIntent;
                switch (position) {
                    case 0:     // Commande Manuelle
                        onClickManual();
                        break;

                    // The ON/OFF screen gets only the program index. The manual command instead
                    // goes through AgricoleFenetreBleActivity.
                    case 1:     // ON/OFF
                        onOffBleIntent = new Intent(mThisActivity, OnOffBleActivity.class);
                        onOffBleIntent.putExtra("indice", mPgmSelection);
                        startActivity(onOffBleIntent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                }
            }

        });

        // First draw. This also sorts the windows before section 2 is shown.
        showValues();
    }

    // Gestion du menu contextuel sur les fenêtres
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Shown numbers are 1-based. For example, index 2 displays as "fenetre 3".
        menu.setHeaderTitle(String.format("%s %d", getString(R.string.fenetre), fenetreToSuppress + 1));
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, 0, R.string.enlever);
        menu.add(Menu.NONE, CONTEXT_MENU_CANCEL, 0, R.string.annuler);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Remove resets the window, then showValues sorts and redraws, so section 2 can shrink.
        // Cancel consumes the event without change. Any other id goes to the superclass
        // options-menu handler, whose result is returned.
        boolean bRlt = true;
        if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
            mPgmCurrent.mStartEnds[fenetreToSuppress].doReset();
            showValues();
        } else if (item.getItemId() == CONTEXT_MENU_CANCEL) {
        } else {
            bRlt = super.onOptionsItemSelected(item);
        }

        return bRlt;
    }

    // Gestion des options du menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRlt;

        switch (item.getItemId()) {
            // The info action opens the rename dialog, which does nothing when mPgmSelection is
            // -1.
            case R.id.info:
                // enter program name
                onClickName(null);
                bRlt = true;
                break;

            default:
                bRlt = super.onOptionsItemSelected(item);
        }

        return bRlt;
    }

    // Programmation des fenêtres
    private void onClickFenetre(int position) {
        // Opens the window editor for one window. onClickManual opens the same screen with window
        // 0 and forManualCommand set to true.
        Intent fenetreIntent = new Intent(mThisActivity, AgricoleFenetreBleActivity.class);
        fenetreIntent.putExtra("nbFenetre", position);
        fenetreIntent.putExtra("indice", mPgmSelection);
        fenetreIntent.putExtra("forManualCommand", false);
        startActivity(fenetreIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Commande manuelle
    private void onClickManual() {
        Intent manualIntent = new Intent(mThisActivity, AgricoleFenetreBleActivity.class);
        manualIntent.putExtra("nbFenetre", 0);
        manualIntent.putExtra("indice", mPgmSelection);
        manualIntent.putExtra("forManualCommand", true);
        startActivity(manualIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The program is fetched again by the same rule as in onCreate, so the adapters draw from
        // the object the product holds on return from child screens.
        if (mPgmSelection == -1) {
            mPgmCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[0];
        } else {
            mPgmCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[mPgmSelection];
        }

        showValues();

        // The module update check runs only when mApp has its push flag set.
        if (mApp.pushHasBeenReceived) {
            checkModuleUpdateReceived();
        }
    }

    private void onClickPluviometrie(View v) {
        Intent pluvioIntent = new Intent(mThisActivity, PluviometryActivity.class);
        pluvioIntent.putExtra("indice", mPgmSelection);
        startActivity(pluvioIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * One-row adapter for the calendar cycle. The icon and title are set once when the row is
     * inflated, and a reused row only refreshes the cycle name.
     */
    private class Section1Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section1Adapter(Context context, int layoutResourceId, ArrayList<String> names) {
            super(context, layoutResourceId, names);
            mContext = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                Holder holder = new Holder();
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);

                // récupération des données
                switch (position) {
                    case 0:
                        // Cycle
                        holder.ivProduct.setImageResource(R.drawable.calendar);
                        // mutate gives this ImageView its own drawable state, so the green tint
                        // does not change other drawables loaded from the same resource.
                        holder.ivProduct.getDrawable().mutate();
                        holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                        holder.tvTitle.setText(R.string.calendar);
                        holder.tvInfo.setText(getStringResourceByName(mPgmCurrent.getCycleName()));
                        holder.tvInfo.setVisibility(View.VISIBLE);
                        break;
                }

                row.setTag(holder);
            } else {
                Holder holder = (Holder) row.getTag();

                switch (position) {
                    case 0:
                        holder.tvInfo.setText(getStringResourceByName(mPgmCurrent.getCycleName()));
                        holder.tvInfo.setVisibility(View.VISIBLE);
                        break;
                }
            }

            return row;
        }

        /**
         * Resolves the name to a resource id through getIdentifier. An unknown name gives id 0,
         * and getString then throws Resources.NotFoundException.
         */
        private String getStringResourceByName(String theName) {
            int resId = mContext.getResources().getIdentifier(theName, "string", mContext.getPackageName());
            return mContext.getString(resId);
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Adapter for the time windows. It shows the set windows plus one "add" row, all read from
     * mPgmCurrent.mStartEnds instead of from a list.
     */
    private class Section2Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section2Adapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            mContext = context;
        }

        @Override
        public int getCount() {
            // Counts slots up to and including the first reset one. For example, with 4 slots
            // where only the first two are set, the count is 3: two windows and an "add" row. With
            // all 4 set the count is 4 and there is no "add" row. If the first slot is reset, the
            // count is 1.
            int count = 0;

            for (int i = 0; i < mPgmCurrent.mStartEnds.length; i++) {
                ++count;

                if (mPgmCurrent.mStartEnds[i].isReset()) {
                    break;
                }
            }

            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                holder = new Holder();
                row = inflater.inflate(R.layout.custom_half_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // récupération des données
            if (!mPgmCurrent.mStartEnds[position].isReset()) {
                // Fenetre présente
                holder.ivProduct.setImageDrawable(null);
                holder.tvTitle.setText(mPgmCurrent.mStartEnds[position].getStringRepresentation(mThisActivity));
                holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.black));
                holder.tvInfo.setVisibility(View.GONE);
            } else {
                // Fenetre à créer
                holder.ivProduct.setImageResource(R.drawable.plus);
                holder.ivProduct.getDrawable().mutate();
                holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                holder.tvTitle.setText(getString(R.string.addFenetre));
                holder.tvTitle.setTextColor(ContextCompat.getColor(mThisActivity, R.color.welmevio_green));
                holder.tvInfo.setVisibility(View.GONE);
            }

            return row;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Two rows with different layouts. A new row is inflated on every call and convertView is
     * ignored, so a reused view never has the wrong layout.
     */
    private class Section3Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section3Adapter(Context context, int layoutResourceId, ArrayList<String> names) {
            super(context, layoutResourceId, names);
            mContext = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            Holder holder = new Holder();

            switch (position) {
                case 0:
                    // Pluviometrie
                    row = inflater.inflate(R.layout.custom_listitem, parent, false);
                    holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                    holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                    holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);

                    holder.ivAlert.setVisibility(View.GONE);
                    holder.ivProduct.setImageResource(R.drawable.drop_new_reverse);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.pluviometry);
                    holder.tvInfo.setVisibility(View.GONE);
                    break;

                case 1:
                    // Pluviomètre
                    row = inflater.inflate(R.layout.internet_listitem, parent, false);
                    holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                    holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                    holder.rainSwitch = (Switch) row.findViewById(R.id.internetSwitch);
                    holder.ivProduct.setImageResource(R.drawable.newsensoralert);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.rainSensor);
                    // The switch is set before its listener is attached. This way the initial
                    // value does not call setUseSensor, and since the row is new, it has no
                    // earlier listener.
                    holder.rainSwitch.setChecked(mPgmCurrent.getUseSensor());
                    holder.rainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Each toggle writes straight to the program, and no redraw is needed.
                            mPgmCurrent.setUseSensor(b);
                        }
                    });

                    break;
            }

            row.setTag(holder);

            return row;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
            Switch rainSwitch;
        }
    }

    /**
     * Two rows sharing one layout. Views are reused, and icon and title are set on every call by
     * position, so a reused row cannot keep the other row's content.
     */
    private class Section4Adapter extends ArrayAdapter<String> {
        private Context mContext;

        private Section4Adapter(Context context, int layoutResourceId, ArrayList<String> names) {
            super(context, layoutResourceId, names);

            mContext = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // This fresh Holder is used only for a new row. For a reused row it is replaced by the
            // row's tag.
            Holder holder = new Holder();
            if (row == null) {
                row = inflater.inflate(R.layout.custom_listitem, parent, false);
                holder.ivProduct = (ImageView) row.findViewById(R.id.productImageView);
                holder.ivAlert = (ImageView) row.findViewById(R.id.alertImageView);
                holder.tvTitle = (TextView) row.findViewById(R.id.titleTextView);
                holder.tvInfo = (TextView) row.findViewById(R.id.infoTextView);
                holder.ivAlert.setVisibility(View.GONE);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // récupération des données
            switch (position) {
                case 0:
                    holder.ivProduct.setImageResource(R.drawable.hand);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    holder.tvTitle.setText(R.string.commandemanuelle);
                    holder.tvInfo.setVisibility(View.GONE);
                    break;

                case 1:
                    holder.ivProduct.setImageResource(R.drawable.onoff);
                    holder.ivProduct.getDrawable().mutate();
                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
                    String title = mContext.getString(R.string.on) + " / " + mContext.getString(R.string.off);
                    holder.tvTitle.setText(title);
                    holder.tvInfo.setVisibility(View.GONE);
                    break;
            }

            return row;
        }

        class Holder {
            ImageView ivProduct;
            ImageView ivAlert;
            TextView tvTitle;
            TextView tvInfo;
        }
    }

    /**
     * Marks the current cycle in the dialog list. Choices 0 and 4 leave the cycle unchanged and
     * open a picker, whose result is applied in onActivityResult. Any other choice sets the cycle
     * at once. showValues runs in both cases.
     */
    public void onClickCycle(View v) {
        // ouvrir la sélection du cycle
        mCycleAdapter.setCurrentCycle(mPgmCurrent.getCycle());
        new AlertDialog.Builder(this).setTitle(getString(R.string.Cycle)).setAdapter(mCycleAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                mProposedCycle = which;
                if (which == 0) {
                    delayedLaunchWeekActivity();
                } else {
                    // Index 4 is the period-based cycle, which needs PeriodActivity to supply its
                    // length and sync day.
                    if (which == 4) {
                        delayedLaunchPeriodActivity();
                    } else {
                        mPgmCurrent.setCycle(which);
                    }
                }
                showValues();
                dialog.dismiss();
            }
        }).create().show();
    }

    private String getStringResourceByName(String theName) {
        int resId = getResources().getIdentifier(theName, "string", getPackageName());
        return getString(resId);
    }

    /**
     * The windows are sorted before the redraw, so section 2 positions, fenetreToSuppress and the
     * window number sent to the editor all refer to the sorted array.
     */
    private void showValues() {
        mPgmCurrent.sortStartEnds();
        mSection1Adapter.notifyDataSetChanged();
        mSection2Adapter.notifyDataSetChanged();
        mSection3Adapter.notifyDataSetChanged();
        mSection4Adapter.notifyDataSetChanged();

        mEnteteTextView.setText(mPgmCurrent.getName());
    }

    private void delayedLaunchWeekActivity() {
        // pause to let the dialog fully hide...
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchWeekActivity();
            }
        }, 10);
    }

    private void launchWeekActivity() {
        Intent weekIntent = new Intent(this, WeekActivity.class);
        // When switching from another cycle, the picker starts with the fixed value 0x7F. When the
        // week cycle is already in use, it starts with the stored days.
        if (mProposedCycle != mPgmCurrent.getCycle()) {
            weekIntent.putExtra("fr.welmevio.solemwf.jours", 0x7F);
        } else {
            weekIntent.putExtra("fr.welmevio.solemwf.jours", mPgmCurrent.getWeekDays());
        }
        weekIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
        startActivityForResult(weekIntent, WEEK_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void delayedLaunchPeriodActivity() {
        // pause to let the dialog fully hide...
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchPeriodActivity();
            }
        }, 10);
    }

    @Override
    public void onClickName(View v) {
        // Renaming is offered only for a real program index. When mPgmSelection is -1, nothing
        // happens.
        if (mPgmSelection >= 0) {
            // Modification du nom
            LayoutInflater factory = getLayoutInflater();
            View dialogView = factory.inflate(R.layout.simple_edittext_layout, null);
            final EditText nomEditText = (EditText) dialogView.findViewById(R.id.editText);
            nomEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nomEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            nomEditText.setFocusable(true);
            final AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.ChangerNom);
            alert.setMessage(R.string.changerlenommessage);
            nomEditText.setText(mPgmCurrent.getName());
            nomEditText.setSelection(nomEditText.length());      // set the selection to the end of text
            alert.setView(dialogView);

            // The inherited length field is set before the inherited name filter is attached as
            // the field's only input filter.
            mMaxLenghtInputFilter = 31;
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = mNameInputFilter;
            nomEditText.setFilters(FilterArray);
            // cancel
            alert.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });

            // validate
            alert.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newName = nomEditText.getText().toString();
                    mPgmCurrent.setName(newName);
                    showValues();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
                }
            });
            // The dialog must be shown before getButton, because its buttons exist only after it
            // is created and shown.
            final AlertDialog aDlg = alert.show();
            aDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            final Button okBtn = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
            // OK starts disabled and is enabled only when the text is non-empty and differs from
            // the current name. For example, with name "Pgm1", typing back "Pgm1" keeps it
            // disabled.
            okBtn.setEnabled(false);

            nomEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    final Button okButton = aDlg.getButton(AlertDialog.BUTTON_POSITIVE);
                    String newName = nomEditText.getText().toString();
                    if (newName.length() == 0 || newName.equals(mPgmCurrent.getName())) {
                        okButton.setEnabled(false);
                    } else {
                        okButton.setEnabled(true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Set positive & Negative button text color to COLOR_CODE GREEN
            Button nbutton = aDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
            Button pbutton = aDlg.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextColor(ContextCompat.getColor(this, R.color.welmevio_green));
        }
    }

    private void launchPeriodActivity() {
        Intent periodIntent = new Intent(this, PeriodActivity.class);
        // When switching from another cycle, the period picker starts from 0 for both period and
        // sync. Otherwise it starts from the stored values.
        if (mProposedCycle != mPgmCurrent.getCycle()) {
            periodIntent.putExtra("fr.welmevio.solemwf.periode", 0);
            periodIntent.putExtra("fr.welmevio.solemwf.synchro", 0);
        } else {
            periodIntent.putExtra("fr.welmevio.solemwf.periode", mPgmCurrent.getPeriodLength());
            periodIntent.putExtra("fr.welmevio.solemwf.synchro", mPgmCurrent.getSynchroDay());
        }
        periodIntent.putExtra("fr.welmevio.solemwf.programIndex", mPgmSelection);
        startActivityForResult(periodIntent, PERIOD_ACTIVITY);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // The cycle chosen in the dialog is committed only here, together with the values the
        // picker returns, so cancelling a picker leaves the previous cycle in place.
        switch (requestCode) {
            case WEEK_ACTIVITY:
                // Any other result leaves the cycle and its settings unchanged. A missing extra is
                // read as 0.
                if (resultCode == Activity.RESULT_OK) {
                    mPgmCurrent.setCycle(mProposedCycle);
                    int jours = resultIntent.getIntExtra("fr.welmevio.solemwf.jours", 0);
                    mPgmCurrent.setWeekDays(jours);
                    showValues();
                }
                break;
            case PERIOD_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    mPgmCurrent.setCycle(mProposedCycle);
                    int synchro = resultIntent.getIntExtra("fr.welmevio.solemwf.synchro", 0);
                    int periode = resultIntent.getIntExtra("fr.welmevio.solemwf.periode", 0);
                    // The sync day is set before the period length. Both come from the same result
                    // and are redrawn together.
                    mPgmCurrent.setSynchroDay(synchro);
                    mPgmCurrent.setPeriodLength(periode);
                    showValues();
                }
                break;
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        if (mPgmSelection == -1) {
            mPgmCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[0];
        } else {
            mPgmCurrent = mApp.getCpyProduct().mAGMiD.mPrograms[mPgmSelection];
        }
        showValues();
    }

}
