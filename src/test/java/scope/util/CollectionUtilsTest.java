/*
 * Checks the top-level Kotlin functions union and filterValidScopes, called from Java through
 * their generated CollectionUtilsKt class.
 */
package scope.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

import scopes.Scope;

public class CollectionUtilsTest {
    @Test
    public void unionKeepsBaseOrderThenAppendsOther() {
        List<String> base = Arrays.asList("b", "a");
        List<String> other = Arrays.asList("a", "c");
        // a appears in both lists but is kept once, where base has it; base itself is left
        // unchanged.
        assertEquals(Arrays.asList("b", "a", "c"), new ArrayList<>(CollectionUtilsKt.union(base, other)));
        assertEquals(Arrays.asList("b", "a"), base);
    }

    @Test
    public void unionReusesInputsWhereItCan() {
        List<String> list = Arrays.asList("x");
        // When one side is empty or null the other input is returned as the same object, not a
        // copy.
        assertSame(list, CollectionUtilsKt.union(list, Collections.<String>emptyList()));
        assertSame(list, CollectionUtilsKt.union(null, list));
        LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList("y"));
        // A LinkedHashSet base is returned after list's items are added to it in place, so the set
        // now reads y, x.
        assertSame(set, CollectionUtilsKt.union(set, list));
        assertEquals(Arrays.asList("y", "x"), new ArrayList<>(set));
    }

    @Test
    public void filterValidScopesDropsNullAndNone() {
        Scope read = new Scope("read");
        Scope write = new Scope("write");
        // null, the empty-named scope and NONE are dropped, and the repeated write is kept once,
        // at its first position.
        assertEquals(Arrays.asList(write, read), new ArrayList<>(CollectionUtilsKt.filterValidScopes(
                Arrays.asList(write, null, new Scope(""), read, Scope.Constants.NONE, write))));
    }
}
