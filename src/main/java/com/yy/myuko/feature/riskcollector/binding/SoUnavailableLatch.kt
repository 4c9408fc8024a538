package com.yy.myuko.feature.riskcollector.binding

import kotlin.coroutines.cancellation.CancellationException

/**
 * Guards calls into the native library. A call that fails hands its failure to [onFailure] and gives
 * null; a link failure (the library or the symbol missing) also latches [isUnavailable], after which
 * no further call is made and each gives null at once.
 */
internal class SoUnavailableLatch(
    private val onFailure: (pluginId: String, failure: Throwable) -> Unit,
) {
    @Volatile
    var isUnavailable: Boolean = false
        private set

    suspend fun <T> call(pluginId: String, block: suspend () -> T?): T? {
        if (isUnavailable) return null
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: LinkageError) {
            isUnavailable = true
            onFailure(pluginId, e)
            null
        } catch (e: Throwable) {
            onFailure(pluginId, e)
            null
        }
    }

    companion object {
        /** One log line for a failed call: the plugin, the failure class and its message. */
        fun logLine(pluginId: String, failure: Throwable): String =
            "so capability $pluginId failed: ${failure::class.simpleName}: ${failure.message}" +
                if (failure is LinkageError) " (native library unavailable, further calls skipped)" else ""
    }
}
