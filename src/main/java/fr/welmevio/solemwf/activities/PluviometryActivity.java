/*
 * Shows the irrigation inputs of one program of mApp's product copy (flow, row spacing, plant
 * spacing, plot area), lets the user edit them, and shows the pluviometry and consumption results
 * computed from them. onCreate reads the program index from the "indice" extra. Two list adapters
 * read that program's values each time they draw a row. Tapping a row opens a PluviometryDialog on
 * the same program object with mHandler, and any message on that handler calls showValues.
 * showValues refreshes both lists and recomputes both result panels, and it also runs from
 * onCreate, onResume and updateUI.
 */
package fr.welmevio.solemwf.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.solemwf.dialogs.PluviometryDialog;

public class PluviometryActivity extends WFBLActivity {
	
	protected Section1Adapter mSection1Adapter;
	protected Section2Adapter mSection2Adapter;
	
	/**
	 * Index into mAGMiD.mPrograms, used by every row, dialog and result. It is set only in
	 * onCreate and stays 0 when the intent carries no extras.
	 */
	protected int mProgramSelection;

	protected NonScrollableListView mSection1List, mSection2List;
	protected TextView mSection1Info, mSection2Info;
	protected RelativeLayout pluvioLayout, consoLayout;
	protected ImageView pluvioBackground, consoBackground;
	protected TextView pluvioResult, pluvioUnit, consoResult, consoUnit;
	protected TextView mEnteteTextView;
	
	/**
	 * Three fixed rows for flow, row spacing and plant spacing. What each row shows depends only
	 * on its position and the selected program; no items are ever added to the underlying
	 * ArrayAdapter.
	 */
	private class Section1Adapter extends ArrayAdapter<String> {
	    private Context        mContext;
	    
	    class Holder {
	        ImageView    ivProduct, ivAlert;
	        TextView    tvTitle, tvInfo;
	    }
	    	    
	    /**
	     * No item list is passed, so the adapter stores nothing. getView never calls getItem,
	     * which is why getCount can report rows that have no backing items.
	     */
	    private Section1Adapter(Context context, int layoutResourceId) {
	        super(context, layoutResourceId);	        
	        mContext = context;
	    }

	    @Override
	    public int getCount() {
	    	// The count must match the cases in getView and in handleSection1ListClick; a fourth
	    	// position would render an empty recycled row and open no dialog.
	    	return 3;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        Holder holder = null;
	        
	        // View-holder pattern: a row is inflated once and its child views are cached in its
	        // tag. The alert icon is hidden only when the row is created, since none of these rows
	        // uses it.
	        if(row == null) {
	            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	            holder = new Holder();
	            row = inflater.inflate(R.layout.custom_listitem, parent, false);
	            holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
	            holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
	            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
	            holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
	            	            
	            holder.ivAlert.setVisibility(View.GONE);
	            	            
	            row.setTag(holder);
	        } else {
	            holder = (Holder)row.getTag();
	        }
	        
	        switch(position) {
	        	case 0:
	                {
	                	holder.ivProduct.setImageResource(R.drawable.tap_3);
	                
	                    // mutate() gives this drawable its own state, so the green filter does not
	                    // spread to other views that load the same resource.
	                    holder.ivProduct.getDrawable().mutate();
	                    holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);                
	                
	                	holder.tvTitle.setText(getString(R.string.debit));
	                	
	                	float debit = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].getDebit();
	                	
	                	// A flow of zero is treated as not set: the info text is hidden rather
	                	// than showing "0 L/h".
	                	if(debit != 0.0f) {
	                		// The cast to long truncates, so equality means a whole number. For
	                		// example, 4.0 shows "4 L/h" and 2.5 shows "2.50 L/h".
	                		if(debit == (long) debit) {
	                    		holder.tvInfo.setText(String.format ("%.0f %s/%s", debit, getString(R.string.L), getString(R.string.h)));	
	                		} else {
	                			holder.tvInfo.setText(String.format ("%.2f %s/%s", debit, getString(R.string.L), getString(R.string.h)));
	                		}
	                		holder.tvInfo.setVisibility (View.VISIBLE);
	                	} else {
	                		holder.tvInfo.setVisibility (View.GONE);
	                	}
	                } 
	                break;

