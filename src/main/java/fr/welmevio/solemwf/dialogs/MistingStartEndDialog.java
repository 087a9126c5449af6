/*
 * Shows a dialog with two time pickers for a misting slot's start and end, each held as minutes
 * after midnight, and reports the choice to the owner's Handler. The constructor stores the rank,
 * the starting times and whether a remove button may appear; a negative time counts as unset and
 * shows as 00:00. onCreate builds the view, the buttons and the listeners, and the radio buttons
 * call onClickStart or onClickEnd to show one picker and hide the other. OK sends
 * MISTING_STARTEND_OK with rank, start and end in a Bundle. Remove sends the same code with -1 for
 * both times, and Cancel sends MISTING_STARTEND_CANCEL with no data.
 */
package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TimePicker;

import fr.welmevio.solemwf.R;

/**
 * Dialog for misting start and end times.
 *
 */
public class MistingStartEndDialog extends AlertDialog {
    /*---------- Members -------------------------------------------------------*/
    private int mRank;
    /**
     * Start and end in minutes after midnight, where a negative value means no time is set; they
     * come from the constructor and are then updated by the picker listeners.
     */
    private int mDebut;
    private int mFin;
    /**
     * Receives the result Message; each of the buttons posts one message to it.
     */
    private Handler mOwnerHandler;

    private Context mContext;

    private TimePicker mDebutTimePicker;
    private TimePicker mFinTimePicker;
    private RadioButton mDebutButton;
    private RadioButton mFinButton;

    // Param for effacer
    private boolean useNeutralButton;

    /*---------- Constants -----------------------------------------------*/
    // Misting start / end constants
    public static final int MISTING_STARTEND_OK = 0x53454F4B;
    /**
     * Message.what codes that let the owner tell a confirmed or removed slot (OK) from a dismissal
     * (CANCEL).
     */
    public static final int MISTING_STARTEND_CANCEL = 0x53454341;

    /**
     * Bundle keys the owner reads on an OK message; all three hold ints.
     */
    public static final String MISTING_RANK_RESULT_KEY = "misting_rank_result";
    public static final String MISTING_START_RESULT_KEY = "misting_start_result";
    public static final String MISTING_END_RESULT_KEY = "misting_end_result";

    /*---------- Public methods ------------------------------------------*/

    public MistingStartEndDialog(Context context, Handler owner, int rang, int deb, int fin) {
        super(context);
        mContext = context;
        mRank = rang;
        mDebut = deb;
        mFin = fin;
        mOwnerHandler = owner;
        useNeutralButton = true;
    }

    /**
     * Same as the first constructor, which always allows the remove button, but lets the caller
     * turn it off; false hides it even when a start is set.
     */
    public MistingStartEndDialog(Context context, Handler owner, int rang, int deb, int fin, boolean useNeutralButton) {
        super(context);
        mContext = context;
        mRank = rang;
        mDebut = deb;
        mFin = fin;
        mOwnerHandler = owner;
        this.useNeutralButton = useNeutralButton;
    }

