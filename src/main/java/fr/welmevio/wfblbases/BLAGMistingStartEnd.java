/*
 * Holds one misting time range of a day, as start and end minutes plus the misting and interval
 * lengths of the cycle that repeats inside it. setTime checks the range, getDuration measures it
 * with wrap past midnight, and getClapNumber and getTotalWateringTime turn that duration and the
 * cycle into counts. The four int values travel unchanged through Parcel, JSON and copy, in the
 * fixed order from, upto, misting, interval.
 */
package fr.welmevio.wfblbases;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BLAGMistingStartEnd implements Parcelable {

    // Fields
    private int mFromTime;                          // Heure de début de plage
    /**
     * May be lower than or equal to mFromTime, in which case the range runs past midnight.
     */
    private int mUptoTime;                          // Heure de fin (non incluse) de plage
    /**
     * Like mIntervalTime, in 5-second units, as the misting and watering formulas below multiply
     * by 5 to get seconds.
     */
    private int mMistingTime;                       // Durée de misting
    private int mIntervalTime;                      // Durée d'intervalle

    // Clés JSON
    private static final String JSON_CTES_FROMTIME = "FromTime";
    private static final String JSON_CTES_UPTOTIME = "UptoTime";
    private static final String JSON_CTES_MISTINGTIME = "MistingTime";
    private static final String JSON_CTES_INTERVALTIME = "IntervalTime";

    // Constructeur
    public BLAGMistingStartEnd() {

        doReset();
    }

    public void doReset() {

        // -1 marks an unset range; getDuration then gives 0, so both count methods give 0.
        mFromTime = -1;
        mUptoTime = -1;
        mMistingTime = 0;
        mIntervalTime = 0;

    }

    public boolean isReset() {

        return (mFromTime == -1) && (mUptoTime == -1) &&
                (mMistingTime == 0) && (mIntervalTime == 0);

    }


    // setTime()
    public void setTime(int fromTime, int uptoTime) {

        // Either bound outside 0..1439 clears both to -1 instead of keeping the valid one.
        if ((fromTime < 0) || (fromTime >= CtesWFBL.REL_TIME_MAXONEDAY) ||
                (uptoTime < 0) || (uptoTime >= CtesWFBL.REL_TIME_MAXONEDAY)) {
            mFromTime = -1;
            mUptoTime = -1;
        } else {
            mFromTime = fromTime;
            mUptoTime = uptoTime;
        }
    }


    // getTime()
    public void getTime(int[] fromTime, int[] uptoTime) {

        // Results go out through the first cell of each array, so callers pass arrays of at least
        // one element.
        fromTime[0] = mFromTime;
        uptoTime[0] = mUptoTime;
    }



    // getFromTime()
    public int getFromTime() {

        return (mFromTime);
    }


    // getUptoTime()
    public int getUptoTime() {

        return (mUptoTime);
    }


    // setFromTime()
    public void setFromTime(int fromTime) {

        // Unlike setTime, no range check here.
        mFromTime = fromTime;
    }


    // setUptoTime()
    public void setUptoTime(int uptoTime) {

        mUptoTime = uptoTime;
    }


    public int getDuration() {

        int duration;

        // Example: 1380 to 60 (23:00 to 01:00) gives 1440 - 1320 = 120; equal bounds give a full
        // day of 1440.
        if (mFromTime < 0) duration = 0;
        else if (mFromTime < mUptoTime) duration = mUptoTime - mFromTime;
        else duration = CtesWFBL.REL_TIME_MAXONEDAY - (mFromTime - mUptoTime);

        return (duration);
    }


    public boolean isOnTwoDays () {

        // Also true for equal bounds and for the reset state, where both are -1.
        return(mFromTime >= mUptoTime);
    }



    // getClapNumber()
    // Durées de misting et d'intervalle exprimées en unités de 5 secondes
    public int getClapNumber() {

        int nbClaps;

        // Without an interval the count is fixed at 2, whatever the duration. Otherwise each cycle
        // adds two claps and a partial last cycle counts whole: 7 minutes is 420 s, misting 10 and
        // interval 14 make a 120 s cycle, so 3 cycles plus a 60 s rest give 4, hence 8.
        if (getDuration() == 0) nbClaps = 0;
        else if (mIntervalTime == 0) nbClaps = 2;
        else {
            nbClaps = getDuration() * 60 / ( (mMistingTime + mIntervalTime) * 5 );
            int reste = (getDuration() * 60) % ( (mMistingTime + mIntervalTime) * 5);
            if (reste != 0) nbClaps ++;

            nbClaps *= 2;
        }

        return (nbClaps);
    }


    public int getTotalWateringTime() {
        int totalWateringTime;

        // With misting and interval both 0, as after setTime alone, there is no cycle to count.
        if (getDuration() == 0 || (mMistingTime + mIntervalTime) == 0) totalWateringTime = 0;
        else {
            // Result is in seconds: full cycles give one misting time each, and a partial last
            // cycle adds its rest up to one misting time. With 420 s, 50 s misting and 70 s
            // interval, 3 × 50 = 150 plus min(60, 50) = 50 gives 200.
            int nbClaps = getDuration() * 60 / ( (mMistingTime + mIntervalTime) * 5 );
            int reste = (getDuration() * 60) % ( (mMistingTime + mIntervalTime) * 5);
            totalWateringTime = nbClaps * mMistingTime * 5;
            if (reste != 0) totalWateringTime += Math.min(reste, mMistingTime * 5);
        }

        return totalWateringTime;
    }


    public String getStringRepresentation(Context context) {

        String strTime;
        String strRet;
        // Minutes of day split into hour and minute. In 12-hour mode hour 0 shows as 12 AM, 12 as
        // 12 PM, and 780 (13:00) as 01:00 PM.
        int hh1 = getFromTime() / 60;
        int mm1 = getFromTime() % 60;
        int hh2 = getUptoTime() / 60;
        int mm2 = getUptoTime() % 60;

        if (DateFormat.is24HourFormat(context)) strRet = String.format("%02d:%02d / %02d:%02d", hh1, mm1, hh2, mm2);
        else {
            if (hh1 < 12) strTime = String.format("%02d:%02d AM", (hh1 == 0) ? 12 : hh1, mm1);
            else strTime = String.format("%02d:%02d PM", (hh1 > 12) ? (hh1 - 12) : hh1, mm1);
            if (hh2 < 12) strRet = strTime + String.format(" / %02d:%02d AM", (hh2 == 0) ? 12 : hh2, mm2);
            else strRet = strTime + String.format(" / %02d:%02d PM", (hh2 > 12) ? (hh2 - 12) : hh2, mm2);
        }

        return (strRet);
    }


    // getMistingTime()
    public int getMistingTime() {

        return (mMistingTime);
    }

    // getIntervalTime()
    public int getIntervalTime() {

        return (mIntervalTime);
    }



    // setMistingTime()
    public void setMistingTime(int mistingTime) {

        mMistingTime = mistingTime;
    }

    // setIntervalTime()
    public void setIntervalTime(int intervalTime) {

        mIntervalTime = intervalTime;
    }


    // copyFieldsToStartEnd()
    public void copyFieldsToStartEnd(BLAGMistingStartEnd dstStartEnd) {

        // Goes through setTime, so out-of-range bounds reach the destination as -1.
        dstStartEnd.setTime(mFromTime, mUptoTime);
        dstStartEnd.setMistingTime(mMistingTime);
        dstStartEnd.setIntervalTime(mIntervalTime);
    }


    // isDifferent()
    public boolean isDifferent(BLAGMistingStartEnd dstStartEnd) {

        boolean isDiff = false;

        int[] fromTime = new int[1];
        int[] uptoTime = new int[1];
        dstStartEnd.getTime(fromTime, uptoTime);
        // True if any of the four values differs from the other object's.
        if ((fromTime[0] != mFromTime) || (uptoTime[0] != mUptoTime) ||
                (dstStartEnd.mMistingTime != mMistingTime) ||
                (dstStartEnd.mIntervalTime != mIntervalTime)) isDiff = true;
        else if ((dstStartEnd.getMistingTime() != getMistingTime()) ||
                (dstStartEnd.getIntervalTime() != getIntervalTime())) isDiff = true;

        return (isDiff);
    }


    // const
    public static final Creator<BLAGMistingStartEnd> CREATOR = new Creator<BLAGMistingStartEnd>() {

        @Override
        public BLAGMistingStartEnd createFromParcel(Parcel in) {
            return (new BLAGMistingStartEnd(in));
        }

        @Override
        public BLAGMistingStartEnd[] newArray(int size) {
            return new BLAGMistingStartEnd[size];
        }
    };


    @Override
    public int describeContents() {
        return (0);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Order must match the Parcel constructor's reads.
        dest.writeInt(mFromTime);
        dest.writeInt(mUptoTime);
        dest.writeInt(mMistingTime);
        dest.writeInt(mIntervalTime);
    }


    // Constructeur privé
    private BLAGMistingStartEnd(Parcel in) {

        mFromTime = in.readInt();
        mUptoTime = in.readInt();
        mMistingTime = in.readInt();
        mIntervalTime = in.readInt();
    }


    // jsonEncode()
    public JSONObject jsonEncode () {

        JSONObject jo = new JSONObject();

        // Et construction
        try {
            jo.put(JSON_CTES_FROMTIME, mFromTime);
            jo.put(JSON_CTES_UPTOTIME, mUptoTime);
            jo.put(JSON_CTES_MISTINGTIME, mMistingTime);
            jo.put(JSON_CTES_INTERVALTIME, mIntervalTime);
        } catch (JSONException e) {
            // Traité en retour
        }

        return (jo);
    }


    // jsonDecode()
    public void jsonDecode(JSONObject jo) {

        try {
            // A missing or non-integer key throws a RuntimeException after the earlier fields were
            // already overwritten.
            mFromTime = jo.getInt(JSON_CTES_FROMTIME);
            mUptoTime = jo.getInt(JSON_CTES_UPTOTIME);
            mMistingTime = jo.getInt(JSON_CTES_MISTINGTIME);
            mIntervalTime = jo.getInt(JSON_CTES_INTERVALTIME);
        } catch (JSONException je) {
            throw new RuntimeException(je);
        }
    }
}
