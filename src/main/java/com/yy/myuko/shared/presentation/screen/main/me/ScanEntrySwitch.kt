package com.yy.myuko.shared.presentation.screen.main.me

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The scan entry switch: whether the "scan" entry (Me page, PC scan links and routes) is shown.
 * Undecided until [publish] runs at startup; then on when the manifest declares the camera and the
 * server speaks a QR login version (> 0), unless a debug override says otherwise.
 */
object ScanEntrySwitch {
    var decided by mutableStateOf(false)
        private set
    var enabled by mutableStateOf(false)
        private set

    /** A forced value for debugging; none in this build. */
    fun debugOverride(): Boolean? = null

    private fun decide(hasCamera: Boolean, version: Int?, override: Boolean?): Boolean =
        override ?: (hasCamera && (version ?: 0) > 0)

    fun publish(config: Map<String, String>?, hasCamera: Boolean, version: Int?, override: Boolean?) {
        enabled = decide(hasCamera, version, override)
        decided = true
    }

    /** A version that arrived after [publish]; true when it changed the switch. */
    fun publishLate(config: Map<String, String>?, hasCamera: Boolean, version: Int?, override: Boolean?): Boolean {
        val next = decide(hasCamera, version, override)
        if (decided && next == enabled) return false
        enabled = next
        decided = true
        return true
    }

    fun logLine(config: Map<String, String>?, hasCamera: Boolean, version: Int?, override: Boolean?): String =
        "event=scan_entry enabled=$enabled camera=$hasCamera qr_version=${version ?: "none"} " +
            "config=${if (config == null) "none" else "cached"} override=${override ?: "none"}"
}

/**
 * Loads the QR login version: the server's answer within the wait given to [load] (retried after
 * [retryDelaysMs], refreshing the config before each retry), else the stored one; an answer that
 * comes later is handed out once by [awaitLate]. Each answer is stored.
 */
class ScanQrVersionLoader(
    private val readStored: () -> Int?,
    private val store: (Int) -> Unit,
    private val fetch: suspend () -> Int?,
    private val retryDelaysMs: List<Long>,
    private val refresh: suspend () -> Unit,
) {
    private var pending: Deferred<Int?>? = null

    private suspend fun fetchWithRetry(): Int? {
        runCatching { fetch() }.getOrNull()?.let { return it }
        for (wait in retryDelaysMs) {
            delay(wait)
            runCatching { refresh() }
            runCatching { fetch() }.getOrNull()?.let { return it }
        }
        return null
    }

    suspend fun load(scope: CoroutineScope, timeoutMs: Long): Int? {
        val job = scope.async { fetchWithRetry()?.also { runCatching { store(it) } } }
        val fetched = withTimeoutOrNull(timeoutMs) { job.await() }
        if (fetched != null || job.isCompleted) return fetched ?: readStored()
        pending = job
        return readStored()
    }

    suspend fun awaitLate(): Int? = pending?.await().also { pending = null }
}
