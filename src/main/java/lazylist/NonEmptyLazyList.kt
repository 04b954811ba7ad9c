/*
 * A lazy list variant whose isEmpty always reports false, without running its compute function.
 */
package lazylist

import items.ListItem
import storage.StorageManager

class NonEmptyLazyList(storageManager: StorageManager, compute: () -> List<ListItem>) :
        LazyListBase(storageManager, compute) {
    override fun isEmpty(): Boolean {
        return false
    }
}
