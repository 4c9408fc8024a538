/*
 * Remembers an offline period in the caller-owned ref, so a later online signal can trigger one
 * retry.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 网络状态变化处理。
 *
 * 离线时记下 [offlineSeen]; 之后恢复在线且第二个条件成立时, 等待 800 ms 后
 * 在后台作用域内尝试重拉评论第一页。
 */
internal suspend fun CommentViewModel.handleOfflineRecovery(
    pair: Pair<Boolean, Boolean>,
    offlineSeen: Ref.BooleanRef,
) {
    val (isOnlineNow, networkAvailableNow) = pair
    if (!isOnlineNow) {
        offlineSeen.element = true
        return
    }
    // Example: (false, true) sets the flag; (true, false) then returns early; (true, true)
    // continues.
    if (!offlineSeen.element || !networkAvailableNow) return
    delay(800L)
    offlineSeen.element = false
    CommentLogger.i("网络恢复,评论第一页失败态自动重拉")
    backgroundScope.launch {
        retryFirstPageIfFailed()
    }
}
