package fr.welmevio.wfblbases;

import android.content.Context;

/**
 * Accès aux chaînes de l'application depuis les classes de données, qui n'ont pas de Context.
 * Le contexte et le nom de package doivent être donnés avant le premier appel.
 */
public class ApplicationStringSingleton {

    private static Context mContext;
    private static String mPackageName;

    public static void setContextApp(Context context) {
        mContext = context;
    }

    public static void setPackageNameApp(String packageName) {
        mPackageName = packageName;
    }

    /** La chaîne de ressource de ce nom dans le package donné. */
    public static String getStringResourceByName(String name) {
        int resId = mContext.getResources().getIdentifier(name, "string", mPackageName);
        return mContext.getString(resId);
    }
}
