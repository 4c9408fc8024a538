/*
 * Helpers for episode switches that reuse a preloaded player or a prefetched source. They check
 * whether the cached resolved source still fits the target quality and address lifetime, and ask
 * the switch ad gate within an optional deadline. They also run the formal exchange of prefetched
 * qualities, either next to the gate or held in the machine's deferredFormalExchange until the
 * first frame. All of them read or write the machine's shared caches: resolved sources, prefetched
 * qualities, loaded playables and the deferred exchange. Each returns a miss reason string, or
 * null when the reuse may go ahead.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.stableKey
import com.yy.myuko.shared.domain.ad.FullScreenAdSlot
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.usecase.PreparedPlaySource
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import kotlin.jvm.internal.Ref
import kotlin.time.TimeSource.Monotonic.ValueTimeMark
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/** 预取凭据离过期不到这么久时，算作临近过期（首帧后的正式兑换要赶在它之前）。 */
private const val PREFETCH_NEAR_EXPIRY_MS = 60_000L

/** 闸带回了新凭据（广告令牌或签名）：并行兑换的结果不能再用。 */
internal fun gateCarriesNewCredential(adToken: String?, adSignature: String?): Boolean =
    adToken != null || adSignature != null

/** 等该集正在进行的预载出播放器；没有在途预载时为 null。 */
internal suspend fun awaitInFlightPlayable(
    machine: PlaybackStateMachine,
    episodeName: String,
    episodeNum: Int,
): Playable? = machine.awaitInFlightPreload(episodeName, episodeNum)

/** 预载换集现场问闸：带换集截止时间时在它之内等，否则直接请求换集广告闸；放行后记账。 */
internal suspend fun runSwitchAdGate(
    machine: PlaybackStateMachine,
    selection: EpisodeSelection,
    remainingMs: Long?,
): Pair<PlaybackStateMachine.GateResult, Boolean> {
    // The mark is taken before the gate so the elapsed time covers the whole wait, including any
    // ad shown.
    val mark = machine.timeSource.markNow()
    // The gate is always asked with the episode-switch ad slot.
    val result = machine.requestSwitchGateWithinDeadline(selection, ResolveCause.SwitchEpisode.adSlot, remainingMs)
    // Release bookkeeping gets the elapsed milliseconds and whether the outcome was an ad shown.
    machine.onAdGateReleased(selection, mark.elapsedNow().inWholeMilliseconds, result.first.outcome == SwitchGateOutcome.AdShown)
    return result
}

/** 没有挂着换集截止时间时，不设总上限地请求换集广告闸。 */
internal suspend fun PlaybackStateMachine.requestSwitchGateWithinDeadline(
    selection: EpisodeSelection,
    slot: FullScreenAdSlot,
    remainingMs: Long?,
): Pair<PlaybackStateMachine.GateResult, Boolean> =
    if (remainingMs == null) {
        // With no deadline, the pre-roll gate is requested with no overall limit, and the second
        // value of the pair is always false.
        requestPreRollGate(selection, false, slot) to false
    } else {
        requestSwitchGateWithinDeadline(selection, slot, remainingMs)
    }

/** 丢弃挂着的首帧后正式兑换（仅当 [matches] 认它）。 */
internal fun PlaybackStateMachine.dropDeferredFormalExchange(
    reason: String,
    matches: (PlaybackStateMachine.DeferredFormalExchange) -> Boolean,
) {
    // update retries its lambda when the value changes at the same time, so the drop log may print
    // more than once. A deferred exchange that does not match is kept unchanged.
    deferredFormalExchange.update { deferred ->
        if (deferred != null && matches(deferred)) {
            PlaybackStateMachine.Logger.i {
                "event=prefetch_formal_exchange_drop episode=${decodeRetryKey(deferred.selection)} reason=$reason"
            }
            null
        } else {
            deferred
        }
    }
}

/** 正式兑换按哪一档：AccessPending 带着的目标画质（null 为不指定）。 */
internal fun PlaybackStateMachine.resolveTargetQuality(access: PlaybackState.AccessPending): VideoQualityUi? =
    access.targetQuality

