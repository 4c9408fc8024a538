/*
 * Replays a batch of danmaku onto the running frame clock by back-dating each item's start time in
 * nanoseconds, so that each one shows up as far along as it would be had it been sent at its own
 * play time.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.runtime.LongState
import com.yy.myuko.feature.danmaku.api.DanmakuLocation

class DanmakuRepopulator(
    private val currentFrameTimeNanosState: LongState,
    private val onSend: suspend (DanmakuPresentation, Long) -> Unit,
) {
    /**
     * nowMillis is the current play position. Both branches reduce to frameTimeNanos minus
     * (nowMillis minus playTimeMillis) times 1_000_000.
     */
    suspend fun repopulate(danmakuList: List<DanmakuPresentation>, nowMillis: Long) {
        // 0. 时间同步（纳秒级）
        val frameTimeNanos = currentFrameTimeNanosState.longValue

        // 1. 按发送时间升序排序
        val sorted = danmakuList.sortedBy { it.danmaku.playTimeMillis }

        // --- 处理普通弹幕 ---
        val normals = sorted.filter { it.danmaku.location == DanmakuLocation.NORMAL }
        if (normals.isNotEmpty()) {
            val firstTime = normals.first().danmaku.playTimeMillis
            // 计算“时光倒流”后的第一个弹幕的初始 Nanos
            val baseStartNanos = frameTimeNanos - (nowMillis - firstTime) * 1_000_000L

            for (item in normals) {
                // For example, frame 5_000_000_000, now 10_000 and play time 8_000 give
                // 5_000_000_000 minus 2_000_000_000, which is 3_000_000_000.
                val itemInitNanos = baseStartNanos + (item.danmaku.playTimeMillis - firstTime) * 1_000_000L
                // Items too old for the frame clock come out negative and are dropped.
                if (itemInitNanos >= 0) onSend(item, itemInitNanos)
            }
        }

        // --- 处理非普通弹幕 ---
        val fixed = sorted.filterNot { it.danmaku.location == DanmakuLocation.NORMAL }
        // Fixed danmaku are anchored on the newest item and sent from newest to oldest.
        if (fixed.isEmpty()) return

        // 2. 逆序处理非普通弹幕
        // 核心：使用最后一个（即最新剩余）弹幕作为计算起点
        val lastFixed = fixed.last()
        val lastFixedTime = lastFixed.danmaku.playTimeMillis

        // 计算“时光倒流”后的最后一个弹幕的初始 Nanos
        val baseEndNanos = frameTimeNanos - (nowMillis - lastFixedTime) * 1_000_000L

        // 逆序遍历（从新到旧）
        for (item in fixed.asReversed()) {
            // 计算当前弹幕相对于最后一个弹幕的偏移量，并在 BaseEndNanos 基础上减去
            val itemInitNanos = baseEndNanos - (lastFixedTime - item.danmaku.playTimeMillis) * 1_000_000L
            // As with normal items, negative start times are skipped.
            if (itemInitNanos >= 0) {
                onSend(item, itemInitNanos)
            }
        }
    }
}
