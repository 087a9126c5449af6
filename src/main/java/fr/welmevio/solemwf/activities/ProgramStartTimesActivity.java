/*
 * Lets the user view and edit the start times of one irrigation program, writing each change into
 * that program as soon as a dialog is confirmed. The list has one row per set time, in order, then
 * an add row while a slot is free. Tapping a time row opens a change/remove menu, and tapping the
 * add row opens a time picker. After every edit, sort() reorders the array. That keeps row
 * positions equal to array indices, which count(), the click handler and the adapter all rely on.
 * updateUI redraws the list from the program.
 */
package fr.welmevio.solemwf.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;

import fr.welmevio.solemwf.R;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationProgram;

/**
 * The start times of program "IndiceProg" of cpyProduct, edited in place: up to
 * CtesWFBL.IRRI_MAX_START_TIME times (minutes since midnight), kept sorted with the unused ones
 * (-1) last. A row per time (change, remove), and a row to add one while there is room.
 */
public class ProgramStartTimesActivity extends WFBLActivity {

	private IrrigationProgram mProgram;
	private ListView mTimesListView;
	private TimesAdapter mTimesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_starttimes_activity);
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
		initRunnableStatusDetect();

		// The program is read from the app's copy of the product. Every edit below goes through
		// its setStartTimeAtIndex, and nothing else is saved by this screen.
		mProgram = mApp.getCpyProduct().mID.mPrograms[getIntent().getIntExtra("IndiceProg", 0)];
		((TextView) findViewById(R.id.enteteTextView)).setText(mProgram.getName());

		mTimesListView = (ListView) findViewById(R.id.timesListView);
		mTimesAdapter = new TimesAdapter(this);
		mTimesListView.setAdapter(mTimesAdapter);
		mTimesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Because set times sit first, a row below count() has the same position as its
				// array index. The row at count() is the add row, which the adapter only shows
				// while fewer than IRRI_MAX_START_TIME times are set.
				if (position < count())
					showTimeMenu(position);
				else
					showTimePicker(-1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mApp.pushHasBeenReceived)
			checkModuleUpdateReceived();
	}

	/** The number of start times set; sort() keeps them first. */
	private int count() {
		// Counts every non-negative slot. Since sort() packs them first, the result is also the
		// index of the first unused slot: {360, 1080, -1, -1} gives 2.
		int n = 0;
		for (int t : mProgram.getStartTimes())
			if (t >= 0) n++;
		return n;
	}

	private void showTimeMenu(final int index) {
		new AlertDialog.Builder(this).setTitle(R.string.startTimes)
				.setItems(new String[] {getString(R.string.modifier), getString(R.string.enlever)}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							showTimePicker(index);
						} else {
							// Writing -1 leaves a gap inside the array, and sort() moves it behind
							// the set times: {360, -1, 1080, -1} becomes {360, 1080, -1, -1}.
							mProgram.setStartTimeAtIndex(index, -1);
							sort();
						}
					}
				}).show();
	}

	/** Changes the start time at index, or adds one (index -1). */
	private void showTimePicker(final int index) {
		// A new time opens the picker at 06:00 (360 minutes). An existing one opens at its own
		// value, split below into hours and minutes, so 1085 becomes 18:05.
		int minutes = (index >= 0) ? mProgram.getStartTimes()[index] : 6 * 60;
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// A new time goes into slot count(), the first unused one. Duplicates are not
				// checked, so two equal times both stay.
				mProgram.setStartTimeAtIndex((index >= 0) ? index : count(), hourOfDay * 60 + minute);
				sort();
			}
		}, minutes / 60, minutes % 60, true).show();
	}

	/**
	 * Maps -1 to Integer.MAX_VALUE on a clone, so unused slots sort after any real time, then
	 * writes each slot back. For example, {1080, -1, 360} sorts to {360, 1080, MAX} and is stored
	 * as {360, 1080, -1}.
	 */
	private void sort() {
		int[] times = mProgram.getStartTimes().clone();
		for (int i = 0; i < times.length; i++)
			if (times[i] < 0) times[i] = Integer.MAX_VALUE;
		Arrays.sort(times);
		for (int i = 0; i < times.length; i++)
			mProgram.setStartTimeAtIndex(i, (times[i] == Integer.MAX_VALUE) ? -1 : times[i]);
		mTimesAdapter.notifyDataSetChanged();
	}

	@Override
	protected void updateUI() {
		super.updateUI();
		// The adapter reads the program on each draw, so a refresh is enough to show the new data.
		mTimesAdapter.notifyDataSetChanged();
	}

	/**
	 * Holds no items of its own: getCount and getView read mProgram directly, so
	 * notifyDataSetChanged is the only step needed after an edit.
	 */
	private class TimesAdapter extends ArrayAdapter<String> {
		TimesAdapter(Context context) {
			super(context, R.layout.custom_listitem);
		}

		@Override
		public int getCount() {
			// The last row adds a start time while there is room.
			return count() + ((count() < CtesWFBL.IRRI_MAX_START_TIME) ? 1 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
			ImageView icon = (ImageView) row.findViewById(R.id.productImageView);
			row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
			row.findViewById(R.id.infoTextView).setVisibility(View.GONE);
			TextView title = (TextView) row.findViewById(R.id.titleTextView);
			if (position < count()) {
				int t = mProgram.getStartTimes()[position];
				icon.setImageResource(R.drawable.clock);
				// Minutes since midnight are shown as 24-hour text, so 545 becomes "09:05".
				title.setText(String.format("%02d:%02d", t / 60, t % 60));
			} else {
				icon.setImageResource(R.drawable.play);
				title.setText(R.string.ajouterdepart);
			}
			// mutate() gives this view its own drawable state, so the green tint does not spread
			// to other users of the clock or play resource.
			icon.getDrawable().mutate();
			icon.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.welmevio_green), PorterDuff.Mode.SRC_ATOP);
			return row;
		}
	}
}