/** 用预取到的画质列表做正式兑换，换出可播地址。 */
internal suspend fun PlaybackStateMachine.exchangePrefetchedQualities(
    selection: EpisodeSelection,
    prepared: PreparedPlaySource.Remote,
    quality: VideoQuality?,
    allowServerPlaylist: Boolean,
): Either<PlaybackError, ResolvedPlaySource> {
    // The exchange runs without forceRefresh, on the prefetched prepared source and the given
    // quality (null leaves it unspecified).
    val result = resolvePlaySourceUseCase.resolvePrepared(
        source = prepared,
        catalog = domainCatalog,
        key = selection.toEpisodeKey(videoId),
        quality = quality,
    )
    // The log records only success or failure; the caller receives the full result.
    PlaybackStateMachine.Logger.i {
        "event=prefetch_formal_exchange_done episode=${decodeRetryKey(selection)} quality=${quality?.code}" +
            " serverPlaylist=$allowServerPlaylist ok=${result.isRight()}"
    }
    return result
}

/** 与闸并行的正式兑换（耗时从 [mark] 起算）。 */
internal suspend fun PlaybackStateMachine.formalExchangeForPrefetch(
    selection: EpisodeSelection,
    prepared: PreparedPlaySource.Remote,
    access: PlaybackState.AccessPending,
    mark: ValueTimeMark,
): Either<PlaybackError, ResolvedPlaySource> =
    PrefetchedFormalExchange(this, selection, prepared, access, Ref.LongRef(), mark).invoke()

/** 复用预取兑换的源起播时沿用的画质：目标画质，没有时取该集已解析源选中的那一档。 */
internal fun PlaybackStateMachine.episodeSwitchQuality(
    selection: EpisodeSelection,
    targetQuality: VideoQualityUi?,
): VideoQualityUi? = targetQuality
    ?: getCachedResolvedSource(selection.episodeName, selection.episodeNum)
        ?.let { it.qualityOptions.getOrNull(it.selectedQualityIndex) }
        ?.toUiModel()
        ?.quality

/** 已解析源的选中档与目标画质不同、或地址已到期时的未命中原因；都合适时为 null。 */
private fun PlaybackStateMachine.cachedSourceMissReason(
    source: ResolvedPlaySource,
    targetQuality: VideoQualityUi,
): String? {
    // A selected index outside the option list counts as a miss rather than an error.
    val selected = source.qualityOptions.getOrNull(source.selectedQualityIndex) ?: return "no-selected-quality"
    // Quality codes are compared ignoring case, so "1080P" matches "1080p".
    if (!selected.quality.code.equals(targetQuality.code, ignoreCase = true)) {
        return "quality-${selected.quality.code}-vs-${targetQuality.code}"
    }
    // The address is checked by wall clock, since it is an absolute expiry time.
    if (source.isUrlExpiredAt(wallClockMs())) return "url-expired"
    return null
}

/**
 * 预载的播放器能否直接接着播：播放器未出错、该集的已解析源还在且就是这个播放器在播、
 * 选中档即目标画质、地址未到期；只做过预取（没正式兑换）的源，须有随后的正式兑换（[formal]）才可复用。
 * 返回未命中原因，可直接起播时为 null。
 */
internal fun PlaybackStateMachine.resolvePreloadedSwitchMissReasonFor(
    episodeName: String,
    episodeNum: Int,
    selection: EpisodeSelection,
    targetQuality: VideoQualityUi,
    playable: Playable,
    formal: Boolean,
): String? {
    // Checks run from the player state to the source. The first failing check names the miss.
    if (isPreloadedPlayerErrored(episodeName, episodeNum)) return "player-errored"
    val source = getCachedResolvedSource(episodeName, episodeNum) ?: return "no-cached-source"
    // The cached source must still back this very player. A source resolved again since the
    // preload has a different stable key.
    if (source.currentPlayable.stableKey != playable.stableKey) return "playable-changed"
    cachedSourceMissReason(source, targetQuality)?.let { return it }
    // A source that was only prefetched may be reused only when a formal exchange will follow.
    if (source.fromPrefetch && !formal) return "prefetch-without-formal"
    PlaybackStateMachine.SwitchRaceLogger.d { "PlaybackSM: preload fits ${decodeRetryKey(selection)} quality=${targetQuality.code}" }
    return null
}

