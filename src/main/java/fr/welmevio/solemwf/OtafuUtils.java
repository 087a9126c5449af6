package fr.welmevio.solemwf;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Parcours des fichiers de firmware Wi-Fi: un dossier est une entrée qui finit par "/". */
public class OtafuUtils {

    /** Les fichiers de cette extension, et les dossiers. */
    public static ArrayList<String> filterFilesWithExtension(ArrayList<String> files, String extension) {
        ArrayList<String> kept = new ArrayList<>();
        if (files == null) return kept;
        for (String name : files)
            if (name.endsWith("/") || name.endsWith(extension)) kept.add(name);
        return kept;
    }

    /** Le contenu du dossier, trié, les sous-dossiers suivis de "/". */
    public static ArrayList<String> getFiles(String dirPath) {
        ArrayList<String> names = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        if (files == null) return names;
        Arrays.sort(files);
        for (File f : files) names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        return names;
    }

    /** "/sdcard/a/" donne "/sdcard/". */
    public static String getParentPath(String path) {
        String sansFin = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return sansFin.substring(0, sansFin.lastIndexOf('/') + 1);
    }

    /** Le nom si le fichier existe dans ce dossier, "" sinon. */
    public static String checkFileExistsWithPath(String fileName, String dirPath) {
        return new File(dirPath, fileName).isFile() ? fileName : "";
    }

    public static boolean isNotNullOREmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static String replaceString(String s, String from, String to) {
        return s.replace(from, to);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
