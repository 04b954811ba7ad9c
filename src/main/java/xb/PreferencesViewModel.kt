/*
 * View model that holds the app's default shared preferences, obtained from the application
 * context when it is created.
 */
package xb

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager

class PreferencesViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.applicationContext)
}
