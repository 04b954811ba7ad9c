package appsupport

import android.app.Application

/**
 * Root of the app's Application classes.
 */
abstract class SupportApplication : Application()
