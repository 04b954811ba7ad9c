package xb

/**
 * Application base for apps that host the file picker dialogs.
 */
abstract class PickerApplication : BaseApplication()
