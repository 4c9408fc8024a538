/*
 * Derives display values for the episode page from EpisodeState and PlaybackState: whether a line
 * switch or a play can go ahead, what the cover and progress bar show, the position the skip
 * panels read, and whether danmaku is drawn.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel

/** 当前线路之外还有没试过、且含本集的远程线路可换时为 true（失败面板据此显示「换线路」）。 */
val EpisodeState.canSwitchSource: Boolean
    get() = currentCatalog?.nextSwitchablePlayer(activePlayerCode, errorPanelTriedLines, selection) != null

/** 点播放时要提示而不起播的原因：已下架、内容准备中；可以起播时为 null。 */
val EpisodeState.playIntentBlockedMessage: String?
    get() = when {
        // The removed check comes first, so a detail that is both removed and preparing shows the
        // removed message.
        isDetailRemoved -> "资源已下架"
        isContentPreparing -> "内容准备中"
        else -> null
    }

/** 起播请求已发出、或播放已离开 Idle 时，封面上的播放按钮不再显示。 */
val EpisodeState.isCoverPlayButtonHidden: Boolean
    get() = this is EpisodeState.Active && (pendingPlayRequest || playback !is PlaybackState.Idle)

/** 新一次尝试（待校验 / 待广告 / 准备中）带着起播位置时，进度条先显示该位置；否则 null。 */
fun PlaybackState.progressPositionOverrideMsOrNull(): Long? = when (this) {
    is PlaybackState.AccessPending -> startWith
    is PlaybackState.AdPending -> startWith
    is PlaybackState.Preparing -> startWith
    else -> null
}?.takeIf { it > 0L }

/**
 * 面板（片头片尾等）取当前位置：[usePlaybackPositionForSkipCommands] 时优先取新尝试的起播位置，
 * 否则取进度条位置；时长已知时夹在 [0, 时长]。
 */
fun panelPositionMs(
    playbackState: PlaybackState,
    observedPositionMs: Long,
    durationMs: Long,
    usePlaybackPositionForSkipCommands: Boolean,
): Long {
    // A start position of 0 or less is already dropped, and the override is used only when the
    // flag is set; otherwise the observed position is used.
    val position = playbackState.progressPositionOverrideMsOrNull()
        ?.takeIf { usePlaybackPositionForSkipCommands }
        ?: observedPositionMs
    // Example: 95000 with duration 90000 gives 90000; with duration 0 (unknown) only negatives are
    // raised, so -5 gives 0 and 95000 stays.
    return if (durationMs > 0L) position.coerceIn(0L, durationMs) else position.coerceAtLeast(0L)
}

/** 播放区中央错误浮层的文案。 */
val PlaybackState.Error.overlayMessage: String
    get() = message

/** 全屏时显示的画质名：仅播放中有值。 */
val PlaybackState.fullscreenQualityLabel: String?
    get() = (this as? PlaybackState.Playing)?.selectedQuality?.quality?.label

/** 占位播放器（还没绑定真实播放器）上不铺弹幕。 */
fun danmakuListForPlayer(isPlaceholder: Boolean, list: List<DanmakuUiModel>): List<DanmakuUiModel> =
    if (isPlaceholder) emptyList() else list
