/*
 * Turns seven checkboxes into a 7-bit day mask and back. The incoming mask ticks the boxes, and
 * each later change recomputes mask() to enable or disable the validate button. The mask is read
 * live from the boxes rather than stored, so the result sent back always matches what is ticked.
 */
package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fr.welmevio.solemwf.R;

/**
 * The days of a custom cycle: one box per day, Monday first (bit 0 of the mask in
 * "fr.welmevio.solemwf.jours"). Valider returns RESULT_OK with the mask under the same key; it
 * stays off while no day is ticked. Back returns RESULT_CANCELED.
 */
public class WeekActivity extends BaseActivity {

	public static final String EXTRA_JOURS = "fr.welmevio.solemwf.jours";
	/**
	 * The order of this array sets the bit of each day: the box at index d is bit 1 << d.
	 */
	private static final int[] DAY_IDS = { R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7 };

	private View mValidButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.week_activity);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.enteteTextView)).setText(R.string.perso);
		mValidButton = findViewById(R.id.validButton);

		// Without the extra, 0x7F ticks all seven days (bits 0 to 6). Bits above 6 in a given mask
		// are ignored.
		int jours = getIntent().getIntExtra(EXTRA_JOURS, 0x7F);
		for (int d = 0; d < DAY_IDS.length; d++) {
			CheckBox day = (CheckBox) findViewById(DAY_IDS[d]);
			// A mask of 0x05 ticks day1 and day3. The listener is added only after this call, so
			// setting the initial state does not trigger it.
			day.setChecked((jours & (1 << d)) != 0);
			day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					enableView(mValidButton, mask() != 0);
				}
			});
		}
		// Needed because the initial setChecked calls fire no listener; a mask of 0 therefore
		// starts with the button disabled.
		enableView(mValidButton, mask() != 0);
	}

	/**
	 * Rebuilds the mask from the boxes on each call. For example, day1 and day7 ticked give 1 | 64
	 * = 65.
	 */
	private int mask() {
		int jours = 0;
		for (int d = 0; d < DAY_IDS.length; d++) {
			if (((CheckBox) findViewById(DAY_IDS[d])).isChecked()) jours |= (1 << d);
		}
		return jours;
	}

	public void onClickValid(View v) {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_JOURS, mask()));
		finish();
		overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
	}
}
