package volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Reports the music stream volume as a fraction to a listener, once on registration and again
 * whenever a system settings change alters it. register records the current fraction, notifies,
 * then subscribes; unregister stops further callbacks.
 */
public final class VolumeObserver extends ContentObserver {
    private final Context context;
    private final AudioManager audioManager;
    private final VolumeListener listener;
    private final VolumeRatio ratioCalculator;
    private float lastVolume;

    public VolumeObserver(Handler handler, Context context, VolumeRatio ratioCalculator, VolumeListener listener) {
        super(handler);
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.ratioCalculator = ratioCalculator;
        this.listener = listener;

    }

    private boolean isChanged(float newVolume) {
        return newVolume != lastVolume;
    }

    private float currentRatio() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return ratioCalculator.ratio(currentVolume, maxVolume);
    }

    private void notifyListener() {
        listener.onVolumeChanged(lastVolume);
    }

    public void register() {
        lastVolume = currentRatio();
        notifyListener();
        // Passing true subscribes to every entry under Settings.System, not just volume, which is
        // why onChange drops notifications whose fraction equals lastVolume.
        context.getContentResolver()
                .registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        float newVolume = currentRatio();
        if (isChanged(newVolume)) {
            lastVolume = newVolume;
            notifyListener();
        }
    }
}
