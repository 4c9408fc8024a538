/*
 * Pure helper functions used by a Garlenex-backed mediamp player to choose engines, classify and
 * rewrite errors, decide fallbacks and restarts, and map engine state into mediamp state. Errors
 * go through networkLostRewrite and toPlayerErrorKind, and the resulting Io, Decode or Unknown
 * kind drives predicates such as offlineSkipsEngineFallback and onlineNetworkErrorKeepsEngine.
 * Startup engine choice chains startupRoundEngine into renderedEngineStartupRound into
 * singleStartupRoundEngine. runStartupCutRestart mutates the StartupCutRestart it is given, so
 * each record allows only one restart; everything else is stateless apart from the module-level
 * hint lists and executor.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope
import com.garlenex.player.PlayOption
import com.garlenex.player.PlayState
import com.garlenex.player.PlaybackRequestId
import com.garlenex.player.GarlenexError
import com.garlenex.player.engine.EngineType
import com.garlenex.player.engine.mao.MaoEngine
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.tallator.mediamp.PlaybackState
import org.tallator.mediamp.metadata.AudioTrack
import org.tallator.mediamp.metadata.TrackLabel

/**
 * Matched case-sensitively by isEngineNetworkError; a substring hit anywhere in the message
 * classifies it as Io.
 */
private val ENGINE_NETWORK_ERROR_HINTS = listOf("MAO 网络错误", "网络不可用", "网络超时 (IJK:")

/**
 * Matched ignoring case by isDecoderCreateFailure.
 */
private val DECODER_CREATE_FAILURE_HINTS = listOf(
    "视频解码器创建失败",
    "NO_EXCEEDS_CAPABILITIES",
    "Decoder init failed",
    "DecoderInitializationException",
)

/**
 * Range 错页路由的跳过原因。
 *
 * @param activeEngine 本会话实际播放引擎
 * @param preferredEngine 偏好引擎
 * @return 非 null = 跳过原因名（"off" / "mao_ok" / "engine"）；null = 不跳过。
 */
internal fun byterangeRouteSkipReason(
    enabled: Boolean,
    activeEngine: EngineType,
    preferredEngine: EngineType,
    unsupportedKind: UnsupportedByterangeKind?,
): String? {
    // Checks run in order: disabled wins, then an unsupported kind that MAO plays, and only then
    // engine choice. Example: enabled, kind null, active MAO, preferred IJK gives "engine".
    if (!enabled) return "off"
    if (unsupportedKind != null && unsupportedKind.maoPlays) return "mao_ok"
    // True when the session already runs on MEDIA3 or the preference is MEDIA3 or IJK; an AUTO or
    // MAO preference with a non-MEDIA3 active engine returns null.
    val optsMao = activeEngine == EngineType.MEDIA3 ||
        preferredEngine == EngineType.MEDIA3 || preferredEngine == EngineType.IJK
    return if (optsMao) "engine" else null
}

/**
 * 封面媒体 key：scope 的 videoId 与 episodeKey 均非空时为 `ep:<episodeKey>`，否则回退 `uri:<uri>`。
 * uri 为 null/blank → null。
 */
internal fun coverMediaKeyOf(uri: String?, scope: MediaCacheScope?): String? {
    if (uri.isNullOrBlank()) return null
    // Both ids must be non-blank, so a scope with videoId "" and episodeKey "e1" and uri "u" still
    // yields "uri:u".
    val epKey = scope?.takeIf { it.videoId.isNotBlank() && it.episodeKey.isNotBlank() }
        ?.episodeKey
    return if (epKey != null) "ep:$epKey" else "uri:$uri"
}

/**
 * [PreferredEngine] → [EngineType]；MAO/IJK 的本地库不可用时降级为 AUTO。
 */
