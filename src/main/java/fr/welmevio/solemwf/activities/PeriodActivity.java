package fr.welmevio.solemwf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

/**
 * A periodic cycle: every "fr.welmevio.solemwf.periode" days (1 to MAX_PERIODE), starting in
 * "fr.welmevio.solemwf.synchro" days (0 to the period less one). A period of 0 (a cycle just
 * switched to periodic) starts from DEFAULT_PERIODE, so 0 never comes back. Valider returns
 * RESULT_OK with both values under the same keys.
 */
public class PeriodActivity extends BaseActivity {

	public static final String EXTRA_PERIODE = "fr.welmevio.solemwf.periode";
	public static final String EXTRA_SYNCHRO = "fr.welmevio.solemwf.synchro";
	private static final int MAX_PERIODE = 31;
	private static final int DEFAULT_PERIODE = 2;

	private CustomNumberPicker mPeriodPicker;
	private CustomNumberPicker mSynchroPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.period_activity);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.enteteTextView)).setText(R.string.periodique);

		int periode = getIntent().getIntExtra(EXTRA_PERIODE, 0);
		if (periode < 1 || periode > MAX_PERIODE) periode = DEFAULT_PERIODE;
		int synchro = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_SYNCHRO, 0), periode - 1));

		mPeriodPicker = (CustomNumberPicker) findViewById(R.id.periodPicker);
		mPeriodPicker.setMinValue(1);
		mPeriodPicker.setMaxValue(MAX_PERIODE);
		mPeriodPicker.setValue(periode);
		mSynchroPicker = (CustomNumberPicker) findViewById(R.id.synchroPicker);
		mSynchroPicker.setMinValue(0);
		mSynchroPicker.setMaxValue(periode - 1);
		mSynchroPicker.setValue(synchro);
		// The start day stays within the period.
		mPeriodPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mSynchroPicker.setMaxValue(newVal - 1);
			}
		});
	}

	public void onClickValid(View v) {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_PERIODE, mPeriodPicker.getValue())
				.putExtra(EXTRA_SYNCHRO, mSynchroPicker.getValue()));
		finish();
		overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
	}
}
