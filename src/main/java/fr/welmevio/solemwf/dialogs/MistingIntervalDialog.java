/*
 * Shows a dialog for picking a misting interval as days, hours, minutes and a 0/30 second step,
 * and reports the chosen total in seconds to an owner Handler. The constructors take the current
 * interval and an optional maximum. A maximum of 0 selects the standard layout with a day picker,
 * while a non-zero maximum hides the days and caps the other pickers so the sum stays within it.
 * onCreate splits the interval across the pickers, installs value-change listeners that move the
 * caps as the user scrolls, and wires OK and Cancel to send messages tagged with the public codes.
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
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.custom_views.CustomNumberPicker;

public class MistingIntervalDialog extends AlertDialog {

    private Context mContext;
    private int mCurrentInterval;
    private CustomNumberPicker mNumberPickerDay;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;

    private Handler mOwnerHandler;
    /**
     * Bundle key under which the OK message carries the interval in seconds.
     */
    public static final String MISTING_INTERVAL_RESULT_KEY = "misting_interval_result";

    /**
     * Placed in Message.what so the owner's handler can tell OK from Cancel.
     */
    public static final int MISTING_INTERVAL_OK = 4804427;
    public static final int MISTING_INTERVAL_CANCEL = 4801345;

    /**
     * Current interval split into units; filled in onCreate and used to seed the pickers.
     */
    private int days, hours, minutes, seconds;
    /**
     * Upper bound in seconds; 0 means no bound and the standard layout with days.
     */
    private int mMaxValue;

    private TextView mTextViewDays;
    private TextView mTextViewHours;
    private TextView mTextViewMins;
    private TextView mTextViewSecs;

    public MistingIntervalDialog(Context context, Handler ownerHandler, int currentInterval) {
        super(context);
        mContext = context;
        mCurrentInterval = currentInterval;
        mOwnerHandler = ownerHandler;
        mMaxValue = 0;
    }

    public MistingIntervalDialog(Context context, Handler ownerHandler, int currentInterval, int maxValue) {
        super(context);
        mContext = context;
        mCurrentInterval = currentInterval;
        mOwnerHandler = ownerHandler;
        mMaxValue = maxValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View spanView = LayoutInflater.from(mContext).inflate(R.layout.misting_interval_dialog, null);

        // Standard mode splits into days, hours, minutes and seconds; e.g. 93690 gives 1 day
        // (86400), 2 h (7200), 1 min (60) and 30 s.
        if(mMaxValue == 0) {
            days = mCurrentInterval / (24 * 60 * 60);
            hours = (mCurrentInterval - days * (24 * 60 * 60)) / (60 * 60);
            minutes = (mCurrentInterval - days * (24 * 60 * 60) - hours * (60 * 60)) / 60;
            seconds = mCurrentInterval - days * (24 * 60 * 60) - hours * (60 * 60) - minutes * 60;
        } else {
            // Capped mode has no day picker, so all whole hours go to the hour picker.
            days = 0;
            hours = mCurrentInterval / (60 * 60);
            minutes = (mCurrentInterval - hours * (60 * 60)) / 60;
            seconds = mCurrentInterval - hours * (60 * 60) - minutes * 60;
        }

        // The cap split into the same units; e.g. a maximum of 5430 gives nbHours 1, nbMins 30 and
        // nbSecs 30.
        final int nbHours = mMaxValue / (60 * 60);
        final int nbMins = (mMaxValue - nbHours * (60 * 60)) / 60;
        final int nbSecs = mMaxValue - nbHours * (60 * 60) - nbMins * 60;

        mNumberPickerDay = (CustomNumberPicker) spanView.findViewById(R.id.dayPicker);
        mNumberPickerHour = (CustomNumberPicker) spanView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) spanView.findViewById(R.id.minutePicker);
        mNumberPickerSecond = (CustomNumberPicker) spanView.findViewById(R.id.secondPicker);

        mTextViewDays =  (TextView) spanView.findViewById(R.id.textViewDays);
        mTextViewHours =  (TextView) spanView.findViewById(R.id.textViewHours);
        mTextViewMins =  (TextView) spanView.findViewById(R.id.textViewMins);
        mTextViewSecs =  (TextView) spanView.findViewById(R.id.textViewSecs);

        // Days run 0 to 30, with one two-digit label per value.
        mNumberPickerDay.setMaxValue(30);
        mNumberPickerDay.setMinValue(0);
        mNumberPickerDay.setLongClickable(false);
        mNumberPickerDay.setClickable(false);
        String[] values = new String[31];
        for(int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }
        mNumberPickerDay.setDisplayedValues(values);

        // Capped mode allows up to 24 hours here, before the real cap is applied further down.
        if(mMaxValue != 0) {
            mNumberPickerHour.setMaxValue(24);
        } else {
            mNumberPickerHour.setMaxValue(23); // For standard mistings
        }
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        if(mMaxValue != 0) {
            values = new String[25];
        } else {
            values = new String[24]; // For standard mistings
        }
        for(int i = 0; i < values.length; i++) {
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

        // This picker holds an index, not seconds: 0 shows "00" and 1 shows "30".
        mNumberPickerSecond.setMaxValue(1);
        mNumberPickerSecond.setMinValue(0);
        mNumberPickerSecond.setLongClickable(false);
        mNumberPickerSecond.setClickable(false);
        values = new String[2];
        for(int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i * 30);
        }
        mNumberPickerSecond.setDisplayedValues(values);

        mNumberPickerDay.setValue(days);
        mNumberPickerHour.setValue(hours);
        mNumberPickerMinute.setValue(minutes);
        // Seconds are truncated to the 30-second step; e.g. 45 seconds selects index 1 and reads
        // as 30.
        mNumberPickerSecond.setValue(seconds / 30);

        // If nbHours is 0, we shall prefer to hide the hours picker and its label
        if(mMaxValue != 0) {
            // Days are never used in capped mode, so that picker and its label are removed from
            // the layout.
            mNumberPickerDay.setVisibility(View.GONE);
            mTextViewDays.setVisibility(View.GONE);
            if(nbHours > 0) {
                // The hour range shrinks to the cap's hours, e.g. 0 to 1 for a maximum of 5430.
                mNumberPickerHour.setMaxValue(nbHours);
                mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // At the top hour, minutes are capped to nbMins, and seconds are capped
                        // too if minutes already sit at nbMins; any lower hour restores the full
                        // 0-59 minutes and 0/30 seconds.
                        if (newVal == nbHours) {
                            mNumberPickerMinute.setMaxValue(nbMins);
                            if (mNumberPickerMinute.getValue() == nbMins) {
                                mNumberPickerSecond.setMaxValue(nbSecs / 30);
                            }
                        } else {
                            mNumberPickerMinute.setMaxValue(59);
                            mNumberPickerSecond.setMaxValue(1);
                        }
                    }
                });
            } else {
                mNumberPickerHour.setVisibility(View.GONE);
                mTextViewHours.setVisibility(View.GONE);
            }

            // No minute listener is needed when the cap has 0 minutes; when its hours are also 0
            // the cap is under one minute and only the seconds picker stays visible.
            if (nbMins > 0) {
                mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Seconds are limited only while both the hour and the minute sit at the
                        // cap; e.g. 1 h 30 min under a 5430 cap allows index 1 (30 s).
                        if(newVal == nbMins && mNumberPickerHour.getValue() == nbHours) {
                            mNumberPickerSecond.setMaxValue(nbSecs/30);
                        } else {
                            mNumberPickerSecond.setMaxValue(1);
                        }
                    }
                });
            } else if(nbHours == 0){
                mNumberPickerMinute.setVisibility(View.GONE);
                mTextViewMins.setVisibility(View.GONE);
            }

            // Listeners fire only on change, so the caps for the starting values are applied once
            // here; e.g. a 5430 cap with a start of 1 h 30 min limits minutes to 30 and seconds to
            // index 1.
            if(mNumberPickerHour.getValue() == nbHours) {
                mNumberPickerMinute.setMaxValue(nbMins);
                if(mNumberPickerMinute.getValue() == nbMins) {
                    mNumberPickerSecond.setMaxValue(nbSecs/30);
                }
            }
        }

        setIcon(0);
        setTitle(R.string.ressuyage);
        setView(spanView);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle resultBundle = new Bundle(1);
                // Total in seconds; e.g. 1 day, 2 h, 1 min and index 1 give 86400 + 7200 + 60 + 30
                // = 93690.
                mCurrentInterval = mNumberPickerDay.getValue() * 86400 + mNumberPickerHour.getValue() * 3600
                        + mNumberPickerMinute.getValue() * 60 + mNumberPickerSecond.getValue() * 30;
                // A zero total is raised to 30 seconds, so the owner never receives 0.
                if(mCurrentInterval == 0) {
                    mCurrentInterval = 30;
                }
                resultBundle.putInt(MISTING_INTERVAL_RESULT_KEY, mCurrentInterval);
                // Obtaining the message with the handler sets it as the target, so sendToTarget
                // delivers it to the owner.
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_INTERVAL_OK;
                parmMsg.setData(resultBundle);
                parmMsg.sendToTarget();
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel carries no data, only the cancel code.
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_INTERVAL_CANCEL;
                parmMsg.sendToTarget();
            }
        });
        // The back key and outside touches don't close the dialog, so the two buttons are the way
        // out.
        setCancelable(false);
        super.onCreate(savedInstanceState);
        // The buttons exist only after super.onCreate builds the alert layout, so they are
        // coloured after that call.
        Button nbutton = getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

}
