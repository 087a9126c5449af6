/*
 * Builds module answers byte by byte with their checksum, has FrameManager parse them for a given
 * product, then passes the parsed bundle to Utilitaires and checks what it set on that product.
 * Each test keeps one product across several answers, so each later answer has to overwrite what
 * the earlier one set.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.solemwf.com.FrameManager;
import fr.welmevio.wfblbases.CtesWFBL;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.BLOL;

/** Answers built as a module sends them, read by FrameManager, then reported into the product. */
@RunWith(RobolectricTestRunner.class)
public class UtilitairesTest {

    /** Legacy answer: [code, LEN, IT 0, data..., checksum low, checksum high]. */
    private static byte[] legacy(int code, int... data) {
        byte[] frame = new byte[data.length + 5];
        // Five bytes surround the data: the code, the data length, a zero at index 2 that the new
        // array already holds, and two checksum bytes at the end.
        frame[0] = (byte) code;
        frame[1] = (byte) data.length;
        for (int i = 0; i < data.length; i++) frame[3 + i] = (byte) data[i];
        int sum = 0;
        // Sums every byte before the checksum as unsigned; for legacy(14, 0xC0, 0x08, 0x00, 75,
        // 72, 0) that is 14+6+0+192+8+0+75+72+0 = 367.
        for (int i = 0; i < frame.length - 2; i++) sum += frame[i] & 0xFF;
        // Low byte first: 367 is stored as 111 and then 1.
        frame[frame.length - 2] = (byte) (sum % 256);
        frame[frame.length - 1] = (byte) (sum / 256);
        return frame;
    }

    private static Bundle answer(Product product, byte[] frame) {
        // Arrays.asList on a byte array gives a one-element list holding the array itself, so
        // FrameManager receives the whole frame as a single entry.
        return new FrameManager(product).getResultBundle(new ArrayList<>(Arrays.asList(frame)));
    }

    @Test
    public void irrigationStatusSetsOnOffDelaySensorAndBattery() {
        BLIS blis = new BLIS();
        blis.mMD.setVSoft("4.2");
        blis.mMD.setNbOut(6);
        // Starting from the permanent off state shows that an ON answer resets the state to 0.
        blis.mISD.setOffState(CtesWFBL.IRRI_OFF_PERMANENT);

        // ON, sensor open, station 2 running with 75 minutes left, battery byte 72 (level 3).
        Utilitaires.setStatusIrrigation(blis, answer(blis, legacy(14, 0xC0, 0x08, 0x00, 75, 72, 0)).getBundle("statut"));
        assertEquals(0, blis.mISD.getOffState());
        assertTrue(blis.mISD.getSensorAlert());
        assertEquals(3, blis.mGD.getBatterie());

        // OFF with a 3-day rain delay, then OFF with none: permanent.
        Utilitaires.setStatusIrrigation(blis, answer(blis, legacy(14, 0x20, 0x00, 0x30, 0, 80, 0)).getBundle("statut"));
        assertEquals(3, blis.mISD.getOffState());
        // The sensor alert and the battery level both change from the first answer, so none of its
        // values are left behind.
        assertFalse(blis.mISD.getSensorAlert());
        assertEquals(5, blis.mGD.getBatterie());
        // Only the delay byte differs from the previous answer, so that byte alone moves the state
        // from 3 to the permanent value.
        Utilitaires.setStatusIrrigation(blis, answer(blis, legacy(14, 0x20, 0x00, 0x00, 0, 80, 0)).getBundle("statut"));
        assertEquals(CtesWFBL.IRRI_OFF_PERMANENT, blis.mISD.getOffState());
    }

    @Test
    public void relayStatusSetsEachLine() {
        BLOL blol = new BLOL();
        blol.mMD.setVSoft("1.11.0");
        // Line 1 forced on for 1 h 30, line 2 off, lines 3 and 4 automatic.
        Bundle result = answer(blol, legacy(28, 0, 0x10, 90, 0x20, 0, 0x30, 0, 0x40, 0));
        // For this answer, "statut" holds a list of bundles, one per line, instead of the single
        // bundle that the irrigation answer gives.
        ArrayList<Bundle> lines = result.getParcelableArrayList("statut");
        Utilitaires.setStatusRelay(blol, lines);

        assertEquals(CtesWFBL.REL_LINE_STATEON, blol.mRSD.getState(0));
        assertEquals(90, blol.mRSD.getTimeLeft(0));
        assertEquals(CtesWFBL.REL_LINE_STATEOFF, blol.mRSD.getState(1));
        assertEquals(CtesWFBL.REL_LINE_STATEAUTO, blol.mRSD.getState(2));
        assertEquals(CtesWFBL.REL_LINE_STATEAUTO, blol.mRSD.getState(3));
    }
}
