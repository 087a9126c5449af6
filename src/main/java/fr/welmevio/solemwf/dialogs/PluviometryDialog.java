/*
 * Edits one numeric setting of a BLAGMistingProgram, chosen by a key string. "Debit" is a rate in
 * L/h, "EcartRangs" and "EcartPlante" are spacings entered in cm or m, and any other key is a
 * surface entered in m² or ha. onCreate fills the title, info text, hint, unit choice and current
 * value for that key. OK parses the text, converts it to the stored unit, clamps it and writes it
 * straight into the program object, then posts an empty message to the Handler as a change signal.
 * The program is therefore shared with the caller and changed in place, while Cancel leaves it
 * alone and sends nothing.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.wfblbases.BLAGMistingProgram;

public class PluviometryDialog extends AlertDialog {

    private Context mContext;
    private Handler mHandler;
    /**
     * Chooses which program field is shown and written; any string other than the three named keys
     * selects the surface.
     */
    private String key;
    /**
     * Shared with the caller and written in place when OK is pressed.
     */
    private BLAGMistingProgram programToUse;
    private TextView textView;
    private EditText editText;
    /**
     * Unit choice for spacings and surface: value 0 is the stored unit (cm or m²), 1 the larger
     * unit (m or ha), which OK scales back.
     */
    private CustomNumberPicker units;
    private TextView unitsTextView;

    public PluviometryDialog(Context context, Handler handler, BLAGMistingProgram program, String stringKey) {
        super(context);
        mContext = context;
        mHandler = handler;
        programToUse = program;
        key = stringKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.pluviometry_dialog, null);
        textView = (TextView) view.findViewById(R.id.info);
        editText = (EditText) view.findViewById(R.id.editText);
        units = (CustomNumberPicker) view.findViewById(R.id.unitPicker);
        unitsTextView = (TextView) view.findViewById(R.id.unitsTextView);
        // The rate has one fixed unit, so the picker is hidden and a static L/h label is shown
        // instead.
        if (key.equals("Debit")) {
            setTitle(mContext.getString(R.string.debit));
            textView.setText(mContext.getString(R.string.debitInfo));
            editText.setHint(mContext.getString(R.string.debit));

            units.setVisibility(View.GONE);
            unitsTextView.setText(String.format("%s/%s", mContext.getString(R.string.L), mContext.getString(R.string.h)));
            unitsTextView.setVisibility(View.VISIBLE);

            // Zero counts as unset and leaves the field empty so the hint shows.
            if (programToUse.getDebit() != 0) {
                editText.setText(String.format("%.2f", programToUse.getDebit()));
            }
        } else if (key.equals("EcartRangs")) {
            setTitle(mContext.getString(R.string.ecartRangs));
            textView.setText(mContext.getString(R.string.ecartRangsInfo));
            editText.setHint(mContext.getString(R.string.ecartRangs));
            units.setMaxValue(1);
            units.setMinValue(0);
            units.setLongClickable(false);
            units.setClickable(false);
            String[] values = new String[2];
            for (int i = 0; i < values.length; i++) {
                if (i == 0) {
                    values[i] = mContext.getString(R.string.centimeter);
                } else {
                    values[i] = mContext.getString(R.string.meter);
                }
            }
            units.setDisplayedValues(values);

            units.setVisibility(View.VISIBLE);
            unitsTextView.setVisibility(View.GONE);

            if (programToUse.getEcartRang() != 0) {
                // Spacing is stored in cm; 100 or more is shown in metres, e.g. 250 shows "2.50"
                // with m selected, and 45 shows "45.00" in cm.
                if (programToUse.getEcartRang()/100 >= 1) {
                    units.setValue(1);
                    editText.setText(String.format("%.2f", programToUse.getEcartRang()/100));
                } else {
                    editText.setText(String.format("%.2f",programToUse.getEcartRang()));
                }
            }
        } else if (key.equals("EcartPlante")) {
            setTitle(mContext.getString(R.string.ecartPlante));
            textView.setText(mContext.getString(R.string.ecartPlanteInfo));
            editText.setHint(mContext.getString(R.string.ecartPlante));
            units.setMaxValue(1);
            units.setMinValue(0);
            units.setLongClickable(false);
            units.setClickable(false);
            String[] values = new String[2];
            for (int i = 0; i < values.length; i++) {
                if (i == 0) {
                    values[i] = mContext.getString(R.string.centimeter);
                } else {
                    values[i] = mContext.getString(R.string.meter);
                }
            }
            units.setDisplayedValues(values);

            units.setVisibility(View.VISIBLE);
            unitsTextView.setVisibility(View.GONE);

            if (programToUse.getEcartPlante() != 0) {
                // Same cm-to-metre display rule as the other spacing.
                if (programToUse.getEcartPlante()/100 >= 1) {
                    units.setValue(1);
                    editText.setText(String.format("%.2f", programToUse.getEcartPlante() / 100));
                } else {
                    editText.setText(String.format("%.2f", programToUse.getEcartPlante()));
                }
            }
        } else {
            setTitle(mContext.getString(R.string.surface));
            textView.setText(mContext.getString(R.string.surfaceInfo));
            editText.setHint(mContext.getString(R.string.surface));
            units.setMaxValue(1);
            units.setMinValue(0);
            units.setLongClickable(false);
            units.setClickable(false);
            String[] values = new String[2];
            for (int i = 0; i < values.length; i++) {
                if (i == 0) {
                    values[i] = mContext.getString(R.string.meter) + mContext.getString(R.string.squared);
                } else {
                    values[i] = mContext.getString(R.string.hectare);
                }
            }
            units.setDisplayedValues(values);

            units.setVisibility(View.VISIBLE);
            unitsTextView.setVisibility(View.GONE);

            if (programToUse.getSurfaceParcelle() != 0) {
                // Surface is stored in m2, shown in hectares from 1 ha upward
                if (programToUse.getSurfaceParcelle() * 0.0001 >= 1) {
                    units.setValue(1);
                    // Whole hectares print with no decimals and others with four, e.g. 25000 m²
                    // shows "2.5000" ha; below 1 ha the m² value prints as is, e.g. 5000.
                    if (programToUse.getSurfaceParcelle() * 0.0001 == (long) (programToUse.getSurfaceParcelle() * 0.0001)) {
                        editText.setText(String.format("%.0f", programToUse.getSurfaceParcelle() * 0.0001));
                    } else {
                        editText.setText(String.format("%.4f", programToUse.getSurfaceParcelle() * 0.0001));
                    }
                } else {
                    editText.setText(String.format("%.0f", programToUse.getSurfaceParcelle()));
                }
            }
        }
        // Puts the cursor after any prefilled text.
        editText.setSelection(editText.getText().length());
        this.setIcon(0);
        setView(view);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty text resets the selected field to 0, the unset value, and still notifies
                // the handler below.
                if (editText.getText().toString().isEmpty()) {
                    if (key.equals("Debit")) {
                        programToUse.setDebit(0);
                    } else if (key.equals("EcartRangs")) {
                        programToUse.setEcartRang(0);
                    } else if (key.equals("EcartPlante")) {
                        programToUse.setEcartPlante(0);
                    } else {
                        programToUse.setSurfaceParcelle(0);
                    }
                } else {
                    // String.format uses the default locale and may write a decimal comma, so a
                    // comma is turned back into a dot before parsing. Text that still does not
                    // parse as a float leaves the program unchanged, as Cancel does.
                    float result;
                    try {
                        result = Float.parseFloat(editText.getText().toString().replace(",", "."));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // Larger units are converted to the stored one: metres to cm by 100 and
                    // hectares to m² by 10000, e.g. 2.5 ha becomes 25000. The rate is kept as
                    // typed.
                    if (!key.equals("Debit")) {
                        if (key.equals("EcartRangs")) {
                            if (units.getValue() != 0) {
                                result *= 100;
                            }
                        } else if (key.equals("EcartPlante")) {
                            if (units.getValue() != 0) {
                                result *= 100;
                            }
                        } else {
                            if (units.getValue() != 0) {
                                result *= 10000;
                            }
                        }
                    }
                    // Caps the converted value at 10,000,000, e.g. 1500 ha gives 15,000,000 m²,
                    // which is stored as 10,000,000.
                    if (result > 10000*1000) {
                        result = 10000*1000;
                    }

                    if (key.equals("Debit")) {
                        programToUse.setDebit(result);
                    } else if (key.equals("EcartRangs")) {
                        programToUse.setEcartRang(result);
                    } else if (key.equals("EcartPlante")) {
                        programToUse.setEcartPlante(result);
                    } else {
                        programToUse.setSurfaceParcelle(result);
                    }
                }
                // The message has what 0 and no data; it only tells the owner that the program was
                // changed.
                Message parmMsg = Message.obtain(mHandler);
                parmMsg.sendToTarget();
            }
        });
        // Cancel just closes the dialog: no field changes and no message.
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Back and outside taps do not close it; only the two buttons do.
        setCancelable(false);
        // Buttons exist only after this call, so the tinting follows it.
        super.onCreate(savedInstanceState);
        Button nbutton = getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

}
