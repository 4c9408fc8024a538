/*
 * Pure decision helpers for preloading the episodes beside the current one. They decide how much
 * to prebuild for a neighbour, how far to resolve its source, and which offsets get a full preload
 * or only an address prefetch. adjacentPreloadIdentity condenses the playback state into the
 * inputs that gate the preload, and shouldRunAdjacentPreload checks them. None of the functions
 * holds state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.getStableKey

/** 相邻集预构建：整集预载（建播放器并装入片源）、只建播放器实例，或都不做。 */
internal enum class AdjacentPrebuild {
    FullPreload,
    InstanceOnly,
    None,
}

/** 上一次切集的方向。 */
internal enum class EpisodeSwitchDirection {
    Forward,
    Backward,
}

/** 自动连播预热重拉的原因。 */
internal enum class AutoplayWarmRefetchCause {
    /** 下一集没有已解析的片源。 */
    NoWarmSource,

    /** 下一集预取的清晰度列表的交换令牌已过期。 */
    TokenExpired,
}

/**
 * 游客稳态整集预载：服务端已回应预取（echo）的游客，下一集照样整集预载。
 */
internal fun guestAdjacentFullPreload(isGuest: Boolean, openedByEcho: Boolean, offset: Int): Boolean =
    isGuest && openedByEcho && offset == 1

/**
 * 预构建形态：游客稳态整集预载；不建播放器则不预构建；echo 放开的游客其余集只建实例；否则整集预载。
 */
internal fun adjacentPrebuildMode(
    preloadPlayer: Boolean,
    openedByEcho: Boolean,
    guestSteadyStateFullPreload: Boolean = false,
): AdjacentPrebuild = when {
    // The guest steady-state flag is checked first, so it wins even when preloadPlayer is false:
    // guestAdjacentFullPreload(true, true, 1) gives FullPreload.
    guestSteadyStateFullPreload -> AdjacentPrebuild.FullPreload
    !preloadPlayer -> AdjacentPrebuild.None
    // Past the guest case, an echo-opened neighbour gets only a player instance with no source
    // loaded.
    openedByEcho -> AdjacentPrebuild.InstanceOnly
    else -> AdjacentPrebuild.FullPreload
}

/**
 * 相邻集解析的程度；null 为预载解析（结果带预取标记，起播时再正式交换）。
 * 有跳过理由只取清晰度；会员（或调试模拟会员）正式解析；游客稳态整集预载做预载解析；
 * echo 放开的游客其余集只取清晰度。
 */
internal fun adjacentResolveMode(
    prebuild: AdjacentPrebuild,
    memberReason: String?,
    skipReason: String?,
    debugAsMember: Boolean,
    guestSteadyStateFullPreload: Boolean = false,
    openedByEcho: Boolean = false,
): AdjacentResolveMode? = when {
    // Order matters: a skip reason downgrades even a member to qualities only, and a member
    // resolves formally before any guest rule is checked.
    skipReason != null -> AdjacentResolveMode.QualitiesOnly
    memberReason != null || debugAsMember -> AdjacentResolveMode.Formal
    guestSteadyStateFullPreload -> null
    openedByEcho && prebuild != AdjacentPrebuild.FullPreload -> AdjacentResolveMode.QualitiesOnly
    else -> null
}

/**
 * 相邻集预载窗口（相对当前集的偏移）。只按滑动方向时只取上次切集的方向（未切过按向后）；
 * 否则为 [PRELOAD_WINDOW_SIZE] 集并带上一集。超高清只看下一集。
 */
internal fun preloadWindowOffsets(isUhd: Boolean, direction: EpisodeSwitchDirection?, intentOnly: Boolean): List<Int> = when {
    isUhd -> listOf(1)
    // For the full window it delegates to the three-argument overload with PRELOAD_WINDOW_SIZE and
    // extended = true.
    !intentOnly -> preloadWindowOffsets(false, PRELOAD_WINDOW_SIZE, extended = true)
    direction == EpisodeSwitchDirection.Backward -> listOf(-1)
    else -> listOf(1)
}

/** 只预取地址的偏移：只按滑动方向时，另一方向的相邻集只预取地址；超高清与全窗口时没有。 */
internal fun preloadAddressOnlyOffsets(isUhd: Boolean, direction: EpisodeSwitchDirection?, intentOnly: Boolean): List<Int> = when {
    isUhd || !intentOnly -> emptyList()
    // This mirrors preloadWindowOffsets on the opposite side, so a null direction (taken as
    // forward) prefetches only the address of offset -1.
    direction == EpisodeSwitchDirection.Backward -> listOf(1)
    else -> listOf(-1)
}

/**
 * 相邻预载的输入：当前集、已装入的播放源、预载开关、超高清保持与是否跨形态。
 * 软切画质尚未出首帧时不给播放源键（预载按住不动）。
 */
internal fun adjacentPreloadIdentity(
    playback: PlaybackState,
    preloadEnabled: Boolean,
    crossForm: Boolean,
): AdjacentPreloadIdentity {
    val playing = playback as? PlaybackState.Playing
    // A pending soft switch blanks playableKey below, which keeps shouldRunAdjacentPreload false
    // while it is pending.
    val softSwitchPending = playing?.qualitySwitchApplying?.softSwitch != null
    return AdjacentPreloadIdentity(
        episodeName = playing?.selection?.episodeName,
        playableKey = playing?.takeUnless { softSwitchPending }?.currentPlayable?.getStableKey(),
        preloadEnabled = preloadEnabled,
        uhdFastHold = playing != null && isUhdPreloadQuality(playing.loadedQuality?.code),
        crossForm = crossForm,
    )
}

/** 播着且没有在等软切首帧时才做相邻预载。 */
internal fun shouldRunAdjacentPreload(identity: AdjacentPreloadIdentity): Boolean =
    identity.episodeName != null && identity.playableKey != null
