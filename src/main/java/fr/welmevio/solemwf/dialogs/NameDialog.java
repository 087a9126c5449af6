package fr.welmevio.solemwf.dialogs;

import android.content.Context;
import android.os.Handler;

// SKELETON (API only): the issue that owns this class replaces every body marked SKELETON.
public class NameDialog {
    public NameDialog(Context context, Handler handler) { } // SKELETON
    public void show() { } // SKELETON
}
