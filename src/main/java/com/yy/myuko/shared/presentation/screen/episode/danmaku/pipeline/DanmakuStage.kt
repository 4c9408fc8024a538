package com.yy.myuko.shared.presentation.screen.episode.danmaku.pipeline

import com.yy.myuko.core.platform.logger

/**
 * 弹幕管线分段计时日志。
 */
internal object DanmakuStage {
    private val log = logger("DanmakuStage")

    /** 可由调用方读写的 cookie 值。 */
    var cookie: Int = 892928

    /**
     * 记录一个阶段打点。
     *
     * @param stage 阶段名。
     * @param sinceDetectedMs 该阶段的时间值（毫秒）。
     * @param extra 追加在日志末尾的标注，无则留空。
     */
    fun report(
        stage: String,
        sinceDetectedMs: Long,
        extra: String,
    ) {
        // extra is appended with no separator, so callers supply their own leading space.
        log.i { "DanmakuStage stage=$stage t=${sinceDetectedMs}$extra" }
    }
}
