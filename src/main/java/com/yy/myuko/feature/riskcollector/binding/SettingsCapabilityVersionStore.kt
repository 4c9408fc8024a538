/*
 * Persists the last processed capability bundle version under one Settings key. load gives 0 when
 * nothing was saved, so a first run starts from 0.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.russhwolf.settings.Settings
import com.yy.myuko.feature.riskcollector.capability.CapabilityVersionStore

/** 已处理的能力包版本存于 [Settings]；没有记录时为 0。 */
class SettingsCapabilityVersionStore(private val settings: Settings) : CapabilityVersionStore {
    override fun load(): Long = settings.getLong(KEY_VERSION, 0L)

    override fun save(version: Long) {
        settings.putLong(KEY_VERSION, version)
    }

    private companion object {
        const val KEY_VERSION = "bundle_version"
    }
}
