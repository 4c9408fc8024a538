package com.yy.myuko.feature.advertising.preload



/**
 * An ad state the preload pool can hold: the pool loads it ([preloadLoad]), lends it out
 * ([detachFromPool]) and takes it back ([reattachToPool]); [forceDestroy] releases the SDK
 * instance whatever the pool state. The pool hooks default to doing nothing.
 */
interface PreloadableAdState {
    val isReady: Boolean

    fun setPoolReturnHandler(handler: ((PreloadableAdState) -> Boolean)?) {}

    fun detachFromPool() {}

    fun reattachToPool() {}

    fun isLoadInFlight(): Boolean = false

    fun setPooledLoadFailureListener(listener: (() -> Unit)?) {}

    fun preloadLoad()

    fun updateOptions(options: Map<String, Any?>)

    fun forceDestroy()
}

/** Preloads ads by placement and answers whether one is ready. */
interface AdPreloader<R> {
    fun preload(request: R)

    fun isReady(placementId: String): Boolean

    fun clear(placementId: String)

    fun clearAll()
}

/**
 * A pooled state with the pool's own cleanup ([onRelease], e.g. cancelling a queued load);
 * [release] runs it and then destroys the state.
 */
internal class PooledAdResources(
    val state: PreloadableAdState,
    private val onRelease: () -> Unit,
) {
    fun release() {
        try {
            onRelease()
        } finally {
            state.forceDestroy()
        }
    }
}

/** Keeps [cleanupFailure] with the [failure] that caused the cleanup. */
internal fun addCleanupFailure(failure: Throwable, cleanupFailure: Throwable) {
    if (cleanupFailure !== failure) failure.addSuppressed(cleanupFailure)
}

