/*
 * Models one misting program: a cycle chosen among the five EPGMCYCLE values, a weekday bitmask, a
 * period length and synchro day, four start/end windows, and flow and spacing figures from which
 * pluviometry and consumption are derived. The windows can be sorted, checked for overlap and
 * summed for claps and watering time. The program round-trips through JSON, with each key decoded
 * independently, and through an Android Parcel in a fixed field order. It can also be copied into
 * another program or compared with one, field by field.
 */
package fr.welmevio.wfblbases;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLAGMistingProgram implements Parcelable {
	/**
	 * Cycle values are also indexes into mCycleTypes and mCycleTitles, whose entries are added in
	 * the same order.
	 */
	public static final int EPGMCYCLEPERSONNALISE = 0;
	public static final int EPGMCYCLEJOURSPAIRS = 1;
	public static final int EPGMCYCLEJOURSIMPAIRS = 2;
	public static final int EPGMCYCLEJOURSIMPAIRS31 = 3;
	public static final int EPGMCYCLEPERIODIQUE = 4;

	private static final String JSON_CTES_CYCLE="Cycle";
	private static final String JSON_CTES_WEEKDAYS="WeekDays";
	private static final String JSON_CTES_SYNCHRODAY="SynchroDay";
	private static final String JSON_CTES_PERIODLENGTH="PeriodLength";
	private static final String JSON_CTES_NAME="ProgramName";
	private static final String JSON_CTES_STARTENDS="StartEnds";
	private static final String JSON_CTES_DEBIT="Debit";
	private static final String JSON_CTES_ECARTRANG="EcartRang";
	private static final String JSON_CTES_ECARTPLANTE="EcartPlante";
	private static final String JSON_CTES_SURFACEPARCELLE="SurfaceParcelle";

    private static final String JSON_CTES_WEB_ID="id";
	private static final String JSON_CTES_WEB_CHARAC="programCharacteristics";
	private static final String JSON_CTES_WEB_CYCLE="cycle";
	private static final String JSON_CTES_WEB_TYPE="programType";
	private static final String JSON_CTES_WEB_WEEKDAYS="weekDays";
	private static final String JSON_CTES_WEB_SYNCHRODAY="synchroDay";
	private static final String JSON_CTES_WEB_NAME="name";
	private static final String JSON_CTES_WEB_DS="stationsDuration";
	private static final String JSON_CTES_WEB_TIS="timeBetweenStations";
	private static final String JSON_CTES_WEB_ST="startTimes";
	private static final String JSON_CTES_WEB_PERIODLENGTH="numberOfDays";
	private static final String JSON_CTES_ST="StartTimes";
	private static final String JSON_CTES_DS="DureeStations";
	private static final String JSON_CTES_TIS="TimeInterStation";
    private static final String JSON_CTES_UPDATED_AT="realyUpdatedAt";
	private static final String JSON_CTES_SENT_AT="sentAt";
	private static final String JSON_CTES_USESENSOR="UseSensor";



    /**
     * mCycle indexes the type and title lists; mWeekDays holds one bit per day, from 0x01 for the
     * first day title up to 0x40 for the seventh.
     */
    private int mCycle;
	private int mWeekDays;
	private int mSynchroDay;
	private int mPeriodLength;
	/**
	 * Holds four windows after construction; their index order matters for comparison, copying and
	 * JSON, and sortStartEnds reorders them.
	 */
	public BLAGMistingStartEnd mStartEnds[];
	private String mName;
	private int affectation;
	private String mId;
	private boolean mUseSensor;

	private float debit;
	private float ecartRang;
	private float ecartPlante;
	private float surfaceParcelle;
	/**
	 * Day, month and year start at 1, 1 and 14 in resetAll; they are not copied, compared, written
	 * to JSON or parcelled.
	 */
	private int mCommunicationJour;
	private int mCommunicationMois;
	private int mCommunicationAn;
 	private String updatedAt;
	private String sentAt;

	/**
	 * These lists belong to each instance and can be replaced through the setters; setCycle and
	 * setCycleViaType read whichever lists are current.
	 */
	private ArrayList<String> mDayTitles;
	private ArrayList<String> mCycleTypes;
	private ArrayList<String> mCycleTitles;

	/**
	 * Rebuilds a program through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<BLAGMistingProgram> CREATOR = new Parcelable.Creator<BLAGMistingProgram>() {
		public BLAGMistingProgram createFromParcel(Parcel in) {
			return new BLAGMistingProgram(in);
		}

		public BLAGMistingProgram[] newArray(int size) {
			return new BLAGMistingProgram[size];
		}
	};

	/**
	 * Builds the cycle and day lists and four new windows before calling resetAll, which loops
	 * over the windows.
	 */
	public BLAGMistingProgram() {
		mCycleTypes =new ArrayList<>();
		mCycleTypes.add("perso");
		mCycleTypes.add("pairs");
		mCycleTypes.add("impairs");
		mCycleTypes.add("impairs 31");
		mCycleTypes.add("periodique");

		// initialisation des titres des jours de la semaine
		mDayTitles =new ArrayList<>();
		mDayTitles.add("Lu");
		mDayTitles.add("Ma");
		mDayTitles.add("Me");
		mDayTitles.add("Je");
		mDayTitles.add("Ve");
		mDayTitles.add("Sa");
		mDayTitles.add("Di");
		
		// initialisation des titres
		mCycleTitles =new ArrayList<>();
		mCycleTitles.add("perso");
		mCycleTitles.add("pairs");
		mCycleTitles.add("impairs");
		mCycleTitles.add("impairs31");
		mCycleTitles.add("periodique");
		// initialisation du tableau des demarrages/fins
		mStartEnds=new BLAGMistingStartEnd[4];
		for (int i=0; i<mStartEnds.length;i++)
			mStartEnds[i]=new BLAGMistingStartEnd();

		mName=new String();
		affectation=3;
		mId="";
		debit=(float) 0;
		ecartRang=(float) 0;
		ecartPlante=(float) 0;
		surfaceParcelle=(float) 0;
		resetAll();
	}

	/**
	 * Restores the scheduling and flow defaults and clears the name and timestamps; the id, the
	 * title lists and affectation keep their values.
	 */
	public void resetAll() {
		mCycle=EPGMCYCLEPERSONNALISE;
		mWeekDays=CtesWFBL.IRRI_ALL_JRSPERSO_DANS_BASE;
		mSynchroDay=0;
		mPeriodLength=2;
		mUseSensor=true;
		for(BLAGMistingStartEnd s: mStartEnds)
			s.doReset();
		debit=(float) 0;
		ecartRang=(float) 0;
		ecartPlante=(float) 0;
		surfaceParcelle=(float) 0;

		mCommunicationJour=1;
		mCommunicationMois=1;
		mCommunicationAn=14;
		mName="";
        updatedAt = "";
		sentAt = "";
	}

	/**
	 * True only when cycle, weekdays, synchro day and period length are at their defaults and
	 * every window is reset; name, sensor flag and flow figures are not checked.
	 */
	public boolean isReset() {
		boolean result=false;
		if ( (mCycle==EPGMCYCLEPERSONNALISE)
		  && (mWeekDays==CtesWFBL.IRRI_ALL_JRSPERSO_DANS_BASE)
		  && (mSynchroDay==0)
		  && (mPeriodLength==2) ) {
			result=true;
			for (int s=0;s<mStartEnds.length;s++)
				if (!mStartEnds[s].isReset()) {
					result=false;
					break;
				}
		}
		return result;

	}

	public ArrayList<String> getCycleTypes() {
		return mCycleTypes;
	}

	public ArrayList<String> getCycleTitles() {
		return mCycleTitles;
	}
	
	public ArrayList<String> getDayTitles() {
		return mDayTitles;
	}

	public void setCycleTypes(ArrayList<String> cycleTypes) {
		this.mCycleTypes = cycleTypes;
	}

	public void setCycleTitles(ArrayList<String> cycleTitles) {
		this.mCycleTitles = cycleTitles;
	}
	
	public void setDayTitles(ArrayList<String> dayTitles) {
		this.mDayTitles = dayTitles;
	}

	/**
	 * mCycle must be a valid index into the list or get throws IndexOutOfBoundsException;
	 * jsonDecode and the Parcel constructor set mCycle without a range check.
	 */
	public String getCycleType() {
		return mCycleTypes.get(mCycle);
	}

	public String getCycleName() {
		return mCycleTitles.get(mCycle);
	}

	public int getCycle() {
		return mCycle;
	}

	/**
	 * A value at or beyond the title list's size is ignored and the current cycle is kept.
	 */
	public void setCycle(int cycle) {
		if (cycle<mCycleTitles.size()) mCycle=cycle;
	}

	public int getWeekDays() {
		return mWeekDays;
	}

	public void setWeekDays(int weekDays) {
		mWeekDays = weekDays;
	}

	public int getSynchroDay() {
		return mSynchroDay;
	}

	public void setSynchroDay(int synchroDay) {
		mSynchroDay = synchroDay;
	}

	public int getPeriodLength() {
		return mPeriodLength;
	}

	public void setPeriodLength(int periodLength) {
		mPeriodLength = periodLength;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public boolean getUseSensor() {
		return mUseSensor;
	}

	public void setUseSensor(boolean used) {
		mUseSensor = used;
	}
	
	/**
	 * The windows are sorted as a list copy with Collections.sort, which is stable, so windows
	 * with equal start times, or both unset, keep their relative order; the result is written back
	 * into the same array. Example: starts 600, unset, 300 become 300, 600, unset.
	 */
	public void sortStartEnds() {
		ArrayList<BLAGMistingStartEnd> toSort = new ArrayList<BLAGMistingStartEnd>();
		for(int i=0; i<mStartEnds.length; i++) {
			toSort.add(mStartEnds[i]);
		}
		Comparator<Object> comparator = new Comparator<Object>() {
		    @Override
		    public int compare(Object e1, Object e2) {
		    	// One-element arrays act as out parameters that getTime fills.
		    	int[] from1 = new int[1];
		    	int[] upto1 = new int[1];
		    	int[] from2 = new int[1];
		    	int[] upto2 = new int[1];
		    	((BLAGMistingStartEnd)e1).getTime(from1, upto1);
		    	((BLAGMistingStartEnd)e2).getTime(from2, upto2);
		    	// unset windows (-1/-1) go to the end, others are ordered by start time
		    	int rc;
		    	if (from1[0] == -1 && upto1[0] == -1 && from2[0] == -1 && upto2[0] == -1)
		    		rc = 0;
		    	else if (from1[0] == -1 && upto1[0] == -1)
		    		rc = 1;
		    	else if (from2[0] == -1 && upto2[0] == -1)
		    		rc = -1;
		    	else if (from1[0] < from2[0])
		    		rc = -1;
		    	else if (from1[0] == from2[0])
		    		rc = 0;
		    	else
		    		rc = 1;
		    	return rc;
		    }
		};
		Collections.sort(toSort,comparator);
		for(int i=0; i<mStartEnds.length; i++) {
			mStartEnds[i] = toSort.get(i);
		}
	}

	/**
	 * Matches the type exactly, including case, against mCycleTypes; an unknown type leaves the
	 * cycle unchanged.
	 */
	public void setCycleViaType(String type) {
		for (int i=0; i<mCycleTypes.size();i++) {
			if (type.equals(mCycleTypes.get(i))) {
				mCycle=i;
				break;
			}
		}
	}

	/**
	 * Matches day titles ignoring case and ORs in the matching bit, so bits are only added, never
	 * cleared. Example: "ve" matches the fifth title, by which point d has been shifted to 0x10.
	 */
	public void setWeekdayViaTitle(String title) {
		int d=0x01;
		for (int i=0; i<mDayTitles.size();i++) {
			if (title.equalsIgnoreCase(mDayTitles.get(i))) {
				mWeekDays |= d;
				break;
			}
			else
				d=d<<1;
		}
	}

	public int getCommunicationJour() {
		return mCommunicationJour;
	}
	
	public void setCommunicationJour(int CommunicationJour) {
		mCommunicationJour = CommunicationJour;
	}

	public int getCommunicationMois() {
		return mCommunicationMois;
	}
	
	public void setCommunicationMois(int CommunicationMois) {
		mCommunicationMois = CommunicationMois;
	}
	
	public int getCommunicationAn() {
		return mCommunicationAn;
	}
	
	public void setCommunicationAn(int CommunicationAn) {
		mCommunicationAn = CommunicationAn;
	}

	public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updateTime) {
        this.updatedAt = updateTime;
    }

	public String getSentAt() {
        return sentAt;
    }

	public void setSentAt(String sentTime) {
        this.sentAt = sentTime;
    }

    public float getDebit() {
		return debit;
	}

	public void setDebit(float value) {
		debit = value;
	}

	public float getEcartRang() {
		return ecartRang;
	}

	public void setEcartRang(float value) {
		ecartRang = value;
	}

	public float getEcartPlante() {
		return ecartPlante;
	}

	public void setEcartPlante(float value) {
		ecartPlante = value;
	}

	public float getSurfaceParcelle() {
		return surfaceParcelle;
	}

	public void setSurfaceParcelle(float value) {
		surfaceParcelle = value;
	}

	/**
	 * Copies scheduling, name, sensor flag, windows, flow figures and timestamps; the destination
	 * keeps its own id, communication date and title lists. Each window is copied through
	 * copyFieldsToStartEnd, up to the destination's window count.
	 */
	public void copyFieldsToProgram(BLAGMistingProgram dstPgm) {
		dstPgm.mCycle=mCycle;
		dstPgm.mWeekDays=mWeekDays;
		dstPgm.mSynchroDay=mSynchroDay;
		dstPgm.mPeriodLength=mPeriodLength;
		dstPgm.mName=mName;
		dstPgm.setUseSensor(mUseSensor);
		for (int i=0;i<dstPgm.mStartEnds.length && i<dstPgm.mStartEnds.length;i++)
			mStartEnds[i].copyFieldsToStartEnd(dstPgm.mStartEnds[i]);

	    dstPgm.setDebit(this.getDebit());
		dstPgm.setEcartRang(this.getEcartRang());
		dstPgm.setEcartPlante(this.getEcartPlante());
		dstPgm.setSurfaceParcelle(this.getSurfaceParcelle());
        dstPgm.updatedAt = updatedAt;
		dstPgm.sentAt = sentAt;
	}

	/**
	 * Weekdays are compared only for the custom cycle, and period length and synchro day only for
	 * the periodic cycle, so two even-day programs with different masks count as equal. The
	 * windows are checked next, then the four figures by exact float equality, then the name; id,
	 * dates and timestamps are not compared.
	 */
	public boolean isDifferent(BLAGMistingProgram dstPgm) {
		boolean result=false;
		if ( !(dstPgm.mCycle==mCycle
			&& (mCycle!=EPGMCYCLEPERSONNALISE || dstPgm.mWeekDays==mWeekDays)
			&& (mCycle!=EPGMCYCLEPERIODIQUE || (dstPgm.mPeriodLength==mPeriodLength && dstPgm.mSynchroDay == mSynchroDay))
			&& dstPgm.mUseSensor==mUseSensor)) {
			result=true;
		} else {  
			for (int i=0;i<mStartEnds.length && i<dstPgm.mStartEnds.length;i++) {
				if (dstPgm.mStartEnds[i].isDifferent(mStartEnds[i])) {
					result=true;
					break;
				}
			}
			if (result==false) {
			    if (!(    dstPgm.getDebit() == this.getDebit()
			    		  && dstPgm.getEcartRang() == this.getEcartRang()
			    		  && dstPgm.getEcartPlante() == this.getEcartPlante()
			    		  && dstPgm.getSurfaceParcelle() == this.getSurfaceParcelle())
			      || !dstPgm.getName().equals(mName))
			    	result=true;
			}
		}
		return result;
	}

	/**
	 * All three inputs to calculatePluvio must be non-zero; isConsoSet also requires a non-zero
	 * surface.
	 */
	public boolean isPluvioSet() {
		return getDebit() != (float)0 && getEcartRang() != (float)0 && getEcartPlante() != (float)0;
	}

	public boolean isConsoSet() {
		return isPluvioSet() && getSurfaceParcelle() != (float)0;
	}
	
	/**
	 * Divides flow by the product of both spacings, each divided by 100. Example: debit 2,
	 * ecartRang 100, ecartPlante 50 gives 2/(1*0.5) = 4; any zero input returns 0 instead of
	 * dividing.
	 */
	public float calculatePluvio() {
		if (getDebit() != (float)0 && getEcartRang() != (float)0 && getEcartPlante() != (float)0)
			return getDebit() / ((getEcartRang() / (float)100) * (getEcartPlante() / (float)100));
		else return 0f;
	}
	
	/**
	 * Scales pluvio by total watering time over 3600: pluvio 4 with a total of 1800 gives 4*0.5 =
	 * 2.
	 */
	public float calculatePluviometryWithProgramming() {
		return calculatePluvio() * (getTotalWateringTime() / (float)3600);
	}
	
	/**
	 * Same product, multiplied by the surface: a surface of 10 in the example above gives 20.
	 */
	public float calculateConso() {
		return calculatePluvio() * getSurfaceParcelle() * (getTotalWateringTime() / (float)3600);
	}
 
	/**
	 * Sums all four windows, reset ones included; BLAGMistingData.getClapNumberPerMonth scales
	 * this to a monthly figure.
	 */
	public int getClapNumber() {
		int nb = 0;
		for(BLAGMistingStartEnd startEnd: mStartEnds) {
			nb += startEnd.getClapNumber();
		}
		return nb;
	}
	
	public int getTotalWateringTime() {
		int time = 0;
		for(BLAGMistingStartEnd startEnd: mStartEnds) {
			time += startEnd.getTotalWateringTime();
		}
		return time;
	}
	
	/**
	 * Returns the index of the first other non-reset window that overlaps startEnd, or -1 if none
	 * does. The slot at index is skipped so that an edited window is not compared with its old
	 * value. Two windows that both span two days always cross.
	 */
	public int getCrossingWindow(int index, BLAGMistingStartEnd startEnd) {
		int error = -1;
		boolean cross = false;
		for (int i=0;i<mStartEnds.length;i++) {
			if (i != index && !mStartEnds[i].isReset()) {
				if (startEnd.isOnTwoDays() && mStartEnds[i].isOnTwoDays()) {
					cross = true;
				} else if (startEnd.isOnTwoDays()) {
					// A two-day window runs from its start to midnight and from midnight to its
					// end, so it crosses a window that ends after that start or begins before that
					// end.
					if (startEnd.getFromTime() < mStartEnds[i].getUptoTime() || startEnd.getUptoTime() > mStartEnds[i].getFromTime()) {
						cross = true;
					}
				} else if (mStartEnds[i].isOnTwoDays()) {
					if (mStartEnds[i].getFromTime() < startEnd.getUptoTime() || mStartEnds[i].getUptoTime() > startEnd.getFromTime()) {
						cross = true;
					}
				} else {
					// Same-day windows are treated as half-open: a start inside, an end inside, or
					// full enclosure counts as crossing, so 600-720 and 720-800 do not cross.
					if (startEnd.getFromTime() >= mStartEnds[i].getFromTime() && startEnd.getFromTime() < mStartEnds[i].getUptoTime()) {
						cross = true;
					} else if (startEnd.getUptoTime() > mStartEnds[i].getFromTime() && startEnd.getUptoTime() <= mStartEnds[i].getUptoTime()) {
						cross = true;
					} else if (startEnd.getFromTime() < mStartEnds[i].getFromTime() && startEnd.getUptoTime() > mStartEnds[i].getUptoTime()) {
						cross = true;
					}
				}
				if (cross) {
					error=i;
					break;
				}
			}
		}
		return error;
	}
	
	/**
	 * A JSONException stops the encoding silently, and the object is returned with only the keys
	 * put so far.
	 */
	public JSONObject jsonEncode() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(JSON_CTES_CYCLE, mCycle);
			jo.put(JSON_CTES_WEEKDAYS, mWeekDays);
			jo.put(JSON_CTES_SYNCHRODAY, mSynchroDay);
			jo.put(JSON_CTES_PERIODLENGTH, mPeriodLength);
			jo.put(JSON_CTES_NAME, mName);
			jo.put(JSON_CTES_USESENSOR, mUseSensor);

			JSONArray ja= new JSONArray();
			for (int i=0; i<mStartEnds.length; i++) {
				ja.put(mStartEnds[i].jsonEncode());
			}
			jo.put(JSON_CTES_STARTENDS, ja);

		    jo.put(JSON_CTES_DEBIT, getDebit());
			jo.put(JSON_CTES_ECARTRANG, getEcartRang());
            jo.put(JSON_CTES_ECARTPLANTE, getEcartPlante());
			jo.put(JSON_CTES_SURFACEPARCELLE, getSurfaceParcelle());
			jo.put(JSON_CTES_WEB_ID, mId);
            jo.put(JSON_CTES_UPDATED_AT, updatedAt);
			jo.put(JSON_CTES_SENT_AT, sentAt);
		} catch (JSONException je) {
		}
		return jo;
	}

	/**
	 * Each key is read in its own try, so a missing or mistyped key keeps the current value
	 * instead of stopping the rest; only a missing sensor flag prints a stack trace.
	 */
	public void jsonDecode(JSONObject jo) {
		try {
			mCycle=jo.getInt(JSON_CTES_CYCLE);
		} catch (JSONException je){ }

		try {
			mWeekDays=jo.getInt(JSON_CTES_WEEKDAYS);
		} catch (JSONException je){ }

		try {
			mSynchroDay=jo.getInt(JSON_CTES_SYNCHRODAY);
		} catch (JSONException je){ }

		try {
			mPeriodLength=jo.getInt(JSON_CTES_PERIODLENGTH);
		} catch (JSONException je){ }

		try {
			mName=jo.getString(JSON_CTES_NAME);
		} catch (JSONException je){ }

		try {
			 mUseSensor=jo.getBoolean(JSON_CTES_USESENSOR);
		} catch (JSONException je){je.printStackTrace(); }

		try {
			// Windows are decoded in order; if the array has fewer than four entries, get throws
			// at the first missing index and the remaining windows keep their values.
			JSONArray ja = jo.getJSONArray(JSON_CTES_STARTENDS);
			for (int i=0; i<mStartEnds.length; i++) {
				mStartEnds[i].jsonDecode((JSONObject)ja.get(i));
			}
		} catch (JSONException je) {
		}

		try {
			setDebit((float)jo.getDouble(JSON_CTES_DEBIT));
		} catch (JSONException je) { }

		try {
			setEcartRang((float)jo.getDouble(JSON_CTES_ECARTRANG));
		} catch (JSONException je) { }

		try {
			setEcartPlante((float)jo.getDouble(JSON_CTES_ECARTPLANTE));
		} catch (JSONException je) { }

		try {
			setSurfaceParcelle((float)jo.getDouble(JSON_CTES_SURFACEPARCELLE));
		} catch (JSONException je) { }

		try {
			mId=jo.getString(JSON_CTES_WEB_ID);
		} catch (JSONException je){ }

		try {
			updatedAt=jo.getString(JSON_CTES_UPDATED_AT);
		} catch (JSONException je){ }

		try {
			sentAt=jo.getString(JSON_CTES_SENT_AT);
		} catch (JSONException je){ }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor. The title lists are not written: the Parcel
	 * constructor builds them as the plain one does.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mCycle);
		out.writeInt(mWeekDays);
		out.writeInt(mSynchroDay);
		out.writeInt(mPeriodLength);
		out.writeString(mName);
		out.writeTypedList(Arrays.asList(mStartEnds));
		out.writeFloat(debit);
		out.writeFloat(ecartRang);
		out.writeFloat(ecartPlante);
		out.writeFloat(surfaceParcelle);
        out.writeString(updatedAt);
		out.writeString(sentAt);
		// Written as a byte; the constructor reads any non-zero value as true.
		out.writeByte((byte) (mUseSensor ? 1 : 0));
		out.writeString(mId);
	}

	/**
	 * this() builds the title lists and the values the parcel does not carry, such as the
	 * communication date.
	 */
	private BLAGMistingProgram(Parcel in) {
		this();
		mCycle=in.readInt();
		mWeekDays=in.readInt();
		mSynchroDay=in.readInt();
		mPeriodLength=in.readInt();
		mName=in.readString();
		mStartEnds=new BLAGMistingStartEnd[4];
		// Arrays.asList gives a fixed-size list backed by the new array, so entries the reader
		// sets into that list end up in mStartEnds.
		in.readTypedList(Arrays.asList(mStartEnds), BLAGMistingStartEnd.CREATOR);
		debit = in.readFloat();
		ecartRang = in.readFloat();
		ecartPlante = in.readFloat();
		surfaceParcelle = in.readFloat();
        updatedAt = in.readString();
		sentAt = in.readString();
		mUseSensor = in.readByte() != 0;
		mId = in.readString();
	}
}
