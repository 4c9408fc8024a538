/*
 * Maps GPU renderer strings to super-resolution model names by case-insensitive substring match;
 * unlisted or blank renderers get none.
 */
package com.garlenex.player.codec

/**
 * 设备 raw GPU renderer 字符串到 Super-Res model 的映射表。
 * 未列入的设备一律视为不支持 Super-Res。
 */
object SuperResRegistry {

    // renderer 字符串关键词 -> model 名
    private val defaultEntries: Map<String, String> = mapOf(
        "Adreno (TM) 740" to "garlenex_sr_v1",
        "Adreno (TM) 750" to "garlenex_sr_v1",
        "Adreno (TM) 830" to "garlenex_sr_v1",
        "Adreno (TM) 8" to "garlenex_sr_v1",
        "Mali-G710" to "garlenex_sr_v1",
        "Mali-G715" to "garlenex_sr_v1",
        "Mali-G720" to "garlenex_sr_v1",
        "Mali-G78" to "garlenex_sr_v1",
    )

    // @Volatile 保证跨线程可见
    @Volatile private var entries: Map<String, String> = defaultEntries.toMap()

    /**
     * Because matching is by substring, the short key Adreno (TM) 8 also covers renderers such as
     * Adreno (TM) 840.
     */
    fun isSupported(gpuRenderer: String): Boolean =
        gpuRenderer.isNotBlank() && entries.keys.any { gpuRenderer.contains(it, ignoreCase = true) }

    /**
     * Returns the model of the first matching key in insertion order; every default entry names
     * the same model, so order does not change their result.
     */
    fun modelFor(gpuRenderer: String): String? =
        if (gpuRenderer.isBlank()) null
        else entries.entries.firstOrNull { gpuRenderer.contains(it.key, ignoreCase = true) }?.value
}
