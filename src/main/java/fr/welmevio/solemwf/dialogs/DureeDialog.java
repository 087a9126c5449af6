/*
 * Opens on one station's duration read from the program in seconds, cut down to hours and minutes
 * across two pickers. On OK the pickers are turned back into seconds and stored into the same
 * program object. The owner's Handler only receives the DUREE_OK code, so it has to read the
 * program again to see the new value. Cancel closes the dialog and changes nothing.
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

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblshared.Product;

/**
 * Dialog for the watering time of one station in a program (hours and minutes, 0 = not watered).
 * OK writes it in the program, in seconds, and tells the owner with DUREE_OK.
 */
public class DureeDialog extends AlertDialog {
    public static final int DUREE_OK = 5523789;

    private final Context mContext;
    private final Handler mOwnerHandler;
    private final IrrigationProgram mProgram;
    private final int mPosition;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;

    public DureeDialog(Context context, Handler owner, IrrigationProgram program, Product product, int position) {
        super(context);
        mContext = context;
        mOwnerHandler = owner;
        mProgram = program;
        mPosition = position;
    }

    /**
     * Fills a picker from 0 to max with two-digit labels (max 59 gives 00..59) and selects value,
     * which has to lie within that range.
     */
    private static CustomNumberPicker picker(View view, int id, int max, int value) {
        CustomNumberPicker picker = (CustomNumberPicker) view.findViewById(id);
        String[] values = new String[max + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setDisplayedValues(values);
        picker.setValue(value);
        return picker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.duree_dialog, null);
        // Seconds are rounded down to whole minutes: 5430 s gives 90 min, shown as 01 and 30. Any
        // leftover seconds are dropped, and the hour picker only goes up to 23.
        int minutes = mProgram.getDureeStations()[mPosition] / 60;
        mNumberPickerHour = picker(view, R.id.hourPicker, 23, minutes / 60);
        mNumberPickerMinute = picker(view, R.id.minutePicker, 59, minutes % 60);
        setTitle(R.string.duree);
        setView(view);
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.ok), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Converts back to seconds: 1 h 30 gives (60 + 30) * 60 = 5400.
                mProgram.setDureeStation(mPosition, (mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue()) * 60);
                Message.obtain(mOwnerHandler, DUREE_OK).sendToTarget();
            }
        });
        setButton(BUTTON_NEGATIVE, mContext.getString(R.string.annuler), (OnClickListener) null);
        // The buttons exist only after super.onCreate, which is why their colors are set after
        // this call.
        super.onCreate(savedInstanceState);
        getButton(BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        getButton(BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
