/*
 * Wraps a Settings so that the real store is built only when it is first used. The file also holds
 * the newline-separated text form of the prewarm list. Every member reads the lazy delegate, so
 * the first call of any kind, even keys or size, runs create. formatPrewarmNames and
 * parsePrewarmNames pass through the same sanitizer, so a list that is written and read back keeps
 * the same cleaned names.
 */
package com.yy.myuko.component.multiplatformsettings

import com.russhwolf.settings.Settings

/**
 * A [Settings] that calls [create] on its first access and hands every call to what it made.
 */
internal class LazySettings(create: () -> Settings) : Settings {
    /**
     * A lazy with no mode is synchronized, so create runs once even when threads race on first
     * access; if create throws, the next access tries again.
     */
    private val delegate by lazy(create)

    override val keys: Set<String> get() = delegate.keys
    override val size: Int get() = delegate.size
    override fun clear() = delegate.clear()
    override fun remove(key: String) = delegate.remove(key)
    override fun hasKey(key: String): Boolean = delegate.hasKey(key)
    override fun putInt(key: String, value: Int) = delegate.putInt(key, value)
    override fun getInt(key: String, defaultValue: Int): Int = delegate.getInt(key, defaultValue)
    override fun getIntOrNull(key: String): Int? = delegate.getIntOrNull(key)
    override fun putLong(key: String, value: Long) = delegate.putLong(key, value)
    override fun getLong(key: String, defaultValue: Long): Long = delegate.getLong(key, defaultValue)
    override fun getLongOrNull(key: String): Long? = delegate.getLongOrNull(key)
    override fun putString(key: String, value: String) = delegate.putString(key, value)
    override fun getString(key: String, defaultValue: String): String = delegate.getString(key, defaultValue)
    override fun getStringOrNull(key: String): String? = delegate.getStringOrNull(key)
    override fun putFloat(key: String, value: Float) = delegate.putFloat(key, value)
    override fun getFloat(key: String, defaultValue: Float): Float = delegate.getFloat(key, defaultValue)
    override fun getFloatOrNull(key: String): Float? = delegate.getFloatOrNull(key)
    override fun putDouble(key: String, value: Double) = delegate.putDouble(key, value)
    override fun getDouble(key: String, defaultValue: Double): Double = delegate.getDouble(key, defaultValue)
    override fun getDoubleOrNull(key: String): Double? = delegate.getDoubleOrNull(key)
    override fun putBoolean(key: String, value: Boolean) = delegate.putBoolean(key, value)
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = delegate.getBoolean(key, defaultValue)
    override fun getBooleanOrNull(key: String): Boolean? = delegate.getBooleanOrNull(key)
}

/**
 * 预热名单的纯文本编解码：SP 名以换行分隔。
 */
internal fun formatPrewarmNames(names: List<String>): String =
    names.sanitizePrewarmNames().joinToString("\n")

/**
 * Null text, as when the file is missing, gives an empty list; a trailing newline adds only a
 * blank line, which the sanitizer drops.
 */
internal fun parsePrewarmNames(text: String?): List<String> =
    (text?.lines() ?: emptyList()).sanitizePrewarmNames()

/**
 * Trims each entry, drops empty entries and any that contain / or \, keeps the first of any
 * duplicates in order, and stops at 32 entries; [" a", "a", "", "x/y", "b"] becomes [a, b].
 */
private fun List<String>.sanitizePrewarmNames(): List<String> =
    asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && '/' !in it && '\\' !in it }
        .distinct()
        .take(32)
        .toList()
