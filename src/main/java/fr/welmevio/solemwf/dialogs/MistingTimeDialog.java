/*
 * Shows a dialog for a misting duration in minutes, split across an hour picker (00 to 24) and a
 * minute picker (00 to 59), and posts the result to the owner's Handler. onCreate seeds both
 * pickers from the current duration. While the hour is 24 it caps the minutes at 0, so a chosen
 * total never passes 1440. OK sends MISTING_TIME_OK with the total in minutes under
 * MISTING_TIME_RESULT_KEY, and a zero choice falls back to the duration passed in. Cancel sends
 * MISTING_TIME_CANCEL with no data.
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
import android.widget.NumberPicker;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

/**
 * Dialog for misting duration.
 *
 */
public class MistingTimeDialog extends AlertDialog {
    /*---------- Members -------------------------------------------------------*/
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    /**
     * Starting duration in minutes; it is also the value sent if the user confirms 00:00.
     */
    private int mCurrentDuration;
    private Handler mOwnerHandler;
    private Context mContext;

    /*---------- Constants -----------------------------------------------*/
    // Misting time constants
    public static final int MISTING_TIME_OK = 0x4d4f4f;
    /**
     * Message.what codes for the owner's Handler; the result key names the Bundle int sent on OK.
     */
    public static final int MISTING_TIME_CANCEL = 0x4d434e;
    public static final String MISTING_TIME_RESULT_KEY = "misting_time_result";


    /*---------- Public methods ------------------------------------------*/

    public MistingTimeDialog(Context context, Handler owner, int currentDuration) {
        super(context);
        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = owner;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View spanView = inflater.inflate(R.layout.misting_time_dialog, null);

        // Minutes to hours and minutes, e.g. 95 gives 1 and 35, and 1440 gives 24 and 0.
        int hh = mCurrentDuration / 60;
        int mm = (mCurrentDuration - hh * 60);

        mNumberPickerHour = (CustomNumberPicker) spanView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) spanView.findViewById(R.id.minutePicker);
        // Hours reach 24 so that a whole day can be chosen; the minute cap below keeps 24 from
        // taking extra minutes.
        mNumberPickerHour.setMaxValue(24);
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        // Zero-padded labels where index i shows i, so the picker values stay plain numbers.
        String[] values = new String[25];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }
        mNumberPickerHour.setDisplayedValues(values);
        mNumberPickerMinute.setMaxValue(59);
        mNumberPickerMinute.setMinValue(0);
        mNumberPickerMinute.setLongClickable(false);
        mNumberPickerMinute.setClickable(false);
        values = new String[60];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(values);

        // At the maximum hour, no extra minutes are allowed
        mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // At hour 24 the minute maximum becomes 0, which pulls the minute picker to 0; any
                // lower hour restores 59.
                if (newVal == numberPicker.getMaxValue()) {
                    mNumberPickerMinute.setMaxValue(0);
                } else {
                    mNumberPickerMinute.setMaxValue(59);
                }
            }
        });
        // The cap is checked again here for the starting value, since NumberPicker.setValue does
        // not call the change listener.
        mNumberPickerHour.setValue(hh);
        mNumberPickerMinute.setValue(mm);
        if (mNumberPickerHour.getValue() == mNumberPickerHour.getMaxValue()) {
            mNumberPickerMinute.setMaxValue(0);
        } else {
            mNumberPickerMinute.setMaxValue(59);
        }
        this.setIcon(0);
        spanView.setPadding(0, 50, 0, 50);
        setTitle(R.string.duree);
        setView(spanView);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Callback to owner
                Bundle resultBundle = new Bundle(1);
                // Total in minutes, e.g. 2 h 15 gives 135; a total of 0 is replaced by the
                // duration passed in.
                int i = (mNumberPickerHour.getValue() * 60 + mNumberPickerMinute.getValue());
                if (i == 0) {
                    i = mCurrentDuration;
                }
                resultBundle.putInt(MISTING_TIME_RESULT_KEY, i);
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_TIME_OK;
                parmMsg.setData(resultBundle);
                parmMsg.sendToTarget();
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Callback to owner
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_TIME_CANCEL;
                parmMsg.sendToTarget();

            }
        });
        // Back and outside taps do not close it; closing goes through one of the two buttons, each
        // of which posts one message.
        setCancelable(false);
        // getButton returns the buttons only after this call, so the tint comes after it.
        super.onCreate(savedInstanceState);
        Button nbutton = getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }
}
