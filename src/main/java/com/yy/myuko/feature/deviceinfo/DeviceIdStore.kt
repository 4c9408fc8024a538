package com.yy.myuko.feature.deviceinfo

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.security.MessageDigest

/** Reads and writes the persisted device id record. */
interface DeviceIdStore {
    fun cleanupLegacyPreferences(): LegacyCleanupResult
    fun read(): DeviceIdReadResult
    fun write(record: DeviceIdRecord): Boolean
}

internal fun interface LegacyPreferencesCleaner {
    fun delete(name: String): Boolean
}

enum class LegacyCleanupResult { Completed, RetryRequired }

sealed interface DeviceIdReadResult {
    data class Found(val record: DeviceIdRecord) : DeviceIdReadResult
    /** The earlier format: the file held the bare hash. */
    data class LegacyHash(val hash: String) : DeviceIdReadResult
    data object Invalid : DeviceIdReadResult
    data object Missing : DeviceIdReadResult
    data object Failed : DeviceIdReadResult
}

/** The shared-preferences files earlier versions kept the device id in. */
internal val LEGACY_PREFERENCE_NAMES: List<String> = listOf("device_id", "device_info")

internal val sha256HexRegex = Regex("^[0-9a-f]{64}$")

/** Decodes the binary record written by [AndroidDeviceIdStore.write]; null on a wrong magic or version. */
internal fun decodeDeviceIdRecord(bytes: ByteArray): DeviceIdRecord? =
    runCatching {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            if (input.readInt() != 0x4D594944 || input.readInt() != 1) return null
            val ruleVersion = input.readInt()
            val type = input.readUTF()
            val valueHash = input.readUTF()
            val deviceIdHash = input.readUTF()
            if (!sha256HexRegex.matches(deviceIdHash)) return null
            DeviceIdRecord(ruleVersion, DeviceIdMaterial(type, valueHash), deviceIdHash)
        }
    }.getOrNull()

internal fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
