/*
 * Builds request frames for irrigation, misting and lighting controllers, and decodes their
 * answers into Android Bundles and model objects. Legacy frames follow the layout code, length,
 * IT, data, then two checksum bytes written by updateChecksum; the NG builders emit frames without
 * a checksum. Each request method returns a list of byte arrays to send. A batch of answers goes
 * to getResultBundle, which resets the shared bundles and model arrays, rejects the whole batch if
 * any answer is a NACK, and otherwise routes each answer through manageAnswer by its code minus
 * one. Several parsers keep state from one answer to the next within a batch (the running output,
 * the program being assembled, the first half of a name), so answers must be handled in the order
 * they were received.
 */
package fr.welmevio.solemwf.com;

import android.os.Bundle;

import fr.welmevio.wfblbases.ApplicationStringSingleton;
import fr.welmevio.wfblbases.BLAGMistingData;
import fr.welmevio.wfblbases.BLAGMistingProgram;
import fr.welmevio.wfblbases.BLAGMistingStatusData;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblbases.IrrigationData;
import fr.welmevio.wfblbases.IrrigationProgram;
import fr.welmevio.wfblbases.IrrigationStartEnd;
import fr.welmevio.wfblbases.IrrigationStation;
import fr.welmevio.wfblbases.MistingData;
import fr.welmevio.wfblbases.RelayLine;
import fr.welmevio.wfblbases.RelaySlot;
import fr.welmevio.wfblbases.WFBLUtils;
import fr.welmevio.wfblshared.Product;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

/**
 * One instance holds the parse state for one product. mProduct selects legacy or NG decoding in
 * installCodeAnswer, readCaracAnswer and outputNameReadAnswerNG. The result bundles are reused and
 * cleared on each getResultBundle call.
 */
public class FrameManager {

	/**
	 * Ascending thresholds for batteryToLevel. The level is the count of leading entries the raw
	 * byte reaches, so it ranges from 0 to 5.
	 */
	public static final int BATTERY_LEVELS[] = { 60, 65, 70, 75, 80, };

	/**
	 * Byte positions in legacy frames: command code, data length, frame index (IT), then data.
	 * Answers use the same positions, and NG answers also keep IT at index 2.
	 */
	protected static final int INDEX_CODE = 0;
	protected static final int INDEX_LENGTH = 1;
	protected static final int INDEX_IT = 2;
	protected static final int INDEX_DATA = 3;

	/**
	 * Request command codes. Answers carry the request code plus one, so manageAnswer, checkAnswer
	 * and isLastAnswerForCommand subtract 1 from byte 0 before comparing.
	 */
	public static final byte CMD_ID = 1;
	public static final byte CMD_ID_V2 = 15;
	public static final byte CMD_SET_TIME = 3;
	public static final byte CMD_INSTALL_NAME = -13;
	public static final byte CMD_WRITE_NAME = 11;
	public static final byte CMD_BOOTLOADER = -15;
	public static final byte CMD_INSTALL_CODE = -9;
	public static final byte CMD_MODE_INSTALL = -11;
	public static final byte CMD_INSTALL_END = -7;
	public static final byte CMD_MODE_NR = 39;
	public static final byte CMD_STATUT = 13;
	public static final byte CMD_STATUT_9_12 = 41;
	public static final byte CMD_MANUAL = 5;
	public static final byte CMD_MANUAL_9_12 = 43;
	public static final byte CMD_WR_CONFIG_BRUM = 35;
	public static final byte CMD_RD_CONFIG_BRUM = 37;
	public static final byte CMD_MAN_BRUM = 33;
	public static final byte CMD_MAN_OL = 29;
	public static final byte CMD_RD_OL = 23;
	public static final byte CMD_RD_STAT_OL = 27;
	public static final byte CMD_WR_OL = 21;
	public static final byte CMD_RD_UUID = -29;
	public static final byte CMD_WR_CODE = -31;
	public static final byte CMD_RESET_VALVE_IS = 25;
	public static final byte CMD_RD_CARAC = 65;
	public static final byte CMD_WR_CARAC = 63;
	public static final byte CMD_STATUT_NG = 59;
	public static final byte CMD_OUT_STATUT_NG = 71;
	public static final byte CMD_RD_PRG_NG = 57;
	public static final byte CMD_WR_PRG_NG = 55;
	public static final byte CMD_MANUAL_NG = 49;
	public static final byte CMD_RD_OUTPUT_NAME_NG = 53;
	public static final byte CMD_WR_OUTPUT_NAME_NG = 51;
	public static final byte CMD_WR_PRG_NAME = 47;
	public static final byte CMD_RD_RAW_DATA = 69;
	public static final byte CMD_WR_RAW_DATA = 67;
	public static final byte CMD_WRITE_CONFIG_IP_IS = 17;
	public static final byte CMD_READ_CONFIG_IP_IS = 19;
	public static final byte CMD_READ_CONFIG_NR = 9;
	public static final byte CMD_WRITE_CONFIG_NR = 7;

	/**
	 * Error code that checkAnswer ignores only when it answers the reset-valve command.
	 */
	public static final byte ERR_UNKNOWN_CMD = 4;

	/**
	 * Compared against the IT byte read as unsigned, because 240 does not fit in a signed byte.
	 */
	protected static final int ERROR_NACK = 240;

	/**
	 * Output number currently running. It is taken from the IT 2 NG status frame, and the IT 1 and
	 * IT 0 frames use it to choose which remaining time to show. getResultBundle does not reset
	 * it.
	 */
	protected int mSortieIrrigationEnCours = 0;
	/**
	 * Model objects filled by the answer parsers. getResultBundle replaces their station and
	 * program arrays before each batch.
	 */
	protected IrrigationData mIrrigationData = null;
	protected BLAGMistingData mBrumisationData = null;
	protected BLAGMistingStatusData mBrumisationStatusData = null;

	/**
	 * Per-line status bundles appended by status_OL_Answer. The list is allocated or cleared in
	 * getResultBundle, so that parser needs getResultBundle to have run first.
	 */
	public ArrayList<Bundle> mStatusArray; // OL
	/**
	 * Stays -1 until a carac IT 1 answer supplies the master valve delay, and is reset to -1 for
	 * each batch.
	 */
	protected int mTempoMasterValve = -1;
	/**
	 * Twelve monthly values. getResultBundle allocates the array and sets each value to 100 before
	 * parsing; readCaracAnswer then overwrites them.
	 */
	protected int[] mMonthWB = null;
	protected int mProgrammationType = 0;
	/**
	 * Day-off bytes copied from the carac IT 0 answer. They are not reset from one batch to the
	 * next.
	 */
	protected byte calendarDayOffDay = -1;
	protected byte calendarDayOffMonth = -1;
	
	/**
	 * State for reading a multi-frame NG program. iProgram is the program being assembled and
	 * firstITforProgram is the IT of its first frame. Both are -1 when no program is in progress.
	 */
	protected int iProgram = -1;
	protected int firstITforProgram = -1;
	/**
	 * First half of a name split across two NG frames. It is kept until the second frame arrives
	 * and is joined to it.
	 */
	protected byte[] firstPartOfProgramName;
	protected byte[] firstPartOfOutputName;
	
	public Product mProduct;

	public Bundle mInfoBundle;
	public Bundle mStatusBundle;
	public Bundle mValveBundle;
	public Bundle mProgramBundle;

	public ArrayList<String> mErrorsArray;

	/**
	 * Relay lines for lighting products. The array stays null until getResultBundle or an OL or NG
	 * read allocates four of them.
	 */
	public RelayLine[] mLinesArray;
	public MistingData mRecMisting;

	/**
	 * Sizes the irrigation and misting holders for 12 outputs. mLinesArray is left null and
	 * allocated only when first needed.
	 */
	public FrameManager(Product currentProduct) {
		this.mProduct = currentProduct;

		mInfoBundle = new Bundle();
		mStatusBundle = new Bundle();
		mValveBundle = new Bundle();
		mProgramBundle = new Bundle();

		mErrorsArray = new ArrayList<String>(1);

		this.mLinesArray = null;
		this.mRecMisting = new MistingData();

		mIrrigationData = new IrrigationData(12);
		mBrumisationData = new BLAGMistingData(12);
		mBrumisationStatusData = new BLAGMistingStatusData(12);
	}

	public ArrayList<String> getErrorsArray() {
		return mErrorsArray;
	}

	public Bundle getInfoBundle() {
		return mInfoBundle;
	}

	public Bundle getStatusBundle() {
		return mStatusBundle;
	}

	public Bundle getValveBundle() {
		return mValveBundle;
	}

	public Bundle getProgramBundle() {
		return mProgramBundle;
	}

	/**
	 * Combines three bytes into an unsigned 24-bit value, masking each byte so sign extension does
	 * not leak in; gives the same result as int3Value. Example: 0x12, 0x34, 0x56 gives 0x123456.
	 */
	public int bytes2bigendian(byte h, byte m, byte l) {
		int r;

		r = l & 0xff;
		r += ((m << 8) & 0xff00);
		r += ((h << 16) & 0xff0000);

		return r;
	}

	/**
	 * Applies the checksum to each frame. Callers run it once, after every frame is built, because
	 * any later change to a frame would invalidate its checksum.
	 */
	protected static void updateChecksum(ArrayList<byte[]> trames) {
		for (byte[] trame : trames) {
			updateChecksum(trame);
		}
	}

	/**
	 * Sums every byte except the last two as unsigned values and stores the sum little-endian in
	 * the last two bytes. Example: {1,0,0,0,0} sums to 1, giving checksum bytes 1 and 0; a byte
	 * 0xF0 counts as 240, not -16.
	 */
	protected static void updateChecksum(byte[] trame) {
		int checksum = 0;
		int i;

		for (i = 0; i < trame.length - 2; i++) {
			int temp = trame[i];
			temp = temp & 0xff;

			checksum += temp;
		}

		trame[trame.length - 2] = (byte) (checksum % 256);
		trame[trame.length - 1] = (byte) (checksum / 256);
	}

	/**
	 * Builds an unsigned 16-bit value from a high and a low byte. Example: 0x05, 0xA0 gives 1440,
	 * the threshold at which the time parsers store -1 instead.
	 */
	protected static int intValue(byte fort, byte faible) {
		int val;

		val = faible & 0xff;
		val += (fort << 8) & 0xff00;

		return val;
	}

	protected static int int3Value(byte fort, byte med, byte faible) {
		int val;

		val = faible & 0xff;
		val += (med << 8) & 0xff00;
		val += (fort << 16) & 0xff0000;

		return val;
	}

	/**
	 * Reads a byte as 0..255 instead of -128..127.
	 */
	protected static int byteValue(byte val) {
		return val & 0xff;
	}

	/**
	 * Controllers with 9 or 12 stations use a separate manual command code; any other station
	 * count uses CMD_MANUAL.
	 */
	protected byte getManualCmd(int nbStation) {
		byte cmd = CMD_MANUAL;

		if ((nbStation == 9) || (nbStation == 12)) {
			cmd = CMD_MANUAL_9_12;
		}

		return cmd;
	}

	/**
	 * Same station-count rule as getManualCmd, applied to the status command.
	 */
	protected byte getStatusCmd(int nbStation) {
		byte cmd = CMD_STATUT;

		if ((nbStation == 9) || (nbStation == 12)) {
			cmd = CMD_STATUT_9_12;
		}

		return cmd;
	}

	/**
	 * Requests the three identification frames IT 0, 1 and 2. identificationAnswer must parse IT 0
	 * before IT 2, because IT 2 reads back the serial number that IT 0 stored.
	 */
	public ArrayList<byte[]> identificationRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		trames.add(new byte[] { CMD_ID, 0, 0, 0, 0, });

		trames.add(new byte[] { CMD_ID, 0, 1, 0, 0, });

		trames.add(new byte[] { CMD_ID, 0, 2, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	/**
	 * NG identification is a single ID_V2 request followed by the UUID read, both without
	 * checksum.
	 */
	public ArrayList<byte[]> identificationRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		trames.add(new byte[] { CMD_ID_V2, 0, });

		trames.addAll(readUUID());

		return trames;
	}

	/**
	 * Legacy clock frame. The year is sent minus 1900 and the month 1-based, because Calendar
	 * months start at 0. The two trailing zeros are overwritten by the checksum.
	 */
	public ArrayList<byte[]> setTimeRequest() {
		Calendar now = Calendar.getInstance();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] {
				CMD_SET_TIME,
				6,
				0,
				(byte) (now.get(Calendar.YEAR) - 1900),
				(byte) (now.get(Calendar.MONTH) + 1),
				(byte) now.get(Calendar.DAY_OF_MONTH),
				(byte) now.get(Calendar.HOUR_OF_DAY),
				(byte) now.get(Calendar.MINUTE),
				(byte) now.get(Calendar.SECOND),
				0,
				0,
		});

