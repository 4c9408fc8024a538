/*
 * Decides once per scene per calendar day whether the welfare sign-in prompt may pop up
 * automatically, keeping the last granted day as an ISO date string in one named Settings store.
 * claimAutoPrompt reads that day, folds in any v1 keys for the scene, compares, then writes back,
 * all under one mutex.
 */
package com.yy.myuko.shared.data.welfare.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.welfare.SignInPromptStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate

/**
 * 基于 [Settings] 的福利签到自动弹窗记录。
 *
 * 每个 scene 存一个递增的 LocalDate ISO 字符串。日期比较用 [LocalDate] 语义（见 [claimAutoPrompt]）。
 */
class WelfareSignInPromptSettings(factory: Settings.Factory) : SignInPromptStore {

    private val settings: Settings = factory.create(SETTINGS_NAME)

    override suspend fun claimAutoPrompt(scene: String, date: LocalDate): Boolean =
        claimMutex.withLock {
            val key = promptKey(scene)
            val today = date.toString()

            // A missing or unparseable value becomes null, which counts as never shown.
            val stored = settings.getStringOrNull(key)?.runCatching { LocalDate.parse(this) }?.getOrNull()
            val legacyKeys = settings.keys
                .filter { settingsKey -> settingsKey.startsWith(legacyPromptPrefix(scene)) }
            val legacyValues = legacyKeys.mapNotNull { legacyKey ->
                settings.getStringOrNull(legacyKey)?.runCatching { LocalDate.parse(this) }?.getOrNull()
            }
            // Takes the later of the v2 value and the newest v1 value, so migrating never moves
            // the recorded day backwards.
            val latest = listOfNotNull(stored, legacyValues.maxOrNull()).maxOrNull()

            // 旧版 v1 键合并到 v2 键后删除
            if (legacyKeys.isNotEmpty()) {
                // If every v1 value fails to parse, latest is null: the keys are only removed and
                // the prompt fires below.
                if (latest != null) settings.putString(key, latest.toString())
                legacyKeys.forEach { legacyKey -> settings.remove(legacyKey) }
            }

            // Strictly later only: a second claim on day D returns false, and so does a claim
            // dated before the stored day, which leaves that day unchanged.
            val shouldPrompt = latest == null || date > latest
            if (shouldPrompt) settings.putString(key, today)
            shouldPrompt
        }

    private fun promptKey(scene: String): String =
        "$PROMPT_KEY_VERSION:$scene:$LAST_SHOWN_DATE_FIELD"

    private fun legacyPromptPrefix(scene: String): String =
        "$LEGACY_PROMPT_KEY_PREFIX$scene$LEGACY_BUSINESS_DATE_INFIX"

    /**
     * Held in the companion, so claims from all instances in the process wait on the same lock.
     */
    private companion object {
        // [Settings] 读-判-写不是原子的，加锁保证 claim 串行化。
        private val claimMutex = Mutex()
    }
}

private const val SETTINGS_NAME = "welfareSignInPrompt"
private const val PROMPT_KEY_VERSION = "v2"
private const val LEGACY_PROMPT_KEY_PREFIX = "v1:"
private const val LAST_SHOWN_DATE_FIELD = "lastShownDate"
private const val LEGACY_BUSINESS_DATE_INFIX = ":businessDate:"