internal fun engineTypeFor(
    preference: PreferredEngine,
    maoNativeAvailable: () -> Boolean,
    ijkNativeAvailable: () -> Boolean,
): EngineType =
    when (preference) {
        // Each availability lambda is invoked only for its own preference, so one call probes at
        // most one native library.
        PreferredEngine.MAO -> if (maoNativeAvailable()) EngineType.MAO else EngineType.AUTO
        PreferredEngine.MEDIA3 -> EngineType.MEDIA3
        PreferredEngine.IJK -> if (ijkNativeAvailable()) EngineType.IJK else EngineType.AUTO
        PreferredEngine.AUTO -> EngineType.AUTO
    }

/** IJK 网关直连重试的跳过原因；null = 可以重试。 */
internal fun ijkGatewayDirectRetrySkipReason(
    forcedSoftware: Boolean,
    isIjk: Boolean,
    rendered: Boolean,
    gatewayHttpStatus: Int?,
    alreadyRetried: Boolean,
    hasDirectUri: Boolean,
): String? {
    // The first failing check names the reason, so a rendered non-IJK session reports "not_ijk",
    // not "rendered".
    if (!forcedSoftware) return "not_forced_soft"
    if (!isIjk) return "not_ijk"
    if (rendered) return "rendered"
    if (alreadyRetried) return "already_retried"
    // Only a gateway status in 400..499 qualifies: 404 passes, while 500 or null gives
    // "no_gateway_4xx".
    if (gatewayHttpStatus == null || gatewayHttpStatus !in 400..499) return "no_gateway_4xx"
    if (!hasDirectUri) return "no_direct_uri"
    return null
}

/**
 * Null or empty messages are never decoder failures.
 */
internal fun isDecoderCreateFailure(message: String?): Boolean {
    if (message.isNullOrEmpty()) return false
    return DECODER_CREATE_FAILURE_HINTS.any { message.contains(it, ignoreCase = true) }
}

internal fun isEngineNetworkError(message: String?): Boolean {
    if (message.isNullOrEmpty()) return false
    // Unlike the decoder check, this comparison is case-sensitive.
    return ENGINE_NETWORK_ERROR_HINTS.any { message.contains(it) }
}

/**
 * toPlayerErrorKind treats a match here as Decode, checked after the numeric code ranges.
 */
internal fun isMidStreamDecodeError(message: String?): Boolean =
    !message.isNullOrEmpty() && message.contains("视频解码错误")

/** 有效音轨：类型为音频（1）且声道数大于 0。 */
internal fun MaoEngine.TrackInfo.isEffectiveAudioTrack(): Boolean =
    type == 1 && channels > 0

/** MAO 音轨 → mediamp 音轨；名称依次取标题、语言、「音轨N」。 */
internal fun mapMaoAudioTracks(tracks: List<MaoEngine.TrackInfo>): List<AudioTrack> =
    tracks.filter { it.isEffectiveAudioTrack() }.mapIndexed { position, info ->
        val language = info.language.takeUnless { it.isBlank() }
        // Blank title or language counts as absent. position counts only effective tracks after
        // filtering, so the second effective track with neither title nor language gets the
        // fallback name ending in 2.
        val title = info.title.takeUnless { it.isBlank() }
        // The engine's own index, not the list position, fills the first two arguments;
        // selectedMaoAudioIndex returns that same index.
        AudioTrack(
            info.index.toString(),
            info.index.toString(),
            title ?: language ?: "音轨${position + 1}",
            if (language != null) listOf(TrackLabel(language, language)) else emptyList(),
        )
    }

/**
 * Engine index of the first selected effective track; null when none is selected or the list is
 * empty.
 */
internal fun selectedMaoAudioIndex(tracks: List<MaoEngine.TrackInfo>): Int? =
    tracks.filter { it.isEffectiveAudioTrack() }.firstOrNull { it.selected }?.index

/** 网络已断开时把 IO 类错误改写为 [GarlenexError.NetworkUnreachable]。 */
internal fun networkLostRewrite(error: GarlenexError, networkLost: Boolean): GarlenexError {
    // Online, or already NetworkUnreachable, returns the error unchanged.
    if (!networkLost || error is GarlenexError.NetworkUnreachable) return error
    // Only Io errors are rewritten; Decode and Unknown errors keep their identity even with the
    // network lost.
    return if (error.toPlayerErrorKind() == PlayerErrorKind.Io) GarlenexError.NetworkUnreachable else error
}

