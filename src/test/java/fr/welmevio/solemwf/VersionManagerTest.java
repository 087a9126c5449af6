/*
 * Checks VersionManager's update decisions, which depend on a product's firmware version and on
 * the version last recorded as asked about. They cover when a Bluetooth update is offered, when it
 * is obligatory, and when a remote-use update is signalled.
 */
package fr.welmevio.solemwf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLIS;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    /**
     * Robolectric's application, passed to every VersionManager call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the firmware version and returns the same product, so a test can build it in one
     * expression.
     */
    private static Product withVersion(Product p, String version) {
        p.mMD.setVSoft(version);
        return p;
    }

    @Test
    public void bleUpdateIsOfferedOncePerEmbeddedVersionAndForcedAcrossAMajor() {
        // BL-IS embeds 5.0.10.
        Product minor = withVersion(new BLIS(), "5.0.2");
        assertTrue(VersionManager.isBleUpdateAvailable(context, minor, "p"));
        // 5.0.2 shares the major number 5 with 5.0.10, so the update is offered but not forced.
        assertFalse(VersionManager.isUpdateObligatory(context, minor));
        assertTrue(VersionManager.mustAskForUpdate(context, minor, "p"));
        minor.mCD.setLastVersionAskedForUpdate("5.0.10");
        // Once the embedded version is recorded as already asked, the question stops for that
        // version.
        assertFalse(VersionManager.mustAskForUpdate(context, minor, "p"));

        Product major = withVersion(new BLIS(), "4.9.30");
        major.mCD.setLastVersionAskedForUpdate("5.0.10");
        // 4.9.30 has major 4, so the update becomes obligatory and is asked again even though
        // 5.0.10 is recorded.
        assertTrue(VersionManager.isUpdateObligatory(context, major));
        assertTrue(VersionManager.mustAskForUpdate(context, major, "p"));

        // No offer for a version at or above the embedded one, nor for the Wi-Fi product at 1.0.
        assertFalse(VersionManager.isBleUpdateAvailable(context, withVersion(new BLIS(), "5.1"), "p"));
        assertFalse(VersionManager.isBleUpdateAvailable(context, withVersion(new BLIS(), "5.0.10"), "p"));
        assertFalse(VersionManager.isBleUpdateAvailable(context, withVersion(new WFIS(), "1.0"), "p"));
    }

    @Test
    public void remoteUseUpdateIsSignalledOncePerModuleVersion() {
        Product old = withVersion(new WFIS(), "3.2");
        assertTrue(VersionManager.isUpdateAvailable(context, old, "p"));
        old.mCD.setLastVersionAskedForUpdate("3.2");
        // Recording the module's own version 3.2 stops the signal; a WF-IS at 4.0 gets none, while
        // a BL-IS at 4.9 does.
        assertFalse(VersionManager.isUpdateAvailable(context, old, "p"));
        assertFalse(VersionManager.isUpdateAvailable(context, withVersion(new WFIS(), "4.0"), "p"));
        assertTrue(VersionManager.isUpdateAvailable(context, withVersion(new BLIS(), "4.9"), "p"));
    }
}
