package fr.welmevio.standins;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services on the phone (a program of the phone, not rebuilt): the phone that Robolectric
 * gives has no Play services package, so this shadow answers play-services-base's check of that package (installed,
 * signed by Google, recent enough, enabled) with "available". The check of the app's own manifest (the meta-data
 * "com.google.android.gms.version"), which comes before it, stays the library's. Applied to the tests and the start
 * through src/test/resources/robolectric.properties.
 */
@Implements(GooglePlayServicesUtilLight.class)
public class ServicesGooglePlay {

    /** play-services-base 16.0.1's check of the Play services package, after the manifest's. */
    @Implementation
    protected static int zza(Context context, boolean wearable, int versionMinimale) {
        return ConnectionResult.SUCCESS;
    }
}
