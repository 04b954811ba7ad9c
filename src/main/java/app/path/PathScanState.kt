/*
 * Three states named for positions reached while scanning a path.
 */
package app.path

enum class PathScanState {
    BEGINNING,
    MIDDLE,
    AFTER_DOT
}
