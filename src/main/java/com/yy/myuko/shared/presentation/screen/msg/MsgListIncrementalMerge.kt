package com.yy.myuko.shared.presentation.screen.msg

import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.notification.model.MsgCenterData
import com.yy.myuko.shared.domain.notification.model.Notice
import com.yy.myuko.shared.domain.notification.model.NoticePayload

/**
 * [MsgCenterData] 的增量合并。
 *
 * 把 grid / dynamic 两个 flat list 都按 sessionId 走 [mergeById] 增量合并；prev=null 直接返回 remote，
 * 两个列表都未变化时返回 prev 本身。
 */
fun mergeMsgCenterData(prev: MsgCenterData?, remote: MsgCenterData): MsgCenterData {
    if (prev == null) return remote
    val mergedGrid = mergeById(prev.grid, remote.grid) { it.sessionId }
    val mergedDynamic = mergeById(prev.dynamic, remote.dynamic) { it.sessionId }
    // Relies on mergeById returning the same list instance when nothing changed, so callers can
    // detect "no change" by reference.
    if (mergedGrid === prev.grid && mergedDynamic === prev.dynamic) return prev
    return MsgCenterData(grid = mergedGrid, dynamic = mergedDynamic)
}

/**
 * 通知列表按 id 的增量合并。prev=null 直接返回 remote。
 */
fun <P : NoticePayload> mergeNoticesById(
    prev: List<Notice<out P>>?,
    remote: List<Notice<out P>>,
): List<Notice<P>> = if (prev == null) {
    remote
} else {
    mergeById(prev, remote) { it.id }
}
