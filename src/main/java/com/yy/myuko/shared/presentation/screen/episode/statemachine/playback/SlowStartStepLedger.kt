package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * 剩余上限：[capMs] 减去已用的 [elapsedMs]，不低于 0；[capMs] 为 null 时返回 null。
 */
fun c48StallCapMs(capMs: Long?, elapsedMs: Long): Long? =
    capMs?.let { (it - elapsedMs).coerceAtLeast(0L) }

/**
 * 读秒 key：把 episodeTag 中第一个 ':' 换成 '|'。
 */
fun slowStartKeyOfEpisodeTag(episodeTag: String): String =
    episodeTag.replaceFirst(':', '|')

/**
 * 该 episodeTag 这次能否开新的 watch：非活跃集，或 [forceNew] 时换新墙钟。
 */
internal fun startsNewSlowStartWatch(
    activeEpisodeTag: String,
    episodeTag: String,
    forceNew: Boolean,
): Boolean = activeEpisodeTag != episodeTag || forceNew

/**
 * 当前集启动圈偏移：null、负值或 >30s 视为无效 → 0。
 */
internal fun startupTapOffsetMs(tapMs: Long?): Long =
    if (tapMs == null || tapMs < 0L || tapMs > 30_000L) 0L else tapMs

/**
 * 单源启动圈是否武装：[blocked] 时不武装；否则档内（[step] 非空）或 [pending] 且 [allowed] 时武装。
 */
internal fun shouldArmSingleStartupRound(
    step: SlowStartStep?,
    pending: Boolean,
    allowed: Boolean,
    blocked: Boolean,
): Boolean = !blocked && (step != null || (pending && allowed))

/**
 * 启动圈上限剪裁仅在 [suppressed] 与 [overridden] 均为 false 时生效。
 */
internal fun startupCapCutApplies(suppressed: Boolean, overridden: Boolean): Boolean =
    !suppressed && !overridden
