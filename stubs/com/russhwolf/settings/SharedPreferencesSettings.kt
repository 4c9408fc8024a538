// Stand-in for com.russhwolf.settings.SharedPreferencesSettings (multiplatform-settings, Android artifact; the served
// -jvm artifact lacks it): Settings kept in an Android SharedPreferences.
package com.russhwolf.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * This stub implements only Settings, while the library's SharedPreferencesSettings is an
 * ObservableSettings that can also register listeners for changes to a key.
 */
class SharedPreferencesSettings(
    private val delegate: SharedPreferences,
    private val commit: Boolean = false,
) : Settings {

    /** Opens a SharedPreferences by name, or the app's default one when the name is null. */
    class Factory(context: Context) : Settings.Factory {
        private val appContext = context.applicationContext ?: context

        override fun create(name: String?): Settings {
            val preferencesName = name ?: "${appContext.packageName}_preferences"
            return SharedPreferencesSettings(appContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE))
        }
    }

    override val keys: Set<String> get() = delegate.all.keys
    override val size: Int get() = delegate.all.size

    override fun clear() = edit { clear() }
    override fun remove(key: String) = edit { remove(key) }
    override fun hasKey(key: String): Boolean = delegate.contains(key)

    override fun putInt(key: String, value: Int) = edit { putInt(key, value) }
    override fun getInt(key: String, defaultValue: Int): Int = delegate.getInt(key, defaultValue)
    override fun getIntOrNull(key: String): Int? = if (delegate.contains(key)) delegate.getInt(key, 0) else null

    override fun putLong(key: String, value: Long) = edit { putLong(key, value) }
    override fun getLong(key: String, defaultValue: Long): Long = delegate.getLong(key, defaultValue)
    override fun getLongOrNull(key: String): Long? = if (delegate.contains(key)) delegate.getLong(key, 0L) else null

    override fun putString(key: String, value: String) = edit { putString(key, value) }
    override fun getString(key: String, defaultValue: String): String = delegate.getString(key, defaultValue) ?: defaultValue
    override fun getStringOrNull(key: String): String? = if (delegate.contains(key)) delegate.getString(key, "") else null

    override fun putFloat(key: String, value: Float) = edit { putFloat(key, value) }
    override fun getFloat(key: String, defaultValue: Float): Float = delegate.getFloat(key, defaultValue)
    override fun getFloatOrNull(key: String): Float? = if (delegate.contains(key)) delegate.getFloat(key, 0f) else null

    // Doubles are kept as the long of their bits, as SharedPreferences has no double type.
    override fun putDouble(key: String, value: Double) = edit { putLong(key, value.toRawBits()) }
    override fun getDouble(key: String, defaultValue: Double): Double =
        Double.fromBits(delegate.getLong(key, defaultValue.toRawBits()))
    override fun getDoubleOrNull(key: String): Double? =
        if (delegate.contains(key)) Double.fromBits(delegate.getLong(key, 0.0.toRawBits())) else null

    override fun putBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = delegate.getBoolean(key, defaultValue)
    override fun getBooleanOrNull(key: String): Boolean? = if (delegate.contains(key)) delegate.getBoolean(key, false) else null

    private inline fun edit(block: SharedPreferences.Editor.() -> Unit) {
        val editor = delegate.edit().apply(block)
        if (commit) editor.commit() else editor.apply()
    }
}
