/*
 * Chooses how adjacent episodes are preloaded for the current episode state, and which preload
 * entries to keep. The EpisodeState extensions gather the inputs: the line directive from the
 * video detail, the playing quality rank and the screen mode. They pass these, with the debug
 * override and the metered-saver flag, to resolvePreloadForm, the one decision table. The debug
 * and saver sources are read again on every getter call, so results can change while the state
 * stays the same. The log key and log line record the same inputs next to the chosen form.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.playback.model.parseQualityRank
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** 相邻集预加载是否构建播放器：全屏恒构建；否则仅下一集且画质档位不超过 1080 时构建。 */
fun adjacentPreloadBuildsPlayer(screenMode: ScreenMode, offset: Int, qualityCode: String?): Boolean =
    screenMode == ScreenMode.NarrowFull ||
        offset == 1 && crossFormRankBuildsPlayer(qualityCode?.let(::parseQualityRank))

/** 画质档位未知或不超过 1080 时构建播放器。 */
fun crossFormRankBuildsPlayer(qualityRank: Int?): Boolean = qualityRank == null || qualityRank <= 1080

/**
 * 当前线路在视频详情中声明的预加载指令，未声明为 null。
 */
val EpisodeState.currentLinePreload: Int?
    get() {
        // With no line code there is nothing to look up, so the detail map is not read.
        val lineCode = preloadLineCode ?: return null
        return videoDetailData?.playerCodeToPreload?.get(lineCode)
    }

/** 当前播放选择应采用的预加载形态。 */
val EpisodeState.preloadForm: PreloadForm
    get() = resolvePreloadForm(
        episodeActive = this is EpisodeState.Active,
        linePreload = currentLinePreload,
        debugOverride = PreloadAllDebug.current(),
        screenMode = screenMode,
        qualityRank = preloadQualityRank,
        meteredSaver = MeteredPreloadSaver.active(),
    )

/** 当前应该看哪条线路的预加载开关：选中的线路优先，否则取当前播放线路。 */
val EpisodeState.preloadLineCode: String?
    get() {
        val selection = selection
        return selection?.playerCode ?: activePlayerCode
    }

/**
 * Only Active states with Playing or Preparing playback give a rank. A null rank later counts as
 * at most 1080, so it builds a player.
 */
val EpisodeState.preloadQualityRank: Int?
    get() {
        val playback = (this as? EpisodeState.Active)?.playback
        return when (playback) {
            is PlaybackState.Playing -> parseQualityRank(playback.selectedQuality.quality.code)
            is PlaybackState.Preparing -> playback.currentQuality?.code?.let(::parseQualityRank)
            else -> null
        }
    }

/**
 * 当前预加载形态是否为超高清纯地址预加载。
 */
val EpisodeState.isCrossFormAddressOnlyPreload: Boolean
    get() = preloadForm == PreloadForm.UhdAddressOnly

/**
 * Gives the plain function its own JVM name, because the extension getter above compiles to the
 * same name and parameter type.
 */
@JvmName("isCrossFormAddressOnlyPreloadOf")
fun isCrossFormAddressOnlyPreload(state: EpisodeState): Boolean = state.isCrossFormAddressOnlyPreload

/** 仅保留 0/1 预加载指令，其余视为未声明（null）。 */
fun normalizeLinePreload(linePreload: Int?): Int? = linePreload.takeIf { it == 0 || it == 1 }

/** 预加载需保留的标签：窗口内标签、当前标签及可选的额外标签。 */
fun preloadRetainKeys(windowTags: List<String>, activeTag: String, extraTag: String?): Set<String> =
    windowTags.toSet() + activeTag + listOfNotNull(extraTag)

/** 预加载需保留的相邻集偏移：全屏按窗口计算，否则仅在构建播放器时保留下一集。 */
fun preloadRetainOffsets(
    screenMode: ScreenMode,
    qualityCode: String?,
    windowSize: Int,
    extended: Boolean,
): List<Int> {
    // NarrowFull keeps the whole preload window. Other modes keep at most the next episode: for
    // example, a null quality code gives a null rank and so listOf(1).
    if (screenMode == ScreenMode.NarrowFull) {
        return preloadWindowOffsets(isUhdPreloadQuality(qualityCode), windowSize, extended)
    }
    if (adjacentPreloadBuildsPlayer(screenMode, 1, qualityCode)) {
        return listOf(1)
    }
    return emptyList()
}