/**
 * Offline, every kind except Decode skips the fallback, Unknown included.
 */
internal fun offlineSkipsEngineFallback(offline: Boolean, error: GarlenexError): Boolean =
    offline && error.toPlayerErrorKind() != PlayerErrorKind.Decode

/**
 * All four conditions must hold; a Decode or Unknown error never keeps the engine here.
 */
internal fun onlineNetworkErrorKeepsEngine(
    online: Boolean,
    engineExcluded: Boolean,
    engineHealthy: Boolean,
    error: GarlenexError,
): Boolean =
    online && !engineExcluded && engineHealthy && error.toPlayerErrorKind() == PlayerErrorKind.Io

/**
 * Once entered from PLAYING, the flag stays true across consecutive BUFFERING states; any
 * non-BUFFERING state clears it.
 */
internal fun pausedByBufferingAfter(
    state: PlayState,
    previous: PlaybackState,
    pausedByBuffering: Boolean,
): Boolean =
    state == PlayState.BUFFERING && (previous == PlaybackState.PLAYING || pausedByBuffering)

/** 同一 URL 且间隔在 0..10000ms 内时，预备切换的网关可复用。 */
internal fun preparedSwitchGatewayReusable(slotUrl: String, url: String, elapsedMs: Long): Boolean =
    slotUrl == url && elapsedMs in 0..10_000

/** Media3 在 PLAYING 中卡住（引擎错误码 1003）。 */
internal fun GarlenexError.isMedia3StuckPlaying(): Boolean =
    this is GarlenexError.PlaybackFailed &&
        engineName == "MEDIA3" &&
        engineErrorCode == 1003

/**
 * Branch order settles overlaps: numeric ranges beat message hints, and decode hints are checked
 * before network hints. Example: code 1500 is Io whatever the message; a code outside both ranges
 * with a message matching decoder and network hints is Decode.
 */
internal fun GarlenexError.toPlayerErrorKind(): PlayerErrorKind = when {
    code in 1000 until 2000 -> PlayerErrorKind.Io
    code in 2000 until 3000 -> PlayerErrorKind.Decode
    isDecoderCreateFailure(message) -> PlayerErrorKind.Decode
    isMidStreamDecodeError(message) -> PlayerErrorKind.Decode
    this is GarlenexError.PlaybackFailed && this.isEngineNetworkError -> PlayerErrorKind.Io
    isEngineNetworkError(message) -> PlayerErrorKind.Io
    else -> PlayerErrorKind.Unknown
}

/** 同上；另把 0..15000ms 位置内的 Media3 卡住视为 IO 错误。 */
internal fun GarlenexError.toPlayerErrorKind(positionMs: Long?): PlayerErrorKind {
    val kind = toPlayerErrorKind()
    // Only Unknown is upgraded: a stuck-playing error at position 5000 becomes Io, while at 20000
    // or with a null position it stays Unknown.
    if (kind == PlayerErrorKind.Unknown && isMedia3StuckPlaying() &&
        positionMs != null && positionMs in 0..15_000
    ) {
        return PlayerErrorKind.Io
    }
    return kind
}

/**
 * null means the engine state should leave the current mediamp state unchanged.
 */
internal fun PlayState.toMediampPlaybackStateOrNull(previous: PlaybackState): PlaybackState? =
    when (this) {
        PlayState.IDLE, PlayState.PREPARING, PlayState.PREPARED -> PlaybackState.READY
        PlayState.PLAYING -> PlaybackState.PLAYING
        // PAUSED after FINISHED or ERROR returns null so those end states are not overwritten.
        PlayState.PAUSED ->
            if (previous != PlaybackState.FINISHED && previous != PlaybackState.ERROR) PlaybackState.PAUSED else null
        // Buffering maps to PAUSED only when leaving PLAYING; otherwise null keeps the current
        // state.
        PlayState.BUFFERING -> if (previous == PlaybackState.PLAYING) PlaybackState.PAUSED else null
        PlayState.COMPLETED -> PlaybackState.FINISHED
        PlayState.ERROR -> PlaybackState.ERROR
    }

