/*
 * Tracks one show at a time by generation number: begin and destroy each increment it, so any
 * callback holding an older number is stale. For example, begin returns 1, destroy moves it to 2,
 * and a late close carrying 1 then fails live.
 */
package com.yy.myuko.feature.advertising.types.mock

/**
 * 单次假广告的弹窗生成号 + 句柄，处理 [destroy] 与关闭/失败回调之间的竞态：
 * 已失活的生成号的回调不再改动状态或发事件。
 */
internal class MockShowGuard {
    @Volatile
    private var generation = 0

    @Volatile
    private var handle: MockAdHandle? = null

    @Volatile
    private var finishedGen = -1

    @Synchronized
    fun begin(): Int {
        generation += 1
        return generation
    }

    fun attach(gen: Int, adHandle: MockAdHandle) {
        // Skips storing when the show already finished inside present, so destroy never dismisses
        // a closed ad.
        if (gen == generation && finishedGen != gen) {
            handle = adHandle
        }
    }

    fun live(gen: Int): Boolean = gen == generation

    /** 回调内调用：标记本次已结束并释放句柄，之后的 [destroy] 不再关闭它。 */
    fun finish(gen: Int) {
        if (gen != generation) {
            return
        }
        finishedGen = gen
        handle = null
    }

    /** 使当前生成号失活并关闭当前弹窗；没有句柄时返回 false。 */
    @Synchronized
    fun destroy(): Boolean {
        generation += 1
        val h = handle ?: return false
        handle = null
        runCatching { h.dismiss() }.onFailure {
            adFillMockLogger.w {
                "debug_ad_fill_mock dismiss_failed ${it::class.java.simpleName}"
            }
        }
        return true
    }
}