	        	case 1:
	                {
	                	// Builds the icon by stacking a green-tinted plant with a green rows
	                	// overlay at alpha 100 of 255. Both drawables are mutated so the tint and
	                	// alpha stay local.
	                	Drawable plantDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.plant);
	                	
	                	plantDrawable.mutate();
	                	plantDrawable.setColorFilter (ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
	                	
	                	Drawable rangDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.rang);
	                	
	                	rangDrawable.mutate();
	                	rangDrawable.setColorFilter (ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
	                	rangDrawable.setAlpha(100);
	                	
	                	Drawable[] layers = new Drawable[2];
	                	
	                	layers[0] = plantDrawable;
	                	layers[1] = rangDrawable;
	                	
	                	LayerDrawable layerDrawable = new LayerDrawable(layers);
	                	
	                	holder.ivProduct.setImageDrawable(layerDrawable);
	                
	                	holder.tvTitle.setText(getString(R.string.ecartRangs));

	                	float ecartRang = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].getEcartRang();
	                	
	                	if(ecartRang != 0.0f) {
	                		// The value is in centimetres and switches to metres from 100 cm. For
	                		// example, 150 gives 1.5 and shows "1.50 m", 200 shows "2 m", 80 shows
	                		// "80 cm", and 75.5 shows "75.50 cm".
	                		if(ecartRang / 100.0f >= 1.0f) {
		                		if(ecartRang / 100.0f == (long) (ecartRang / 100.0f)) {
                    		 		holder.tvInfo.setText(String.format ("%.0f %s", ecartRang / 100.0f, getString(R.string.meter)));	                    		 			
                    		 	} else {
                    		 		holder.tvInfo.setText(String.format ("%.2f %s", ecartRang / 100.0f, getString(R.string.meter)));	                    		 			                    		 			
                    		 	}
	                		} else {
	                			if(ecartRang == (long) ecartRang) {
                    		 		holder.tvInfo.setText(String.format ("%.0f %s", ecartRang, getString(R.string.centimeter)));	                    		 			
                    		 	} else {
                    		 		holder.tvInfo.setText(String.format ("%.2f %s", ecartRang, getString(R.string.centimeter)));	                    		 			                    		 			
                    		 	}
	                		}
	                		holder.tvInfo.setVisibility (View.VISIBLE);
	                	} else {
	                		holder.tvInfo.setVisibility (View.GONE);
	                	}
	                }
	        		break;

	        	case 2:
	                {
	                	holder.ivProduct.setImageResource(R.drawable.plant);
	                
	                	holder.ivProduct.getDrawable().mutate();
	                	holder.ivProduct.getDrawable().setColorFilter (ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);                

	                	holder.tvTitle.setText(getString(R.string.ecartPlante));

	                	// Same centimetre and metre formatting as row spacing: zero hides the
	                	// text, and 100 or more is shown in metres.
	                	float ecartPlante = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].getEcartPlante();
	                	
