package volume;

/**
 * Told the music stream's volume as a ratio in [0, 1].
 */
public interface VolumeListener {
    /**
     * The current volume divided by the stream's maximum, so 0 is silent and 1 is full.
     */
    void onVolumeChanged(float volume);
}
