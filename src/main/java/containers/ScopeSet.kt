package containers

/**
 * Insertion-ordered set of scopes.
 */
class ScopeSet<T> : LinkedHashSet<T>()
