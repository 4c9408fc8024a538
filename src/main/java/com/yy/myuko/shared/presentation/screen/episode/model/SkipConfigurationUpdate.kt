/*
 * Models edits to a skip configuration as a sealed set of updates, and applyTo folds each update
 * into a new copy. Intro values count from the start of the video. Outro values count back from
 * the end. The slider helpers convert between the slider range, which counts from the start, and
 * the stored before-end seconds. Both directions use the same scale from outroScaleSeconds. A
 * round trip only lines up if both calls get the same duration and configuration.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.domain.playback.model.SkipConfigurationPoint
import kotlin.math.roundToInt

sealed interface SkipConfigurationUpdate {
    /**
     * positionSeconds is the playhead. durationSeconds is only used to turn outro points into
     * seconds before the end.
     */
    data class Locate(
        val point: SkipConfigurationPoint,
        val positionSeconds: Int,
        val durationSeconds: Int,
    ) : SkipConfigurationUpdate

    data class Enabled(
        val isEnabled: Boolean,
    ) : SkipConfigurationUpdate

    /**
     * applyTo copies only the two bounds; durationSeconds is carried but not read there.
     */
    data class IntroRange(
        val startSeconds: Int,
        val endSeconds: Int,
        val durationSeconds: Int?,
    ) : SkipConfigurationUpdate

    /**
     * Both bounds are seconds before the end. A larger start value means the outro begins earlier.
     */
    data class OutroRange(
        val startSecondsBeforeEnd: Int,
        val endSecondsBeforeEnd: Int,
        val durationSeconds: Int?,
    ) : SkipConfigurationUpdate
}

/** 把一次编辑套到 [configuration] 上；定位点按秒计，片尾定位换算成距结尾的秒数。 */
fun SkipConfigurationUpdate.applyTo(configuration: SkipConfiguration): SkipConfiguration = when (this) {
    is SkipConfigurationUpdate.Enabled -> configuration.copy(isEnabled = isEnabled)
    is SkipConfigurationUpdate.IntroRange -> configuration.copy(introStartSeconds = startSeconds, introEndSeconds = endSeconds)
    is SkipConfigurationUpdate.OutroRange -> configuration.copy(
        outroStartSecondsBeforeEnd = startSecondsBeforeEnd,
        outroEndSecondsBeforeEnd = endSecondsBeforeEnd,
    )
    is SkipConfigurationUpdate.Locate -> when (point) {
        SkipConfigurationPoint.IntroStart -> configuration.copy(introStartSeconds = positionSeconds)
        SkipConfigurationPoint.IntroEnd -> configuration.copy(introEndSeconds = positionSeconds)
        // For example, duration 1440 and position 1140 give 300 before the end. A position past
        // the end, or a zero duration, is clamped to 0.
        SkipConfigurationPoint.OutroStart -> configuration.copy(outroStartSecondsBeforeEnd = (durationSeconds - positionSeconds).coerceAtLeast(0))
        SkipConfigurationPoint.OutroEnd -> configuration.copy(outroEndSecondsBeforeEnd = (durationSeconds - positionSeconds).coerceAtLeast(0))
    }
}

/** 时长未知时片尾滑杆按 5 分钟（或更长的片尾窗口）计。 */
private fun outroScaleSeconds(configuration: SkipConfiguration, durationSeconds: Int): Int =
    durationSeconds.takeIf { it > 0 } ?: maxOf(configuration.outroStartSecondsBeforeEnd, DEFAULT_OUTRO_SCALE_SECONDS)

private const val DEFAULT_OUTRO_SCALE_SECONDS = 300

/** 片尾滑杆区间：从视频开头起算的秒数，例如 1440 s 的视频、片尾 300 s 时为 1140..1440。 */
fun SkipConfiguration.outroSliderRange(durationSeconds: Int): ClosedFloatingPointRange<Float> {
    // When the duration is unknown, the scale is the larger of 300 and the stored outro start. For
    // example, a start of 120 and an end of 0 give scale 300 and a range of 180..300. A start of
    // 420 gives scale 420.
    val scale = outroScaleSeconds(this, durationSeconds)
    return (scale - outroStartSecondsBeforeEnd).toFloat()..(scale - outroEndSecondsBeforeEnd).toFloat()
}

/**
 * Without the JVM name, this wrapper and the extension would compile to the same static signature
 * in the same file class.
 */
@JvmName("outroSliderRangeOf")
fun outroSliderRange(configuration: SkipConfiguration, durationSeconds: Int): ClosedFloatingPointRange<Float> =
    configuration.outroSliderRange(durationSeconds)

/** 把片尾滑杆区间（从开头起算）换回距结尾的秒数；标尺与 [configuration] 给出该区间时的相同。 */
fun outroRangeUpdateFromSlider(
    range: ClosedFloatingPointRange<Float>,
    durationSeconds: Int,
    configuration: SkipConfiguration,
): SkipConfigurationUpdate.OutroRange {
    // The scale comes from the configuration as it was before the edit, so an unknown duration
    // rounds back the same way it was drawn. For example, duration 1440 and a slider of
    // 1140.4..1440 round to 300..0 before the end.
    val scale = outroScaleSeconds(configuration, durationSeconds)
    return SkipConfigurationUpdate.OutroRange(
        startSecondsBeforeEnd = (scale - range.start.roundToInt()).coerceAtLeast(0),
        endSecondsBeforeEnd = (scale - range.endInclusive.roundToInt()).coerceAtLeast(0),
        durationSeconds = durationSeconds.takeIf { it > 0 },
    )
}
