/*
 * Shows a read-only list of five rows, built once in onCreate from orgProduct's manufacturer and
 * communication data, along with an update button whose visibility is also decided at creation.
 * Rows pair TITLES with a values array by position, so both must keep the same order and length.
 * The toolbar's back arrow reuses onBackPressed. The update button only returns a result code and
 * closes, leaving the update itself to the activity that started this one.
 */
package fr.welmevio.solemwf.activities;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Utilitaires;
import fr.welmevio.solemwf.VersionManager;
import fr.welmevio.solemwf.custom_views.NonScrollableListView;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

/**
 * The module's identity and state (model, serial number, firmware, address, state), opened with
 * request 4041. The name (cpyProduct) is changed through WFBLActivity.onClickName and sent by the
 * module screen. When the app holds a newer firmware for a Bluetooth module, the update button
 * finishes with result 1, and the module screen starts the update.
 */
public class InfoActivity extends WFBLActivity {

	/**
	 * Differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell an
	 * update request from a plain return.
	 */
	public static final int RESULT_UPDATE = 1;

	/**
	 * Row titles, in the same order as the values array built in onCreate. getCount uses this
	 * length, so a new title needs a matching value.
	 */
	private static final int[] TITLES = { R.string.modele, R.string.numeroserie, R.string.version, R.string.adresse, R.string.etat };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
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
		// initGUID draws the header; trtApresEcritureNom runs it again after a rename.
		initRunnableStatusDetect();
		initGUID();

		final Product org = mApp.getOrgProduct();
		// Values are captured once and do not refresh while the screen stays open. A Bluetooth
		// module shows the address from its manufacturer data, any other the address from its
		// communication data.
		final String[] values = { WFBLUtils.DonneLibelleManufacturerType(org.mMD.getType()), org.mMD.getSN(),
				org.mMD.getVSoftString(), Product.isBluetooth(org.mMD.getType()) ? org.mMD.getAddress() : org.mCD.getAddress(),
				Utilitaires.ChaineStatut(org) };
		((NonScrollableListView) findViewById(R.id.section1)).setAdapter(new ArrayAdapter<String>(this, R.layout.custom_listitem) {
			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled when convertView is given. The two images are hidden on every
				// call so a reused row never shows them.
				View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.custom_listitem, parent, false);
				row.findViewById(R.id.productImageView).setVisibility(View.GONE);
				row.findViewById(R.id.alertImageView).setVisibility(View.GONE);
				((TextView) row.findViewById(R.id.titleTextView)).setText(TITLES[position]);
				((TextView) row.findViewById(R.id.infoTextView)).setText(values[position]);
				return row;
			}
		});

		// A demo module never gets the button. The version check is only asked for a Bluetooth,
		// non-demo module, as && stops at the first false.
		boolean update = Product.isBluetooth(org.mMD.getType()) && !org.isDemo()
				&& VersionManager.isBleUpdateAvailable(this, org, mApp.getPackageName());
		findViewById(R.id.updateButton).setVisibility(update ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A push that arrived while another screen was shown is handled on return.
		if (mApp.pushHasBeenReceived)
			checkModuleUpdateReceived();
	}

	/** The name is back from NameDialog. */
	@Override
	protected void trtApresEcritureNom(Message msg) {
		// Only the header is redrawn; the list values were fixed in onCreate.
		initGUID();
	}

	public void onClickUpdate(View v) {
		// No Intent data is attached; the code alone tells the caller what to do.
		setResult(RESULT_UPDATE);
		finish();
	}
}
