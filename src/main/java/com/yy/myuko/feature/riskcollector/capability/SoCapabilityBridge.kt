package com.yy.myuko.feature.riskcollector.capability

/** Runs a capability implemented in the native library: context fields in, result fields out. */
interface SoCapabilityBridge {
    /** The result fields of [pluginId] run on [contextFields]; null when the native side gives none or fails. */
    suspend fun invoke(pluginId: String, contextFields: Map<String, String>): Map<String, String>?

    /** False once the native library has been found missing. */
    fun isAvailable(): Boolean
}