/** 引擎与公开缓冲水位都不大于 0 时视为未上报。 */
internal fun isBufferAheadUnreported(engineBufferMs: Long, publicBufferMs: Long): Boolean =
    engineBufferMs <= 0 && publicBufferMs <= 0

/** 引擎缓冲为 0 时改用估值（有的话）。 */
internal fun vetoBufferAheadMs(engineBufferMs: Long, bufferedEstimateMs: Long?): Long =
    if (engineBufferMs == 0L && bufferedEstimateMs != null) bufferedEstimateMs else engineBufferMs

/** 仅在 PLAYING/BUFFERING 时采用新估值，其余状态沿用上一估值。 */
internal fun nextVetoBufferEstimate(
    engineState: PlayState,
    previousEstimate: Long?,
    freshEstimate: Long?,
): Long? = when (engineState) {
    PlayState.PLAYING, PlayState.BUFFERING -> freshEstimate
    else -> previousEstimate
}

/** 单文件（非 HLS playlist）失败时把其主机名（小写）加入失败主机集合。 */
internal fun singleFileFailedHosts(
    failedHosts: Set<String>,
    uri: String?,
): Set<String> {
    // Playlist URIs are skipped, so HLS failures never mark a host; a null uri or a null host from
    // hostOfUrl leaves the set unchanged.
    val host = uri
        ?.takeUnless { isHlsPlaylistUri(it) }
        ?.let { hostOfUrl(it) }
        ?.lowercase()
    // Set addition ignores a host already present.
    return if (host != null) failedHosts + host else failedHosts
}

internal fun singleRoundBackupAfterFirstFrame(pinned: EngineType, activeEngine: EngineType?): EngineType? {
    // null whenever the active engine, or pinned when no engine is active, is MEDIA3; the second
    // check only matters when activeEngine is null.
    if (activeEngine == EngineType.MEDIA3) return null
    if ((activeEngine ?: pinned) == EngineType.MEDIA3) return null
    return EngineType.MEDIA3
}

/**
 * A reported failed engine wins over the pinned one.
 */
internal fun singleRoundFailedEngine(pinned: EngineType?, failedEngine: EngineType?): EngineType? =
    failedEngine ?: pinned

/** 仅偏好为 AUTO 时决定单轮起播引擎：MAO 不可用时退 Media3，MEDIA3/IJK 以外的都归 Media3。 */
internal fun singleStartupRoundEngine(
    currentPreference: EngineType,
    lastEngine: EngineType?,
    maoNativeAvailable: () -> Boolean,
): EngineType? {
    // Any non-AUTO preference returns null, leaving the engine choice to the caller.
    if (currentPreference != EngineType.AUTO) return null
    if (lastEngine == EngineType.MAO) {
        return if (maoNativeAvailable()) EngineType.MAO else EngineType.MEDIA3
    }
    // A null lastEngine also lands here and yields MEDIA3.
    if (lastEngine != EngineType.MEDIA3 && lastEngine != EngineType.IJK) return EngineType.MEDIA3
    return lastEngine
}

/**
 * The rendered engine, when known, is preferred over the failed one as the hint for the next
 * round.
 */
internal fun renderedEngineStartupRound(
    currentPreference: EngineType,
    renderedEngine: EngineType?,
    failedEngine: EngineType?,
    maoNativeAvailable: () -> Boolean,
): EngineType? =
    singleStartupRoundEngine(currentPreference, renderedEngine ?: failedEngine, maoNativeAvailable)

internal fun startupRoundEngine(
    currentPreference: EngineType,
    rendered: Boolean,
    renderedEngine: EngineType?,
    failedEngine: EngineType?,
    maoNativeAvailable: () -> Boolean,
): EngineType? =
    if (rendered) {
        // After a first frame, the rendered engine steers the next round.
        renderedEngineStartupRound(currentPreference, renderedEngine, failedEngine, maoNativeAvailable)
    } else {
        // Without a first frame only the failed engine is considered.
        singleStartupRoundEngine(currentPreference, failedEngine, maoNativeAvailable)
    }

