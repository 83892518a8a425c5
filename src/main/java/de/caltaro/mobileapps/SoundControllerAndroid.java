/*
 * Runs a one-shot vibration of the requested length at default amplitude, tagged with the alarm
 * usage. From Android 12 (API S) it goes through VibratorManager; on older versions it uses the
 * single Vibrator service.
 */
package de.caltaro.mobileapps;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class SoundControllerAndroid {
    static int durationMs = 1000;

    public static void vibrate(Context context, int timeInMs)
    {
        // VibratorManager and VibrationAttributes exist only from API S, hence the split;
        // createParallel plays the same effect on each vibrator the manager controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager)context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            final var attributes = new VibrationAttributes.Builder()
                                                .setUsage(VibrationAttributes.USAGE_ALARM)
                                                .build();
            vibratorManager.vibrate(
                CombinedVibration.createParallel(
                    VibrationEffect.createOneShot(
                        timeInMs,
                        VibrationEffect.DEFAULT_AMPLITUDE)),
                attributes);
        }
        else {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Below S the vibration usage is passed as AudioAttributes
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            // timeInMs is used as given; createOneShot throws an IllegalArgumentException for a
            // duration of zero or less.
            final var vibrationEffect = VibrationEffect.createOneShot(
                    timeInMs,
                    VibrationEffect.DEFAULT_AMPLITUDE);
            v.vibrate(vibrationEffect, audioAttributes);
        }
    }
}