fun resolvePreloadForm(
    episodeActive: Boolean,
    linePreload: Int?,
    debugOverride: Int?,
    screenMode: ScreenMode,
    qualityRank: Int?,
    meteredSaver: Boolean,
): PreloadForm {
    // A non-Active state never preloads, whatever the other inputs are.
    if (!episodeActive) return PreloadForm.Off
    // DEBUG 覆盖优先；其次省流档视为 0；否则取线路指令。
    val preload = normalizeLinePreload(debugOverride)
        ?: if (meteredSaver) 0 else normalizeLinePreload(linePreload)
    // Order matters here: a 0 directive beats NarrowFull, so the metered saver gives AddressOnly
    // even in NarrowFull. Example: override 2 normalizes to null, the saver is off, the line
    // directive is 1, the mode is not NarrowFull and the rank is 2160, which is above 1080, so the
    // result is UhdAddressOnly.
    return when {
        preload == 0 -> PreloadForm.AddressOnly
        screenMode == ScreenMode.NarrowFull -> PreloadForm.Player
        preload == null -> PreloadForm.AddressOnly
        // At this point the directive is 1, so an unknown rank or a rank up to 1080 builds a
        // player.
        crossFormRankBuildsPlayer(qualityRank) -> PreloadForm.Player
        else -> PreloadForm.UhdAddressOnly
    }
}

/** 在不可取消的上下文中、于给定调度器上执行退场 release。 */
suspend fun runCrossFormExitRelease(
    databaseDispatcher: CoroutineDispatcher,
    release: () -> Unit,
) = withContext(NonCancellable + databaseDispatcher) { release() }

/**
 * 播放时是否释放其他预加载：未消费 playAnyway 或完成时仍被选中则释放。
 */
fun handlePlayReleasesOthers(
    playAnywayConsumed: Boolean,
    stillSelectedAtCompletion: Boolean,
): Boolean = !playAnywayConsumed || stillSelectedAtCompletion

/**
 * 预加载切换日志的事实键；非 Active 状态返回 null。
 */
fun EpisodeState.preloadSwitchLogKey(): PreloadSwitchLogKey? {
    if (this !is EpisodeState.Active) return null
    // Each source is read once into a local, so the logged form is computed from exactly the
    // values logged rather than through preloadForm, which would read them again.
    val debugOverride = PreloadAllDebug.current()
    val qualityRank = preloadQualityRank
    val linePreload = currentLinePreload
    val meteredSaver = MeteredPreloadSaver.active()
    return PreloadSwitchLogKey(
        lineCode = preloadLineCode,
        linePreload = linePreload,
        debugOverride = debugOverride,
        screenMode = screenMode,
        qualityRank = qualityRank,
        form = resolvePreloadForm(true, linePreload, debugOverride, screenMode, qualityRank, meteredSaver),
        meteredSaver = meteredSaver,
    )
}

fun preloadSwitchLogLine(key: PreloadSwitchLogKey): String {
    // Optional tags appear only when set, and null fields print as null in the template.
    val overrideTag = key.debugOverride?.let { " debug=$it" }.orEmpty()
    val meteredTag = if (key.meteredSaver) " metered=1" else ""
    return "PreloadSwitch line=${key.lineCode} preload=${key.linePreload} mode=${key.screenMode}" +
        " rank=${key.qualityRank} → ${key.form.logName}$overrideTag$meteredTag"
}

/**
 * 退出跨形态预加载时是否需要 release：曾在预加载、不保留播放器且非全屏。
 */
fun releaseOnCrossFormPreloadExit(
    wasPreloading: Boolean,
    keepPlayer: Boolean,
    screenMode: ScreenMode,
): Boolean = wasPreloading && !keepPlayer && screenMode != ScreenMode.NarrowFull