/** 只有预取（无播放器）时能否走预取复用：要有该集的已解析源与画质列表，且选中档合适。 */
internal fun PlaybackStateMachine.prefetchPrecheck(
    episodeName: String,
    episodeNum: Int,
    selection: EpisodeSelection,
    targetQuality: VideoQualityUi,
): String? {
    // Same source checks as for a preloaded player, but no player is needed here.
    val source = getCachedResolvedSource(episodeName, episodeNum) ?: return "no-cached-source"
    cachedSourceMissReason(source, targetQuality)?.let { return it }
    // Either prefetch store is enough for the formal exchange to have something to work from.
    if (getPrefetchedQualities(episodeName, episodeNum) == null && getQualitiesOnlyPrefetch(selection) == null) {
        return "no-prefetched-qualities"
    }
    return null
}

/** 预取的兑换令牌或已解析地址快到期：首帧后的正式兑换要尽快做。 */
internal fun PlaybackStateMachine.isPrefetchCredentialNearExpiry(
    prepared: PreparedPlaySource.Remote,
    source: ResolvedPlaySource,
): Boolean {
    // Both tests look one minute ahead. A token that expires 30 s from now is near expiry, while
    // one that expires 90 s from now is not.
    val now = wallClockMs()
    return prepared.isExchangeTokenExpired(nowMs = now + PREFETCH_NEAR_EXPIRY_MS) ||
        source.isUrlExpiredAt(now, PREFETCH_NEAR_EXPIRY_MS)
}

/**
 * 换到另一集时先看预载：有合目标画质的预载播放器就直接起播（[PlaybackStateMachine.PreloadSwitch.Hit]），
 * 否则给出未命中（带上现场问过的闸）或只有预取可用。不是换集、没开预载、强制重取、已带闸或已在走预取复用时为 null。
 */
internal suspend fun PlaybackStateMachine.preloadedSwitchFor(
    pending: PlaybackState.AccessPending,
): PlaybackStateMachine.PreloadSwitch? {
    // Only a plain episode switch with preload on may look here. A forced refresh, a gate already
    // granted or a prefetch reuse already under way bypass it.
    if (pending.cause != ResolveCause.SwitchEpisode || !isPreloadEnabled() || pending.forceResolve ||
        pending.preGrantedAdGate != null || pending.prefetchReuseGate
    ) {
        return null
    }
    val targetQuality = pending.targetQuality ?: return null
    val selection = pending.selection
    val name = selection.episodeName
    val num = selection.episodeNum
    // The switch sequence is captured now; isSuperseded compares it later, so a newer episode
    // switch makes this one stand down.
    val switchSeq = episodeSwitchSeq
    // A formal exchange is possible when either prefetch store holds qualities for this episode.
    val formalPrepared = getPrefetchedQualities(name, num) ?: getQualitiesOnlyPrefetch(selection)
    // coroutineScope returns only after every coroutine started inside it has finished.
    return coroutineScope {
        resolvePreloadedSwitch(
            playbackStateMachine = this@preloadedSwitchFor,
            alreadyLoaded = getLoadedPlayable(name, num),
            episodeName = name,
            episodeNum = num,
            selection = selection,
            targetQuality = targetQuality,
            formal = formalPrepared != null,
            isSuperseded = { episodeSwitchSeq != switchSeq },
            formalPrepared = formalPrepared,
            playbackSpeed = pending.playbackSpeed,
            aspectRatioMode = pending.aspectRatioMode,
            actionTag = "SwitchEpisode",
        )
    }
}

/** 首帧之后补做预载命中时挂起的正式兑换；换出的源记入该集的已解析源。 */
internal suspend fun PlaybackStateMachine.runDeferredFormalExchange(playing: PlaybackState.Playing) {
    // getAndUpdate clears the deferred exchange only when it belongs to the playing episode and
    // returns the previous value. takeIf then ignores another episode's exchange, which stays
    // pending.
    val deferred = deferredFormalExchange.getAndUpdate { if (it?.selection == playing.selection) null else it }
        ?.takeIf { it.selection == playing.selection } ?: return
    val selection = deferred.selection
    // Only a successful exchange is cached as the episode's resolved source. A failure is dropped,
    // and the deferred entry stays cleared.
    exchangePrefetchedQualities(selection, deferred.prepared, deferred.quality, playing.allowServerPlaylist)
        .onRight { cacheResolvedSource(selection.episodeName, selection.episodeNum, it) }
}
