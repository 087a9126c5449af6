package fr.welmevio.solemwf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import fr.welmevio.solemwf.activities.MainActivity;
import fr.welmevio.standins.BleModule;
import fr.welmevio.standins.ModulesWifi;
import fr.welmevio.standins.ServeurCloud;
import fr.welmevio.wfblshared.Product;
import fr.welmevio.wfblshared.blwfproducts.BLNR;
import fr.welmevio.wfblshared.blwfproducts.WFIS;
import fr.welmevio.wfblshared.blwfproducts.WFMB_EU;
import fr.welmevio.wfblshared.blwfproducts.WFOL;

/**
 * The start: the app under Robolectric from its manifest's launcher (SplashActivity, which opens MainActivity), with
 * the stand-ins running: the Wi-Fi modules (ModulesWifi), a BL-NR module advertising (BleModule) and the cloud server
 * (ServeurCloud). The phone has stored four modules; the home list checks them on the LAN and over Bluetooth, and the
 * screen it shows is written to target/start.png. Run: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    public App app;
    public ModulesWifi wifi;
    public ServeurCloud cloud;
    public BleModule pelouse;

    @Before
    public void standIns() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        wifi = ModulesWifi.start(app);
        cloud = ServeurCloud.start(app, app.getString(R.string.codeUtf8_prod));
        // A phone with Bluetooth LE, switched on (Robolectric's package manager lists no feature when App starts)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.mBleFeature = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pelouse = new BleModule(82, 1, "C8:B9:61:AB:CD:01", 0, "4.2");
        pelouse.name = "Pelouse";
        pelouse.startAdvertising();
        // What the user allowed when adding modules, and the location that BLE scans need
        app.setWifiAllowedPreference(true);
        app.setBleAllowedPreference(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        stocke(new WFIS(), wifi.wfis.sn, "4.2.5", "Jardin");
        stocke(new WFOL(), wifi.wfol.sn, "4.1.0", "Terrasse");
        stocke(new WFMB_EU(), wifi.wfmb.sn, "4.3.0", "Base");
        BLNR blnr = new BLNR();
        blnr.mMD.setAddress("C8B961ABCD01");
        stocke(blnr, "5201ABCD010000", "4.2", "Pelouse");
    }

    @After
    public void stop() throws Exception {
        pelouse.stopAdvertising();
        cloud.stop();
        wifi.stop();
    }

    public static Product stocke(Product p, String sn, String version, String nom) {
        p.mMD.setSN(sn);
        p.mMD.setVSoft(version);
        p.mGD.setName(nom);
        DataManager.saveProduct(p);
        return p;
    }

    private static ActivityController<? extends Activity> cree(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup();
    }

    /** The manifest's launcher, then the screen it opens. */
    public ActivityController<? extends Activity> lance() throws ClassNotFoundException {
        Activity splash = cree(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
        return cree(shadowOf(splash).getNextStartedActivityForResult().intent);
    }

    /** Runs the main looper, with short real pauses for the servers' threads, until the condition holds. */
    public static void attend(BooleanSupplier condition) throws InterruptedException {
        long fin = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) fail("timeout");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    public boolean enLigne(String nom) {
        for (Product p : app.mProductArray) {
            if (p.mGD.getName().equals(nom)) return p.mCD.isOnline();
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        MainActivity main = (MainActivity) lance().get();
        attend(() -> enLigne("Jardin") && enLigne("Base") && enLigne("Massif") && enLigne("Pelouse"));
        shadowOf(Looper.getMainLooper()).idle();

        View decor = main.getWindow().getDecorView();
        int largeur = main.getResources().getDisplayMetrics().widthPixels;
        int hauteur = main.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(largeur, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(hauteur, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, largeur, hauteur);
        Bitmap ecran = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(ecran));
        // surefire runs the tests in "/" and gives the project's directory as "basedir"
        File png = new File(System.getProperty("basedir", "."), "target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            ecran.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: " + png.getAbsolutePath());
    }
}
