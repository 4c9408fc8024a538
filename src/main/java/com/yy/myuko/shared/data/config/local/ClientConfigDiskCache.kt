/*
 * Persists the whole client config map as one JSON object string in a settings store named
 * clientConfig.
 */
package com.yy.myuko.shared.data.config.local

import com.russhwolf.settings.Settings
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** 上次拉到的客户端配置，整表存一个键；解不出按无缓存。 */
class ClientConfigDiskCache(factory: Settings.Factory) {
    private val settings: Settings = factory.create("clientConfig")
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * A missing key and JSON that fails to decode both give null, so a corrupt entry reads as no
     * cache until the next write replaces it.
     */
    fun read(): Map<String, String>? =
        settings.getStringOrNull(KEY)?.let { raw -> runCatching { Json.decodeFromString(serializer, raw) }.getOrNull() }

    /**
     * Replaces the previous map entirely; errors from the settings store propagate to the caller.
     */
    fun write(configs: Map<String, String>) {
        settings.putString(KEY, Json.encodeToString(serializer, configs))
    }

    private companion object {
        const val KEY = "configs"
    }
}
