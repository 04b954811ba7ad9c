/*
 * Declares an abstract collection base whose element type is Any.
 */
package collection

abstract class ObjectCollection : Collection<Any>
