package com.yy.myuko.business.skins.data.local

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The home template variables the server sent; unsynced until a full fetch has stored them. */
internal class HomeTemplateParamsStore(private val settings: SkinsSettings) {
    private val serializer = MapSerializer(String.serializer(), String.serializer())

    fun restore(): Map<String, String> =
        settings.getString(PARAMS)?.let { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() }.orEmpty()

    fun isUnsynced(): Boolean = settings.getString(SYNCED) == null

    /**
     * [current] when [notModified] or nothing was sent (unless a [fullFetch] sent none, which
     * clears them); otherwise the received map, stored.
     */
    fun apply(current: Map<String, String>, received: Map<String, String>?, notModified: Boolean, fullFetch: Boolean): Map<String, String> {
        if (notModified) return current
        val next = received ?: if (fullFetch) emptyMap() else return current
        settings.putString(PARAMS, Json.encodeToString(serializer, next))
        settings.putString(SYNCED, "1")
        return next
    }

    private companion object {
        const val PARAMS = "home_template_params"
        const val SYNCED = "home_template_params_synced"
    }
}
