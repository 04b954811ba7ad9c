package storage

/**
 * Hands out values computed once, on first use, under this manager's one lock.
 */
class StorageManager {
    private val lock = Any()

    fun <T> createLazyValue(compute: () -> T): () -> T {
        // Every value shares one lock, so computing one blocks the computing of any other.
        val value = lazy(lock, compute)
        return { value.value }
    }
}
