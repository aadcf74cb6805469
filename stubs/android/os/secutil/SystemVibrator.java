/*
 * Stand-in for the vendor framework's SystemVibrator, which adds haptic playback of vendor effect
 * data (vibrateImmVibe) to the platform vibrator. The host's android.os.SystemVibrator can't be
 * replaced, so this class extends it from another package and is registered as the vibrator
 * service. The effect data's format is the vendor's own; it is played as one plain vibration whose
 * strength follows the magnitude asked for.
 */
package android.os.secutil;

import android.content.Context;
import android.os.VibrationEffect;

public class SystemVibrator extends android.os.SystemVibrator {

    private static final int MAX_MAGNITUDE = 10000;
    private static final long EFFECT_MILLIS = 500;

    public SystemVibrator(Context context) {
        super(context);
    }

    public int getMaxMagnitude() {
        return MAX_MAGNITUDE;
    }

    public void vibrateImmVibe(byte[] effect, int magnitude) {
        int amplitude = Math.max(1, Math.min(255, magnitude * 255 / MAX_MAGNITUDE));
        vibrate(VibrationEffect.createOneShot(EFFECT_MILLIS, amplitude));
    }
}
