/*
 * Logs a caught exception at error level with its stack trace, for example "lecture (code 3)".
 */
package fr.welmevio.wfblbases;

import android.util.Log;

/** Trace des erreurs interceptées. */
public class SuiviErreurs {

    public static void traiteErreurClassique(String tag, String fonction, Exception ex, int code) {
        Log.e(tag, String.format("%s (code %d)", fonction, code), ex);
    }
}
