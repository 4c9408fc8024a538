/*
 * Builds short text segments that describe frame delivery and jank around render-path switches.
 * Callers take the core segments from coreSegments and the optional detail segments from
 * detailSegments, which can drop a chosen number of them in DETAIL_DROP_ORDER; jankAnomalous is a
 * separate threshold check. The private pathLetter and decoderLetter map names to single letters,
 * and the cell overloads format each stats type. A cell whose path cannot be mapped yields null
 * and drops out of its segment.
 */
package com.yy.myuko.shared.presentation.screen.episode.diagnostic

import com.yy.myuko.feature.videoplayer.data.FrameStatsWindow
import com.yy.myuko.feature.videoplayer.data.RenderPathSwitchStats
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameBucket
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameSegment
import com.yy.myuko.feature.videoplayer.data.SplitPathFrameStats
import com.yy.myuko.feature.videoplayer.data.SplitPathTotal

/**
 * 渲染切链帧统计文本拼装。
 *
 * 由核心段（jk/jmax）与详情段（fsb/fsw/fsp/fss）组成：
 * - 详情段按固定顺序 [DETAIL_DROP_ORDER] 整段丢弃，每段内部不拆，丢弃时不改写剩余字段。
 */
object PlaybackDiagnosticFrameStats {
    /** 详情段的丢弃顺序：[detailSegments] 丢弃此列表前 drop 个前缀对应的段 */
    val DETAIL_DROP_ORDER: List<String> = listOf("fsb=", "fss=", "fsw=", "fsp=")

    /**
     * 核心段：jk（停顿次数）+ jmax（最大单帧回调间隔 ms）。
     *
     * jk 与 presented 同段出现：有 presented 时 jk=N/presented，否则 jk=N/-；负值视为缺失。
     */
    fun coreSegments(stats: SplitPathFrameStats?): List<String> {
        // Negative presented counts as absent, so jankCount 3 with presented -1 renders as jk=3/-.
        val presented = stats?.presented?.takeIf { it >= 0 }
        val jk = stats?.jankCount?.takeIf { it >= 0 }?.let { jankCount ->
            "jk=$jankCount/${presented ?: "-"}"
        }
        val jmaxMs = stats?.jankMaxMs?.takeIf { it >= 0 }?.let { "jmax=$it" }

        // Either part may be missing, and null stats give an empty list.
        return listOfNotNull(jk, jmaxMs)
    }

    /**
     * 详情段依次为：bucket 分桶（fsb）、切链窗口 before/after（fsw）、累计直连/GL（fsp）、切链段序列（fss）。
     * 以 [DETAIL_DROP_ORDER] 前 [drop] 个前缀开头的段被丢弃。
     */
    fun detailSegments(
        stats: SplitPathFrameStats?,
        renderPathSwitch: RenderPathSwitchStats?,
        /** 按 [DETAIL_DROP_ORDER] 顺序丢弃的段数 */ drop: Int,
    ): List<String> {
        // listOfNotNull and filter both keep order, so the output always follows fsb, fsw, fsp,
        // fss, minus any segment that is absent or dropped.
        val detailSegments = listOfNotNull(
            // 分桶仅在至少两个桶可产出时上报
            stats
            ?.buckets
            ?.takeIf { it.size > 1 }
            ?.mapNotNull { cell(it) }
            ?.takeIf { it.size > 1 }
            ?.joinToString(prefix = "fsb=", separator = ","),
            renderPathSwitch?.let { switch ->
                val from = pathLetter(switch.from) ?: return@let null
                val to = pathLetter(switch.to) ?: return@let null
                val before = switch.before?.let { cell(it) }
                val after = switch.after?.let { cell(it) }
                // The fsw segment is left out when either path name is unknown or when both before
                // and after are missing.
                if (before == null && after == null) return@let null
                // w= 仅在 after 存在且窗口时长非负时附加
                val windowMs = switch.afterWindowMs?.takeIf { after != null && it >= 0 }
                val windowSuffix = windowMs?.let { ",w=$it" }.orEmpty()
                "fsw=$from>$to:${before ?: "-"},${after ?: "-"}$windowSuffix"
            },
            stats?.takeIf { it.direct != null && it.gl != null }?.let { totals ->
                "fsp=d:${totals.direct?.let { cell(it) }},g:${totals.gl?.let { cell(it) }}"
            },
            stats
            ?.segments
            ?.takeIf { it.size > 1 }
            ?.mapNotNull { cell(it) }
            ?.joinToString(prefix = "fss=", separator = ","),
        )
        // With drop=2, segments starting with fsb= and fss= are removed and fsw and fsp are kept;
        // a drop of 4 or more removes all of them.
        return detailSegments.filter { segment -> DETAIL_DROP_ORDER.take(drop).none(segment::startsWith) }
    }

    /** 展示通路名 → 单字母键：direct → d，gl 或 gl:* → g */
    private fun pathLetter(renderPath: String): String? = when {
        renderPath == "direct" -> "d"
        renderPath == "gl" || renderPath.startsWith("gl:") -> "g"
        else -> null // 未知通路名不产出
    }

    /** bucket → `通路解码:呈/卡/最大卡ms`（如 dh:1430/3/920）；通路或解码名未知时返回 null */
    private fun cell(bucket: SplitPathFrameBucket): String? {
        val path = pathLetter(bucket.renderPath) ?: return null
        val decoder = decoderLetter(bucket.decoder) ?: return null
        // Example: renderPath gl:x, decoder sw and counts 611/0/189 give gs:611/0/189.
        return "$path$decoder:${bucket.presented}/${bucket.jankCount}/${bucket.jankMaxMs}"
    }

    /** fsp 累计端 → `呈/卡/最大卡ms/段数` */
    private fun cell(total: SplitPathTotal): String =
        "${total.presented}/${total.jankCount}/${total.jankMaxMs}/${total.segments}"

    /**
     * 切链段 → `通路解码:呈/卡/最大卡ms`（如 gh:611/0/189，解码缺失或未知时为 -）；
     * 通路未知时返回 null。
     */
    private fun cell(segment: SplitPathFrameSegment): String? {
        val path = pathLetter(segment.renderPath) ?: return null
        val decoder = segment.decoder?.let(::decoderLetter) ?: "-"
        return "$path$decoder:${segment.presented}/${segment.jankCount}/${segment.jankMaxMs}"
    }

    /** 切链窗口端 → `呈/卡/最大卡ms`，jankMaxMs 缺失时为 `-` */
    private fun cell(window: FrameStatsWindow): String =
        "${window.presented}/${window.jankCount}/${window.jankMaxMs ?: "-"}"

    /** 停顿占比异常：presented > 0 且 jankCount 占 presented ≥ 2% */
    fun jankAnomalous(stats: SplitPathFrameStats?): Boolean {
        // Both counts must be non-null here; unlike coreSegments, negative values are not filtered
        // out.
        val jankCount = stats?.jankCount ?: return false
        val presented = stats.presented ?: return false
        // Cross-multiplying avoids division. For example, 2 janks in 100 presented frames is
        // anomalous, while 1 in 100 is not.
        return presented > 0 && jankCount * 100 >= presented * 2 // 停顿占比≥2%
    }

    /** 解码模式名 → 单字母键（hw/sw）；未知名不产出 */
    private fun decoderLetter(decoder: String): String? = when (decoder) {
        "hw" -> "h"
        "sw" -> "s"
        else -> null
    }
}