		updateChecksum(trames);
		return trames;
	}

	/**
	 * Same payload as setTimeRequest, without the checksum bytes.
	 */
	public ArrayList<byte[]> setTimeRequestNG() {
		Calendar now = Calendar.getInstance();
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] {
				CMD_SET_TIME,
				6,
				0,
				(byte) (now.get(Calendar.YEAR) - 1900),
				(byte) (now.get(Calendar.MONTH) + 1),
				(byte) now.get(Calendar.DAY_OF_MONTH),
				(byte) now.get(Calendar.HOUR_OF_DAY),
				(byte) now.get(Calendar.MINUTE),
				(byte) now.get(Calendar.SECOND),
		});

		return trames;
	}

	/**
	 * The name goes into data bytes 3 to 17, at most 15 bytes in the platform default encoding.
	 * Longer names are cut and shorter ones leave zero padding. The copy stops before the two
	 * checksum bytes.
	 */
	public ArrayList<byte[]> writeNameRequest(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();

		trames.add(new byte[] { CMD_WRITE_NAME, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });
		System.arraycopy(nameToTransmit, 0, trames.get(0), 3,
				Math.min(
							nameToTransmit.length,
							trames.get(0).length - 3 - 2));

		updateChecksum(trames);

		return trames;
	}

	/**
	 * NG variant with no IT byte, so the name starts at index 2 and may fill the remaining 15
	 * bytes.
	 */
	public ArrayList<byte[]> writeNameRequestNG(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();

		trames.add(new byte[] { CMD_WRITE_NAME, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });
		System.arraycopy(nameToTransmit, 0, trames.get(0), 2,
				Math.min(
							nameToTransmit.length,
							trames.get(0).length - 2));

		return trames;
	}

	public ArrayList<byte[]> bootloaderRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_BOOTLOADER, 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	public ArrayList<byte[]> bootloaderRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_BOOTLOADER, 0, });

		return trames;
	}

	/**
	 * Same layout and 15-byte limit as writeNameRequest, under the install command code.
	 */
	public ArrayList<byte[]> installNameRequest(String name) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();

		trames.add(new byte[] { CMD_INSTALL_NAME, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });
		System.arraycopy(nameToTransmit, 0, trames.get(0), 3,
				Math.min(
							nameToTransmit.length,
							trames.get(0).length - 3 - 2));

		updateChecksum(trames);

		return trames;
	}

	/**
	 * The name starts at index 2, and the tmv value is placed in the last byte, index 17.
	 */
	public ArrayList<byte[]> installNameRequestNG(
													String name,
													int tmv) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);
		byte[] nameToTransmit = name.getBytes();

		trames.add(new byte[] {
				CMD_INSTALL_NAME,
				16,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				(byte) tmv,
		});
		System.arraycopy(nameToTransmit, 0, trames.get(0), 2,
				Math.min(
							nameToTransmit.length,
							trames.get(0).length - 2));

		return trames;
	}

	public ArrayList<byte[]> installCodeRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_INSTALL_CODE, 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	public ArrayList<byte[]> modeInstallRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MODE_INSTALL, 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	/**
	 * Sends the code as three big-endian bytes and drops anything above bit 23. Example: 0x123456
	 * gives 0x12, 0x34, 0x56.
	 */
	public ArrayList<byte[]> installEndRequest(int code) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_INSTALL_END, 3, 0, (byte) ((code >> 16) & 0xff), (byte) ((code >> 8) & 0xff), (byte) (code & 0xff), 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Same three-byte code as installEndRequest, placed right after the length byte with no IT or
	 * checksum.
	 */
	public ArrayList<byte[]> installEndRequestNG(int code) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_INSTALL_END, 3, (byte) ((code >> 16) & 0xff), (byte) ((code >> 8) & 0xff), (byte) (code & 0xff), });

		return trames;
	}

	/**
	 * Same encoding as installEndRequestNG, under the write-code command.
	 */
	public ArrayList<byte[]> writeCodeNG(int code) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_WR_CODE, 3, (byte) ((code >> 16) & 0xff), (byte) ((code >> 8) & 0xff), (byte) (code & 0xff), });

		return trames;
	}

	/**
	 * NG products carry the key at index 2. Legacy answers carry it at index 3, and only on IT 0.
	 * The result is stored as bluetoothkey in the info bundle.
	 */
	public void installCodeAnswer(byte[] answer) {
		Bundle infoBundle = this.getInfoBundle();
		
		if (this.mProduct.isBluetoothAndNextGen()) {
			installCodeAnswerNG(answer);
		} else {
			try {
				switch (answer[INDEX_IT]) {
					case 0:
						int code = bytes2bigendian(answer[3], answer[4],
								answer[5]);
						infoBundle.putInt("bluetoothkey", code);
						break;
					default:
						break;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Reads the 24-bit key from bytes 2 to 4. A short answer throws, the exception is swallowed,
	 * and the key stays unset.
	 */
	public void installCodeAnswerNG(byte[] answer) {
		Bundle infoBundle = this.getInfoBundle();
		
		try {
			int code = bytes2bigendian(answer[2], answer[3], answer[4]);
			infoBundle.putInt("bluetoothkey", code);
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes the three legacy identification frames by IT. IT 0 gives the MAC, hardware, software
	 * and serial number; IT 1 gives the name; IT 2 carries a status block that is forwarded to
	 * statusAnswer. Any exception, such as one from a short frame, is swallowed.
	 */
	protected void identificationAnswer(byte[] answer) {
		int i, lg;
		byte[] nameBytes;

		Bundle infoBundle = this.getInfoBundle();

		try {
			switch (answer[INDEX_IT]) {
				case 0:
					// Bytes 3 to 8 become a 12-digit hex MAC. %02X on a Byte prints two digits
					// even for negative values.
					String macAdr = String.format(	"%02X%02X%02X%02X%02X%02X",
													answer[3],
													answer[4],
													answer[5],
													answer[6],
													answer[7],
													answer[8]);
					infoBundle.putString("adressemac", macAdr);
					// The type and output count are kept because the serial number is built from
					// them: two hex digits each, then the last six hex digits of the MAC, then
					// bytes 15 and 14 in that order. Example: type 0x0A with 12 outputs starts the
					// serial with 0A0C.
					int type = byteValue(answer[9]);
					int nbValves = byteValue(answer[10]);
					infoBundle.putString(	"hardware",
											String.format(	"%c",
															answer[11]));

					infoBundle.putString(	"software",
											String.format(	"%d.%d",
															answer[12],
															answer[13]));

					// Numéro de série
					infoBundle.putString(	"numeroserie",
											String.format(	"%02X%02X%s%02X%02X",
															type,
															nbValves,
															macAdr.substring(6),
															answer[15],
															answer[14]));
					break;
				case 1:
					// Counts name bytes up to the first zero, at most 15 (indices 3 to 17).
					for (i = 3, lg = 0; (i < 18) && (answer[i] != 0); i++, lg++) {
						;
					}

					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										3,
										nameBytes,
										0,
										nameBytes.length);

					try {
						String name = new String(nameBytes, "UTF-8");
						infoBundle.putString(	"nom",
												name);
					} catch (UnsupportedEncodingException e) {
					}
					break;
				case 2:
					byte[] statut;
					// Recovers the type and output count from the first four hex digits of the
					// serial stored by IT 0. If IT 0 was not parsed first, the lookup fails and
					// the catch drops the frame.
					String strTypeFromSn = infoBundle.getString("numeroserie").substring(	0,
																							2);
					int typeFromSn = Integer.parseInt(	strTypeFromSn,
														16);
					String strNbVavlesFromSn = infoBundle.getString("numeroserie").substring(	2,
																								4);
					int nbValvesFromSn = Integer.parseInt(	strNbVavlesFromSn,
															16);
													
					// The status block size depends on the device: 9 bytes for lighting, 7 for
					// BLIS with 9 or 12 outputs, otherwise 6. statusAnswer then picks its decoder
					// by that length.
					if (typeFromSn == CtesWFBL.MTYPE_BLOL) {
						// Eclairage
						statut = new byte[9];
					}
					else if (	(typeFromSn == CtesWFBL.MTYPE_BLIS)
								&& ((nbValvesFromSn == 9) || (nbValvesFromSn == 12))) {
						// Irrigation
						statut = new byte[7];
					}
					else {
						// Irrigation
						statut = new byte[6];
					}
					System.arraycopy(	answer,
										3,
										statut,
										0,
										statut.length);

					this.statusAnswer(statut);
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * NG identification reverses the legacy order. IT 0 carries the name, and IT 1 carries the
	 * MAC, a three-part software version and the serial number, whose last two bytes come from
	 * indices 16 and 15.
	 */
	protected void identificationAnswerNG(byte[] answer) {
		int i, lg;
		byte[] nameBytes;

		Bundle infoBundle = this.getInfoBundle();

		try {
			switch (answer[INDEX_IT]) {
				case 0:
					for (i = 3, lg = 0; (i < 18) && (answer[i] != 0); i++, lg++) {
						;
					}

					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										3,
										nameBytes,
										0,
										nameBytes.length);

					try {
						String name = new String(nameBytes, "UTF-8");
						infoBundle.putString(	"nom",
												name);
					} catch (UnsupportedEncodingException e) {
					}
					break;
				case 1:
					String macAdr = String.format(	"%02X%02X%02X%02X%02X%02X",
													answer[3],
													answer[4],
													answer[5],
													answer[6],
													answer[7],
													answer[8]);
					infoBundle.putString("adressemac", macAdr);
					int type = byteValue(answer[9]);
					int nbValves = byteValue(answer[10]);
					infoBundle.putString(	"hardware",
											String.format(	"%c",
															answer[11]));

					infoBundle.putString(	"software",
											String.format(	"%d.%d.%d", 
															answer[12],
															answer[13],
															answer[14]));

					// Numéro de série
					infoBundle
								.putString(	"numeroserie",
											String.format(	"%02X%02X%s%02X%02X",
															type,
															nbValves,
															macAdr.substring(6),
															answer[16],
															answer[15]));
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A NACK is an answer whose IT byte is 240 and whose length byte is 1. Its data byte is the
	 * error code, which is appended to the errors list. Returns 0 for any answer that is not a
	 * NACK.
	 */
	protected int checkAnswer(byte[] answer) {
		int error = 0;

		if ((answer.length > 3) && (byteValue(answer[INDEX_IT]) == ERROR_NACK)) {
			if ((answer[INDEX_LENGTH] == 1)) {
				error = answer[INDEX_DATA];

				// An unknown-command NACK to the reset-valve request is not counted as an error.
				// Zeroing the code byte makes manageAnswer compute -1, which matches no case, so
				// the answer is also skipped during parsing.
				if (error == ERR_UNKNOWN_CMD) {
					if (((answer[INDEX_CODE] - 1) == CMD_RESET_VALVE_IS)) {
						error = 0;
						answer[INDEX_CODE] = 0;
					}
				}
			}
		}

		if (error != 0) {
			this.getErrorsArray().add(String.format("%d", error));
		}

		return error;
	}

	/**
	 * Routes an answer to its parser by request code (byte 0 minus 1). Unknown codes are ignored,
	 * and any parser exception is swallowed so that one bad frame does not stop the batch.
	 */
	protected void manageAnswer(byte[] answer) {
		byte[] statut;

		try {
			switch (answer[INDEX_CODE] - 1) {
				case CMD_ID:
					this.identificationAnswer(answer);
					break;
				case CMD_ID_V2:
					this.identificationAnswerNG(answer);
					break;
				case CMD_READ_CONFIG_IP_IS:
					this.readConfig_IP_IS_Answer(answer);
					break;
				case CMD_READ_CONFIG_NR:
					this.readConfig_NR_Answer(answer);
					break;
				case CMD_STATUT:
				case CMD_MANUAL:
				case CMD_MAN_BRUM:
					// Legacy status answers carry a 6-byte block from index 3. The 9/12-output
					// variants below carry 7 bytes, and lighting carries 9.
					statut = new byte[6];

					System.arraycopy(	answer,
										3,
										statut,
										0,
										statut.length);
					this.statusAnswer(statut);
					break;
				case CMD_RD_CONFIG_BRUM:
					this.readCfgBrumAnswer(answer);
					break;
				case CMD_INSTALL_CODE:
					this.installCodeAnswer(answer);
					break;
				case CMD_STATUT_9_12:
				case CMD_MANUAL_9_12:
					statut = new byte[7];
					System.arraycopy(	answer,
										3,
										statut,
										0,
										statut.length);

					this.statusAnswer(statut);
					break;
				case CMD_RD_CARAC:
					this.readCaracAnswer(answer);
					break;
				case CMD_RD_RAW_DATA:
					this.readRawDataAnswer(answer);
					break;
				case CMD_STATUT_NG:
				case CMD_MANUAL_NG:
					this.statusAnswerNG(answer);
					break;
				case CMD_OUT_STATUT_NG:
					this.outputStatusAnswerNG(answer);
					break;
				case CMD_RD_PRG_NG:
					this.readConfigAnswerNG(answer);
					break;
				case CMD_RD_OUTPUT_NAME_NG:
					this.outputNameReadAnswerNG(answer);
					break;
				case CMD_RD_STAT_OL:
				case CMD_MAN_OL:
					statut = new byte[9];
					System.arraycopy(	answer,
										3,
										statut,
										0,
										statut.length);

					this.status_OL_Answer(statut);
					break;
				case CMD_RD_OL:
					this.readConfig_OL_Answer(answer);
					break;
				case CMD_RESET_VALVE_IS:
					this.cmdResetValveAnswer(answer);
					break;
				case CMD_RD_UUID:
					this.readUUIDanswer(answer);
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Hex-encodes every byte from index 2 to the end, so the UUID length follows the answer
	 * length.
	 */
	public void readUUIDanswer(byte[] answer) {
		Bundle infoBundle = this.getInfoBundle();
		String uuid = "";

		for (int i = 0+2; i < answer.length; i++) {
			uuid += String.format("%02X", answer[i]);
		}

		infoBundle.putString("uuid", uuid);
	}

	/**
	 * For NG commands, a multi-frame answer ends when IT reaches 0 or byte 3 holds the NACK value
	 * (240 as a signed byte). Every other command is treated as single-frame.
	 */
	public static boolean isLastAnswerForCommand(byte[] bytes) {
		boolean isLastAnswer = true;

		int command = bytes[INDEX_CODE] - 1;

		if (isNGCommand(command)) {
			isLastAnswer = (bytes[INDEX_IT] == 0)
							|| (bytes[INDEX_DATA] == (byte) ERROR_NACK);
		}

		return isLastAnswer;
	}

	/**
	 * Lists the commands whose answers may span several frames and so need isLastAnswerForCommand
	 * to find the end. CMD_OUT_STATUT_NG, CMD_RD_RAW_DATA and CMD_RD_UUID are not listed, so they
	 * count as single-frame.
	 */
	public static boolean isNGCommand(int command) {
		boolean isNG = false;

		switch (command) {
			case CMD_ID_V2:
			case CMD_STATUT_NG:
			case CMD_MANUAL_NG:
			case CMD_RD_PRG_NG:
			case CMD_RD_OUTPUT_NAME_NG:
			case CMD_RD_CARAC:
				isNG = true;
				break;
		}

		return isNG;
	}

	public static boolean isResponseExpected(byte[] bytes) {
		return true;
	}

	/**
	 * Counts how many thresholds in BATTERY_LEVELS the raw value reaches, stopping at the first
	 * one it misses. Example: 72 passes 60, 65 and 70 but fails 75, giving 3; 80 or more gives 5.
	 */
	protected static int batteryToLevel(byte tension) {
		int level;

		for (level = 0; (level < BATTERY_LEVELS.length)
						&& (tension >= BATTERY_LEVELS[level]); level++) {
			;
		}

		return level;
	}

	/**
	 * The single data byte is 1 for misting and 0 for irrigation.
	 */
	public ArrayList<byte[]> modeRequest(boolean mistingMode) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		if (mistingMode) {
			trames.add(new byte[] { CMD_MODE_NR, 1, 0, 1, 0, 0, });
		} else {
			trames.add(new byte[] { CMD_MODE_NR, 1, 0, 0, 0, 0, });
		}

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Same flag, with no IT or checksum.
	 */
	public ArrayList<byte[]> modeRequestNG(boolean mistingMode) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		if (mistingMode) {
			trames.add(new byte[] { CMD_MODE_NR, 1, 1, });
		} else {
			trames.add(new byte[] { CMD_MODE_NR, 1, 0, });
		}

		return trames;
	}

	/**
	 * Action 0x01 in the first data byte; the following bytes stay zero.
	 */
	public ArrayList<byte[]> manualOnRequest(int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { getManualCmd(nbStation), 4, 0, 0x01, 0, 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	/**
	 * NG manual frames carry an action byte, an output index, a delay byte and a 16-bit duration.
	 * This one sends action 0x80 with index 0, zero delay and zero duration.
	 */
	public ArrayList<byte[]> manualOnRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, (byte) 0x80, 0, 0, 0, 0, });

		return trames;
	}
	
	public ArrayList<byte[]> manualOnRequestNG(int index) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, (byte) 0x80, (byte) (index & 0xff), 0, 0, 0, });

		return trames;
	}

	/**
	 * A delay of 0xff is sent as 0; other values are truncated to one byte. The action byte is
	 * 0x02.
	 */
	public ArrayList<byte[]> manualOffRequest(	int theDelay,
												int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		if (theDelay == 0xff) {
			theDelay = 0;
		}

		trames.add(new byte[] { getManualCmd(nbStation), 4, 0, 0x02, (byte) (theDelay & 0xff), 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Action 0xC0 with the delay in byte 4. As in manualOffRequest, 0xff is sent as 0.
	 */
	public ArrayList<byte[]> manualOffRequestNG(int theDelay) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		if (theDelay == 0xff) {
			theDelay = 0;
		}
		
		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, (byte) 0xC0, 0, (byte) (theDelay & 0xff), 0, 0, });

		return trames;
	}
	
	public ArrayList<byte[]> manualOffRequestNG(int index, int theDelay) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		if (theDelay == 0xff) {
			theDelay = 0;
		}

		trames.add(new byte[] {
								CMD_MANUAL_NG,
								1+2+2,
								(byte) 0xC0,
								(byte) (index & 0xff),
								(byte) (theDelay & 0xff),
								0,
								0,
		});

		return trames;
	}
	
	/**
	 * Action 0x08, with no arguments.
	 */
	public ArrayList<byte[]> manualStopRequest(int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { getManualCmd(nbStation), 4, 0, 0x08, 0, 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	/**
	 * Action 0x10 with output index 0.
	 */
	public ArrayList<byte[]> manualStopRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, 0x10, 0, 0, 0, 0, });

		return trames;
	}
	
	public ArrayList<byte[]> manualStopRequestNG(int index) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, 0x10, (byte) (index & 0xff), 0, 0, 0, });

		return trames;
	}
	
	/**
	 * Action 0x09, followed by the valve number and a big-endian 16-bit duration; durations above
	 * 65535 lose their upper bits. Example: 300 is sent as 0x01, 0x2C.
	 */
	public ArrayList<byte[]> manualRunValveRequest(	int numValve,
													int theduration,
													int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { getManualCmd(nbStation), 4, 0, 0x09, (byte) numValve, (byte) ((theduration >> 8) & 0xff), (byte) (theduration & 0xff), 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Action 0x13. The byte between valve and duration is the delay slot of the NG layout and
	 * stays 0.
	 */
	public ArrayList<byte[]> manualRunValveRequestNG(	int numValve,
														int theduration) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, 0x13, (byte) numValve, 0, (byte) ((theduration >> 8) & 0xff), (byte) (theduration & 0xff), });

		return trames;
	}

	/**
	 * Action 0x0b with the program number.
	 */
	public ArrayList<byte[]> manualRunProgramRequest(	int numProgram,
														int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { getManualCmd(nbStation), 4, 0, 0x0b, (byte) numProgram, 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	/**
	 * Action 0x14 with the program number in the index slot.
	 */
	public ArrayList<byte[]> manualRunProgramRequestNG(int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, 0x14, (byte) numProgram, 0, 0, 0, });

		return trames;
	}

	/**
	 * Status request with no data. getStatusCmd picks the command code from the station count.
	 */
	public ArrayList<byte[]> statusRequest(int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { getStatusCmd(nbStation), 0, 0, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	public ArrayList<byte[]> statusRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_STATUT_NG, 0, });

		return trames;
	}

	/**
	 * Requests the per-output off states that outputStatusAnswerNG parses.
	 */
	public ArrayList<byte[]> outputStatusRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_OUT_STATUT_NG, 0, });

		return trames;
	}

	/**
	 * Picks a decoder by block length and mode bits. 9 bytes go to lighting. 8 bytes use bit 0x10
	 * of byte 0 to choose misting or irrigation. Shorter blocks use bit 0x08, and 6 or 7 bytes
	 * then select one of the two irrigation layouts. The chosen mode is recorded as
	 * modebrumisation.
	 */
	protected void statusAnswer(byte[] status) {
		Bundle staBundle = this.getStatusBundle();

		try {
			if ((status.length == 9)) { // OL
				this.status_OL_Answer(status);
				return;
			}

			if ((status.length == 8)) { // BLAG
				if ((status[0] & 0x10) == 0x10) {
					staBundle.putBoolean(	"modebrumisation",
											true);
					this.statusAnswerMistingNG(status);
				} else {
					staBundle.putBoolean(	"modebrumisation",
											false);
					this.statusAnswerIrri8bytes(status);
				}
				return;
			}

			if ((status[0] & 0x08) == 0x08) { // Brumi
				staBundle.putBoolean(	"modebrumisation",
										true);
				this.statusAnswerMisting(status);
				return;
			} else {
				// Irri
				staBundle.putBoolean(	"modebrumisation",
										false);
				if (status.length == 6) {
					this.statusAnswerIrri6bytes(status);
					return;
				}

				if (status.length == 7) {
					this.statusAnswerIrri7bytes(status);
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * NG status arrives as three frames. IT 2 holds flags, rain delay, running program and output,
	 * battery, per-output origins and remaining times for outputs 1 and 2. IT 1 holds the times
	 * for outputs 3 to 7, and IT 0 those for outputs 8 to 12. IT 1 and IT 0 read
	 * mSortieIrrigationEnCours, so they rely on IT 2 having been parsed earlier in the batch.
	 */
	protected void statusAnswerNG(byte[] answer) {
		Bundle statusBundle = this.getStatusBundle();
		Bundle infoBundle = this.getInfoBundle();

		int dureeRestante;
		int I;
		
		int IT = answer[INDEX_IT];

		switch (IT) {
			case 0:
				try {
					if ((mSortieIrrigationEnCours > 7)
						&& (mSortieIrrigationEnCours <= 12)) {
						I = (mSortieIrrigationEnCours - 8);
						// Each remaining time is 3 bytes with the top nibble masked off, giving at
						// most 20 bits of seconds.
						dureeRestante = int3Value(	(byte) (answer[3 + I * 3] & 0x0F),
													answer[4 + I * 3],
													answer[5 + I * 3]);
	
						// Converts to hours and minutes, rounding any partial minute up. Example:
						// 3725 s gives 1 h and 2 min with 5 s left over, shown as 01:03.
						int hour = dureeRestante / 3600;
						int minute = (dureeRestante % 3600) / 60;
	
						if ((dureeRestante % 60) != 0) {
							minute += 1;
						}
						
						statusBundle.putString(	"dureerestante",
												String.format(	"%02d:%02d",
																hour,
																minute));
					}

					// All five times in this frame are stored, for outputs 8 to 12 (indices 7 to
					// 11), whichever one is running.
					for (I = 0; I < 5; I++) {
						dureeRestante = int3Value(	(byte) (answer[3 + I * 3] & 0x0F),
													answer[4 + I * 3],
													answer[5 + I * 3]);

						mBrumisationStatusData.setDureeRestante(I+7, dureeRestante);
					}
				} catch (Exception e) {
				}
				break;
				
			case 1:
				try {
					// Same handling for outputs 3 to 7, stored at indices 2 to 6.
					if ((mSortieIrrigationEnCours > 2)
						&& (mSortieIrrigationEnCours <= 7)) {
						I = (mSortieIrrigationEnCours - 3);
						dureeRestante = int3Value(	(byte) (answer[3 + I * 3] & 0x0F),
													answer[4 + I * 3],
													answer[5 + I * 3]);
	
						int hour = dureeRestante / 3600;
						int minute = (dureeRestante % 3600) / 60;
	
						if ((dureeRestante % 60) != 0) {
							minute += 1;
						}
						
						statusBundle.putString(	"dureerestante",
												String.format(	"%02d:%02d",
																hour,
																minute));
					}

					for (I = 0; I < 5; I++) {
						dureeRestante = int3Value(	(byte) (answer[3 + I * 3] & 0x0F),
													answer[4 + I * 3],
													answer[5 + I * 3]);

						mBrumisationStatusData.setDureeRestante(I+2, dureeRestante);
					}
				} catch (Exception e) {
				}
				break;
				
			case 2:
				try {
					// Byte 3 holds flag bits. 0x80 sets sonde to ouverte and raises a sensor
					// alert, 0x40 sets etat to ON, 0x20 adds heure to the alarm, and the low
					// nibble is the manual command.
					if ((answer[3] & 0x80) == 0x80) {
						statusBundle.putString(	"sonde",
												"ouverte");
						mBrumisationStatusData.setSensorAlert(true);
					}

					if ((answer[3] & 0x40) == 0x40) {
						statusBundle.putString(	"etat",
												"ON");
					} else {
						statusBundle.putString(	"etat",
												"OFF");
					}

					// The rain delay is the low six bits of byte 4 and is reported only when it is
					// between 1 and 15.
					int rainDelay = (answer[4] & 0x3F);
					if ((rainDelay >= 1) && (rainDelay <= 15)) {
						statusBundle.putString(	"delai",
												String.format(	"%d",
																rainDelay));
					}

					statusBundle.putString(	"batterie",
											String.format(	"%d",
															batteryToLevel(answer[10])));

					// A battery byte 10 below 50 adds pile to the alarm. Both alarms can combine,
					// giving pileheure.
					String alarme = "";
					
					if (answer[10] < 50) {
						alarme += "pile";
					}

					if ((answer[3] & 0x20) == 0x20) {
						alarme += "heure";
					}

					if (!alarme.isEmpty()) {
						infoBundle.putString(	"alarme",
												alarme);
					}

					statusBundle.putInt("encourspgm", answer[8]);
					
					// Stored for the IT 1 and IT 0 frames that follow.
					mSortieIrrigationEnCours = answer[9];
					
					statusBundle.putString(	"encoursvoie",
											String.format(	"%d",
															mSortieIrrigationEnCours));
		
					int manualcommand = (answer[3] & 0x0F);

					// Manual command codes 1 to 4 mark a manual origin; 0 and 5 to 15 count as
					// configuration.
					if ((manualcommand > 0) && (manualcommand < 5)) {
						statusBundle.putString(	"origine",
												"manuel");

					} else {
						statusBundle.putString(	"origine",
												"configuration");
					}

					// Outputs 1 and 2 have their remaining times at bytes 12 to 17 of this frame.
					if ((mSortieIrrigationEnCours > 0)
						&& (mSortieIrrigationEnCours <= 2)) {
						I = (mSortieIrrigationEnCours - 1);
						dureeRestante = int3Value(	(byte) (answer[12 + I * 3] & 0x0F),
													answer[13 + I * 3],
													answer[14 + I * 3]);

						int hour = dureeRestante / 3600;
						int minute = (dureeRestante % 3600) / 60;

						if ((dureeRestante % 60) != 0) {
							minute += 1;
						}

						statusBundle.putString(	"dureerestante",
												String.format(	"%02d:%02d",
																hour,
																minute));
					}

					for (I = 0; I < 2; I++) {
						dureeRestante = int3Value(	(byte) (answer[12 + I * 3] & 0x0F),
													answer[13 + I * 3],
													answer[14 + I * 3]);

						mBrumisationStatusData.setDureeRestante(I, dureeRestante);
					}

					// Bytes 5 to 7 each pack four 2-bit origin states, highest bits first,
					// covering outputs 0 to 11. Example: 0x93 (10 01 00 11) gives states 2, 1, 0
					// and 3 for that byte's four outputs.
					for (int i = 0; i < 3; i++) {
						byte value = answer[5 + i];
						int etat = (value & 0xC0) >> 6;
						mBrumisationStatusData.setOrigin((i * 4), etat);
						etat = (value & 0x30) >> 4;
						mBrumisationStatusData.setOrigin((i * 4)+1, etat);
						etat = (value & 0x0C) >> 2;
						mBrumisationStatusData.setOrigin((i * 4)+2, etat);
						etat = (value & 0x03);
						mBrumisationStatusData.setOrigin((i * 4)+3, etat);
					}
				} catch (Exception e) {
				}
				break;
		}
	}

	/**
	 * Bytes 2 to 13 hold one off state per output in their low six bits. The all-ones value 63 is
	 * stored as 255.
	 */
	protected void outputStatusAnswerNG(byte[] answer) {
		int offstate;
		int i;
		
		for (i = 0; i < 12; i++) {
			offstate = (answer[i+2] & 0x3F);
			if (offstate == 63) {
				offstate = 255;
			}
			mBrumisationStatusData.setOffState(i, offstate);
		}
	}

	/**
	 * Legacy 6-byte irrigation status. Byte 0 holds flags and program bits; byte 1 holds the
	 * origin, the valve and the rain delay high bits; bytes 2 and 3 hold the rain delay low bits
	 * and a 12-bit remaining time; byte 4 is the battery.
	 */
	public void statusAnswerIrri6bytes(byte[] status) {
		Bundle statusBundle = this.getStatusBundle();
		Bundle infoBundle = this.getInfoBundle();

		try {
			int dureeRestante;

			if ((status[0] & 0x80) == 0x80) {
				statusBundle.putString(	"sonde",
										"ouverte");
			}

			String alarme = "";
					
			if (status[4] < 50) {
				alarme += "pile";
			}

			if (((status[0] >> 4) & 0x01) == 1) {
				alarme += "heure";
			}

			if (!alarme.isEmpty()) {
				infoBundle.putString(	"alarme",
										alarme);
			}

			// If neither bit 6 nor bit 5 is set, etat is not written.
			if (((status[0] >> 6) & 0x01) == 1) {
				statusBundle.putString(	"etat",
										"ON");
			} else if (((status[0] >> 5) & 0x01) == 1) {
				statusBundle.putString(	"etat",
										"OFF");
			}

			// Both low bits set mark a running program. A running valve with automatic origin also
			// sets it further down.
			if ((status[0] & 0x03) == 3) {
				statusBundle.putInt("encourspgm", 1);
			}

			if (((status[1]) & 0x20) == 0x20) {
				statusBundle.putString(	"origine",
										"manuel");
			} else {
				statusBundle.putString(	"origine",
										"configuration");
			}

			// The rain delay is six bits: the low two bits of byte 1 form the high part, and the
			// high nibble of byte 2 the low part. Example: byte 1 & 3 = 0 with byte 2 = 0x5A gives
			// 5.
			byte rainDelay = (byte) ((status[1] & 0x03) << 4);
			rainDelay += (byte) ((status[2] >> 4) & 0x0F);

			if ((rainDelay >= 1) && (rainDelay <= 15)) {
				statusBundle.putString(	"delai",
										String.format(	"%d",
														rainDelay));
			}

			if (((status[1] >> 2) & 0x07) != 0) { // is there a ramp number
				statusBundle.putString(	"encoursvoie",
										String.format(	"%d",
														((status[1] >> 2) & 0x07)));

				if (((status[1]) & 0x20) == 0x00) {
					statusBundle.putInt("encourspgm", 1);
				}

				// The remaining time is 12 bits, from the low nibble of byte 2 and all of byte 3,
				// shown split by 60. Example: 135 is shown as 02:15.
				dureeRestante = intValue((byte) (status[2] & 0x0F),
											status[3]);

				statusBundle
								.putString(	"dureerestante",
											String.format(	"%02d:%02d",
															dureeRestante / 60,
															dureeRestante % 60));
			}

			statusBundle.putString(	"batterie",
									String.format(	"%d",
													batteryToLevel(status[4])));
		} catch (Exception e) {
		}
	}

	/**
	 * 7-byte variant. The valve number moves to the low nibble of byte 1, the origin and rain
	 * delay high bits to byte 2, the time to bytes 3 and 4, and the battery to byte 5.
	 */
	public void statusAnswerIrri7bytes(byte[] status) {
		Bundle statusBundle = this.getStatusBundle();
		Bundle infoBundle = this.getInfoBundle();

		try {
			int dureeRestante;

			if ((status[0] & 0x80) == 0x80) {
				statusBundle.putString(	"sonde",
										"ouverte");
			}

			String alarme = "";
					
			if (status[5] < 50) {
				alarme += "pile";
			}

			if (((status[0] >> 4) & 0x01) == 1) {
				alarme += "heure";
			}

			if (!alarme.isEmpty()) {
				infoBundle.putString(	"alarme",
										alarme);
			}

			if (((status[0] >> 6) & 0x01) == 1) {
				statusBundle.putString(	"etat",
										"ON");
			} else if (((status[0] >> 5) & 0x01) == 1) {
				statusBundle.putString(	"etat",
										"OFF");
			}

			if ((status[0] & 0x03) == 3) {
				statusBundle.putInt("encourspgm", 1);
			}

			if (((status[2]) & 0x20) == 0x20) {
				statusBundle.putString(	"origine",
										"manuel");
			} else {
				statusBundle.putString(	"origine",
										"configuration");
			}

			if ((status[1] & 0x0F) != 0) {
				statusBundle.putString(	"encoursvoie",
										String.format(	"%d",
														(status[1] & 0x0F)));

				if (((status[2]) & 0x20) == 0x00) {
					statusBundle.putInt("encourspgm", 1);
				}

				dureeRestante = intValue((byte) (status[3] & 0x0F),
											status[4]);

				statusBundle
								.putString(	"dureerestante",
											String.format(	"%02d:%02d",
															dureeRestante / 60,
															dureeRestante % 60));

				// In this layout the battery is reported only while a valve is running.
				statusBundle
								.putString(	"batterie",
											String.format(	"%d",
															batteryToLevel(status[5])));
			}

			byte rainDelay = (byte) ((status[2] & 0x03) << 4);
			rainDelay += (byte) ((status[3] >> 4) & 0x0F);

			if ((rainDelay >= 1) && (rainDelay <= 15)) {
				statusBundle.putString(	"delai",
										String.format(	"%d",
														rainDelay));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Legacy misting status. The low three bits of byte 0 give etat: 1 on, 2 off, 3 auto; other
	 * values leave etat unset. The battery is byte 4.
	 */
	public void statusAnswerMisting(byte[] status) {
		Bundle statusBundle = this.getStatusBundle();
		Bundle infoBundle = this.getInfoBundle();

		try {
			String alarme = "";
					
			if (status[4] < 50) {
				alarme = alarme + "pile";
			}

			if (((status[0] >> 4) & 0x01) == 1) {
				alarme += "heure";
			}

			if (!alarme.isEmpty()) {
				infoBundle.putString(	"alarme",
										alarme);
			}

			if ((status[0] & 0x07) == 1) {
				statusBundle.putString(	"etat",
										"on");
			} else if ((status[0] & 0x07) == 2) {
				statusBundle.putString(	"etat",
										"off");
			} else if ((status[0] & 0x07) == 3) {
				statusBundle.putString(	"etat",
										"auto");
			}

			statusBundle.putString(	"batterie",
									String.format(	"%d",
													batteryToLevel(status[4])));
		} catch (Exception e) {
		}
	}

	/**
	 * NG misting block of 8 bytes. Same etat coding, with the clock alarm on bit 5 and the battery
	 * in byte 2.
	 */
	public void statusAnswerMistingNG(byte[] status) {
		Bundle statusBundle = this.getStatusBundle();
		Bundle infoBundle = this.getInfoBundle();

		try {
			String alarme = "";
					
			if (status[2] < 50) {
				alarme = alarme + "pile";
			}

			if (((status[0] >> 5) & 0x01) == 1) {
				alarme += "heure";
			}

			if (!alarme.isEmpty()) {
				infoBundle.putString(	"alarme",
										alarme);
			}

			if ((status[0] & 0x07) == 1) {
				statusBundle.putString(	"etat",
										"on");
			} else if ((status[0] & 0x07) == 2) {
				statusBundle.putString(	"etat",
										"off");
			} else if ((status[0] & 0x07) == 3) {
				statusBundle.putString(	"etat",
										"auto");
			}

			statusBundle.putString(	"batterie",
									String.format(	"%d",
													batteryToLevel(status[2])));
		} catch (Exception e) {
		}
	}

	/**
	 * 8-byte irrigation status. Flags are in byte 0, the origin bit and rain delay in byte 1, the
	 * battery in byte 2, the program in the low nibble of byte 4, the valve in byte 5, and a
	 * 16-bit remaining time in bytes 6 and 7.
	 */
	public void statusAnswerIrri8bytes(byte[] status) {
		Bundle statusBundle = this.getStatusBundle();
		Bundle infoBundle = this.getInfoBundle();

		try {
			int dureeRestante;

			if ((status[0] & 0x80) == 0x80) {
				statusBundle.putString(	"sonde",
										"ouverte");
			}

			if (((status[0] >> 6) & 0x01) == 1) {
				statusBundle.putString(	"etat",
										"ON");
			} else {
				statusBundle.putString(	"etat",
										"OFF");
			}

			String alarme = "";
					
			if (status[2] < 50) {
				alarme = alarme + "pile";
			}

			if (((status[0] >> 5) & 0x01) == 1) {
				alarme += "heure";
			}

			if (!alarme.isEmpty()) {
				infoBundle.putString(	"alarme",
										alarme);
			}

			if (((status[1]) & 0x80) == 0x80) {
				statusBundle.putString(	"origine",
										"manuel");
			} else {
				statusBundle.putString(	"origine",
										"configuration");
			}

			int programmeEnCours = (status[4] & 0x0F);
			statusBundle.putInt("encourspgm", programmeEnCours);

			if ((status[5] & 0xFF) != 0) {
				statusBundle.putString(	"encoursvoie",
										String.format(	"%d",
														(status[5] & 0xFF)));

				dureeRestante = intValue(status[6], status[7]);

				statusBundle
								.putString(	"dureerestante",
											String.format(	"%02d:%02d",
															dureeRestante / 60,
															dureeRestante % 60));

				statusBundle
								.putString(	"batterie",
											String.format(	"%d",
															batteryToLevel(status[2])));
			}

			int rainDelay = (status[1] & 0x3F);

			if ((rainDelay >= 1) && (rainDelay <= 15)) {
				statusBundle.putString(	"delai",
										String.format(	"%d",
														rainDelay));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Action 0x0a with valve byte 0 and the 16-bit duration.
	 */
	public ArrayList<byte[]> manualRunValvesRequest(int theduration, int nbStation) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { getManualCmd(nbStation), 4, 0, 0x0a, 0, (byte) ((theduration >> 8) & 0xff), (byte) (theduration & 0xff), 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	/**
	 * Action 0x11 with index 0 and the 16-bit duration.
	 */
	public ArrayList<byte[]> manualRunValvesRequestNG(int theduration) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		byte type = 0x11;  // Run

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, type, 0, 0, (byte) ((theduration >> 8) & 0xff), (byte) (theduration & 0xff), });

		return trames;
	}

	/**
	 * Action 0x12 with the valve, the duration, and 16-bit on and off times, all big-endian. The
	 * length byte grows to 9 to cover the extra fields.
	 */
	public ArrayList<byte[]> testValvesRequestNG(
													int numValve,
													int theduration,
													int onTime,
													int offTime) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		byte type = 0x12;  // Test

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2+2+2, type, (byte) numValve, 0, (byte) ((theduration >> 8) & 0xff), (byte) (theduration & 0xff), (byte) ((onTime >> 8) & 0xff), (byte) (onTime & 0xff), (byte) ((offTime >> 8) & 0xff), (byte) (offTime & 0xff), });

		return trames;
	}

	/**
	 * Action 0x12 without the on and off times.
	 */
	public ArrayList<byte[]> testValvesRequestNG(
													int numValve,
													int theduration) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		byte type = 0x12;  // Test

		trames.add(new byte[] { CMD_MANUAL_NG, 1+2+2, type, (byte) numValve, 0, (byte) ((theduration >> 8) & 0xff), (byte) (theduration & 0xff), });

		return trames;
	}

	/**
	 * Builds the two legacy config frames for one program, at IT numProgram*2 and numProgram*2+1.
	 * The first carries water budget, cycle, week days, period, synchro day, today's date and
	 * start times 0 to 2 at bytes 12 to 17. The second carries start times 3 to 7 at bytes 3 to
	 * 12. The caller adds the checksums.
	 */
	public ArrayList<byte[]> startTimes(Product product, int numProgram) {
		int[] startTimes;
		IrrigationProgram program;
		ArrayList<byte[]> trames;
		Calendar now = Calendar.getInstance();

		program = product.mID.mPrograms[numProgram];
		startTimes = program.getStartTimes();

		trames = new ArrayList<byte[]>(2);

		// Week days are converted by week07to71 and bit 0 is cleared; startTimesReadAnswer applies
		// week71to07 on the way back.
		trames.add(new byte[] {
				CMD_WRITE_CONFIG_IP_IS,
				15,
				(byte) ((numProgram * 2) + 0),
				(byte) (program.getWaterBudget() & 0xff),
				(byte) (program.getCycle() & 0xff),
				(byte) (WFBLUtils.week07to71(program.getWeekDays()) & 0xfe),
				(byte) (program.getPeriodLength() & 0xff),
				(byte) (program.getSynchroDay() & 0xff),
				(byte) now.get(Calendar.DAY_OF_MONTH),
				(byte) (now.get(Calendar.MONTH) + 1),
				(byte) (((now.get(Calendar.YEAR)) >> 8) & 0xff),
				(byte) ((now.get(Calendar.YEAR)) & 0xff),
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
		});

		trames.add(new byte[] { CMD_WRITE_CONFIG_IP_IS, 15, (byte) ((numProgram * 2) + 1), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

		// t selects the frame, d the first start-time byte in it, and n the slot. After start time
		// 2 the loop moves to frame 1 at byte 3. Example: start time 7 is slot 4 of frame 1, at
		// bytes 11 and 12.
		int t = 0;
		int d = 4 + 8;
		int n = 0;

		for (int i = 0; i < 8; i++) {
			int start = startTimes[i];

			// Negative values and values above 1440 are sent as 1440, which the readers store back
			// as -1.
			if ((start < 0) || (start > 1440)) {
				start = 1440;
			}

			trames.get(t)[(n * 2) + d] = (byte) ((start >> 8) & 0xFF);
			trames.get(t)[(n * 2) + d + 1] = (byte) (start & 0xFF);

			if (i == 2) {
				t++;
				d = 3;
				n = 0;
			} else {
				n++;
			}
		}

		return trames;
	}

	/**
	 * Writes one irrigation program as the two name frames followed by five WR_PRG_NG frames with
	 * sub-index 0 to 4: globals, eight start times, then station durations 0-4, 5-9 and 10-11.
	 * readConfigAnswerNG reads the same layout at frame offsets 0 to 6.
	 */
	public ArrayList<byte[]> configIrriNG(Product product, int numProgram) {
		int[] startTimes;
		int[] dureeStations;
		IrrigationProgram program;
		ArrayList<byte[]> trames;
		Calendar now = Calendar.getInstance();

		program = product.mID.mPrograms[numProgram];
		startTimes = program.getStartTimes();
		dureeStations = program.getDureeStations();

		trames = new ArrayList<byte[]>(2);

		// High nibble 1 marks an irrigation program; readConfigAnswerNG recovers it as typeProgram
		// 1 from (byte & 0xF0) >> 4. The values 48 and 32 in the misting and relay builders give 3
		// and 2.
		byte affectation = 16;
		
		// Write Name of the Program
		trames.addAll(writeIrriProgramNameNG(program.getName(), numProgram));

		trames.add(new byte[] {
				CMD_WR_PRG_NG,
				12,
				0,
				(byte) (numProgram & 0xff | affectation),
				(byte) (program.getTimeInterStation() >> 8),
				(byte) (program.getTimeInterStation() & 0xff),
				(byte) (program.getWaterBudget() >> 8),
				(byte) (program.getWaterBudget() & 0xff),
				(byte) (program.getCycle() & 0xff),
				(byte) (program.getWeekDays() & 0xff),
				(byte) (program.getPeriodLength() & 0xff),
				(byte) (program.getSynchroDay() & 0xff),
				(byte) now.get(Calendar.DAY_OF_MONTH),
				(byte) (now.get(Calendar.MONTH) + 1),
				(byte) (((now.get(Calendar.YEAR)) >> 8) & 0xff),
				(byte) ((now.get(Calendar.YEAR)) & 0xff),
		});

		// Eight start times as big-endian pairs at bytes 4 to 19, clamped to 1440 as in
		// startTimes.
		byte[] starts = new byte[] { CMD_WR_PRG_NG, 18, 1, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (int i = 0; i < 8; i++) {
			int start = startTimes[i];

			if ((start < 0) || (start > 1440)) {
				start = 1440;
			}

			starts[(i * 2) + 4] = (byte) ((start >> 8) & 0xFF);
			starts[(i * 2) + 5] = (byte) (start & 0xFF);
		}
		trames.add(starts);

		// Each duration takes three big-endian bytes; zero or negative durations leave the bytes
		// at 0. Example: 3600 is sent as 0x00, 0x0E, 0x10.
		byte[] durees = new byte[] { CMD_WR_PRG_NG, 17, 2, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (int i = 0; i < 5; i++) {
			int duree = dureeStations[i];

			if (duree > 0) {
				durees[(i * 3) + 4] = (byte) ((duree >> 16) & 0xFF);
				durees[(i * 3) + 5] = (byte) ((duree >> 8) & 0xFF);
				durees[(i * 3) + 6] = (byte) (duree & 0xFF);
			}
		}
		trames.add(durees);

		byte[] durees1 = new byte[] { CMD_WR_PRG_NG, 17, 3, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (int i = 0; i < 5; i++) {
			int duree = dureeStations[i+5];

			if (duree > 0) {
				durees1[(i * 3) + 4] = (byte) ((duree >> 16) & 0xFF);
				durees1[(i * 3) + 5] = (byte) ((duree >> 8) & 0xFF);
				durees1[(i * 3) + 6] = (byte) (duree & 0xFF);
			}
		}
		trames.add(durees1);

		byte[] durees2 = new byte[] { CMD_WR_PRG_NG, 8, 4, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, };
		for (int i = 0; i < 2; i++) {
			int duree = dureeStations[i+10];

			if (duree > 0) {
				durees2[(i * 3) + 4] = (byte) ((duree >> 16) & 0xFF);
				durees2[(i * 3) + 5] = (byte) ((duree >> 8) & 0xFF);
				durees2[(i * 3) + 6] = (byte) (duree & 0xFF);
			}
		}
		trames.add(durees2);

		return trames;
	}
	
	/**
	 * Splits the name across two frames. Its first 16 bytes go to bytes 4 to 19 of sub-frame 0,
	 * and bytes 16 to 30 go to bytes 4 to 18 of sub-frame 1. At most 31 bytes survive, and the
	 * last byte of frame 1 stays 0.
	 */
	public ArrayList<byte[]> writeIrriProgramNameNG(String name, int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation;
		
		affectation = 16;

		int nameLength = 31;
		trames.add(new byte[] { CMD_WR_PRG_NAME, 18, 0, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });
		trames.add(new byte[] { CMD_WR_PRG_NAME, 18, 1, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

		byte[] nameBytes = new byte[nameLength];

		for (int i = 0; i < nameBytes.length; i++) {
			nameBytes[i] = 0x00;
		}

		System.arraycopy(	name.getBytes(),
							0,
							nameBytes,
							0,
							Math.min(
										name.getBytes().length,
										nameBytes.length));

		for (int i = 0; i < nameBytes.length; i++) {
			if (i < 0x10) {
				trames.get(0)[(i + 3) + 1] = nameBytes[i];
			} else {
				trames.get(1)[(i - 0x10 + 3) + 1] = nameBytes[i];
			}
		}

		return trames;
	}
	
	/**
	 * Writes one misting program: the name frames, a globals frame (cycle, week days, period,
	 * synchro day, date), then two frames with two start/end entries each. Each entry takes 8
	 * bytes: from, upto, misting time and interval time, all 16-bit big-endian.
	 */
	public ArrayList<byte[]> configBrumiNG(Product product, int numProgram) {
		BLAGMistingProgram program;
		ArrayList<byte[]> trames;
		Calendar now = Calendar.getInstance();

		program = product.mAGMiD.mPrograms[numProgram];

		trames = new ArrayList<byte[]>(2);

		byte affectation = 48;

		// Write Name of the Program
		trames.addAll(writeBrumiProgramNameNG(program.getName(), numProgram));

		trames.add(new byte[] {
				CMD_WR_PRG_NG,
				10,
				0,
				(byte) (numProgram & 0xff | affectation),
				(byte) (program.getCycle() & 0xff),
				(byte) (program.getWeekDays() & 0xff),
				(byte) (program.getPeriodLength() & 0xff),
				(byte) (program.getSynchroDay() & 0xff),
				(byte) now.get(Calendar.DAY_OF_MONTH),
				(byte) (now.get(Calendar.MONTH) + 1),
				(byte) (((now.get(Calendar.YEAR)) >> 8) & 0xff),
				(byte) ((now.get(Calendar.YEAR)) & 0xff),
		});

		byte[] trame = new byte[] { CMD_WR_PRG_NG, 18, 1, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (int i = 0; i < 2; i++) {
			int start = program.mStartEnds[i].getFromTime();
			int end = program.mStartEnds[i].getUptoTime();
			int dureeOn = program.mStartEnds[i].getMistingTime();
			int dureeOff = program.mStartEnds[i].getIntervalTime();

			// From and upto are clamped to 1440 as start times are. Misting and interval times of
			// 0 or less stay zero.
			if ((start < 0) || (start > 1440)) {
				start = 1440;
			}

			if ((end < 0) || (end > 1440)) {
				end = 1440;
			}

			trame[(i * 8) + 4] = (byte) ((start >> 8) & 0xFF);
			trame[(i * 8) + 5] = (byte) (start & 0xFF);
			trame[(i * 8) + 6] = (byte) ((end >> 8) & 0xFF);
			trame[(i * 8) + 7] = (byte) (end & 0xFF);

			if (dureeOn > 0) {
				trame[(i * 8) + 8] = (byte) ((dureeOn >> 8) & 0xFF);
				trame[(i * 8) + 9] = (byte) (dureeOn & 0xFF);
			}

			if (dureeOff > 0) {
				trame[(i * 8) + 10] = (byte) ((dureeOff >> 8) & 0xFF);
				trame[(i * 8) + 11] = (byte) (dureeOff & 0xFF);
			}
		}
		trames.add(trame);

		// Entries 2 and 3 use the same 8-byte layout in sub-frame 2.
		byte[] trame1 = new byte[] { CMD_WR_PRG_NG, 18, 2, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (int i = 0; i < 2; i++) {
			int start = program.mStartEnds[i+2].getFromTime();
			int end = program.mStartEnds[i+2].getUptoTime();
			int dureeOn = program.mStartEnds[i+2].getMistingTime();
			int dureeOff = program.mStartEnds[i+2].getIntervalTime();

			if ((start < 0) || (start > 1440)) {
				start = 1440;
			}

			if ((end < 0) || (end > 1440)) {
				end = 1440;
			}

			trame1[(i * 8) + 4] = (byte) ((start >> 8) & 0xFF);
			trame1[(i * 8) + 5] = (byte) (start & 0xFF);
			trame1[(i * 8) + 6] = (byte) ((end >> 8) & 0xFF);
			trame1[(i * 8) + 7] = (byte) (end & 0xFF);

			if (dureeOn > 0) {
				trame1[(i * 8) + 8] = (byte) ((dureeOn >> 8) & 0xFF);
				trame1[(i * 8) + 9] = (byte) (dureeOn & 0xFF);
			}

			if (dureeOff > 0) {
				trame1[(i * 8) + 10] = (byte) ((dureeOff >> 8) & 0xFF);
				trame1[(i * 8) + 11] = (byte) (dureeOff & 0xFF);
			}
		}
		trames.add(trame1);

		return trames;
	}
	
	/**
	 * Same 31-byte split as writeIrriProgramNameNG, with type nibble 3.
	 */
	public ArrayList<byte[]> writeBrumiProgramNameNG(String name, int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation;
		
		affectation = 48;

		int nameLength = 31;
		trames.add(new byte[] { CMD_WR_PRG_NAME, 18, 0, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });
		trames.add(new byte[] { CMD_WR_PRG_NAME, 18, 1, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

		byte[] nameBytes = new byte[nameLength];

		for (int i = 0; i < nameBytes.length; i++) {
			nameBytes[i] = 0x00;
		}

		System.arraycopy(	name.getBytes(),
							0,
							nameBytes,
							0,
							Math.min(
										name.getBytes().length,
										nameBytes.length));

		for (int i = 0; i < nameBytes.length; i++) {
			if (i < 0x10) {
				trames.get(0)[(i + 3) + 1] = nameBytes[i];
			} else {
				trames.get(1)[(i - 0x10 + 3) + 1] = nameBytes[i];
			}
		}

		return trames;
	}
	
	/**
	 * Writes one relay line: the name frames, slots 0-2 and 3-5 in sub-frames 0 and 1, then slots
	 * 6-7 in sub-frame 2 with the random flag at byte 14 and the ON time. Each slot takes 5 bytes:
	 * from, upto and a day mask.
	 */
	public ArrayList<byte[]> configRelayNG(Product product, int numProgram) {
		int[] from = new int[1];
		int[] upto = new int[1];

		RelayLine newWire;
		ArrayList<byte[]> trames;

		int s;
		
		Calendar.getInstance();

		newWire = product.mRD.mLines[numProgram];

		trames = new ArrayList<byte[]>(2);

		byte affectation = 32;
		
		// Write Name of the Program
		trames.addAll(writeRelayProgramNameNG(newWire.getName(), numProgram));

		byte[] trame = new byte[] { CMD_WR_PRG_NG, 17, 0, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (s = 0; s < 3; s++) {
			// getTime fills the one-element arrays from and upto.
			newWire.mSlots[s].getTime(from, upto);

			trame[(s * 5) + 4] = (byte) ((from[0]) >> 8);
			trame[(s * 5) + 5] = (byte) ((from[0]) & 0xFF);
			trame[(s * 5) + 6] = (byte) ((upto[0]) >> 8);
			trame[(s * 5) + 7] = (byte) ((upto[0]) & 0xFF);
			trame[(s * 5) + 8] = (byte) (newWire.mSlots[s].getDays() & 0xFF);
		}

		trames.add(trame);

		byte[] trame1 = new byte[] { CMD_WR_PRG_NG, 17, 1, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (s = 0; s < 3; s++) {
			newWire.mSlots[s+3].getTime(from, upto);

			trame1[(s * 5) + 4] = (byte) ((from[0]) >> 8);
			trame1[(s * 5) + 5] = (byte) ((from[0]) & 0xFF);
			trame1[(s * 5) + 6] = (byte) ((upto[0]) >> 8);
			trame1[(s * 5) + 7] = (byte) ((upto[0]) & 0xFF);
			trame1[(s * 5) + 8] = (byte) (newWire.mSlots[s+3].getDays() & 0xFF);
		}

		trames.add(trame1);

		byte[] trame2 = new byte[] { CMD_WR_PRG_NG, 17, 2, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		for (s = 0; s < 2; s++) {
			newWire.mSlots[s+6].getTime(from, upto);

			trame2[(s * 5) + 4] = (byte) ((from[0]) >> 8);
			trame2[(s * 5) + 5] = (byte) ((from[0]) & 0xFF);
			trame2[(s * 5) + 6] = (byte) ((upto[0]) >> 8);
			trame2[(s * 5) + 7] = (byte) ((upto[0]) & 0xFF);
			trame2[(s * 5) + 8] = (byte) (newWire.mSlots[s+6].getDays() & 0xFF);
		}

		trame2[14] = newWire.isRandom() ? (byte) 0x01 : 0x00;

		// The ON time from the status data is multiplied by 60 and sent as a 32-bit big-endian
		// value in bytes 15 to 18.
		int time = product.mRSD.getONTime(numProgram) * 60;
		trame2[15] = (byte) ((time >> 24) & 0xFF);
		trame2[16] = (byte) ((time >> 16) & 0xFF);
		trame2[17] = (byte) ((time >> 8) & 0xFF);
		trame2[18] = (byte) (time & 0xFF);

		trames.add(trame2);

		return trames;
	}
	
	/**
	 * Same 31-byte split as writeIrriProgramNameNG, with type nibble 2.
	 */
	public ArrayList<byte[]> writeRelayProgramNameNG(String name, int numProgram) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		byte affectation;
		
		affectation = 32;

		int nameLength = 31;
		trames.add(new byte[] { CMD_WR_PRG_NAME, 18, 0, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });
		trames.add(new byte[] { CMD_WR_PRG_NAME, 18, 1, (byte) (numProgram & 0xff | affectation), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

		byte[] nameBytes = new byte[nameLength];

		for (int i = 0; i < nameBytes.length; i++) {
			nameBytes[i] = 0x00;
		}

		System.arraycopy(	name.getBytes(),
							0,
							nameBytes,
							0,
							Math.min(
										name.getBytes().length,
										nameBytes.length));

		for (int i = 0; i < nameBytes.length; i++) {
			if (i < 0x10) {
				trames.get(0)[(i + 3) + 1] = nameBytes[i];
			} else {
				trames.get(1)[(i - 0x10 + 3) + 1] = nameBytes[i];
			}
		}

		return trames;
	}
	
	/**
	 * Legacy output config at IT numValve+6. The name starts at byte 3, followed by the program
	 * index at byte 15 and the duration divided by 60 at bytes 16 and 17. The name copy may reach
	 * byte 17, but those bytes are then overwritten, so at most 12 name bytes remain.
	 * valveReadAnswer multiplies the duration back by 60, so 150 comes back as 120.
	 */
	public ArrayList<byte[]> valves(Product product, int numValve) {
		IrrigationStation station;
		ArrayList<byte[]> trames;

		station = product.mID.mStations[numValve];

		trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] {
				CMD_WRITE_CONFIG_IP_IS,
				15,
				(byte) (numValve + 6),
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
		});

		System.arraycopy(	station.getName().getBytes(),
							0,
							trames.get(0),
							3,
							Math.min(
										station.getName().getBytes().length,
										trames.get(0).length - 3 - 2));

		trames.get(0)[3+12] = (byte) product.mID.getEUProgramIndexForStationAtIndex(numValve);
		trames.get(0)[3+12+1] = (byte) ((product.mID.getEUWateringDurationForStationAtIndex(numValve)/60)>>8 & 0xFF);
		trames.get(0)[3+12+1+1] = (byte) ((product.mID.getEUWateringDurationForStationAtIndex(numValve)/60) & 0xFF);

		return trames;
	}
	
	/**
	 * Copies up to 32 name bytes into a zeroed buffer and sends its two 16-byte halves at bytes 4
	 * to 19 of sub-frames 0 and 1 for output numValve.
	 */
	public ArrayList<byte[]> writeOutputNameNG(String newName, int numValve) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		byte[] name = new byte[32];
		for (byte b : name) {
		}

		System.arraycopy(	newName.getBytes(),
							0,
							name,
							0,
							Math.min(
										newName.getBytes().length,
										name.length));

		byte[] newTrame = new byte[] { CMD_WR_OUTPUT_NAME_NG, 18, 0, (byte) numValve, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		System.arraycopy(name, 0, newTrame, 0+4, name.length/2);
		trames.add(newTrame);

		byte[] newTrame1 = new byte[] { CMD_WR_OUTPUT_NAME_NG, 18, 1, (byte) numValve, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		System.arraycopy(name, name.length/2, newTrame1, 0+4, name.length/2);
		trames.add(newTrame1);

		return trames;
	}
	
	/**
	 * Full legacy config: two frames for each of programs 0 to 2 and one frame per output, all
	 * checksummed together at the end.
	 */
	public ArrayList<byte[]> configuration_IP_IS_Request(Product product) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.addAll(startTimes(product, 0));
		trames.addAll(startTimes(product, 1));
		trames.addAll(startTimes(product, 2));

		// One output frame for each output counted in mMD.
		for (int v = 0; v < product.mMD.getNbOut(); v++) {
			trames.addAll(valves(product, v));
		}

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Builds the NG write sequence according to product type. If orgProduct is given, only
	 * programs or lines that differ from it are sent; if it is null, all are sent. The frames get
	 * no checksums.
	 */
	public ArrayList<byte[]> configurationRequestNG(Product product, Product orgProduct) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		
		switch(product.mMD.getType()) {
			// Irrigation types send the global characteristics first, then up to 12 programs.
			case CtesWFBL.MTYPE_BLIS:
			case CtesWFBL.MTYPE_BLIP:
				// 1) caracteristiques globales
				trames.addAll(writeCaracRequest(product));
				
				// 2) 12 programmes
				for (int i = 0; i < 12; i++) {
					if (orgProduct != null) {
						if (product.mID.mPrograms[i].isDifferent(orgProduct.mID.mPrograms[i])) {
							trames.addAll(configIrriNG(product, i));
						}
					} else {
						trames.addAll(configIrriNG(product, i));
					}
				}
				
				break;

			// Lighting sends up to four relay lines.
			case CtesWFBL.MTYPE_BLOL:
				// 1) 4 lignes
				for (int i = 0; i < 4; i++) {
					if (orgProduct != null) {
						if (product.mRD.mLines[i].isDifferent(orgProduct.mRD.mLines[i])) {
							trames.addAll(configRelayNG(product, i));
						}
					} else {
						trames.addAll(configRelayNG(product, i));
					}
				}
				
				break;
				
			// BLNR has one program, written as misting or irrigation depending on the misting
			// flag.
			case CtesWFBL.MTYPE_BLNR:
				if (product.mMiD.isMisting()) {
					trames.addAll(configBrumiNG(product, 0));
				} else {
					trames.addAll(configIrriNG(product, 0));
				}

				break;

			// BLAG sends the characteristics, then for each output its misting program and raw
			// float data.
			case CtesWFBL.MTYPE_BLAG:
				// 1) caracteristiques globales
				trames.addAll(writeCaracRequest(product));
				
				// 2) un programme par sortie
				for (int i = 0; i < product.mMD.getNbOut(); i++) {
					if (orgProduct != null) {
						if (product.mAGMiD.mPrograms[i].isDifferent(orgProduct.mAGMiD.mPrograms[i])) {
							trames.addAll(configBrumiNG(product, i));
							trames.addAll(writeRawData(product, i));
						}
					} else {
						trames.addAll(configBrumiNG(product, i));
						trames.addAll(writeRawData(product, i));
					}
				}
				
				break;
		}

	return trames;
}

	/**
	 * Builds the two WR_CARAC frames. For irrigation types, frame 0 holds the master valve delay,
	 * the programming type and monthly values 0 to 6 as 16-bit pairs; frame 1 holds monthly values
	 * 7 to 11, three bytes of station flags and the two day-off bytes. BLAG sends an empty frame 0
	 * and only sensor flags in frame 1.
	 */
	public ArrayList<byte[]> writeCaracRequest(Product product) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();
		
		switch(product.mMD.getType()) {
			case CtesWFBL.MTYPE_BLIS:
			case CtesWFBL.MTYPE_BLIP:
				// 1) caracteristiques globales et pourcentages de reglages mensuels
				byte[] newTrame = new byte[] {
												CMD_WR_CARAC,
												17,
												0,
												(byte) product.mID.mTempoMasterValve,
												(byte) product.mID.mProgrammationType,
												0,0,0,0,0,0,0,0,0,0,0,0,0,0 };
				for (int i = 0; i < 7; i++) {
					newTrame[(i*2) + 5] = (byte) (product.mID.mMonthWB[i] >> 8);
					newTrame[(i*2) + 6] = (byte) (product.mID.mMonthWB[i] & 0xff);
				}
				trames.add(newTrame);
				
				// 2) suite des pourcentages mensuels et attributions stations
				byte[] newTrame1 = new byte[] {
												CMD_WR_CARAC,
												16,
												1,
												0,0,0,0,0,0,0,0,0,0,
												0, // affectations stations 1 à 4
												0, // affectations stations 5 à 8
												0, // affectations stations 9 à 12
												0, // jour sans arrosage semaine
												0, // jour sans arrosage mois
										};
				for (int i = 0; i < 5; i++) {
					newTrame1[(i*2) + 3] = (byte) (product.mID.mMonthWB[i+7] >> 8);
					newTrame1[(i*2) + 4] = (byte) (product.mID.mMonthWB[i+7] & 0xff);
				}
				
				int affectation = 0;
				
				// Each flag byte covers four stations at two bits each, starting from the top:
				// master valve at bit 7-2i, sensor at bit 6-2i. Example: station 0 on the master
				// valve and station 1 on the sensor give 0x80 | 0x10 = 0x90.
				for (int i = 0; i < 4; i++) {
					affectation = affectation | ((product.mID.mStations[i].getUseMasterValve() ? 1 : 0) << (7-(i*2)));
					affectation = affectation | ((product.mID.mStations[i].getUseSensor() ? 1 : 0) << (6-(i*2)));
				}
				newTrame1[13] = (byte) affectation;
				affectation = 0;
				for (int i = 0; i < 4; i++) {
					affectation = affectation | ((product.mID.mStations[i+4].getUseMasterValve() ? 1 : 0) << (7-(i*2)));
					affectation = affectation | ((product.mID.mStations[i+4].getUseSensor() ? 1 : 0) << (6-(i*2)));
				}
				newTrame1[14] = (byte) affectation;
				affectation = 0;
				for (int i = 0; i < 4; i++) {
					affectation = affectation | ((product.mID.mStations[i+8].getUseMasterValve() ? 1 : 0) << (7-(i*2)));
					affectation = affectation | ((product.mID.mStations[i+8].getUseSensor() ? 1 : 0) << (6-(i*2)));
				}
				newTrame1[15] = (byte) affectation;
				newTrame1[16] = (byte) product.mID.mCalendarDayOffDay;
				newTrame1[17] = (byte) product.mID.mCalendarDayOffMonth;
	
				trames.add(newTrame1);
				
				break;
				
			case CtesWFBL.MTYPE_BLAG:
				// 1) caracteristiques globales et attributions sondes aux programmes
				trames.add(new byte[] { CMD_WR_CARAC, 17, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

				byte[] newTrame2 = new byte[] {
												CMD_WR_CARAC,
												16,
												1,
												0,0,0,0,0,0,0,0,0,0,
												0, // affectations sondes programmes 1 à 4
												0, // affectations sondes programmes 5 à 8
												0, // affectations sondes programmes 9 à 12
												0,
												0,
										};
				
				// Only the sensor bits (6-2i) are set here; the master valve positions stay 0.
				int affectation1 = 0;
				
				for (int i = 0; i < 4; i++) {
					affectation1 = affectation1 | ((product.mAGMiD.mPrograms[i].getUseSensor() ? 1 : 0) << (6-(i*2)));
				}
				newTrame2[13] = (byte) affectation1;
				affectation1 = 0;
				for (int i = 0; i < 4; i++) {
					affectation1 = affectation1 | ((product.mAGMiD.mPrograms[i+4].getUseSensor() ? 1 : 0) << (6-(i*2)));
				}
				newTrame2[14] = (byte) affectation1;
				affectation1 = 0;
				for (int i = 0; i < 4; i++) {
					affectation1 = affectation1 | ((product.mAGMiD.mPrograms[i+8].getUseSensor() ? 1 : 0) << (6-(i*2))); 
				}
				newTrame2[15] = (byte) affectation1;
				trames.add(newTrame2);
				
				break;
		}

		return trames;
	}

	public ArrayList<byte[]> readCaracRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		trames.add(new byte[] { CMD_RD_CARAC, 0, });

		return trames;
	}

	/**
	 * Reads program frames IT 0 to 5, then one frame per valve from IT 6. readConfig_IP_IS_Answer
	 * uses the same IT split to choose its parser.
	 */
	public ArrayList<byte[]> readConfig_IP_IS_Request(int nbValves) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, 0, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, 1, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, 2, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, 3, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, 4, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, 5, 0, 0, });

		for (int i = 0; i < nbValves; i++) {
			trames.add(new byte[] { CMD_READ_CONFIG_IP_IS, 0, (byte) (i + 6), 0, 0, });
		}

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Reads all NG programs and output names with two requests; both answers are multi-frame.
	 */
	public ArrayList<byte[]> readConfigRequestNG() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		trames.add(new byte[] { CMD_RD_PRG_NG, 0, });
		trames.add(new byte[] { CMD_RD_OUTPUT_NAME_NG, 0, });

		return trames;
	}
	
	/**
	 * Sub-command byte: readValveStatus sends 0 and resetValveStatus sends 1.
	 */
	public ArrayList<byte[]> cmdResetValveRequest(byte cmd) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] { CMD_RESET_VALVE_IS, 1, 0, cmd, 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	public ArrayList<byte[]> cmdResetValveRequestNG(byte cmd) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] { CMD_RESET_VALVE_IS, 1, cmd, });

		return trames;
	}
	
	public ArrayList<byte[]> readValveStatus() {
		return cmdResetValveRequest((byte) 0x00);
	}
	
	public ArrayList<byte[]> readValveStatusNG() {
		return cmdResetValveRequestNG((byte) 0x00);
	}
	
	public ArrayList<byte[]> resetValveStatus() {
		return cmdResetValveRequest((byte) 0x01);
	}
	
	public ArrayList<byte[]> resetValveStatusNG() {
		return cmdResetValveRequestNG((byte) 0x01);
	}
	
	/**
	 * Parses one legacy program frame. IT/2 is the program, and IT parity selects the half. Even
	 * frames carry the program fields, a skipped 4-byte date and start times 0 to 2; odd frames
	 * carry start times 3 to 7. Times of 1440 or more are stored as -1.
	 */
	public void startTimesReadAnswer(byte[] answer) {
		int i = INDEX_DATA;
		int lenght;
		byte val1;
		byte val2;
		int stVal;

		byte numProgram = (byte) (answer[2]/2);

		try {
			// Programs beyond the holder's length are ignored.
			if (numProgram < mIrrigationData.mPrograms.length) {
				IrrigationProgram program = mIrrigationData.mPrograms[numProgram];
				int[] startTimes = program.getStartTimes();

				if (answer[2] % 2 == 0) {
					program.setWaterBudget(byteValue(answer[i++]));
					program.setCycle(byteValue(answer[i++]));
					program.setWeekDays(byteValue(WFBLUtils.week71to07(answer[i++])));
					program.setPeriodLength(byteValue(answer[i++]));
					program.setSynchroDay(byteValue(answer[i++]));
					i += 4; // skip date

					lenght = 3;
				} else {
					lenght = 8;
				}

				// even frames hold start times 0 to 2, odd frames 3 to 7
				for (int st = lenght - (answer[2] % 2 == 0 ? 3 : 5); st < lenght; st++) {
					val1 = answer[i++];
					val2 = answer[i++];
					stVal = intValue(val1, val2);
					if (stVal >= 1440) {
						startTimes[st] = -1;
					} else {
						startTimes[st] = stVal;
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Short answers (5 bytes) have the two fault bytes at 3 and 4, long ones at 4 and 5. Bit i of
	 * the first byte means output i+1, and bit i of the second means output i+9. Example: 0x05 and
	 * 0x01 give defautsvoies 1,3,9.
	 */
	protected void cmdResetValveAnswer(byte[] answer) {
		try {
			Bundle infoBundle = this.getInfoBundle();
			byte voies1a8, voies9a12;
	
			if (answer.length == 5) { // message court
				voies1a8 = answer[4];
				voies9a12 = answer[3];
			} else { // message long
				voies1a8 = answer[5];
				voies9a12 = answer[4];
			}
	
			String defauts = "";
			for (int i = 0; i < 8; i++) {
				if ((voies1a8 >> i & 0x1) == 1) {
					if (!defauts.isEmpty())
						defauts += ",";
					defauts += String.format("%d", i + 1);
				}
			}
	
			for (int i = 0; i < 8; i++) {
				if ((voies9a12 >> i & 0x1) == 1) {
					if (!defauts.isEmpty())
						defauts += ",";
					defauts += String.format("%d", i + 9);
				}
			}
	
			if (!defauts.isEmpty())
				infoBundle.putString(	"defautsvoies",
										defauts);
	
		} catch (Exception e) {
		}
	}
	
	/**
	 * Parses a legacy output frame written by valves(): the name, up to 12 bytes from byte 3; the
	 * program at byte 15; and a 16-bit duration at bytes 16 and 17, multiplied by 60.
	 */
	public void valveReadAnswer(byte[] answer) {
		String name;
		byte[] nameBytes;
		int lg;
		int pgm;
		int duration;

		int i = INDEX_DATA;

		int numStation = (answer[2] - 6);
		if (numStation <= 12) {
			try {
				IrrigationStation station = mIrrigationData.mStations[numStation];

				for (i = INDEX_DATA, lg = 0; (i < 15) && (answer[i] != 0); i++, lg++) {
					;
				}

				nameBytes = new byte[lg];
				System.arraycopy(	answer,
									INDEX_DATA,
									nameBytes,
									0,
									nameBytes.length);

				try {
					name = new String(nameBytes, "UTF-8");
					station.setName(name);
				} catch (UnsupportedEncodingException e) {
				}

				// program and duration follow the 12-byte name field
				i = INDEX_DATA + 12;
				pgm = answer[i++];
				duration = intValue(answer[i++], answer[i++]) * 60;
				mIrrigationData.setEUProgramForStationAtIndex(numStation, duration, pgm);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Rebuilds an output name from two NG frames. Byte 3 is the output number, and the name bytes
	 * run from byte 4 up to the first zero, at most 16. Lighting products name a relay line; other
	 * products name a station.
	 */
	protected void outputNameReadAnswerNG(byte[] answer) {
		String name;
		byte[] nameBytes;
		int IT;
		int lg;
		int i;
		int numOutput;

		IT = 0;
		// An odd IT stores the first part, and an even IT is joined to whatever first part was
		// stored last and sets the name, so the frames must be handled odd then even.
		if (answer[INDEX_IT] % 2 == 0) {
			IT = 1;
		}

		numOutput = answer[INDEX_IT + 1];

		try {
			if (mProduct.mMD.getType() == CtesWFBL.MTYPE_BLOL) {
				if (numOutput <= 4) {
					RelayLine ligne = mLinesArray[numOutput];

					for (i = INDEX_DATA + 1, lg = 0; (i < 0x14) && (answer[i] != 0); i++, lg++) {
						;
					}
	
					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										INDEX_DATA + 1,
										nameBytes,
										0,
										nameBytes.length);

					try {
						if (IT == 0) {
							firstPartOfOutputName = nameBytes;
						} else if (IT == 1) {
							byte[] combined = new byte[firstPartOfOutputName.length+nameBytes.length];
					
							for (i = 0; i < combined.length; ++i) {
							    combined[i] = i<firstPartOfOutputName.length? firstPartOfOutputName[i] : nameBytes[i-firstPartOfOutputName.length];
							}

							name = new String(combined, "UTF-8");
							ligne.setName(name);
						}
					} catch (UnsupportedEncodingException e) {
					}
				}

			} else {
				if (numOutput <= 12) {
					IrrigationStation station = mIrrigationData.mStations[numOutput];

					for (i = INDEX_DATA + 1, lg = 0; (i < 0x14) && (answer[i] != 0); i++, lg++) {
						;
					}

					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										INDEX_DATA + 1,
										nameBytes,
										0,
										nameBytes.length);

					try {
						if (IT == 0) {
							firstPartOfOutputName = nameBytes;
						} else if (IT == 1) {
							byte[] combined = new byte[firstPartOfOutputName.length+nameBytes.length];
					
							for (i = 0; i < combined.length; ++i) {
							    combined[i] = i<firstPartOfOutputName.length? firstPartOfOutputName[i] : nameBytes[i-firstPartOfOutputName.length];
							}

							name = new String(combined, "UTF-8");
							station.setName(name);
						}
					} catch (UnsupportedEncodingException e) {
					}
				}
			}

		} catch (Exception e) {
		}
	}
	
	/**
	 * Makes sure the program holders exist, then sends IT 0 to 5 to startTimesReadAnswer and
	 * higher ITs to valveReadAnswer.
	 */
	protected void readConfig_IP_IS_Answer(byte[] answer) {
		if (mIrrigationData.mPrograms == null) {
			mIrrigationData.mPrograms = new IrrigationProgram[12];

			for (int i = 0; i < mIrrigationData.mPrograms.length; i++) {
				mIrrigationData.mPrograms[i] = new IrrigationProgram();
			}
		}

		if ((answer[INDEX_IT] >= 0) && (answer[INDEX_IT] <= 5)) {
			this.startTimesReadAnswer(answer);
		} else {
			this.valveReadAnswer(answer);
		}
	}
	
	/**
	 * For BLAG, IT 0 carries the per-program sensor bits at the positions writeCaracRequest uses.
	 * For other types, IT 1 matches write sub-frame 0 (master valve delay, programming type,
	 * monthly values 0 to 6), and IT 0 matches sub-frame 1 (monthly values 7 to 11, station flags,
	 * day-off bytes). getResultBundle must already have allocated mMonthWB.
	 */
	public void readCaracAnswer(byte[] answer) {
		int IT = answer[INDEX_IT];

		if (mProduct.mMD.getType() == CtesWFBL.MTYPE_BLAG) {
			switch (IT)	{
				case 0:
					for (int i = 0; i < 4; i++) {
						mBrumisationData.mPrograms[i].setUseSensor(((answer[13] & (1 << (6-(i*2)))) != 0));
					}
					for (int i = 0; i < 4; i++) {
						mBrumisationData.mPrograms[i+4].setUseSensor(((answer[14] & (1 << (6-(i*2)))) != 0));
					}
					for (int i = 0; i < 4; i++) {
						mBrumisationData.mPrograms[i+8].setUseSensor(((answer[15] & (1 << (6-(i*2)))) != 0));
					}
					break;
			}
		} else {
			switch (IT)	{
				case 0:
					for (int i = 0; i < 5; i++) {
						mMonthWB[i+7] = intValue(answer[(i*2) + 3], answer[(i*2) + 4]);
					}
					
					for (int i = 0; i < 4; i++) {
						IrrigationStation station = mIrrigationData.mStations[i];
						station.setUseMasterValve(((answer[13] & (1 << (7-(i*2)))) != 0));
						station.setUseSensor(((answer[13] & (1 << (6-(i*2)))) != 0));
					}
					for (int i = 0; i < 4; i++) {
						IrrigationStation station = mIrrigationData.mStations[i+4];
						station.setUseMasterValve(((answer[14] & (1 << (7-(i*2)))) != 0));
						station.setUseSensor(((answer[14] & (1 << (6-(i*2)))) != 0));
					}
					for (int i = 0; i < 4; i++) {
						IrrigationStation station = mIrrigationData.mStations[i+8];
						station.setUseMasterValve(((answer[15] & (1 << (7-(i*2)))) != 0));
						station.setUseSensor(((answer[15] & (1 << (6-(i*2)))) != 0));
					}
					
					calendarDayOffDay = answer[16];
					calendarDayOffMonth = answer[17];
					break;

				case 1:
					mTempoMasterValve = answer[3 + 0];
					mProgrammationType = answer[3 + 1];
					for (int i = 0; i < 7; i++) {
						mMonthWB[i] = intValue(answer[(i*2) + 5], answer[(i*2) + 6]);
					}
					break;
			}
		}
	}

	/**
	 * Parses multi-frame NG program answers. Byte 3 holds the program number in its low nibble and
	 * the type in its high nibble (1 irrigation, 2 relay, 3 misting). The first frame's IT is
	 * remembered, and later frames are placed by how far their IT has counted down from it:
	 * offsets 0 and 1 hold the name, 2 the globals, and 3 onward the times.
	 */
	protected void readConfigAnswerNG(byte[] answer) {
		String name;
		byte[] nameBytes;
		int IT;
		int lg;
		int i;
		
		int numProgram;
		int typeProgram;
		
		int st;
		byte val1;
		byte val2;
		byte val3;
		int stVal;
		int duree;

		IrrigationProgram program = null;
		int[] startTimes = null;
		int[] dureeStations = null;

		RelayLine ligne = null;

		BLAGMistingProgram blagProgram = null;
		
		if (mIrrigationData.mPrograms == null) {
			mIrrigationData.mPrograms = new IrrigationProgram[12];

			for (i = 0; i < mIrrigationData.mPrograms.length; i++) {
				mIrrigationData.mPrograms[i] = new IrrigationProgram();
			}
		}

		if (mRecMisting == null) {
			mRecMisting = new MistingData();
		}

		if (mLinesArray == null) {
			// Holders are created only when missing, so parsing also works without
			// getResultBundle's reset.
			mLinesArray = new RelayLine[4];

			for (i = 0; i < mLinesArray.length; i++) {
				mLinesArray[i] = new RelayLine();
			}
		}

		numProgram = answer[INDEX_DATA] & 0x0F;
		typeProgram = (answer[INDEX_DATA] & 0xF0) >> 4;
		
		// While a program is being assembled, frames for any other program number are dropped.
		if (this.firstITforProgram == -1) {
			this.firstITforProgram = answer[INDEX_IT];
			this.iProgram = numProgram;
		} else {
			if (this.iProgram != numProgram) {
				return;
			}
		}
		// Example: if the first frame had IT 6, the frame with IT 4 is at offset 2, the globals
		// frame.
		IT = this.firstITforProgram - answer[INDEX_IT];

		switch (typeProgram) {
			case 1:
				// Program 0 of either irrigation or misting type also records modebrumisation in
				// the status bundle.
				if (numProgram == 0) {
					this.getStatusBundle().putBoolean(	"modebrumisation",
														false);
				} else {
					if (numProgram > mIrrigationData.mPrograms.length) {
						return;
					}
				}

				program = mIrrigationData.mPrograms[numProgram];
				startTimes = program.getStartTimes();
				dureeStations = program.getDureeStations();
				break;
				
			case 2:
				// A relay frame binds the line, and through the fall-through also misting program
				// numProgram. For program 0 it also records modebrumisation as true.
				if (numProgram <= mLinesArray.length) {
					ligne = mLinesArray[numProgram];
				} else {
					return;
				}
				// no break: continues with the misting program binding
				
			case 3:
				if (numProgram == 0) {
					this.getStatusBundle().putBoolean(	"modebrumisation",
														true);
				} else {
					if (numProgram > mBrumisationData.mPrograms.length) {
						return;
					}
				}

				blagProgram = mBrumisationData.mPrograms[numProgram];
				break;
				
			default:
				break;
		}

		try {
			switch (IT) {
				case 0:
					// Offset 0 keeps up to 16 name bytes until offset 1 arrives to complete the
					// name.
					for (i = INDEX_DATA + 1, lg = 0; (i < 20) && (answer[i] != 0); i++, lg++) {
						;
					}
	
					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										INDEX_DATA + 1,
										nameBytes,
										0,
										nameBytes.length);
	
					this.firstPartOfProgramName = nameBytes;
					break;
					
				case 1:
					for (i = INDEX_DATA + 1, lg = 0; (i < 20) && (answer[i] != 0); i++, lg++) {
						;
					}
	
					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										INDEX_DATA + 1,
										nameBytes,
										0,
										nameBytes.length);
	
					try {
						byte[] combined = new byte[this.firstPartOfProgramName.length+nameBytes.length];
				
						for (i = 0; i < combined.length; ++i) {
						    combined[i] = i<this.firstPartOfProgramName.length? this.firstPartOfProgramName[i] : nameBytes[i-this.firstPartOfProgramName.length];
						}

						name = new String(combined, "UTF-8");
						
						switch (typeProgram) {
							case 1:
								program.setName(name);
								break;
								
							case 2:
								ligne.setName(name);
								break;
								
							case 3:
								blagProgram.setName(name);
								break;
								
							default:
								break;
						}
					} catch (UnsupportedEncodingException e) {
					}
					break;
					
				case 2:
					switch (typeProgram) {
						case 1:
							// The time between stations and the water budget are 16-bit values;
							// the rest are single bytes.
							program.setTimeInterStation(intValue(answer[4], answer[5]));
							program.setWaterBudget(intValue(answer[6], answer[7]));
							program.setCycle(byteValue(answer[8]));
							program.setWeekDays(byteValue(answer[9]));
							program.setPeriodLength(byteValue(answer[10]));
							program.setSynchroDay(byteValue(answer[11]));
							// the date sent back is ignored
							break;
							
						case 2:
							for (st = 0; st < 3; st++) {
								ligne.mSlots[st].setTime(intValue(answer[(st*5) + 4], answer[(st*5) + 5]), intValue(answer[(st*5) + 6], answer[(st*5) + 7]));
								ligne.mSlots[st].setDays(answer[(st*5) + 8]);
							}
							break;
							
						case 3:
							blagProgram.setCycle(byteValue(answer[4]));
							blagProgram.setWeekDays(byteValue(answer[5]));
							blagProgram.setPeriodLength(byteValue(answer[6]));
							blagProgram.setSynchroDay(byteValue(answer[7]));
							// the date sent back is ignored
							break;
					}
					break;
					
				case 3:
					switch (typeProgram) {
					case 1:
						// Eight 2-byte start times from byte 4; 1440 or more becomes -1.
						st = 0;i = 4;
						while (st < 8) {
							val1 = answer[i++];
							val2 = answer[i++];
							stVal = intValue(val1, val2);
							if (stVal >= 1440) {
								startTimes[st] = -1;
							} else {
								startTimes[st] = stVal;
							}
							st++;
						}
						break;
						
					case 2:
						for (st = 0; st < 3; st++) {
							ligne.mSlots[st+3].setTime(intValue(answer[(st*5) + 4], answer[(st*5) + 5]), intValue(answer[(st*5) + 6], answer[(st*5) + 7]));
							ligne.mSlots[st+3].setDays(answer[(st*5) + 8]);
						}
						break;
						
					case 3:
						// Entries 0 and 1, each holding from, upto, misting time and interval time
						// as 16-bit values. Only from and upto are mapped to -1.
						st = 0;i = 4;
						while (st < 2) {
							val1 = answer[i++];
							val2 = answer[i++];
							stVal = intValue(val1, val2);
							if (stVal >= 1440) {
								blagProgram.mStartEnds[st].setFromTime(-1);
							} else {
								blagProgram.mStartEnds[st].setFromTime(stVal);
							}
							val1 = answer[i++];
							val2 = answer[i++];
							stVal = intValue(val1, val2);
							if (stVal >= 1440) {
								blagProgram.mStartEnds[st].setUptoTime(-1);
							} else {
								blagProgram.mStartEnds[st].setUptoTime(stVal);
							}
							val1 = answer[i++];
							val2 = answer[i++];
							stVal = intValue(val1, val2);
							blagProgram.mStartEnds[st].setMistingTime(stVal);
							val1 = answer[i++];
							val2 = answer[i++];
							stVal = intValue(val1, val2);
							blagProgram.mStartEnds[st].setIntervalTime(stVal);
							st++;
						}
						break;
					}
					break;
					
				// Offset 4 ends relay and misting programs, so the state is cleared for the next
				// program. Irrigation continues up to offset 6.
				case 4:
					if ((typeProgram == 2)
						|| (typeProgram == 3)) {
						// last frame of a relay or misting program
						this.firstITforProgram = -1;
						this.iProgram = -1;
					}
					switch (typeProgram) {
						case 1:
							i = 4;
							// Offsets 4 and 5 each carry five 3-byte durations, for stations 0-4
							// and 5-9.
							for (int ind = 0; ind < 5; ind++) {
								val1 = answer[i++];
								val2 = answer[i++];
								val3 = answer[i++];
								duree = int3Value(val1, val2, val3);
								dureeStations[ind] = duree;
							}
							break;

						case 2:
							// The random flag at byte 14 follows the two slots, as configRelayNG
							// writes it.
							for (st = 0; st < 2; st++) {
								ligne.mSlots[st+6].setTime(intValue(answer[(st*5) + 4], answer[(st*5) + 5]), intValue(answer[(st*5) + 6], answer[(st*5) + 7]));
								ligne.mSlots[st+6].setDays(answer[(st*5) + 8]);
								
								ligne.setRandom(answer[14] != 0x00);
							}
							break;

						case 3:
							st = 2;i = 4;
							while (st < 4) {
								val1 = answer[i++];
								val2 = answer[i++];
								stVal = intValue(val1, val2);
								if (stVal >= 1440) {
									blagProgram.mStartEnds[st].setFromTime(-1);
								} else {
									blagProgram.mStartEnds[st].setFromTime(stVal);
								}
								val1 = answer[i++];
								val2 = answer[i++];
								stVal = intValue(val1, val2);
								if (stVal >= 1440) {
									blagProgram.mStartEnds[st].setUptoTime(-1);
								} else {
									blagProgram.mStartEnds[st].setUptoTime(stVal);
								}
								val1 = answer[i++];
								val2 = answer[i++];
								stVal = intValue(val1, val2);
								blagProgram.mStartEnds[st].setMistingTime(stVal);
								val1 = answer[i++];
								val2 = answer[i++];
								stVal = intValue(val1, val2);
								blagProgram.mStartEnds[st].setIntervalTime(stVal);
								st++;
							}
							break;
					}
					break;
					
				case 5:
					switch (typeProgram) {
						case 1:
							i = 4;
							for (int ind = 0; ind < 5; ind++) {
								val1 = answer[i++];
								val2 = answer[i++];
								val3 = answer[i++];
								duree = int3Value(val1, val2, val3);
								dureeStations[ind+5] = duree;
							}
							break;
					}
					break;
					
				case 6:
					if (typeProgram == 1) {
						// last frame of an irrigation program
						this.firstITforProgram = -1;
						this.iProgram = -1;
					}
					switch (typeProgram) {
						case 1:
							// Offset 6 holds the durations of stations 10 and 11 and is the last
							// irrigation frame.
							i = 4;
							for (int ind = 0; ind < 2; ind++) {
								val1 = answer[i++];
								val2 = answer[i++];
								val3 = answer[i++];
								duree = int3Value(val1, val2, val3);
								dureeStations[ind+10] = duree;
							}
							break;
					}
					break;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Representation informations statut voies Irrigation sous forme de Bundle
	 * 
	 * @return Bundle des informations
	 */
	public Bundle getResultBundle(ArrayList<byte[]> answers) {
		// Decodes a batch of answers into one result bundle. All shared bundles, model arrays and
		// monthly values are reset first. A first pass checks every answer, and any NACK returns
		// only the erreurs list with nothing parsed. Otherwise each answer is parsed in order, and
		// the result gets informations, statut, lignes, voies, programmes, the misting data and
		// the characteristics values.
		Bundle resultBundle = new Bundle();

		this.getInfoBundle().clear();
		this.getStatusBundle().clear();
		this.getValveBundle().clear();
		this.getProgramBundle().clear();
		this.getErrorsArray().clear();

		if (mStatusArray == null) {
			mStatusArray = new ArrayList<Bundle>(4); // filled by status_OL_Answer
		} else {
			mStatusArray.clear();
		}
		
		// Existing lines are reset rather than replaced, so the same RelayLine objects are reused
		// across batches.
		if (this.mLinesArray == null) {
			mLinesArray = new RelayLine[4];
			for (int i = 0; i < 4; i++) {
				mLinesArray[i] = new RelayLine();
			}
		} else {
			for (int i = 0; i < 4; i++) {
				mLinesArray[i].doReset();
			}
		}
		
		// New stations and programs are created for each batch, so any field not present in the
		// answers comes out with constructor defaults.
		mIrrigationData.mStations = new IrrigationStation[12];
		for (int i = 0; i < 12; i++) {
			mIrrigationData.mStations[i] = new IrrigationStation();
		}
		mIrrigationData.mPrograms = new IrrigationProgram[12];
		for (int i = 0; i < 12; i++) {
			mIrrigationData.mPrograms[i] = new IrrigationProgram();
		}

		mBrumisationData.mPrograms = new BLAGMistingProgram[12];
		for (int i = 0; i < 12; i++) {
			mBrumisationData.mPrograms[i] = new BLAGMistingProgram();
		}
		
		// A fresh status holder for each batch, so remaining times and origins from an earlier
		// batch do not carry over.
		mBrumisationStatusData = new BLAGMistingStatusData(12);

		this.mTempoMasterValve = -1;
		
		this.mMonthWB = new int[12];
		for (int i = 0; i < this.mMonthWB.length; i++) {
			this.mMonthWB[i] = 100;
		}

		byte[] answer;
		Iterator<byte[]> answerIt;

		answerIt = answers.iterator();

		// The first pass only collects errors, so a batch that contains a NACK is never partly
		// applied.
		while (answerIt.hasNext()) {
			answer = answerIt.next();
			checkAnswer(answer);
		}

		if (this.getErrorsArray().size() != 0) {
			resultBundle.putStringArrayList("erreurs",
											this.getErrorsArray());
		} else {
			int i;

			answerIt = answers.iterator();
			while (answerIt.hasNext()) {
				answer = answerIt.next();
				manageAnswer(answer);
			}

			resultBundle.putBundle(	"informations",
									this.getInfoBundle());
			
			// Lighting products report status as a list of per-line bundles; other products as one
			// bundle.
			if (this.mProduct.mMD.getType() != CtesWFBL.MTYPE_BLOL) {
				resultBundle.putBundle(	"statut",
											this.getStatusBundle());
			} else {
				resultBundle.putParcelableArrayList("statut",
													mStatusArray);
			}

			if ((mLinesArray != null) && (mLinesArray.length > 0)) {
				ArrayList<RelayLine> r = new ArrayList<RelayLine>(Arrays.asList(mLinesArray));
				String name;

				// Unnamed lines get the localized ligne label followed by their 1-based number.
				for (i = 0; i < mLinesArray.length; i++) {
					name = mLinesArray[i].getName();

					if ((name == null) || (name.equals(""))) {
						name = String.format(	"%s %d",
												ApplicationStringSingleton
														.getStringResourceByName("ligne"),
												i + 1);
					}
					mLinesArray[i].setName(name);
				}

				resultBundle.putParcelableArrayList("lignes",
													r);
			}
			
			ArrayList<IrrigationStation> s = new ArrayList<IrrigationStation>(
					Arrays.asList(mIrrigationData.mStations));
			String name;

			for (i = 0; i < mIrrigationData.mStations.length; i++) {
				name = mIrrigationData.mStations[i].getName();

				if ((name == null) || (name.equals(""))) {
					name = String.format(	"%s %d",
											ApplicationStringSingleton
													.getStringResourceByName("station"),
											i + 1);
				}
				mIrrigationData.mStations[i].setName(name);
			}

			resultBundle.putParcelableArrayList("voies",
												s);

			ArrayList<IrrigationProgram> p = new ArrayList<IrrigationProgram>(
					Arrays.asList(mIrrigationData.mPrograms));

			// Only programs 0 to 2 get a default name (letters A to C). The rest keep whatever
			// name was parsed, which may be empty.
			for (i = 0; i < mIrrigationData.mPrograms.length; i++) {
				if (i < 3) {
					name = mIrrigationData.mPrograms[i].getName();

					if ((name == null) || (name.equals(""))) {
						name = String.format(	"%s %c",
												ApplicationStringSingleton
														.getStringResourceByName("programme"),
												(char) ('A' + i));
					}
					mIrrigationData.mPrograms[i].setName(name);
				}
			}

			resultBundle.putParcelableArrayList("programmes",
												p);

			ArrayList<BLAGMistingProgram> mistingPrograms = new ArrayList<BLAGMistingProgram>(
					Arrays.asList(mBrumisationData.mPrograms));

			for (i = 0; i < mBrumisationData.mPrograms.length; i++) {
				// Misting programs without a name fall back to the station label and their number.
				name = mBrumisationData.mPrograms[i].getName();

				if ((name == null) || (name.equals(""))) {
					name = String.format(	"%s %d",
											ApplicationStringSingleton
													.getStringResourceByName("station"),
											i + 1);
				}
				mBrumisationData.mPrograms[i].setName(name);
			}

			resultBundle.putParcelableArrayList("mistingProgrammes",
												mistingPrograms);

			resultBundle.putParcelable(	"mistingStatus",
										mBrumisationStatusData);

			resultBundle.putInt("TMV",
								this.mTempoMasterValve);

			resultBundle.putIntArray(	"monthWB",
										this.mMonthWB);

			resultBundle.putInt("programmationType",
								this.mProgrammationType);

			resultBundle.putInt("calendarDayOffDay", this.calendarDayOffDay);
			resultBundle.putInt("calendarDayOffMonth", this.calendarDayOffMonth);
			
			resultBundle.putParcelable(	"brumisation",
										this.mRecMisting);
		}

		return resultBundle;
	}

	public ArrayList<byte[]> manualRunValveRequest(int theduration) {
		return manualRunValveRequest(0, theduration, 1);
	}

	/**
	 * BLNR legacy config in three checksummed frames. Frame 0 holds the program fields, the date
	 * and start times 0-2; frame 1 holds start times 3-7 and the duration divided by 60; frame 2
	 * holds the station name, up to 12 bytes.
	 */
	public ArrayList<byte[]> configurationRequestNR(Product product) {
		int[] startTimes;
		IrrigationProgram program;
		IrrigationStation station;
		ArrayList<byte[]> trames;
		Calendar now = Calendar.getInstance();

		program = product.mID.mPrograms[0];
		startTimes = program.getStartTimes();

		station = product.mID.mStations[0];

		trames = new ArrayList<byte[]>(3);

		trames
				.add(new byte[] {
						CMD_WRITE_CONFIG_NR,
						15,
						0,
						(byte) (program.getWaterBudget() & 0xff),
						(byte) (program.getCycle() & 0xff),
						(byte) (WFBLUtils.week07to71(program.getWeekDays()) & 0xfe),
						(byte) (program.getPeriodLength() & 0xff),
						(byte) (program.getSynchroDay() & 0xff),
						(byte) now.get(Calendar.DAY_OF_MONTH),
						(byte) (now.get(Calendar.MONTH) + 1),
						(byte) (((now.get(Calendar.YEAR)) >> 8) & 0xff),
						(byte) ((now.get(Calendar.YEAR)) & 0xff),
						0,
						0,
						0,
						0,
						0,
						0,
						0,
						0,
				});
		trames.add(new byte[] { CMD_WRITE_CONFIG_NR, 15, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

		trames.add(new byte[] { CMD_WRITE_CONFIG_NR, 12, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, });

		int t = 0;
		int d = 4 + 8;
		int n = 0;

		// Unlike startTimes(), values here are not clamped. -1 goes out as 0xFFFF, which
		// readConfig_NR_Answer reads as 65535 and stores as -1 again.
		for (int i = 0; i < 8; i++) {
			trames.get(t)[(n * 2) + d] = (byte) ((startTimes[i] >> 8) & 0xFF);
			trames.get(t)[(n * 2) + d + 1] = (byte) (startTimes[i] & 0xFF);

			if (i == 2) {
				t++;
				d = 3;
				n = 0;
			} else {
				n++;
			}
		}

		trames.get(1)[13] = (byte) ((product.mID.getEUWateringDurationForStationAtIndex(0)/60)>>8 & 0xFF);
		trames.get(1)[14] = (byte) ((product.mID.getEUWateringDurationForStationAtIndex(0)/60) & 0xFF);

		System.arraycopy(	station.getName().getBytes(),
							0,
							trames.get(2),
							3,
							Math.min(
										station.getName().getBytes().length,
										trames.get(2).length - 3 - 2));

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Three read frames matching the IT 0 to 2 layout that readConfig_NR_Answer parses.
	 */
	public ArrayList<byte[]> readNRRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] { CMD_READ_CONFIG_NR, 0, 0, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_NR, 0, 1, 0, 0, });
		trames.add(new byte[] { CMD_READ_CONFIG_NR, 0, 2, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Reads the BLNR frames into program 0 and station 0. IT 0 gives the program fields and start
	 * times 0-2 after a skipped date; IT 1 gives start times 3-7 and the duration multiplied by
	 * 60; IT 2 gives the name, up to 12 bytes.
	 */
	protected void readConfig_NR_Answer(byte[] answer) {
		int i;
		int lg;

		String name;
		byte[] nameBytes;

		IrrigationProgram program = mIrrigationData.mPrograms[0];
		int[] startTimes = program.getStartTimes();

		IrrigationStation station = mIrrigationData.mStations[0];

		try {
			switch (answer[INDEX_IT]) {
				case 0:
					i = INDEX_DATA;

					program.setWaterBudget(byteValue(answer[i++]));
					program.setCycle(byteValue(answer[i++]));
					program.setWeekDays(byteValue(WFBLUtils.week71to07(answer[i++])));
					program.setPeriodLength(byteValue(answer[i++]));
					program.setSynchroDay(byteValue(answer[i++]));

					i += 4; // skip date

					for (int st = 0; st < 3; st++) {
						int stVal = intValue(answer[i++], answer[i++]);

						if (stVal >= 1440) {
							startTimes[st] = -1;
						} else {
							startTimes[st] = stVal;
						}
					}
					break;
				case 1:
					i = INDEX_DATA;

					for (int st = 3; st < 8; st++) {
						int stVal = intValue(answer[i++], answer[i++]);
						if (stVal >= 1440) {
							startTimes[st] = -1;
						} else {
							startTimes[st] = stVal;
						}
					}
					program.setDureeStation(0, intValue(answer[i++], answer[i++]) * 60);
					break;
				case 2:
					for (i = INDEX_DATA, lg = 0; (i < 15) && (answer[i] != 0); i++, lg++) {
						;
					}

					nameBytes = new byte[lg];
					System.arraycopy(	answer,
										INDEX_DATA,
										nameBytes,
										0,
										nameBytes.length);

					try {
						name = new String(nameBytes, "UTF-8");
						station.setName(name);
					} catch (UnsupportedEncodingException e) {
					}
				default:
					break;
			}
		} catch (Exception e) {
		}

		return;
	}

	/**
	 * Legacy misting config. The span is sent as 3 bytes, the interval is split into a day count
	 * and leftover seconds, then come the running days and eight from/upto pairs spread over four
	 * frames (1, 3, 3, 1). Example: an interval of 90061 is sent as 1 day and 3661 seconds.
	 */
	public ArrayList<byte[]> configurationRequestNR(MistingData mistingData) {
		IrrigationStartEnd[] startTimes;
		ArrayList<byte[]> trames;
		int F, T;
		int intervalDays;
		int intervalSecs;

		startTimes = mistingData.mStartEnds;

		intervalDays = mistingData.getInterval() / 86400;
		intervalSecs = mistingData.getInterval()
						- (intervalDays * 86400);

		trames = new ArrayList<byte[]>(4);

		// From and upto values out of range are sent as 1440.
		F = startTimes[0].getFromTime();
		T = startTimes[0].getUptoTime();

		if ((F < 0) || (F > 1440)) {
			F = 1440;
		}

		if ((T < 0) || (T > 1440)) {
			T = 1440;
		}

		trames.add(new byte[] {
				CMD_WR_CONFIG_BRUM,
				12,
				0,
				(byte) (((mistingData.getSpan() & 0xFF0000) >> 16) & 0xFF),
				(byte) (((mistingData.getSpan() & 0xFF00) >> 8) & 0xFF),
				(byte) (mistingData.getSpan() & 0xFF),
				(byte) (intervalDays & 0xFF),
				(byte) (((intervalSecs & 0xFF0000) >> 16) & 0xFF),
				(byte) (((intervalSecs & 0xFF00) >> 8) & 0xFF),
				(byte) (intervalSecs & 0xFF),
				(byte) (WFBLUtils.week07to71(mistingData
						.getRunningDays()) & 0xFE),
				(byte) (((F & 0xFF00) >> 8) & 0xFF),
				(byte) (F & 0xFF),
				(byte) (((T & 0xFF00) >> 8) & 0xFF),
				(byte) (T & 0xFF),
				0,
				0,
		});

		// The middle frames are built by hand: entries 1-3 and 4-6, 4 bytes each from byte 3, with
		// bytes 15 and 16 as the checksum slots.
		byte TrameToAdd[] = new byte[17];

		TrameToAdd[0] = CMD_WR_CONFIG_BRUM;
		TrameToAdd[1] = 12;
		TrameToAdd[2] = 1;

		for (int i = 0; i < 3; i++) {
			F = startTimes[i + 1].getFromTime();
			T = startTimes[i + 1].getUptoTime();

			if ((F < 0) || (F > 1440)) {
				F = 1440;
			}

			if ((T < 0) || (T > 1440)) {
				T = 1440;
			}
			TrameToAdd[(i * 4) + 3] = (byte) (((F & 0xFF00) >> 8) & 0xFF);
			TrameToAdd[(i * 4) + 4] = (byte) (F & 0xFF);
			TrameToAdd[(i * 4) + 5] = (byte) (((T & 0xFF00) >> 8) & 0xFF);
			TrameToAdd[(i * 4) + 6] = (byte) (T & 0xFF);
		}

		TrameToAdd[15] = 0;
		TrameToAdd[16] = 0;

		trames.add(TrameToAdd);

		TrameToAdd = new byte[17];

		TrameToAdd[0] = CMD_WR_CONFIG_BRUM;
		TrameToAdd[1] = 12;
		TrameToAdd[2] = 2;

		for (int i = 0; i < 3; i++) {
			F = startTimes[i + 4].getFromTime();
			T = startTimes[i + 4].getUptoTime();

			if ((F < 0) || (F > 1440)) {
				F = 1440;
			}

			if ((T < 0) || (T > 1440)) {
				T = 1440;
			}
			TrameToAdd[(i * 4) + 3] = (byte) (((F & 0xFF00) >> 8) & 0xFF);
			TrameToAdd[(i * 4) + 4] = (byte) (F & 0xFF);
			TrameToAdd[(i * 4) + 5] = (byte) (((T & 0xFF00) >> 8) & 0xFF);
			TrameToAdd[(i * 4) + 6] = (byte) (T & 0xFF);
		}

		TrameToAdd[15] = 0;
		TrameToAdd[16] = 0;
		
		trames.add(TrameToAdd);

		F = startTimes[7].getFromTime();
		T = startTimes[7].getUptoTime();

		if ((F < 0) || (F > 1440)) {
			F = 1440;
		}

		if ((T < 0) || (T > 1440)) {
			T = 1440;
		}

		trames.add(new byte[] { CMD_WR_CONFIG_BRUM, 4, 3, (byte) ((F >> 8) & 0xFF), (byte) (F & 0xFF), (byte) ((T >> 8) & 0xFF), (byte) (T & 0xFF), 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	public ArrayList<byte[]> readMistingRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(4);

		trames.add(new byte[] { CMD_RD_CONFIG_BRUM, 0, 0, 0, 0, });
		trames.add(new byte[] { CMD_RD_CONFIG_BRUM, 0, 1, 0, 0, });
		trames.add(new byte[] { CMD_RD_CONFIG_BRUM, 0, 2, 0, 0, });
		trames.add(new byte[] { CMD_RD_CONFIG_BRUM, 0, 3, 0, 0, });

		updateChecksum(trames);

		return trames;
	}

	/**
	 * Reads the four misting frames into mRecMisting. IT 0 rebuilds the span and the interval (day
	 * count times 86400 plus 3-byte seconds), the running days and entry 0. IT 1 to 3 fill entries
	 * 1-3, 4-6 and 7. Only IT 0 maps values of 1440 or more to -1.
	 */
	protected void readCfgBrumAnswer(byte[] answer) {
		byte bM, bL, bH, bDVal;
		int stV1, stV2, i;

		i = 3;
		try {
			switch (answer[INDEX_IT]) {
				case 0:
					bH = answer[i++];
					bM = answer[i++];
					bL = answer[i++];
					stV1 = int3Value(bH, bM, bL);
					this.mRecMisting.setSpan(stV1);

					bDVal = answer[i++];
					bH = answer[i++];
					bM = answer[i++];
					bL = answer[i++];
					stV1 = int3Value(bH, bM, bL);
					stV1 += (86400 * bDVal);
					this.mRecMisting.setInterval(stV1);

					this.mRecMisting.setRunningDays(byteValue(WFBLUtils
							.week71to07(answer[i++])));

					bM = answer[i++];
					bL = answer[i++];
					stV1 = intValue(bM, bL);

					bM = answer[i++];
					bL = answer[i++];
					stV2 = intValue(bM, bL);

					if (stV1 >= 1440) {
						stV1 = -1; // equivalent of none
					}

					if (stV2 >= 1440) {
						stV2 = -1; // equivalent of none
					}

					this.mRecMisting.mStartEnds[0].setTime(stV1, stV2);
					break;
				case 1:
					for (int j = 0; j < 3; j++) {
						bM = answer[i++];
						bL = answer[i++];
						stV1 = intValue(bM, bL);

						bM = answer[i++];
						bL = answer[i++];
						stV2 = intValue(bM, bL);

						this.mRecMisting.mStartEnds[j + 1].setTime(stV1,
								stV2);
					}
					break;
				case 2:
					for (int j = 0; j < 3; j++) {
						bM = answer[i++];
						bL = answer[i++];
						stV1 = intValue(bM, bL);

						bM = answer[i++];
						bL = answer[i++];
						stV2 = intValue(bM, bL);

						this.mRecMisting.mStartEnds[j + 4].setTime(stV1,
								stV2);
					}
					break;
				case 3:
					bM = answer[i++];
					bL = answer[i++];
					stV1 = intValue(bM, bL);

					bM = answer[i++];
					bL = answer[i++];
					stV2 = intValue(bM, bL);

					this.mRecMisting.mStartEnds[7].setTime(stV1, stV2);
					break;
			}
		} catch (Exception e) {
		}
	}

	/*
	 * Manual Misting request
	 * 
	 * @param bTypeCommande : 1 = MARCHE, 2 = ARRET, 3 = AUTO
	 * 
	 */
	public ArrayList<byte[]> manualMistingRequest(int bTypeCommande) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_MAN_BRUM, 1, 0, (byte) bTypeCommande, 0, 0, });

		updateChecksum(trames);

		return trames;
	}
	
	/**
	 * Maps the legacy codes to NG manual commands: 1 runs valve 1 with duration 0, 2 stops, and 3
	 * runs program 1. Any other value gives an empty list.
	 */
	public ArrayList<byte[]> manualMistingRequestNG(int bTypeCommande) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		switch (bTypeCommande) {
			case 1:	// MARCHE
				trames.addAll(manualRunValveRequestNG(1, 0));
				break;
			case 2:	// ARRET
				trames.addAll(manualStopRequestNG());
				break;
			case 3:	// AUTO
				trames.addAll(manualRunProgramRequestNG(1));
				break;
		}		

		return trames;
	}
	
	/**
	 * Appends four frames for one line, at IT index*4 to index*4+3: slots 0-2, slots 3-5, slots
	 * 6-7 plus the random flag at byte 13, and then the name. readConfig_OL_Answer decodes the
	 * same IT layout.
	 */
	public void toBinRelayLine(RelayLine newWire, ArrayList<byte[]> trames, int index) {
		int[] from = new int[1];
		int[] upto = new int[1];

		byte[] trame = new byte[] { CMD_WR_OL, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };

		int it = index * 4;
		int st = 3;
		for (int s = 0; s < 8; s++) {
			newWire.mSlots[s].getTime(from, upto);

			trame[st + 0] = (byte) ((from[0]) >> 8);
			trame[st + 1] = (byte) ((from[0]) & 0xFF);
			trame[st + 2] = (byte) ((upto[0]) >> 8);
			trame[st + 3] = (byte) ((upto[0]) & 0xFF);
			trame[st + 4] = (byte) (newWire.mSlots[s].getDays() & 0xFF);

			st += 5;
			if ((s == 2) || (s == 5) || (s == 7)) {
				trame[2] = (byte) (it);
				if (s == 7) {
					trame[1] = 11;
					trame[13] = newWire.isRandom() ? (byte) 0x01 : 0x00;
				} else {
					trame[1] = 15;
				}

				// Each frame is copied at its length plus 5 (three header bytes and two checksum
				// bytes), so the shared buffer's leftover bytes past the data are dropped. The
				// last frame is 16 bytes.
				byte[] times = new byte[trame[1] + 5];
				System.arraycopy(trame, 0, times, 0, trame[1] + 5);
				trames.add(times);

				it++;
				st = 3;
			}
		}

		// Name frame: up to 15 name bytes from byte 3, leaving the last two bytes for the
		// checksum.
		byte[] name = new byte[20];
		name[0] = CMD_WR_OL;
		name[1] = 15;
		name[2] = (byte) it;

		System.arraycopy(	newWire.getName().getBytes(),
							0,
							name,
							3,
							Math.min(
										newWire.getName().getBytes().length,
										name.length - 3 - 2));

		trames.add(name);
	}
	
	/**
	 * Builds the 16 line frames for four lines, then one manual frame with two bytes per line, and
	 * checksums them all.
	 */
	public ArrayList<byte[]> toBinLightingProduct(Product newPrd) {
		ArrayList<byte[]> trames;
		byte[] manuel = new byte[] { CMD_MAN_OL, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
		
		boolean sendManual = false;
		trames = new ArrayList<byte[]>(18);

		for (int w = 0; w < 4; w++) {
			toBinRelayLine(newPrd.mRD.mLines[w], trames, w);
			sendManual = true;
			// State 1 sends 0x10 with the ON time's high bits in the low nibble and its low byte
			// next. State 0 sends 0x20, and any other state 0x30. Example: an ON time of 300 gives
			// 0x11, 0x2C.
			if (newPrd.mRSD.getState(w) == 1) {
				manuel[(w * 2) + 3] = (byte) (0x10);
				manuel[(w * 2) + 3] |= (newPrd.mRSD.getONTime(w) >> 8);
				manuel[(w * 2) + 4] |= (newPrd.mRSD.getONTime(w) & 0xFF);
			} else if (newPrd.mRSD.getState(w) == 0) {
				manuel[(w * 2) + 3] = (byte) (0x20);
			} else {
				manuel[(w * 2) + 3] = (byte) (0x30);
			}
		}

		if (sendManual) {
			trames.add(manuel);
		}
		
		updateChecksum(trames);

		return trames;
	}

	public ArrayList<byte[]> statusRequestOL() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(1);

		trames.add(new byte[] { CMD_RD_STAT_OL, 0, 0, 0, 0, });
		
		updateChecksum(trames);
		
		return trames;
	}

	protected void status_OL_Answer(byte[] status) {
		Bundle infoBundle = this.getInfoBundle();

		try {
			Bundle stBundle;
			
			int duree, n;
			int mode;
			
			if (status[0] != 0) {
				infoBundle.putString("alarme", "heure");
			}

			for (int i = 1; i < 9; i++) {
				stBundle = new Bundle(3);
				n = ((i+1) / 2);
				stBundle.putString(	"num",
									String.format(	"%d",
													n));

				mode = (status[i] >> 4);
				if (mode == 1) {
					stBundle.putString(	"etat",
											"marche");
				} else if (mode == 2) {
					stBundle.putString(	"etat",
											"arret");
				} else if ((mode == 3) || (mode == 4)) {
					stBundle.putString(	"etat",
											"auto");
				}

				if (mode != 2) {
					duree = intValue((byte) (status[i] & 0x0F),
							status[i + 1]);
					stBundle
							.putString(	"dureerestante",
										String.format(	"%02d:%02d",
														(duree / 60),
														(duree % 60)));
				}

				// Skips the pair's second byte so each iteration handles one line; n = (i+1)/2
				// turns i = 1, 3, 5, 7 into 1 to 4.
				i++;
				
				this.mStatusArray.add(stBundle);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Sixteen read frames, four per line, one for each frame kind that readConfig_OL_Answer
	 * decodes. The index sits in byte 3 while IT stays 0.
	 */
	public ArrayList<byte[]> readOLRequest() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(16);

		for (int i = 0; i < 16; i++) {
			byte[] trame = new byte[] { CMD_RD_OL, 0, 0, 0, 0, 0, };
			trame[INDEX_DATA] = (byte) i;
			trames.add(trame);
		}

		updateChecksum(trames);

		return trames;
	}

	/**
	 * IT/4 selects the line and IT%4 the frame kind: 0 is slots 0-2, 1 is slots 3-5, 2 is slots
	 * 6-7 with the random flag at byte 13, and 3 is the name, up to 15 bytes.
	 */
	protected void readConfig_OL_Answer(byte[] answer) {
		RelayLine curLine;

		if (this.mLinesArray == null) {
			mLinesArray = new RelayLine[4];

			for (int i = 0; i < 4; i++) {
				mLinesArray[i] = new RelayLine();
			}
		}

		curLine = this.mLinesArray[(answer[INDEX_IT] / 4)];

		int nbslots, rank, from, upto;
		if ((answer[INDEX_IT] % 4) == 3) {
			int i, lg;
			String name;
			byte[] nameBytes;

			for (i = INDEX_DATA, lg = 0; (i < 18) && (answer[i] != 0); i++, lg++) {
				;
			}

			nameBytes = new byte[lg];
			System.arraycopy(	answer,
								INDEX_DATA,
								nameBytes,
								0,
								nameBytes.length);

			try {
				name = new String(nameBytes, "UTF-8");
				curLine.setName(name);
			} catch (UnsupportedEncodingException e) {
			}

		} else {
			if ((answer[INDEX_IT] % 4) == 0) {
				rank = 0;
				nbslots = 3;
			} else if ((answer[INDEX_IT] % 4) == 1) {
				rank = 3;
				nbslots = 3;
			} else {
				rank = 6;
				nbslots = 2;

				curLine.setRandom(answer[INDEX_DATA + 10] == 1);
			}

			for (int i = INDEX_DATA; nbslots > 0; nbslots--) {
				RelaySlot curSlot = curLine.mSlots[rank];

				from = intValue(answer[i], answer[i + 1]);
				upto = intValue(answer[i + 2], answer[i + 3]);

				curSlot.setTime(from, upto);
				curSlot.setDays(answer[i + 4]);

				rank++;
				i += 5;
			}
		}
	}

	public ArrayList<byte[]> readUUID() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>(3);

		trames.add(new byte[] { CMD_RD_UUID, 0, });

		return trames;
	}

	/**
	 * One raw-data read per output, with the index in byte 2.
	 */
	public ArrayList<byte[]> readRawData() {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		for (int i = 0; i < this.mProduct.mMD.getNbOut(); i++) {
			trames.add(new byte[] { CMD_RD_RAW_DATA, 1, (byte) (i & 0xFF), });
		}

		return trames;
	}

	/**
	 * Sends the four floats of the output's misting program, each little-endian, at bytes 3, 7, 11
	 * and 15.
	 */
	public ArrayList<byte[]> writeRawData(Product product, int index) {
		ArrayList<byte[]> trames = new ArrayList<byte[]>();

		byte[] trame;
		trame = new byte[] { CMD_WR_RAW_DATA, 17, (byte)(index & 0xFF),
								0, 0, 0, 0, 0, 0, 0, 0, 
								0, 0, 0, 0, 0, 0, 0, 0,
								};

		byte[] b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(product.mAGMiD.mPrograms[index].getDebit()).array();
		for (int i = 0; i < 4; i++) {
			trame[i+3] = b[i];
		}

		b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(product.mAGMiD.mPrograms[index].getEcartRang()).array();
		for (int i = 0; i < 4; i++) {
			trame[i+7] = b[i];
		}

		b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(product.mAGMiD.mPrograms[index].getEcartPlante()).array();
		for (int i = 0; i < 4; i++) {
			trame[i+11] = b[i];
		}

		b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(product.mAGMiD.mPrograms[index].getSurfaceParcelle()).array();
		for (int i = 0; i < 4; i++) {
			trame[i+15] = b[i];
		}
		
		trames.add(trame);

		return trames;
	}

	/**
	 * IT is the program index, and the four little-endian floats sit at the offsets writeRawData
	 * uses. A short answer throws, and manageAnswer drops it.
	 */
	public void readRawDataAnswer(byte[] answer) {
		int i;
		byte[] b;
		
		BLAGMistingProgram program = mBrumisationData.mPrograms[answer[INDEX_IT]];

		b = new byte[4];
		for (i = 0; i < 4; i++) {
			b[i] = answer[i+3];
		}
		
		float f = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		program.setDebit(f);

		for (i = 0; i < 4; i++) {
			b[i] = answer[i+7];
		}
		
		f = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		program.setEcartRang(f);

		for (i = 0; i < 4; i++) {
			b[i] = answer[i+11];
		}
		
		f = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		program.setEcartPlante(f);

		for (i = 0; i < 4; i++) {
			b[i] = answer[i+15];
		}
		
		f = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		program.setSurfaceParcelle(f);

	}
}
