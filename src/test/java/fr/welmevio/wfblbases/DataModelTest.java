/*
 * Tests the data model classes of this package. They check that each product part writes its own
 * JSON keys into a shared object and reads them back, the server format for programs and relay
 * lines, the copy and compare rules, Parcel round trips, week bitmask conversions, the rule that a
 * station has at most one EU program, version and serial parsing, time stamps, sent state and
 * online state. setUp gives ApplicationStringSingleton the application before each test, and
 * irrigation() builds the IrrigationData fixture several tests share.
 */
package fr.welmevio.wfblbases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

    @Before
    public void setUp() {
        // These must be set before any lookup of a string resource by name, as in
        // versionsSerialNumbersAndNames.
        ApplicationStringSingleton.setContextApp(RuntimeEnvironment.getApplication());
        ApplicationStringSingleton.setPackageNameApp(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Sets values that differ from the defaults in programs, stations and month budgets, so any
     * field lost by encoding, parcelling or copying changes a comparison.
     */
    private static IrrigationData irrigation() {
        IrrigationData id = new IrrigationData(6);
        id.mPrograms[0].setCycle(CtesWFBL.IRRI_PGM_CYCLE_PERIODIQUE);
        id.mPrograms[0].setPeriodLength(3);
        id.mPrograms[0].setStartTimeAtIndex(1, 1140);
        id.mPrograms[0].setId("p0");
        id.mPrograms[3].setName("Potager");
        // Station 2 goes to program 0 with 7200;
        // copyFillsDestinationObjectsAndCompareIgnoresIdsAndDates reads that value back from
        // program 0's durations.
        id.setEUProgramForStationAtIndex(2, 7200, 0);
        id.mStations[2].setName("Haie");
        id.mMonthWB[5] = 130;
        return id;
    }

    @Test
    public void partsShareOneProductObjectAndReadBack() throws Exception {
        ManufacturerData md = new ManufacturerData();
        md.setSN("E206ABCDEF0004");
        md.setVSoft("5.1.8");
        md.setIHard('A');
        GeneralData gd = new GeneralData();
        gd.setName("Jardin");
        gd.setLatitude(45.5);
        gd.setJustCreated(true);
        CommunicationData cd = new CommunicationData();
        cd.setLastVersionAskedForUpdate("5.1.8");
        IrrigationData id = irrigation();
        MistingData mid = new MistingData();
        mid.mStartEnds[7].setTime(600, 660);
        mid.setMisting(true);
        RelayData rd = new RelayData();
        rd.mLines[1].mSlots[7].setTime(480, 3200);
        rd.mLines[1].setRandom(true);
        BLAGMistingData ag = new BLAGMistingData(12);

        JSONObject jo = new JSONObject();
        JSONObject[] alone = new JSONObject[7];
        for (int i = 0; i < alone.length; i++) alone[i] = new JSONObject();
        // Each part writes both into the shared jo and into an object of its own, so the keys of
        // each part can be counted apart.
        md.jsonEncode(jo); md.jsonEncode(alone[0]);
        gd.jsonEncode(jo); gd.jsonEncode(alone[1]);
        cd.jsonEncode(jo); cd.jsonEncode(alone[2]);
        id.jsonEncode(jo); id.jsonEncode(alone[3]);
        mid.jsonEncode(jo); mid.jsonEncode(alone[4]);
        rd.jsonEncode(jo); rd.jsonEncode(alone[5]);
        ag.jsonEncode(jo); ag.jsonEncode(alone[6]);
        int keys = 0;
        for (JSONObject part : alone) keys += part.length();
        // A key used by two parts would be stored once in jo, making jo.length() one smaller than
        // the sum; with parts of 3 and 4 keys sharing one, jo holds 6 instead of 7.
        assertEquals("no key shared by two parts", keys, jo.length());

        // Decoding works on a copy parsed from the string, as the product is stored;
        // BLAGMistingData is not decoded here, only included in the key count.
        JSONObject stored = new JSONObject(jo.toString());
        ManufacturerData md2 = new ManufacturerData();
        md2.jsonDecode(stored);
        GeneralData gd2 = new GeneralData();
        gd2.jsonDecode(stored);
        CommunicationData cd2 = new CommunicationData();
        cd2.jsonDecode(stored);
        IrrigationData id2 = new IrrigationData(6);
        id2.jsonDecode(stored);
        MistingData mid2 = new MistingData();
        mid2.jsonDecode(stored);
        RelayData rd2 = new RelayData();
        rd2.jsonDecode(stored);

        assertFalse(md.isDifferent(md2));
        // The expected client code is the serial's last four characters, "0004".
        assertEquals("0004", md2.getClientCode());
        assertEquals("Jardin", gd2.getName());
        assertEquals(45.5, gd2.getLatitude(), 0);
        assertTrue(gd2.isJustCreated());
        assertEquals("5.1.8", cd2.getLastVersionAskedForUpdate());
        assertFalse(id.isProgrammingDifferent(id2) || id.areStationsNameDifferent(id2));
        assertEquals("p0", id2.mPrograms[0].getId());
        assertTrue(mid2.isMisting());
        assertFalse(mid.isDifferent(mid2));
        assertFalse(rd.isProgramDifferent(rd2));
    }

    @Test
    public void serverFormatKeepsProgramsAndLines() throws Exception {
        IrrigationData id = irrigation();
        JSONObject module = new JSONObject();
        // Of the 12 programs, the test expects 4 entries in the "programs" array, each carrying
        // programCharacteristics with programType 1.
        id.jsonIJCEncode(module);
        assertEquals(4, module.getJSONArray("programs").length());
        JSONObject entry = module.getJSONArray("programs").getJSONObject(0);
        assertEquals(1, entry.getJSONObject("programCharacteristics").getInt("programType"));
        IrrigationData id2 = new IrrigationData(6);
        id2.jsonIJCDecode(new JSONObject(module.toString()));
        // isProgramDifferent is used here, not isProgrammingDifferent, which also weighs station
        // settings such as the master valve.
        assertFalse(id.isProgramDifferent(id2) || id.areStationsNameDifferent(id2));

        RelayLine line = new RelayLine();
        line.setId("l1");
        line.mSlots[2].setTime(60, 120);
        line.mSlots[2].setDays(0x41);
        JSONObject jl = new JSONObject();
        line.jsonIJCEncode(jl);
        // A relay line is encoded with programType 2, and its id survives the round trip.
        assertEquals(2, jl.getJSONObject("programCharacteristics").getInt("programType"));
        RelayLine line2 = new RelayLine();
        line2.jsonIJCDecode(new JSONObject(jl.toString()));
        assertFalse(line.isDifferent(line2));
        assertEquals("l1", line2.getId());
    }

    @Test
    public void copyFillsDestinationObjectsAndCompareIgnoresIdsAndDates() {
        IrrigationData src = irrigation();
        IrrigationData dst = new IrrigationData(6);
        // References to program 0 and its durations array are kept to show that the copy writes
        // into the existing objects rather than replacing them.
        IrrigationProgram kept = dst.mPrograms[0];
        int[] durees = kept.getDureeStations();
        dst.mPrograms[0].setId("other");
        dst.mStations[2].setName("Massif");

        src.copyFieldsWithoutStationsNameTo(dst);
        assertTrue(kept == dst.mPrograms[0] && durees == kept.getDureeStations());
        assertEquals(7200, durees[2]);
        // The copy leaves the destination's program id and station names unchanged, yet
        // isProgrammingDifferent is false, so ids are not compared.
        assertEquals("other", dst.mPrograms[0].getId());
        assertEquals("Massif", dst.mStations[2].getName());
        assertFalse(src.isProgrammingDifferent(dst));
        assertTrue(src.areStationsNameDifferent(dst));
        src.copyStationsNameTo(dst);
        assertFalse(src.areStationsNameDifferent(dst));

        // updatedAt is ignored, and so are week days while the cycle is periodic; synchroDay is
        // compared.
        dst.mPrograms[0].setUpdatedAt(WFBLUtils.getTimeRepresentation());
        dst.mPrograms[0].setWeekDays(1);        // ignoré: le cycle est périodique
        assertFalse(src.isProgramDifferent(dst));
        dst.mPrograms[0].setSynchroDay(1);
        assertTrue(src.isProgramDifferent(dst));
        dst.mPrograms[0].setSynchroDay(0);
        // useMasterValve on a station changes isProgrammingDifferent only, not isProgramDifferent.
        dst.mStations[0].setUseMasterValve(true);
        assertFalse(src.isProgramDifferent(dst));
        assertTrue(src.isProgrammingDifferent(dst));

        RelayData rd = new RelayData();
        rd.mLines[3].mSlots[0].setTime(100, 200);
        RelayData rd2 = new RelayData();
        assertTrue(rd.isProgramDifferent(rd2));
        rd.copyFieldsTo(rd2);
        assertFalse(rd.isProgramDifferent(rd2));

        MistingData mid = new MistingData();
        mid.setSpan(60);
        MistingData mid2 = new MistingData();
        assertTrue(mid.isDifferent(mid2));
        mid.copyFieldsToMisting(mid2);
        assertFalse(mid.isDifferent(mid2));
    }

    @Test
    public void bundleListsSurviveParcel() {
        IrrigationData id = irrigation();
        RelayLine line = new RelayLine();
        line.setName("Terrasse");
        line.mSlots[5].setTime(1, 2);
        MistingData mid = new MistingData();
        mid.mStartEnds[3].setTime(10, 20);
        Bundle out = new Bundle();
        out.putParcelableArrayList("programmes", new ArrayList<>(Arrays.asList(id.mPrograms)));
        out.putParcelableArrayList("voies", new ArrayList<>(Arrays.asList(id.mStations)));
        out.putParcelableArrayList("lignes", new ArrayList<>(Arrays.asList(line)));
        out.putParcelable("brumisation", mid);

        // The read position is reset to 0 before unparcelling, otherwise reading would start after
        // the written data.
        Parcel parcel = Parcel.obtain();
        out.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle in = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader must be set before reading the lists, since Bundle needs it to create
        // the app's Parcelable classes.
        in.setClassLoader(getClass().getClassLoader());
        parcel.recycle();

        IrrigationProgram[] programs = in.<IrrigationProgram>getParcelableArrayList("programmes").toArray(new IrrigationProgram[0]);
        // All 12 programs come back, the fixture's changed program 0 among them.
        assertEquals(12, programs.length);
        assertFalse(programs[0].isDifferent(id.mPrograms[0]));
        IrrigationStation station = in.<IrrigationStation>getParcelableArrayList("voies").get(2);
        assertEquals("Haie", station.getName());
        assertFalse(in.<RelayLine>getParcelableArrayList("lignes").get(0).isDifferent(line));
        assertFalse(in.<MistingData>getParcelable("brumisation").isDifferent(mid));
    }

    @Test
    public void mistingProgramSurvivesParcel() {
        BLAGMistingProgram program = new BLAGMistingProgram();
        program.setCycle(BLAGMistingProgram.EPGMCYCLEJOURSPAIRS);
        program.setId("m1");
        Parcel parcel = Parcel.obtain();
        program.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BLAGMistingProgram copy = BLAGMistingProgram.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertFalse(program.isDifferent(copy));
        assertEquals("m1", copy.getId());
        // The even-days cycle is named "pairs".
        assertEquals("pairs", copy.getCycleName());
    }

    @Test
    public void weekFormatsAreInverse() {
        // Every 7-bit value survives a round trip, week07to71 never sets bit 0, and & 0xFF undoes
        // the sign of the returned byte; for example 0x01 gives 0x80, and 0x03 gives 0x40 because
        // bit 0 is dropped.
        for (int week07 = 0; week07 < 128; week07++) {
            int week71 = WFBLUtils.week07to71(week07);
            assertEquals(0, week71 & 0x01);
            assertEquals(week07, WFBLUtils.week71to07((byte) week71) & 0xFF);
        }
        assertEquals(0x80, WFBLUtils.week07to71(0x01));     // lundi
        assertEquals(0x40, WFBLUtils.week71to07((byte) 0x03)); // dimanche, bit 0 ignoré
    }

    @Test
    public void euStationBelongsToOneProgramAtMost() {
        IrrigationData id = new IrrigationData(1);
        // The constructor argument does not change the size: there are still 12 programs, each
        // with 12 station durations.
        assertEquals(12, id.mPrograms.length);
        assertEquals(12, id.mPrograms[0].getDureeStations().length);
        // 0xFF means the station belongs to no program.
        assertEquals(0xFF, id.getEUProgramIndexForStationAtIndex(0));
        id.setEUProgramForStationAtIndex(0, 600, 1);
        // Assigning program 2 moves the station there with 1200, and program 1's duration for it
        // becomes 0.
        id.setEUProgramForStationAtIndex(0, 1200, 2);
        assertEquals(2, id.getEUProgramIndexForStationAtIndex(0));
        assertEquals(1200, id.getEUWateringDurationForStationAtIndex(0));
        assertEquals(0, id.mPrograms[1].getDureeStations()[0]);
        // "aucun" relu d'une trame: l'octet 0xFF signé
        id.setEUProgramForStationAtIndex(0, 1200, (byte) id.getEUProgramIndexForStationAtIndex(5));
        assertEquals(0, id.getEUWateringDurationForStationAtIndex(0));

        id.mPrograms[0].setDureeStation(4, 300);
        id.mPrograms[2].setDureeStation(4, 900);
        // Station 4 has durations in programs 0 and 2; after conversion it stays with program 0
        // only, and program 2's duration becomes 0.
        id.convertStationsToEUIIrri();
        assertEquals(0, id.getEUProgramIndexForStationAtIndex(4));
        assertEquals(0, id.mPrograms[2].getDureeStations()[4]);
    }

    @Test
    public void versionsSerialNumbersAndNames() {
        ManufacturerData md = new ManufacturerData();
        md.setVSoft("2.11.0");
        // "2.11.0" gives major 2 and minor 11; the two-part "5.1" also parses and is returned
        // unchanged.
        assertEquals(2, md.getMajorVSoft());
        assertEquals(11, md.getMinorVSoft());
        md.setVSoft("5.1");
        assertEquals(5, md.getMajorVSoft());
        assertEquals(1, md.getMinorVSoft());
        assertEquals("5.1", md.getVSoftString());

        MBTableauAssociation mbta = new MBTableauAssociation();
        mbta.setSN(0, "FA06ABCDEF0000");
        assertEquals(CtesWFBL.MTYPE_WFIP_US, mbta.getType(0));
        assertEquals(12, WFBLUtils.getWFNbOutFromMSN("120C58B9610000"));

        assertEquals("Station 1", new BLAGMistingData(12).mPrograms[0].getName());
        IrrigationProgram program = new IrrigationProgram();
        program.setCycle(CtesWFBL.IRRI_PGM_CYCLE_JOURSIMPAIRS);
        // getCycleName gives a resource name, which the singleton resolves to the displayed text.
        assertEquals("Jours impairs", ApplicationStringSingleton.getStringResourceByName(program.getCycleName()));
    }

    @Test
    public void stampsAndOnlineState() {
        long now = System.currentTimeMillis();
        long read = WFBLUtils.getDateMillis(WFBLUtils.getTimeRepresentation());
        // A stamp of the current time parses back to within 2 seconds before and 1 second after
        // now.
        assertTrue(read <= now + 1000 && read > now - 2000);
        // An empty stamp parses to 0, and a stamp with or without ".000Z" gives the same millis.
        assertEquals(0, WFBLUtils.getDateMillis(""));
        assertEquals(WFBLUtils.getDateMillis("2020-01-02T03:04:05"), WFBLUtils.getDateMillis("2020-01-02T03:04:05.000Z"));

        GeneralData gd = new GeneralData();
        assertFalse(gd.hasBeenSent());
        gd.setUpdatedAt("2020-01-02T03:04:05");
        gd.setSentAt("2020-01-02T03:04:05");
        // hasBeenSent holds while sentAt equals updatedAt and is false once updatedAt is one
        // second later.
        assertTrue(gd.hasBeenSent());
        gd.setUpdatedAt("2020-01-02T03:04:06");
        assertFalse(gd.hasBeenSent());

        CommunicationData cd = new CommunicationData();
        cd.setBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C8:B9:61:AB:CD:EF"));
        // Setting a Bluetooth device makes the data online and null makes it offline; setOnline
        // followed by setOffLine also ends offline.
        assertTrue(cd.isOnline());
        cd.setBluetoothDevice(null);
        assertFalse(cd.isOnline());
        cd.setOnline();
        cd.setOffLine();
        assertFalse(cd.isOnline());
    }
}
