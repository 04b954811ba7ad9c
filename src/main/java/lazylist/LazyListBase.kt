package lazylist

import items.ListItem
import storage.StorageManager

/**
 * Read-only list whose items come from compute, run once on first use.
 */
open class LazyListBase(storageManager: StorageManager, compute: () -> List<ListItem>) : AbstractList<ListItem>() {
    private val items = storageManager.createLazyValue(compute)

    /**
     * Reading size forces compute, so even an isEmpty check runs it.
     */
    override val size: Int
        get() = items().size

    override fun get(index: Int): ListItem = items()[index]
}
