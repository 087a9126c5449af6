package fr.welmevio.solemwf;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Le son de fin d'échange avec un module: une tonalité de succès ou d'échec. */
public class SoundPlayer {

    private static final int DUREE_MS = 200;

    private ToneGenerator mToneGenerator;

    public void playSound(boolean success) {
        if (mToneGenerator == null)
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        mToneGenerator.startTone(success ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_NACK, DUREE_MS);
    }
}