	                	if(ecartPlante != 0.0f) {
	                		if(ecartPlante / 100.0f >= 1.0f) {
		                		if(ecartPlante / 100.0f == (long) (ecartPlante / 100.0f)) {
                    		 		holder.tvInfo.setText(String.format ("%.0f %s", ecartPlante / 100.0f, getString(R.string.meter)));	                    		 			
                    		 	} else {
                    		 		holder.tvInfo.setText(String.format ("%.2f %s", ecartPlante / 100.0f, getString(R.string.meter)));	                    		 			                    		 			
                    		 	}
	                		} else {
	                			if(ecartPlante == (long) ecartPlante) {
                    		 		holder.tvInfo.setText(String.format ("%.0f %s", ecartPlante, getString(R.string.centimeter)));	                    		 			
                    		 	} else {
                    		 		holder.tvInfo.setText(String.format ("%.2f %s", ecartPlante, getString(R.string.centimeter)));	                    		 			                    		 			
                    		 	}
	                		}
	                		holder.tvInfo.setVisibility (View.VISIBLE);
	                	} else {
	                		holder.tvInfo.setVisibility (View.GONE);
	                	}
	                }
	        		break;
	        }

	        return row;
	    }
	}

	/**
	 * A single row for the plot area, built the same way as Section1Adapter with a fixed count and
	 * no stored items.
	 */
	private class Section2Adapter extends ArrayAdapter<String> {
	    private Context        mContext;
	    
	    class Holder {
	        ImageView    ivProduct, ivAlert;
	        TextView    tvTitle, tvInfo;
	    }
	    	    
	    private Section2Adapter(Context context, int layoutResourceId) {
	        super(context, layoutResourceId);	        
	        mContext = context;
	    }

	    @Override
	    public int getCount() {
	    	return 1;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        Holder holder = null;
	        
	        if(row == null) {
	            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	            holder = new Holder();
	            row = inflater.inflate(R.layout.custom_listitem, parent, false);
	            holder.ivProduct = (ImageView)row.findViewById(R.id.productImageView);
	            holder.ivAlert = (ImageView)row.findViewById(R.id.alertImageView);
	            holder.tvTitle = (TextView)row.findViewById(R.id.titleTextView);
	            holder.tvInfo = (TextView)row.findViewById(R.id.infoTextView);
	            	            
	            holder.ivAlert.setVisibility(View.GONE);
	            	            
	            row.setTag(holder);
	        } else {
	            holder = (Holder)row.getTag();
	        }
	        
	        switch(position) {
	        	case 0:
	                {
	                	holder.ivProduct.setImageResource(R.drawable.surface);
	                
	                	holder.ivProduct.getDrawable().mutate();
	                	holder.ivProduct.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);                

	                	holder.tvTitle.setText(getString(R.string.surface));

	                	// The area is in square metres. The 0.0001 factor is a double literal, so
	                	// the hectare comparisons and formatting are done in double.
	                	float areaProgram = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].getSurfaceParcelle();
	                	
	                	if(areaProgram != 0.0f) {
	                		// m² -> ha
	                		if(areaProgram * 0.0001 >= 1.0f) {
	                    		 // From 1 ha up, the value is shown in hectares to four decimals
	                    		 // unless whole. For example, 25000 m² shows "2.5000 ha", 20000 m²
	                    		 // shows "2 ha", and 5000 m² stays below 1 and shows "5000 m²",
	                    		 // with any fraction rounded by %.0f.
	                    		 if(areaProgram * 0.0001 == (long) (areaProgram * 0.0001)) {
	                    			 holder.tvInfo.setText(String.format ("%.0f %s", areaProgram * 0.0001, getString(R.string.hectare)));	                    		 			                        			 
	                    		 } else {
	                    			 holder.tvInfo.setText(String.format ("%.4f %s", areaProgram * 0.0001, getString(R.string.hectare)));	                    		 			                        			 
	                    		 }
	                		} else {
	                    		 holder.tvInfo.setText(String.format ("%.0f %s", areaProgram, getString(R.string.meter) + getString(R.string.squared)));	                    			
	                		}
	                		holder.tvInfo.setVisibility (View.VISIBLE);
	                	} else {
	                		holder.tvInfo.setVisibility (View.GONE);
	                	}
	                }
	        		break;
	        }

	        return row;
	    }
	}

	/**
	 * Passed to every PluviometryDialog. The message content is ignored, so any message sent by a
	 * dialog triggers a full refresh.
	 */
	protected Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	showValues();
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pluviometry_activity);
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

		mEnteteTextView = (TextView) findViewById (R.id.enteteTextView);
		// The activity title, shown in the header text view.
		mEnteteTextView.setText (getString(R.string.pluviometry));
		
		initRunnableStatusDetect();
				
		// ================================================================================================
		// ON RECUPERE LES INFORMATIONS ASSOCIEES AU DECLENCHEUR
		// ================================================================================================
		if(getIntent() != null && getIntent().getExtras() != null)
		{
			// The "indice" extra selects the program. Bundle.getInt returns 0 when extras exist
			// but the key is missing.
			mProgramSelection = getIntent().getExtras().getInt("indice");
		}
		else
		{
			// ================================================================================================
			// ON QUITTE CE POPUP SI ON A PAS DE CONTEXTE
			// ================================================================================================
			finish();
		}
		
		// ================================================================================================
		// REFERENCES DES VUES A METTRE A JOUR
		// ================================================================================================
		mSection1List = (NonScrollableListView)findViewById(R.id.section1);
		// The layout id only satisfies the ArrayAdapter constructor; getView inflates
		// custom_listitem itself.
		mSection1Adapter = new Section1Adapter(this, R.layout.custom_listitem);
		mSection1List.setAdapter(mSection1Adapter);
		mSection1List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is passed straight on; handleSection1ListClick maps 0, 1 and 2
				// to the flow, row-spacing and plant-spacing dialogs.
				handleSection1ListClick(position);
			}
		});
		mSection1Info = (TextView)findViewById(R.id.pluvio);

		mSection2List = (NonScrollableListView)findViewById(R.id.section2);
		mSection2Adapter = new Section2Adapter(this, R.layout.custom_listitem);
		mSection2List.setAdapter(mSection2Adapter);
		mSection2List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleSection2ListClick(position);
			}
		});
		mSection2Info = (TextView)findViewById(R.id.conso);

		pluvioLayout = (RelativeLayout)findViewById(R.id.pluvioResultLayout);
		pluvioBackground = (ImageView)findViewById(R.id.pluvioResultBackground);
		pluvioResult = (TextView)findViewById(R.id.pluvioResultValue);
		pluvioUnit = (TextView)findViewById(R.id.pluvioResultUnit);

		consoLayout = (RelativeLayout)findViewById(R.id.consoResultLayout);
		consoBackground = (ImageView)findViewById(R.id.consoResultBackground);
		consoResult = (TextView)findViewById(R.id.consoResultValue);
		consoUnit = (TextView)findViewById(R.id.consoResultUnit);
		
		// Background of the pluviometry result, tinted green and faded to alpha 50 of 255.
		// mutate() keeps these changes off other users of the same resource.
		Drawable waterDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.result);
        
		waterDrawable.mutate();
        waterDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);                
        waterDrawable.setAlpha(50);
        
        pluvioBackground.setImageDrawable(waterDrawable);
        
		// The variable is reused for the consumption background, loaded and mutated separately so
		// the two backgrounds share no state.
		waterDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.daily_2);
        
		waterDrawable.mutate();
        waterDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);                
        waterDrawable.setAlpha(50);
        
        consoBackground.setImageDrawable(waterDrawable);
		
		// First fill of the lists and result panels, once every view reference above has been
		// assigned; showValues uses all of them.
		showValues();
	}

	/**
	 * Each position opens the dialog with a field key ("Debit", "EcartRangs" or "EcartPlante") and
	 * the same program object the adapters read. An edit is therefore visible once the handler's
	 * message triggers showValues.
	 */
	public void handleSection1ListClick(int position) {
		PluviometryDialog pluvioDlg;
		
		switch(position) {
			case 0:
				pluvioDlg = new PluviometryDialog(mThisActivity, mHandler, mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection], "Debit");
				pluvioDlg.show();
				break;
				
			case 1:
				pluvioDlg = new PluviometryDialog(mThisActivity, mHandler, mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection], "EcartRangs");
				pluvioDlg.show();
				break;
				
			case 2:
				pluvioDlg = new PluviometryDialog(mThisActivity, mHandler, mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection], "EcartPlante");
				pluvioDlg.show();
				break;
		}
	}

	/**
	 * The only row opens the dialog with the "SurfaceParcelle" key.
	 */
	public void handleSection2ListClick(int position) {
		PluviometryDialog pluvioDlg;
		
		switch(position) {
			case 0:
				pluvioDlg = new PluviometryDialog(mThisActivity, mHandler, mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection], "SurfaceParcelle");
				pluvioDlg.show();
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Recomputes on every return to the screen, so values changed elsewhere while the activity
		// was paused are shown.
		showValues();
		
		// The push check runs after the refresh and only while the app flag reports a received
		// push.
		if(mApp.pushHasBeenReceived)
		{
			checkModuleUpdateReceived();				
		} 			
	}
	
	private void showValues() {
	    // notifyDataSetChanged makes both lists call getView again, so every row rereads the
	    // program's current values.
	    mSection1Adapter.notifyDataSetChanged();
	    mSection2Adapter.notifyDataSetChanged();

	    // Builds whose package name contains "welmevio.brl" show a daily dose in mm per j, using
	    // calculatePluviometryWithProgramming(). All other builds show the hourly value from
	    // calculatePluvio(). In that second branch the result is shown even when it is zero.
	    if(mApp.getPackageName().contains("welmevio.brl")) {
	    	if(mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].isPluvioSet()) {
            	float pluvioValue = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].calculatePluviometryWithProgramming();

            	// A set pluviometry whose programmed daily dose computes to zero shows the
            	// no-programming message and hides the result box.
            	if(pluvioValue != 0.0f) {
            	    mSection1Info.setText(getString(R.string.dailyWateringDoseResult));
            		// Whole values have no decimals and others have three. For example, 4.0 shows
            		// "4" and 3.14159 shows "3.142".
            		pluvioResult.setText(pluvioValue == (long) pluvioValue ? String.format("%.0f",pluvioValue) : String.format("%.3f",pluvioValue));
            		pluvioUnit.setText(getString(R.string.millimeter) + "/" + getString(R.string.j));
            	    pluvioLayout.setVisibility (View.VISIBLE);            		
            	} else {
            	    mSection1Info.setText(getString(R.string.noProgrammingDailyWateringDoseInfo));
                	pluvioLayout.setVisibility (View.GONE);
            	}
    		} else {
        	    mSection1Info.setText(getString(R.string.dailyWateringDoseInfo));
    			pluvioLayout.setVisibility (View.GONE);
    		}	    	
	    } else {
	    	if(mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].isPluvioSet()) {
            	float pluvioValue = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].calculatePluvio();
    	        
        	    mSection1Info.setText(getString(R.string.pluviometryResult));
        		pluvioResult.setText(pluvioValue == (long) pluvioValue ? String.format("%.0f",pluvioValue) : String.format("%.3f",pluvioValue));
        		pluvioUnit.setText(getString(R.string.millimeter) + "/" + getString(R.string.h));
        	    pluvioLayout.setVisibility (View.VISIBLE);
    		} else {
        	    mSection1Info.setText(getString(R.string.pluviometryInfo));
    			pluvioLayout.setVisibility (View.GONE);
    		}	    	
	    }
	    
    	// Consumption is computed only when the program reports it is set; otherwise a hint text
    	// is shown and the result box is hidden.
    	if(mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].isConsoSet()) {
        	float consoValue = mApp.getCpyProduct().mAGMiD.mPrograms[mProgramSelection].calculateConso();

        	if(consoValue != 0.0f) {
            	mSection2Info.setText(getString(R.string.consommationResult));
            	
            	// The value is in litres per day and switches to cubic metres from 1000 L. For
            	// example, 1500 shows "1.500 m³/j", 3000 shows "3 m³/j", and 750 shows "750 L/j".
            	if(consoValue / 1000.0f >= 1.0f) {
            		consoResult.setText(consoValue / 1000.0f == (long) (consoValue / 1000.0f) ? String.format("%.0f",consoValue / 1000.0f) : String.format("%.3f",consoValue / 1000.0f) );
            		consoUnit.setText(getString(R.string.meter) + getString(R.string.cubic) + "/" + getString(R.string.j));        		
            	} else {
            		consoResult.setText(consoValue == (long) consoValue ? String.format("%.0f",consoValue) : String.format("%.3f",consoValue) );
            		consoUnit.setText(getString(R.string.L) + "/" + getString(R.string.j));        		
            	}
            	consoLayout.setVisibility (View.VISIBLE);
        	} else {
        	    // A set consumption that computes to zero shows the no-programming message and
        	    // hides the box.
        	    mSection2Info.setText(getString(R.string.noProgrammingPluviometryInfo));
            	consoLayout.setVisibility (View.GONE);
        	}
		} else {
    	    mSection2Info.setText(getString(R.string.consommationInfo));
			consoLayout.setVisibility (View.GONE);
		}	    	
	}

	/**
	 * Called through the WFBLActivity hook. The base update runs first, then both lists and result
	 * panels are recomputed from the product.
	 */
	@Override
	protected void updateUI() {		
		super.updateUI();
		
		showValues();
	}
}
