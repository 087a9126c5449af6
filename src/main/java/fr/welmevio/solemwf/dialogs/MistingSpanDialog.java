/*
 * Shows a dialog for picking a misting duration as hours, minutes and a seconds step, and sends
 * the total in seconds to an owner Handler. The step, kept in unit, is 10 for a product whose mMD
 * reports type CtesWFBL.MTYPE_BLAG and more than two outputs. It is 5 otherwise, including with
 * the constructor that takes no product. A non-zero maximum narrows the hour, minute and seconds
 * ranges through value-change listeners so the chosen sum stays within it, while 0 leaves the
 * standard ranges. OK sends MISTING_SPAN_OK with the total under MISTING_SPAN_RESULT_KEY, and
 * Cancel sends MISTING_SPAN_CANCEL alone.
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
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;

public class MistingSpanDialog extends AlertDialog {

    private Context mContext;
    /**
     * Duration in seconds; it seeds the pickers and is overwritten with the chosen total on OK.
     */
    private int mCurrentDuration;
    private CustomNumberPicker mNumberPickerHour;
    private CustomNumberPicker mNumberPickerMinute;
    private CustomNumberPicker mNumberPickerSecond;

    private Handler mOwnerHandler;
    public static final String MISTING_SPAN_RESULT_KEY = "misting_span_result";

    public static final int MISTING_SPAN_OK = 5066571;
    public static final int MISTING_SPAN_CANCEL = 5063489;

    /**
     * Seconds step of 5 or 10, set in onCreate; the seconds picker holds an index that is
     * multiplied by it.
     */
    private int unit;

    /**
     * Upper bound in seconds; 0 means none.
     */
    private int mMaxValue;
    /**
     * Null when built with the three-argument constructor, which leads to the 5-second step.
     */
    private Product mProduct;

    private TextView mTextViewHours;
    private TextView mTextViewMins;
    private TextView mTextViewSecs;

    public MistingSpanDialog(Context context, Handler ownerHandler, int currentDuration) {
        super(context);
        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = ownerHandler;
        mMaxValue = 0;
    }

    public MistingSpanDialog(Context context, Product product, Handler ownerHandler, int currentDuration, int maxMistingSpan) {
        super(context);
        mContext = context;
        mCurrentDuration = currentDuration;
        mOwnerHandler = ownerHandler;
        mProduct = product;
        mMaxValue = maxMistingSpan;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View spanView = LayoutInflater.from(mContext).inflate(R.layout.misting_span_dialog, null);
        // Example: 3725 s gives 1 h, 2 min and 5 s.
        int hours = mCurrentDuration / (60 * 60);
        int minutes;
        int seconds;
        minutes = (mCurrentDuration - hours * (60 * 60)) / 60;
        seconds = mCurrentDuration - hours * (60 * 60) - minutes * 60;

        // Example: a maximum of 1815 gives nbHours 0, nbMins 30 and nbSecs 15.
        final int nbHours = mMaxValue / (60 * 60);
        final int nbMins = (mMaxValue - nbHours * (60 * 60)) / 60;
        final int nbSecs = mMaxValue - nbHours * (60 * 60) - nbMins * 60;

        mNumberPickerHour = (CustomNumberPicker) spanView.findViewById(R.id.hourPicker);
        mNumberPickerMinute = (CustomNumberPicker) spanView.findViewById(R.id.minutePicker);
        mNumberPickerSecond = (CustomNumberPicker) spanView.findViewById(R.id.secondPicker);

        mTextViewHours =  (TextView) spanView.findViewById(R.id.textViewHours);
        mTextViewMins =  (TextView) spanView.findViewById(R.id.textViewMins);
        mTextViewSecs =  (TextView) spanView.findViewById(R.id.textViewSecs);

        // With a maximum, the hour picker can reach 24 here before the cap below narrows it.
        if(mMaxValue != 0) {
            mNumberPickerHour.setMaxValue(24);
        } else {
            mNumberPickerHour.setMaxValue(23); // For standard mistings
        }
        mNumberPickerHour.setMinValue(0);
        mNumberPickerHour.setLongClickable(false);
        mNumberPickerHour.setClickable(false);
        String[] values;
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
        for(int i = 0; i < values.length; i++) {
            values[i] = String.format("%02d", i);
        }
        mNumberPickerMinute.setDisplayedValues(values);

        // Ten-second step: indices 0 to 5, shown as 00 to 50.
        if(mProduct != null && mProduct.mMD.getType() == CtesWFBL.MTYPE_BLAG && mProduct.mMD.getNbOut() > 2) {
            unit = 10;
            mNumberPickerSecond.setMaxValue(60/unit-1);
            mNumberPickerSecond.setMinValue(0);
            mNumberPickerSecond.setLongClickable(false);
            mNumberPickerSecond.setClickable(false);
            values = new String[60/unit];
            for(int i = 0; i < values.length; i++) {
                values[i] = String.format("%02d", unit * i);
            }
            mNumberPickerSecond.setDisplayedValues(values);
        } else {
            // Five-second step: indices 0 to 11, shown as 00 to 55.
            unit = 5;
            mNumberPickerSecond.setMaxValue(60/unit-1);
            mNumberPickerSecond.setMinValue(0);
            mNumberPickerSecond.setLongClickable(false);
            mNumberPickerSecond.setClickable(false);
            values = new String[60/unit];
            for(int i = 0; i < values.length; i++) {
                values[i] = String.format("%02d", unit * i);
            }
            mNumberPickerSecond.setDisplayedValues(values);
        }

        mNumberPickerHour.setValue(hours);
        mNumberPickerMinute.setValue(minutes);
        // Leftover seconds are truncated to the step; e.g. 5 s becomes index 0 (00) with a step of
        // 10 and index 1 (05) with a step of 5.
        mNumberPickerSecond.setValue(seconds / unit);

        // If nbHours is 0, we shall prefer to hide the hours picker and its label
        if(mMaxValue != 0) {
            // Only a cap of one hour or more keeps the hour picker, now limited to nbHours. Its
            // listener tightens minutes and seconds when it reaches that value and restores 0-59
            // and the full seconds range otherwise.
            if(nbHours > 0) {
                mNumberPickerHour.setMaxValue(nbHours);
                mNumberPickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (newVal == nbHours) {
                            mNumberPickerMinute.setMaxValue(nbMins);
                            if (mNumberPickerMinute.getValue() == nbMins) {
                                mNumberPickerSecond.setMaxValue(nbSecs / unit);
                            }
                        } else {
                            mNumberPickerMinute.setMaxValue(59);
                            mNumberPickerSecond.setMaxValue(60/unit - 1);
                        }
                    }
                });
            } else {
                mNumberPickerHour.setVisibility(View.GONE);
                mTextViewHours.setVisibility(View.GONE);
            }

            // Limits seconds when both minutes and hours sit at the cap; e.g. 1815 caps seconds at
            // 15 / unit, which is index 3 (15 s) with a step of 5 or index 1 (10 s) with a step of
            // 10.
            if (nbMins > 0) {
                mNumberPickerMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if(newVal == nbMins && mNumberPickerHour.getValue() == nbHours) {
                            mNumberPickerSecond.setMaxValue(nbSecs / unit);
                        } else {
                            mNumberPickerSecond.setMaxValue(60/unit - 1);
                        }
                    }
                });
            } else if(nbHours == 0){
                // A cap under one minute hides the minutes too, leaving only the seconds picker.
                mNumberPickerMinute.setVisibility(View.GONE);
                mTextViewMins.setVisibility(View.GONE);
            }

            // Applies the caps to the starting values, since listeners fire only when the user
            // changes a picker.
            if(mNumberPickerHour.getValue() == nbHours) {
                mNumberPickerMinute.setMaxValue(nbMins);
                if(mNumberPickerMinute.getValue() == nbMins) {
                    mNumberPickerSecond.setMaxValue(nbSecs/unit);
                }
            }
        }

        setIcon(0);
        // Padding is in pixels: 50 above and 50 below.
        spanView.setPadding(0, 50, 0, 50);
        setTitle(R.string.wateringDuration);
        setView(spanView);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle resultBundle = new Bundle(1);
                // Example: 1 h, 2 min and index 1 with a step of 5 give 3600 + 120 + 5 = 3725.
                mCurrentDuration = mNumberPickerHour.getValue() * 3600 + mNumberPickerMinute.getValue() * 60 + unit * mNumberPickerSecond.getValue();
                // A zero total becomes one step, 5 or 10 seconds, so the owner never receives 0.
                if(mCurrentDuration == 0) {
                    mCurrentDuration = unit;
                }
                resultBundle.putInt(MISTING_SPAN_RESULT_KEY, mCurrentDuration);
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_SPAN_OK;
                parmMsg.setData(resultBundle);
                parmMsg.sendToTarget();
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cancel message carries only its code.
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_SPAN_CANCEL;
                parmMsg.sendToTarget();
            }
        });
        setCancelable(false);
        // The buttons are created by super.onCreate, so they are coloured after it.
        super.onCreate(savedInstanceState);
        Button nbutton = getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

}