    /**
     * Title, view and buttons must be in place before super.onCreate, which builds the AlertDialog
     * content from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View startendView = inflater.inflate(R.layout.misting_startend_dialog, null);

        this.setIcon(0);
        startendView.setPadding(0, 50, 0, 50);
        setTitle(String.format("%s / %s", mContext.getString(R.string.debut), mContext.getString(R.string.fin)));
        setView(startendView);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Callback to owner
                Bundle resultBundle = new Bundle(1);
                resultBundle.putInt(MISTING_RANK_RESULT_KEY, mRank);
                // Reads the pickers rather than mDebut/mFin and encodes hour*60+minute, e.g. 07:45
                // gives 7*60+45 = 465.
                resultBundle.putInt(MISTING_START_RESULT_KEY, (mDebutTimePicker.getCurrentHour() * 60 + mDebutTimePicker.getCurrentMinute()));
                resultBundle.putInt(MISTING_END_RESULT_KEY, (mFinTimePicker.getCurrentHour() * 60 + mFinTimePicker.getCurrentMinute()));
                // Message.obtain(handler) sets the target, so sendToTarget queues the message on
                // the owner's Handler.
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_STARTEND_OK;
                parmMsg.setData(resultBundle);
                parmMsg.sendToTarget();
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.annuler), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Callback to owner
                Message parmMsg = Message.obtain(mOwnerHandler);
                parmMsg.what = MISTING_STARTEND_CANCEL;
                parmMsg.sendToTarget();

            }
        });
        // Removal is offered only for a set start (00:00 or later); an unused entry (-1) gets no
        // remove button.
        if (mDebut >= 0 && useNeutralButton) {
            setButton(AlertDialog.BUTTON_NEUTRAL, mContext.getResources().getString(R.string.enlever), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Callback to owner
                    Bundle resultBundle = new Bundle(1);
                    resultBundle.putInt(MISTING_RANK_RESULT_KEY, mRank);
                    // -1 for both times tells the owner to clear this rank, under the ordinary OK
                    // code.
                    resultBundle.putInt(MISTING_START_RESULT_KEY, -1);
                    resultBundle.putInt(MISTING_END_RESULT_KEY, -1);
                    Message parmMsg = Message.obtain(mOwnerHandler);
                    parmMsg.what = MistingStartEndDialog.MISTING_STARTEND_OK;
                    parmMsg.setData(resultBundle);
                    parmMsg.sendToTarget();
                }
            });
        }
        // Back and outside taps do not close it, so it is closed through the buttons, and each
        // button posts a message to the owner.
        setCancelable(false);

        mDebutTimePicker = (TimePicker) startendView.findViewById(R.id.debutTimePicker);
        mFinTimePicker = (TimePicker) startendView.findViewById(R.id.finTimePicker);

        mDebutButton = (RadioButton) startendView.findViewById(R.id.debutButton);
        mDebutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickStart();
            }
        });
        mFinButton = (RadioButton) startendView.findViewById(R.id.finButton);
        mFinButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickEnd();
            }
        });

        // Display follows the device's 12/24-hour setting, but getCurrentHour still returns 0-23,
        // so the minute encoding is unaffected.
        mDebutTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));
        mFinTimePicker.setIs24HourView(DateFormat.is24HourFormat(mContext));

        // Splits minutes into hour and minute, e.g. 465 gives 7 and 45; an unset time starts at
        // 00:00.
        if (mDebut >= 0) {
            mDebutTimePicker.setCurrentHour(mDebut / 60);
            mDebutTimePicker.setCurrentMinute(mDebut % 60);
        } else {
            mDebutTimePicker.setCurrentHour(0);
            mDebutTimePicker.setCurrentMinute(0);
        }
        if (mFin >= 0) {
            mFinTimePicker.setCurrentHour(mFin / 60);
            mFinTimePicker.setCurrentMinute(mFin % 60);
        } else {
            mFinTimePicker.setCurrentHour(0);
            mFinTimePicker.setCurrentMinute(0);
        }
        // Keeps mDebut in step with the picker as minutes after midnight; the OK handler still
        // reads the picker itself.
        mDebutTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mDebut = (mDebutTimePicker.getCurrentHour() * 60 + mDebutTimePicker.getCurrentMinute());
            }
        });
        mFinTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mFin = (mFinTimePicker.getCurrentHour() * 60 + mFinTimePicker.getCurrentMinute());
            }
        });
        // The dialog buttons exist only after this call, so the tinting has to follow it.
        super.onCreate(savedInstanceState);
        Button nbutton = getButton(AlertDialog.BUTTON_NEGATIVE);
        nbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        Button pbutton = getButton(AlertDialog.BUTTON_POSITIVE);
        pbutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
        // Null when no remove button was added (unset start or remove turned off), hence the
        // check.
        Button nebutton = getButton(AlertDialog.BUTTON_NEUTRAL);
        if (nebutton != null)
            nebutton.setTextColor(ContextCompat.getColor(mContext, R.color.welmevio_green));
    }

    /**
     * INVISIBLE keeps the hidden picker's space, so the layout does not shift when switching
     * between start and end.
     */
    public void onClickStart() {
        // Display start picker
        mDebutTimePicker.setVisibility(View.VISIBLE);
        mFinTimePicker.setVisibility(View.INVISIBLE);
    }
    public void onClickEnd() {
        // Display end picker
        mFinTimePicker.setVisibility(View.VISIBLE);
        mDebutTimePicker.setVisibility(View.INVISIBLE);
    }
}
