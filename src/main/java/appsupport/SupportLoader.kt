package appsupport

import android.content.Context

/**
 * Prepares the application before anything else runs in it. The app ships as one dex on API 21
 * and later, so there is nothing further to load.
 */
object SupportLoader {
    fun install(context: Context) {
    }
}
