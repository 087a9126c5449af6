/*
 * Edits the per-station durations of one irrigation program on a working copy of all the product's
 * programs, and writes the copy back when the user leaves. onCreate copies every program from
 * mApp's product into mCpyPrograms, selects the one named by the "IndiceProg" extra, and lists its
 * station durations. Tapping a row opens a DureeDialog on that copy, and mButtonHandler redraws
 * the list when the dialog reports DUREE_OK. onBackPressed copies the programs back into the
 * product before closing. updateUI rebuilds the copy and the list from the product, which replaces
 * any edits not yet copied back.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.adapters.DureesListAdapter;
import fr.welmevio.solemwf.dialogs.DureeDialog;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;

public class ProgramDureesStationActivity extends WFBLActivity
{
	private TextView mEnteteTextView;
	private int 	mPgmSelection;

	private ListView mDureesListView;
	private DureesListAdapter mDureeListAdapter;
	
	/**
	 * Always an element of mCpyPrograms. It must be reassigned whenever that array is rebuilt, or
	 * dialogs would edit an array nothing writes back.
	 */
	private IrrigationProgram mPgmCurrent;
	private IrrigationProgram[] mCpyPrograms;
	
    // ==============================================================================================
    // GESTIONNAIRE d'EVENEMENT POUR LA MISE A JOUR DE L'UI DES LORS DE CLIC SUR LES BOUTONS
    // ==============================================================================================
    protected Handler mButtonHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// Only DUREE_OK triggers a redraw; any other message code is ignored.
        	switch(msg.what)
        	{        
	            // DEMANDE DE MISE A JOUR DE L'UI
	            case DureeDialog.DUREE_OK:
	            	showValues();        		
	            	break;
	
	        	default:
	        		break;
        	}
        }
    };

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.program_durees_activity);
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
		
		mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
		mEnteteTextView.setText(R.string.stationsDuration);
		
		// ================================================================================================
		// INITIALISATION
		// ================================================================================================
		mPgmSelection = getIntent().getIntExtra("IndiceProg", 0);
		initRunnableStatusDetect();
		    
		// ================================================================================================
		// ON CREE UNE COPIE DU COFFRET POUR EFFECTUER LA MODIFICATION
		// ================================================================================================
		mCpyPrograms = new IrrigationProgram [mApp.getCpyProduct().mID.mPrograms.length];
		// Copies from the product into fresh programs, so edits stay off the product until
		// onBackPressed.
		for(int i=0;i < mApp.getCpyProduct().mID.mPrograms.length;i++) {
			mCpyPrograms[i] = new IrrigationProgram();
			mApp.getCpyProduct().mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
		}
		// The "IndiceProg" extra defaults to 0, so a missing extra edits the first program.
		mPgmCurrent = mCpyPrograms[mPgmSelection];
		
		// ================================================================================================
		// REMPLISSAGE DU LIBELLE A VALIDER
		// ================================================================================================
		TextView txtBanner = (TextView) findViewById(R.id.textView);
	    txtBanner.setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));
		
		// ================================================================================================
		// LISTE DES DUREES DES STATIONS
		// ================================================================================================
		mDureesListView = (ListView) findViewById(R.id.timesListView);
		mDureesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					handleDureeListClick(position);
			}
		});
		
		// The adapter gets the copy's duration array. setTimes is called with that same array
		// right after.
		mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, mApp.getCpyProduct(), mPgmCurrent.getDureeStations());
		mDureesListView.setAdapter(mDureeListAdapter);
		mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());		
		
		showValues();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(mApp.pushHasBeenReceived)
		{
			checkModuleUpdateReceived();
		}
	}

	@Override
	public void onBackPressed() {
		
    	// ================================================================================================
    	// ON RECOPIE LES CHAMPS QUI ONT ETE SAISI DANS LE PROGRAMME ASSOCIE
    	// ================================================================================================

		for(int i=0;i < CtesWFBL.IRRI_MAX_PGMES_NG;i++) {
			// Copies each working program back into the product's program before leaving, which is
			// how the edits reach mApp's product.
			mCpyPrograms[i].copyFieldsToProgram(mApp.getCpyProduct().mID.mPrograms[i]);
		}
       	super.onBackPressed();     
	}

	private void showValues() {
	    // Redraws every visible row from the adapter's current data, so a duration changed in the
	    // dialog appears without rebuilding the adapter.
	    mDureesListView.invalidateViews();
	}	

	private void handleDureeListClick(int position)
	{
	    // The dialog edits mPgmCurrent, the working copy, and uses the tapped position to choose
	    // the station.
	    DureeDialog       timeDlg = new DureeDialog(this, mButtonHandler, mPgmCurrent, mApp.getCpyProduct(), position);			
	    timeDlg.show();
	}
	
	@Override
	protected void updateUI() {		
		super.updateUI();
		
	    // A fresh copy taken from the product replaces the old working array, so the screen
	    // follows changes that reached the product.
	    mCpyPrograms = new IrrigationProgram [mApp.getCpyProduct().mID.mPrograms.length];
		for(int i=0;i < mApp.getCpyProduct().mID.mPrograms.length;i++) {
			mCpyPrograms[i] = new IrrigationProgram();
			mApp.getCpyProduct().mID.mPrograms[i].copyFieldsToProgram(mCpyPrograms[i]);
		}
		mPgmCurrent = mCpyPrograms[mPgmSelection];

		// ================================================================================================
		// REMPLISSAGE DU LIBELLE A VALIDER
		// ================================================================================================
		TextView txtBanner = (TextView) findViewById(R.id.textView);
	    txtBanner.setText(String.format(getResources().getString(R.string.editingProgramStationsDuration), mPgmCurrent.getName()));
		
		// ================================================================================================
		// LISTE DES DUREES DES STATIONS
		// ================================================================================================
		mDureeListAdapter = new DureesListAdapter(this, R.layout.program_listitem, mApp.getCpyProduct(), mPgmCurrent.getDureeStations());
		mDureesListView.setAdapter(mDureeListAdapter);
		mDureeListAdapter.setTimes(mPgmCurrent.getDureeStations());		
		
		showValues();
	}
}
