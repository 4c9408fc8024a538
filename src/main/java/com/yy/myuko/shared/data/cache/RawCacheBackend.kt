/*
 * Abstracts where RawResponseCache keeps its strings. SettingsRawCacheBackend maps every call
 * straight onto one Settings instance, so keys() lists all of its keys and warmUp() only reports
 * their count without loading anything.
 */
package com.yy.myuko.shared.data.cache

import com.russhwolf.settings.Settings

/** [RawResponseCache] 的存储后端：按 key 存取字符串。 */
interface RawCacheBackend {
    fun get(key: String): String?

    fun put(key: String, value: String)

    fun remove(key: String)

    fun keys(): Set<String>

    /** 预先载入后端内容，返回载入的条目数。 */
    fun warmUp(): Int
}

/** 以 [Settings] 为存储的后端。 */
internal class SettingsRawCacheBackend(private val settings: Settings) : RawCacheBackend {
    override fun get(key: String): String? = settings.getStringOrNull(key)

    override fun put(key: String, value: String) = settings.putString(key, value)

    override fun remove(key: String) = settings.remove(key)

    override fun keys(): Set<String> = settings.keys

    override fun warmUp(): Int = settings.size
}
