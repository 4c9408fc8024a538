/*
 * Resolves the device id hash once per process and caches it in a volatile field; callers
 * serialize through a mutex and re-check the cache inside it, so only one resolution reads the
 * store, waits for the OAID and writes a record.
 */
package com.yy.myuko.feature.deviceinfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal fun interface OaidResolver {
    suspend fun resolve(): String?
}

/**
 * Resolves the device id once per process: a persisted record wins; otherwise the id is derived from
 * the OAID (when it arrives within [oaidTimeoutMs]) or else the hardware fingerprint, and persisted.
 */
internal class DeviceIdResolver(
    private val oaidTimeoutMs: Long = 1_500L,
) {
    @Volatile
    private var current: String? = null
    private val mutex = Mutex()

    /** Runs in [scope], so a cancelled caller does not abort a half-done write. */
    suspend fun resolveWithin(
        scope: CoroutineScope,
        oaidResolver: OaidResolver,
        deviceIdStore: DeviceIdStore,
        hardwareFingerprint: String,
    ): String {
        current?.let { return it }
        return scope.async {
            mutex.withLock {
                // Re-checked under the lock, so callers that queued behind the first resolution
                // reuse its id instead of resolving again.
                current ?: resolve(oaidResolver, deviceIdStore, hardwareFingerprint).also { current = it }
            }
        }.await()
    }

    fun currentOrPersisted(store: DeviceIdStore): String =
        current ?: when (val read = store.read()) {
            is DeviceIdReadResult.Found -> read.record.deviceIdHash
            is DeviceIdReadResult.LegacyHash -> read.hash
            else -> ""
        }

    private suspend fun resolve(
        oaidResolver: OaidResolver,
        store: DeviceIdStore,
        hardwareFingerprint: String,
    ): String {
        when (val read = store.read()) {
            is DeviceIdReadResult.Found -> return read.record.deviceIdHash
            is DeviceIdReadResult.LegacyHash -> return read.hash
            else -> Unit
        }
        val oaid = withTimeoutOrNull(oaidTimeoutMs) { runCatching { oaidResolver.resolve() }.getOrNull() }
        // An OAID made only of '0' and '-' characters, such as "0000-0000", counts as absent, as
        // does the null from a timeout or a throwing resolver; the hardware fingerprint is used
        // then.
        val material = if (!oaid.isNullOrBlank() && oaid.any { it != '0' && it != '-' }) {
            DeviceIdMaterial(type = "oaid", valueHash = sha256Hex(oaid))
        } else {
            DeviceIdMaterial(type = "hardware", valueHash = sha256Hex(hardwareFingerprint))
        }
        // The id hashes rule version, material type and value hash together, so the same OAID
        // under another rule version or type gives another id.
        val record = DeviceIdRecord(
            ruleVersion = RULE_VERSION,
            material = material,
            deviceIdHash = sha256Hex("$RULE_VERSION:${material.type}:${material.valueHash}"),
        )
        // Legacy preferences are cleaned only after a successful write; the id is returned even
        // when the write fails.
        if (store.write(record)) store.cleanupLegacyPreferences()
        return record.deviceIdHash
    }

    companion object {
        const val RULE_VERSION = 3
    }
}
