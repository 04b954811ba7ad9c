/*
 * Turns a stream volume into a 0-to-1 fraction: 3 of 15 gives 0.2, nonpositive inputs give 0,
 * overshoot clamps to 1.
 */
package volume;

public class VolumeRatio {
    public float ratio(int currentVolume, int maxVolume) {
        if (maxVolume <= 0 || currentVolume <= 0) {
            return 0.0f;
        }
        float ratio = (float) currentVolume / maxVolume;
        return ratio > 1.0f ? 1.0f : ratio;
    }
}
