package fr.welmevio.solemwf.com;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Le service de mise à jour BLE de Nordic que BLDFU lance. BLDFU coupe ses notifications et suit
 * la progression par les diffusions locales: aucun écran n'est donc la cible d'une notification.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
