/*
 * Robolectric tests for the music volume observer and for the volume ratio. The observer is built
 * by its factory on the main looper's Handler, and each change is simulated by setting the stream
 * volume and notifying the volume_music settings URI. The test expects the observer to report the
 * starting ratio, then only real changes, and nothing after unregister. The ratio is expected to
 * be clamped to the range 0 to 1.
 */
package volume;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeObserverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    private void setVolume(int volume) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Notifying the settings URI wakes content observers, and idling the main looper lets them
        // run before the next step.
        context.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsTheStartingRatioThenOnlyChanges() {
        List<Float> heard = new ArrayList<>();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting at 0 makes the first reported ratio 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        VolumeObserver observer = new VolumeObserverFactory().create(new Handler(Looper.getMainLooper()), context,
                new VolumeRatioFactory().createRatio(), heard::add);
        observer.register();
        setVolume(max);
        // The repeated max volume adds no second 1f, and the change to 1 after unregister is not
        // heard.
        setVolume(max);
        observer.unregister();
        setVolume(1);
        assertEquals(Arrays.asList(0f, 1f), heard);
    }

    @Test
    public void ratioStaysWithinZeroAndOne() {
        VolumeRatio ratio = new VolumeRatio();
        // 5 of 10 gives 0.5; 12 of 10 is clamped to 1; a maximum of 0 gives 0 rather than dividing
        // by zero.
        assertEquals(0.5f, ratio.ratio(5, 10), 0f);
        assertEquals(1f, ratio.ratio(12, 10), 0f);
        assertEquals(0f, ratio.ratio(3, 0), 0f);
    }
}
