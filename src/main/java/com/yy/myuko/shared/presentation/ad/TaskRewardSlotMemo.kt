/*
 * Keeps the task-reward denial in memory as StateFlows and mirrors it to the store as
 * `timestamp|key`. warmUp is meant to run first: it loads boot-cache slots keyed by code, restores
 * a still-valid denial and sets ready. recordDenied derives the key from live slots or the loaded
 * ones. reconcile drops the denial when the live config key no longer matches, and clearDenied
 * removes it from memory and the store.
 */
package com.yy.myuko.shared.presentation.ad

import com.yy.myuko.shared.domain.ad.AdSlotConfig
import com.yy.myuko.shared.domain.ad.AdSlotsBootCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * 任务奖励槽位的拒绝记忆：记录被拒时的配置键并持久化（格式 `时间戳|配置键`，24 小时内有效），
 * 同时保存启动缓存中的槽位配置作为实时配置缺失时的后备。
 */
class TaskRewardSlotMemo(
    private val store: TaskRewardDenyStore,
    private val bootCache: AdSlotsBootCache? = null,
    private val liveSlots: () -> Map<String, AdSlotConfig>? = { null },
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val _persistedSlots = MutableStateFlow<Map<String, AdSlotConfig>?>(null)

    private val _deniedKey = MutableStateFlow<String?>(null)

    private val _ready = MutableStateFlow(false)

    internal val deniedKey: StateFlow<String?>
        get() = _deniedKey.asStateFlow()

    internal val persistedSlots: StateFlow<Map<String, AdSlotConfig>?>
        get() = _persistedSlots.asStateFlow()

    internal val ready: StateFlow<Boolean>
        get() = _ready.asStateFlow()

    /** 实时配置与被拒时的配置键不同时清除拒绝记录。 */
    internal fun reconcile(live: Map<String, AdSlotConfig>) {
        // For example, "-" is recorded while no TaskReward slot exists. Once live slots gain that
        // slot, the key becomes its parameter string, it no longer matches, and the denial is
        // cleared.
        _deniedKey.value.let { deniedKey ->
            if (deniedKey != null && deniedKey != taskRewardConfigKey(live)) clearDenied()
        }
    }

    /** 记录当前配置被拒；实时配置缺失时用持久化的槽位，两者都没有则不记录。 */
    fun recordDenied() {
        val live = liveSlots()
        // A map lacking the TaskReward slot still records "-"; only a missing map on both sides
        // skips recording.
        val basis = live ?: _persistedSlots.value ?: return
        taskRewardConfigKey(basis).let { key ->
            _deniedKey.value = key
            store.write("${nowMs()}|$key")
        }
    }

    /** 读入启动缓存和持久化的拒绝记录，只执行一次。 */
    fun warmUp() {
        if (_ready.value) return
        _persistedSlots.value = runCatching {
            bootCache?.read()?.slots?.associateBy { s -> s.code }
        }.getOrNull()
        val raw = runCatching { store.read() }.getOrNull()
        val denied = decodeDenied(raw)
        // 记录无效或已过期时清掉
        if (raw != null && denied == null) runCatching { store.write(null) }
        // A denial recorded before warmUp ran is kept rather than replaced by the stored one.
        if (_deniedKey.value == null) _deniedKey.value = denied
        _ready.value = true
    }

    fun clearDenied() {
        // Nothing is written to the store when memory already holds no denial.
        if (_deniedKey.value == null) return
        _deniedKey.value = null
        store.write(null)
    }

    /** 解析 `时间戳|配置键`，格式不对或超过有效期时返回 null。 */
    private fun decodeDenied(raw: String?): String? {
        if (raw == null) return null
        // Without a '|', both substrings fall back to "", so such a record is rejected.
        val tsStr = raw.substringBefore("|", "")
        val ts = tsStr.toLongOrNull() ?: return null
        val key = raw.substringAfter("|", "")
        if (key.isEmpty()) return null
        val age = nowMs() - ts
        // With a stored 1000 and now at 1000 + 86_400_000, age equals TTL and the key stays valid.
        // A timestamp in the future gives a negative age and is rejected.
        return if (age in 0L..TTL_MS) key else null
    }

    companion object {
        private const val TTL_MS = 86_400_000L
    }
}

/** 任务奖励槽位的配置键：槽位缺失时为 "-"，否则由其投放参数拼成。 */
internal fun taskRewardConfigKey(slots: Map<String, AdSlotConfig>): String =
    slots[com.yy.myuko.shared.domain.ad.AdSlot.TaskReward.code]?.let {
        "${it.appSdkId}:${it.placementId}:${it.placementIdPortrait}:${it.adType}:${it.s2sVerify}"
    } ?: "-"
