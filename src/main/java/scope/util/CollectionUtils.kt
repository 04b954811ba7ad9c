/*
 * Merges collections into an insertion-ordered set and gathers usable scopes into a ScopeSet.
 */
package scope.util

import containers.ScopeSet
import scopes.Scope

@Suppress("UNCHECKED_CAST")
fun <T> union(base: Collection<T>?, other: Collection<T>) : Collection<T>? {
    // An empty other returns base as it is. A LinkedHashSet base is extended in place and
    // returned, so the caller sees the change; any other base is copied first.
    return if(other.isEmpty()) {
        base
    } else if(base == null) {
        other
    } else if(base is LinkedHashSet<*>) {
        (base as LinkedHashSet<T>).addAll(other)
        base
    } else {
        other.toCollection(LinkedHashSet(base))
    }
}

fun filterValidScopes(scopes: Iterable<Scope?>): ScopeSet<Scope> {
    val scopesSet = ScopeSet<Scope>()
    scopes.forEach { scope ->
        if(scope != null && scope != Scope.Constants.NONE) {
            scopesSet.add(scope)
        }
    }
    return scopesSet
}
