package fr.welmevio.solemwf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * L'attente (roue non annulable) et les messages d'erreur affichés par-dessus l'écran courant.
 */
public class InfoManager {

    private Activity mActivity;
    private AlertDialog mProgressDialog;
    private AlertDialog mPopupDialog;

    /** L'écran créé le plus récemment. */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void showProgress(Activity activity) {
        hide();
        Activity target = (activity != null) ? activity : mActivity;
        if (target == null || target.isFinishing()) return;
        mProgressDialog = new AlertDialog.Builder(target)
                .setView(new ProgressBar(target))
                .setCancelable(false)
                .show();
    }

    /** Ferme l'attente et le message. */
    public void hide() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
        if (mPopupDialog != null) mPopupDialog.dismiss();
        mProgressDialog = null;
        mPopupDialog = null;
    }

    /** Remplace l'attente par un message d'échec, fermé par sa croix. */
    public void showPopupCross(Activity activity, String message) {
        hide();
        Activity target = (activity != null) ? activity : mActivity;
        if (target == null || target.isFinishing()) return;
        mPopupDialog = new AlertDialog.Builder(target)
                .setMessage(message)
                .setPositiveButton(R.string.croix, null)
                .show();
    }
}
