package com.yy.myuko.shared.data.cache

/**
 * 各触发源的校验间隔：距上次拉取不足该间隔时跳过校验。[CacheCheckTrigger.Manual] 与
 * [CacheCheckTrigger.ColdStart] 总是校验；没有拉取时间时也总是校验。
 */
data class CacheRefreshPolicy(
    val pageEnterIntervalMs: Long,
    val foregroundIntervalMs: Long,
) {
    fun shouldCheck(trigger: CacheCheckTrigger, fetchedAt: Long?, nowMillis: Long): Boolean {
        if (fetchedAt == null) return true
        val interval = when (trigger) {
            CacheCheckTrigger.Manual, CacheCheckTrigger.ColdStart -> return true
            CacheCheckTrigger.PageEnter -> pageEnterIntervalMs
            CacheCheckTrigger.Foreground -> foregroundIntervalMs
        }
        // A clock that went backwards counts as stale.
        val age = nowMillis - fetchedAt
        return age < 0 || age >= interval
    }

    companion object {
        /** 每次都校验。 */
        val realtime = CacheRefreshPolicy(0, 0)

        /** 进页面总校验，回前台 30 秒内不重复。 */
        val realtimeSoft = CacheRefreshPolicy(0, 30_000)

        /** 列表记录类：1 分钟 / 5 分钟。 */
        val records = CacheRefreshPolicy(60_000, 5 * 60_000)

        /** 个人资料：5 分钟 / 30 分钟。 */
        val profile = CacheRefreshPolicy(5 * 60_000, 30 * 60_000)

        /** 目录配置类：1 小时 / 6 小时。 */
        val catalog = CacheRefreshPolicy(60 * 60_000, 6 * 60 * 60_000)
    }
}
