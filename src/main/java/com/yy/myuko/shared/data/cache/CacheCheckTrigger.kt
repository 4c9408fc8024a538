package com.yy.myuko.shared.data.cache

/** 触发一次缓存校验的来源。 */
enum class CacheCheckTrigger {
    /** 冷启动。 */
    ColdStart,

    /** 进入页面。 */
    PageEnter,

    /** 回到前台。 */
    Foreground,

    /** 用户主动（下拉刷新、重试）：总是校验。 */
    Manual,
}
