/*
 * Moves the stored risk script toward a requested version. The version gate is asked twice: before
 * fetching and again on the fetched script's version. The store is updated only when both checks
 * pass. Any outcome other than cancellation comes back as a RiskUpdateResult instead of an
 * exception.
 */
package com.yy.myuko.feature.riskcollector

import java.util.concurrent.CancellationException

class RiskHotUpdater(
    private val store: RiskScriptStore,
    private val loader: RiskScriptLoader,
    private val gate: RiskVersionGate = RiskVersionGate(),
) {
    suspend fun syncTo(localVersion: Long): RiskUpdateResult {
        val currentVersion = store.currentVersion()
        if (!gate.shouldRefresh(currentVersion, localVersion)) {
            return RiskUpdateResult(updated = false, version = currentVersion)
        }

        return runCatching {
            val remote = loader.fetch(localVersion)
            // The fetched version is checked against the store's version, not the requested one. A
            // rejected script leaves the store untouched and reports both versions.
            if (!gate.shouldRefresh(currentVersion, remote.version)) {
                RiskUpdateResult(
                    updated = false,
                    version = currentVersion,
                    error = "stale-fetch:got=${remote.version},local=$currentVersion",
                )
            } else {
                store.update(remote)
                RiskUpdateResult(updated = true, version = remote.version)
            }
        }.getOrElse {
            // Cancellation must propagate instead of being reported as a fetch failure.
            if (it is CancellationException) throw it
            // Fetch or store failures are reduced to the exception's simple class name, or "error"
            // when it has none, as with anonymous classes.
            RiskUpdateResult(
                updated = false,
                version = currentVersion,
                error = "fetch:${it::class.simpleName ?: "error"}",
            )
        }
    }
}
