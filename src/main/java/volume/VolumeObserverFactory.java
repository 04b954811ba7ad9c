/*
 * Builds VolumeObserver instances, handing every argument straight to its constructor.
 */
package volume;

import android.content.Context;
import android.os.Handler;

public class VolumeObserverFactory {
    public VolumeObserver create(Handler handler, Context context, VolumeRatio volumeRatio, VolumeListener listener) {
        return new VolumeObserver(handler, context, volumeRatio, listener);
    }
}
