package util

/** Closes this, ignoring what the close throws. */
fun AutoCloseable.closeQuietly() {
    try {
        close()
    } catch (_: Exception) {
    }
}
