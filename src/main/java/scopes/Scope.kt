package scopes

/**
 * A named scope; two scopes with the same name are equal.
 */
data class Scope(val name: String) {
    /**
     * Data-class equality: any Scope with NONE's name counts as NONE.
     */
    object Constants {
        /** Stands for "no scope"; filterValidScopes drops it. */
        @JvmField
        val NONE = Scope("")
    }
}
