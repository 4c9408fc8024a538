/*
 * Models a per-video intro/outro skip setting and turns it into one episode's millisecond ranges.
 * Intro points count seconds from the start. Outro points count seconds before the end, so the
 * outro "start" is the larger number. fitEpisode is the shared step: toAbsoluteMarkerRanges and
 * decideSkipPlayback both gate on isEnabled, hasValidRanges and a positive duration before calling
 * it, so progress markers and actual skips agree. normalizeSkipConfiguration works in seconds
 * after an edit, clamping, repairing, trimming or rejecting the setting and reporting the outcome
 * through SkipConfigurationFit.
 */
package com.yy.myuko.shared.domain.playback.model

/**
 * 片头/片尾跳过设置（按视频记忆）。片头按距开头的秒数，片尾按距结尾的秒数。
 */
data class SkipConfiguration(
    val isEnabled: Boolean = false,
    val introStartSeconds: Int = 0,
    val introEndSeconds: Int = 0,
    val outroStartSecondsBeforeEnd: Int = 0,
    val outroEndSecondsBeforeEnd: Int = 0,
) {
    /** 片头起点不晚于终点、片尾起点（距结尾）不小于终点，且都不为负。 */
    val hasValidRanges: Boolean
        get() = introStartSeconds >= 0 && introEndSeconds >= introStartSeconds &&
            outroEndSecondsBeforeEnd >= 0 && outroStartSecondsBeforeEnd >= outroEndSecondsBeforeEnd

    companion object {
        @JvmField
        val default: SkipConfiguration = SkipConfiguration()
        val Default: SkipConfiguration get() = default
    }
}

enum class SkipConfigurationPoint { IntroStart, IntroEnd, OutroStart, OutroEnd }

enum class SkipConfigurationSide { Intro, Outro }

/**
 * Splits the four points into their two sides, two points each.
 */
fun SkipConfigurationPoint.getSide(): SkipConfigurationSide = when (this) {
    SkipConfigurationPoint.IntroStart, SkipConfigurationPoint.IntroEnd -> SkipConfigurationSide.Intro
    SkipConfigurationPoint.OutroStart, SkipConfigurationPoint.OutroEnd -> SkipConfigurationSide.Outro
}

/** 归一化结果：[configuration] 为 null 表示拒绝；[message] 非 null 表示做过裁剪。 */
data class SkipConfigurationFit(
    val configuration: SkipConfiguration?,
    val message: String? = null,
)

/** 正片至少保留时长的一半。 */
fun minMainContentMillis(durationMillis: Long): Long = durationMillis.coerceAtLeast(0L) / 2

/**
 * 把设置套到一集的时长上，得到绝对毫秒区间。片头与片尾之间剩下的正片不足 [minMainContentMillis]
 * 时先丢片尾，仍不足再丢片头。
 */
fun fitEpisode(configuration: SkipConfiguration, durationMillis: Long): EpisodeSkipRanges {
    // An unknown or zero duration yields no ranges and no drop flags.
    if (durationMillis <= 0L) return EpisodeSkipRanges(null, null, false, false)
    // The intro end is clamped to the duration, and an empty or reversed range becomes null. For
    // example, intro 10–90 s on a 60,000 ms episode gives 10,000..60,000.
    var intro: LongRange? = (configuration.introStartSeconds * 1_000L)
        .let { start -> start..(configuration.introEndSeconds * 1_000L).coerceAtMost(durationMillis) }
        .takeIf { it.first < it.last }
    // The outro start is the duration minus the larger before-end value, floored at 0. For
    // example, outro 90–0 s before the end on 1,200,000 ms gives 1,110,000..1,200,000.
    var outro: LongRange? = (durationMillis - configuration.outroStartSecondsBeforeEnd * 1_000L).coerceAtLeast(0L)
        .let { start -> start..(durationMillis - configuration.outroEndSecondsBeforeEnd * 1_000L) }
        .takeIf { it.first < it.last }
    // Half the duration, for example 600,000 for a 1,200,000 ms episode.
    val minMain = minMainContentMillis(durationMillis)
    var droppedOutro = false
    var droppedIntro = false
    // The gap between the intro end (or 0) and the outro start (or the duration). It is recomputed
    // after each drop.
    fun main(): Long = (outro?.first ?: durationMillis) - (intro?.last ?: 0L)
    // The outro is dropped first. With 1,200,000 ms, intro 0..300,000 and outro
    // 700,000..1,200,000, main is 400,000 < 600,000, so the outro goes. Main then becomes 900,000,
    // so the intro stays.
    if (outro != null && main() < minMain) {
        outro = null
        droppedOutro = true
    }
    // This runs after any outro drop, so the intro goes only if the intro alone still leaves too
    // little main content.
    if (intro != null && main() < minMain) {
        intro = null
        droppedIntro = true
    }
    return EpisodeSkipRanges(intro, outro, droppedIntro, droppedOutro)
}

/** 进度条上的标记区间（毫秒）。 */
fun SkipConfiguration.toAbsoluteMarkerRanges(durationMillis: Long): List<LongRange> {
    // At most two ranges are returned, intro first.
    if (!isEnabled || !hasValidRanges || durationMillis <= 0L) return emptyList()
    val ranges = fitEpisode(this, durationMillis)
    return listOfNotNull(ranges.intro, ranges.outro)
}

/**
 * 按当前进度决定是否跳过：关闭时不动；设置无效时要求重置；处在未跳过的片头/片尾区间内则跳到区间末尾。
 */
