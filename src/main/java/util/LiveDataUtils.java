package util;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData helpers.
 */
public class LiveDataUtils {

    /**
     * Tells observers again about a value that was changed in place; safe from any thread.
     */
    public static <T> void refresh(MutableLiveData<T> liveData) {
        // Delivered later on the main thread. Several calls before delivery notify observers once.
        liveData.postValue(liveData.getValue());
    }
}
