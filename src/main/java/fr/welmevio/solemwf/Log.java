package fr.welmevio.solemwf;

/** Journal de l'application, sur celui d'Android. */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
