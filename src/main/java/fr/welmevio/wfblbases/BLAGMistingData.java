/*
 * Holds twelve misting programs, each given a default name made of the "station" string and its
 * 1-based position, and handles them as a whole. It can reset them, copy them slot by slot into
 * another instance and compare them with another instance. It round-trips them through a JSON
 * object under the "programs" key, together with the justCreated flag. It also estimates a monthly
 * clap total from each program's cycle and windows, and checks that total against a fixed
 * threshold.
 */
package fr.welmevio.wfblbases;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLAGMistingData {
 	public static final String JSON_CTES_JUSTCREATED = "justCreated";
 	
    private boolean justCreated;

    /**
     * irriMax must be declared before mPrograms because field initializers run in source order;
     * declared after it, irriMax would still read 0 and the array would be empty.
     */
    public int irriMax=12;
 	public BLAGMistingProgram mPrograms[]=new BLAGMistingProgram[irriMax];
 	
 	private static final String JSON_CTES_PROGRAMS="programs";
 	

 	/**
 	 * Every slot gets a program before resetAll runs, because resetAll calls into each slot.
 	 */
 	public BLAGMistingData(int nbStations) {
		for (int i=0;i<irriMax;i++) 
			mPrograms[i]=new BLAGMistingProgram();
		justCreated=false;
		resetAll();
	}
    
    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justcreated) {
        this.justCreated = justcreated;
    }


	public void resetAll() {
		for (int i=0;i<mPrograms.length;i++) {
			mPrograms[i].resetAll();
			// nom par defaut
			String name=String.format("%s %d",
					ApplicationStringSingleton.getStringResourceByName("station"),
					i+1);
			mPrograms[i].setName(name);
		}
	}

	/**
	 * True only if every program's isReset is true; that check ignores names, so the default names
	 * set by resetAll do not count against it.
	 */
	public boolean isReset() {
		boolean result=true;
		for (int i=0;i<mPrograms.length;i++) {
			if (!mPrograms[i].isReset()) {
				result=false;
				break;
			}
		}
		return result;
	}

	public void copyFieldsTo(BLAGMistingData to) {
		for (int i=0;i<mPrograms.length;i++) {
			mPrograms[i].copyFieldsToProgram(to.mPrograms[i]);
		}
	}
	
	/**
	 * True when the array lengths differ or at the first pair whose isDifferent is true; false
	 * only if every pair matches.
	 */
	public boolean isProgramDifferent(BLAGMistingData toCmp) {
		boolean result=true;
		if (mPrograms.length==toCmp.mPrograms.length) {
			for (int i=0 ; i<mPrograms.length; i++)
				if (mPrograms[i].isDifferent(toCmp.mPrograms[i])) {
					result=true;
					break;
				} else
					result=false;
		}	
		return result;
	}
	
	public void jsonEncode(JSONObject jo) {
		try {
			JSONArray jp=new JSONArray();
			for (int i=0; i<mPrograms.length;i++) {
				JSONObject j=mPrograms[i].jsonEncode();
				jp.put(j);
			}
			jo.put(JSON_CTES_PROGRAMS,jp);
			jo.put(JSON_CTES_JUSTCREATED,justCreated);
		} catch (JSONException je) {
			throw new RuntimeException(je);
		}
	}

	public void jsonDecode(JSONObject jo) {
		try {
			// The array is read before any reset, so a missing "programs" key throws first and
			// leaves every program untouched; a later failure, such as a missing justCreated,
			// keeps what was decoded so far and the old flag.
			JSONArray jp=jo.getJSONArray(JSON_CTES_PROGRAMS);

			// Defaults are applied first so that slots past the end of a shorter array keep
			// default values; entries past the twelfth are ignored by the loop bound.
			for (int i=0; i<mPrograms.length;i++) {
				mPrograms[i].resetAll();
				mPrograms[i].setName(
					String.format("%s %d",
						ApplicationStringSingleton.getStringResourceByName("station"),
						i+1));
			}
	
			for (int i=0; i<jp.length() && i<mPrograms.length ;i++) {
				JSONObject j= jp.getJSONObject(i);
				mPrograms[i].jsonDecode(j);
				String name=mPrograms[i].getName();
				// An empty name in the JSON overwrites the default set above, so the default is
				// restored here.
				if (name==null || name.isEmpty()) {
					name=String.format("%s %d",
							ApplicationStringSingleton.getStringResourceByName("station"),
							i+1);				
					mPrograms[i].setName(name);
				}
			}
			justCreated= jo.getBoolean(JSON_CTES_JUSTCREATED);				
		} catch (JSONException je) {
		}
	}

	/**
	 * Each program adds its clap count times 30.5 times the share of days it runs: 0.5 for the
	 * even/odd cycles, 1/periodLength for the periodic one, otherwise the number of set weekday
	 * bits over 7. Example: 10 claps on mask 0x15 (three bits) gives 10*30.5*3/7 ≈ 130.7.
	 */
	public double getClapNumberPerMonth () {
		double nb = 0;
		for (BLAGMistingProgram program : mPrograms) {
			double frequency;
			if (program.getCycle() == BLAGMistingProgram.EPGMCYCLEJOURSPAIRS
			|| program.getCycle() == BLAGMistingProgram.EPGMCYCLEJOURSIMPAIRS
			|| program.getCycle() == BLAGMistingProgram.EPGMCYCLEJOURSIMPAIRS31)
				frequency = 0.5;
			else {
				if (program.getCycle() == BLAGMistingProgram.EPGMCYCLEPERIODIQUE) {
					frequency = 1 / (double) program.getPeriodLength();
				} else {
					double nbDays = 0;
					// Bits 0x01 to 0x40 are the seven days, in the order of the program's day
					// titles.
					if ((program.getWeekDays() & 0x40) != 0) nbDays++;
					if ((program.getWeekDays() & 0x20) != 0) nbDays++;
					if ((program.getWeekDays() & 0x10) != 0) nbDays++;
					if ((program.getWeekDays() & 0x08) != 0) nbDays++;
					if ((program.getWeekDays() & 0x04) != 0) nbDays++;
					if ((program.getWeekDays() & 0x02) != 0) nbDays++;
					if ((program.getWeekDays() & 0x01) != 0) nbDays++;
					frequency = nbDays / 7;
				}
			}
			nb += program.getClapNumber() * 30.5 * frequency;
		}
		return nb;
	}

	public boolean checkConsoPile() {
		return getClapNumberPerMonth() > 22000;
	}
}
