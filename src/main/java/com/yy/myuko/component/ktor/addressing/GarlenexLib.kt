package com.yy.myuko.component.ktor.addressing

/**
 * Process-wide hooks around loading the garlenex native library.
 */
object GarlenexLib {
    /** Told of the first failed load: library name and error. */
    @Volatile
    var onLoadFailure: ((libName: String, error: Throwable) -> Unit)? = null

    fun recordLoadFailure(libName: String, error: Throwable) {
        runCatching { onLoadFailure?.invoke(libName, error) }
    }
}
