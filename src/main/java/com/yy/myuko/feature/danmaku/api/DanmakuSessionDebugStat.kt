package com.yy.myuko.feature.danmaku.api

/** 会话调试统计事件，由 [com.yy.myuko.feature.danmaku.api.DanmakuSessionFlowState] 的采样点产出。仅本模块内用。 */
sealed class DanmakuSessionDebugStat {
    /** 一次重填的统计。 */
    data class Repopulate(
        val curMs: Long,
        val windowStartMs: Long,
        /** 窗口内的全部命中数 */
        val inWindow: Int,
        /** 真正填进新 carry 的数量 */
        val picked: Int,
        /** 本次填入的自发弹幕数 */
        val pickedSelf: Int,
        /** 本次填入的自定义弹幕数 */
        val pickedPositioned: Int,
        /** 所填 [picked] 条里最老一条的落后；空集时为 null */
        val oldestPickedAgeMs: Long?,
    ) : DanmakuSessionDebugStat()

    /** 一次 admit 的摘要统计。 */
    data class AdmitSummary(
        val secondAfterSeek: Int,
        val fromMs: Long,
        val toMs: Long,
        val admitted: Int,
        /** 因过期被丢弃的数量 */
        val droppedStale: Int,
        /** 命中数中最老一条的落后；空集时为 null */
        val oldestAdmittedAgeMs: Long?,
    ) : DanmakuSessionDebugStat()

    /**
     * Empty companion object, so extension functions can be declared on
     * DanmakuSessionDebugStat.Companion.
     */
    companion object
}