/** 起播被切断后重启一次（同一网关、未出首帧、尚未重启过）。 */
internal fun runStartupCutRestart(
    restart: StartupCutRestart?,
    gateway: Any?,
    currentGateway: Any?,
    firstFrameRendered: Boolean,
    gate: GarlenexPlayTakeoverGate,
    resetForNewRequest: () -> Unit,
    restartPositionMs: () -> Long,
    play: (String, PlayOption) -> PlaybackRequestId,
): StartupCutRestartOutcome {
    // Identity comparison: the record, the callback's gateway and the current gateway must be one
    // object, otherwise the callback belongs to an older request.
    if (restart == null || gateway == null || restart.gateway !== gateway || currentGateway !== gateway) {
        return StartupCutRestartOutcome.STALE_GATEWAY
    }
    if (firstFrameRendered) return StartupCutRestartOutcome.FIRST_FRAME
    if (restart.used) return StartupCutRestartOutcome.ALREADY_RESTARTED
    // Marked before play, so a restart whose play throws still uses up the single attempt.
    restart.used = true
    val startMs = EngineFallbackGuard.startupRestartStartPositionMs(
        null,
        restartPositionMs(),
        restart.option.startPosition,
    )
    // When startupRestartStartPosition yields null, the original option is reused unchanged.
    val option = startMs?.let { restart.option.withRestartStartPosition(it) } ?: restart.option
    // Per-request state is cleared before the new request is issued through the gate.
    resetForNewRequest()
    return try {
        gate.restart(restart.sessionId) { play(restart.kernelUri, option) }
        StartupCutRestartOutcome.RESTARTED
    } catch (e: Exception) {
        // play 抛错即视为重启失败
        StartupCutRestartOutcome.PLAY_FAILED
    }
}

/** 复制播放选项并替换起播位置。 */
internal fun PlayOption.withRestartStartPosition(startPositionMs: Long): PlayOption {
    // Fields are copied one by one; nullable ones are set only when non-null, so absent values
    // keep the builder defaults.
    val builder = PlayOption.Builder()
        .startPosition(startPositionMs)
        .playbackSpeed(playbackSpeed)
        .headers(headers)
        .backupHosts(backupHosts)
        .startReason(startReason)
        .expectedVideo(expectedVideoWidth, expectedVideoHeight, expectedVideoCodec)
        .forceSoftwareDecode(forceSoftwareDecode)
    preferredQuality?.let { builder.preferredQuality(it) }
    drmToken?.let { builder.drmToken(it) }
    subtitleUrl?.let { builder.subtitleUrl(it) }
    formatHint?.let { builder.formatHint(it) }
    p2pRoomId?.let { builder.p2pRoomId(it) }
    cacheSource?.let { builder.cacheSource(it) }
    upstreamDataSourceFactory?.let { builder.upstreamDataSourceFactory(it) }
    return builder.build()
}

/** HLS playlist（.m3u8）判定，忽略查询串与片段。 */
internal fun isHlsPlaylistUri(uri: String): Boolean =
    uri.substringBefore('?').substringBefore('#').endsWith(".m3u8", ignoreCase = true)

// 后台关闭网关用的单线程守护执行器
private val gatewayCloser: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "zq-gateway-close").apply { isDaemon = true }
}

/**
 * 在 IO 上执行 [block] 并最多等待 [timeoutMs]；超时返回 null，后台任务不随之取消。
 */
internal suspend fun <T> awaitDetachedWithin(
    scope: CoroutineScope,
    timeoutMs: Long,
    block: suspend () -> T,
): T? {
    // The task is a child of the given scope, not the caller, so the timeout cancels only the
    // await and the block keeps running.
    val deferred = scope.async(Dispatchers.IO) { block() }
    // If T is nullable, a block returning null cannot be told apart from a timeout.
    return withTimeoutOrNull(timeoutMs) { deferred.await() }
}
