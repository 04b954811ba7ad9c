/*
 * Supplies a new VolumeRatio on each createRatio call.
 */
package volume;

public class VolumeRatioFactory {
    public VolumeRatio createRatio() {
        return new VolumeRatio();
    }
}
