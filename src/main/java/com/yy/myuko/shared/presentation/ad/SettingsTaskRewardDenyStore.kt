/*
 * Persists the task-reward denial record as one string in a Settings store created from the
 * factory, reading only the v2 key. Every access is wrapped in runCatching, so a failing factory
 * or store turns reads into null and writes into no-ops.
 */
package com.yy.myuko.shared.presentation.ad

import com.russhwolf.settings.Settings

/** 基于 [Settings] 的 [TaskRewardDenyStore]。 */
class SettingsTaskRewardDenyStore(private val factory: Settings.Factory) : TaskRewardDenyStore {
    /** 创建失败时为 null，读写都变成空操作。 */
    private val settings: Settings? by lazy {
        runCatching { factory.create("ad_task_reward_gate") }.getOrNull()
    }
    override fun read(): String? =
        runCatching { settings?.getStringOrNull(DENIED_KEY_V2) }.getOrNull()
    override fun write(value: String?) {
        runCatching {
            // This return leaves write itself, so both removals are skipped when no store could be
            // created.
            val settings = settings ?: return
            settings.remove(DENIED_KEY_V1) // 清理旧的 v1 键
            if (value == null) settings.remove(DENIED_KEY_V2) else settings.putString(DENIED_KEY_V2, value)
        }
    }

    private companion object {
        private const val DENIED_KEY_V1 = "denied_key_v1"
        private const val DENIED_KEY_V2 = "denied_key_v2"
    }
}