fun decideSkipPlayback(
    configuration: SkipConfiguration,
    positionMillis: Long,
    durationMillis: Long,
    hasSkippedIntro: Boolean,
    hasSkippedOutro: Boolean,
): SkipPlaybackDecision {
    if (!configuration.isEnabled) return SkipPlaybackDecision.None
    // This is checked before the duration, so an invalid setting asks for a reset even when the
    // duration is unknown.
    if (!configuration.hasValidRanges) return SkipPlaybackDecision.ResetInvalidConfiguration
    if (durationMillis <= 0L) return SkipPlaybackDecision.None
    val ranges = fitEpisode(configuration, durationMillis)
    val intro = ranges.intro
    // The range is half-open, so exactly at intro.last nothing happens. The skipped flags let the
    // caller stop a seek-back from triggering again.
    if (!hasSkippedIntro && intro != null && positionMillis >= intro.first && positionMillis < intro.last) {
        return SkipPlaybackDecision.SkipIntro(intro.last)
    }
    val outro = ranges.outro
    // The outro is only considered when the intro did not match.
    if (!hasSkippedOutro && outro != null && positionMillis >= outro.first && positionMillis < outro.last) {
        return SkipPlaybackDecision.SkipOutro(outro.last)
    }
    return SkipPlaybackDecision.None
}

/**
 * 把一次编辑后的设置夹进 [0, durationSeconds]。起点晚于终点时拒绝；时长已知且片头与片尾交叠时，
 * 保留刚编辑的一侧、裁掉另一侧并给出提示。
 */
fun SkipConfiguration.normalizeSkipConfiguration(
    durationSeconds: Int,
    updatedPoint: SkipConfigurationPoint?,
    updatedSide: SkipConfigurationSide?,
    previousConfiguration: SkipConfiguration,
): SkipConfigurationFit {
    var next = this
    // Clamping happens only with a known duration. Without one, negative values reach the validity
    // check unchanged.
    if (durationSeconds > 0) {
        next = next.copy(
            introStartSeconds = next.introStartSeconds.coerceIn(0, durationSeconds),
            introEndSeconds = next.introEndSeconds.coerceIn(0, durationSeconds),
            outroStartSecondsBeforeEnd = next.outroStartSecondsBeforeEnd.coerceIn(0, durationSeconds),
            outroEndSecondsBeforeEnd = next.outroEndSecondsBeforeEnd.coerceIn(0, durationSeconds),
        )
    }
    if (!next.hasValidRanges) {
        // A located point past its partner moves the partner along instead of rejecting.
        next = when (updatedPoint) {
            SkipConfigurationPoint.IntroStart -> next.copy(introEndSeconds = next.introStartSeconds)
            SkipConfigurationPoint.IntroEnd -> next.copy(introStartSeconds = next.introEndSeconds)
            SkipConfigurationPoint.OutroStart -> next.copy(outroEndSecondsBeforeEnd = next.outroStartSecondsBeforeEnd)
            SkipConfigurationPoint.OutroEnd -> next.copy(outroStartSecondsBeforeEnd = next.outroEndSecondsBeforeEnd)
            null -> return SkipConfigurationFit(null, "起点要早于终点")
        }
        // The partner fix repairs only the edited side. This rejects the edit when the other side
        // is also invalid or a value is negative.
        if (!next.hasValidRanges) return SkipConfigurationFit(null, "起点要早于终点")
    }
    // With no duration, an outro start cannot be placed on the timeline, so overlap is not
    // checked.
    if (durationSeconds <= 0) return SkipConfigurationFit(next)
    // The outro start measured from the beginning, for example 600 − 120 = 480.
    val outroStart = durationSeconds - next.outroStartSecondsBeforeEnd
    // Overlap needs both ranges to be non-empty and the intro end to be strictly past the outro
    // start. Touching ranges are accepted.
    val overlaps = next.introEndSeconds > next.introStartSeconds &&
        next.outroStartSecondsBeforeEnd > next.outroEndSecondsBeforeEnd &&
        next.introEndSeconds > outroStart
    if (!overlaps) return SkipConfigurationFit(next)
    return when (updatedSide) {
        // When the outro was edited, the intro yields. With duration 600, intro 0–500 and an outro
        // start 120 s before the end, the intro end becomes 480.
        SkipConfigurationSide.Outro -> SkipConfigurationFit(
            next.copy(
                introEndSeconds = outroStart.coerceAtLeast(0),
                introStartSeconds = next.introStartSeconds.coerceAtMost(outroStart.coerceAtLeast(0)),
            ),
            "片头已自动调整",
        )
        // When the intro was edited, the outro yields. With duration 600 and an intro end of 500,
        // the outro start becomes 100 s before the end, and its end is capped at 100.
        SkipConfigurationSide.Intro -> SkipConfigurationFit(
            next.copy(
                outroStartSecondsBeforeEnd = (durationSeconds - next.introEndSeconds).coerceAtLeast(0),
                outroEndSecondsBeforeEnd = next.outroEndSecondsBeforeEnd
                    .coerceAtMost((durationSeconds - next.introEndSeconds).coerceAtLeast(0)),
            ),
            "片尾已自动调整",
        )
        // With no edited side, the overlap is kept unchanged when the previous setting was valid,
        // and rejected otherwise.
        null -> if (previousConfiguration.hasValidRanges) SkipConfigurationFit(next) else SkipConfigurationFit(null, "片头与片尾重叠")
    }
}
