package permissionsetup

/**
 * One permission the app asks for. Items with an intent action are granted on a settings screen;
 * packageName, when set, is passed to that screen.
 */
data class PermissionSetupItem(
    val permission: String,
    val rationale: String,
    val optional: Boolean = false,
    val intentAction: String? = null,
    val fallbackIntentAction: String? = null,
    val packageName: String? = null
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it; starts false.
     */
    var granted: Boolean = false
}
