/*
 * Checks that NonEmptyLazyList reports itself non-empty without calling its supplier, then calls
 * the supplier exactly once on first access and returns the supplied item.
 */
package lazylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

import items.ListItem;
import storage.StorageManager;

public class NonEmptyLazyListTest {
    @Test
    public void isNonEmptyWithoutComputingThenComputesOnce() {
        ListItem item = new ListItem() { };
        int[] calls = {0};
        NonEmptyLazyList list = new NonEmptyLazyList(new StorageManager(), () -> {
            calls[0]++;
            return Arrays.asList(item);
        });
        // Emptiness is answered before the supplier has run, as calls still being 0 on the next
        // line shows.
        assertFalse(list.isEmpty());
        assertEquals(0, calls[0]);
        assertEquals(1, list.size());
        assertSame(item, list.get(0));
        // Both size() and get() were used, yet the supplier ran only once, so its result is kept
        // and reused.
        assertEquals(1, calls[0]);
    }
}
