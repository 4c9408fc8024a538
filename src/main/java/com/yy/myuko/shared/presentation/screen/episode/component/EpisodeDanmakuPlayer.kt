/*
 * Feeds a player's danmaku list into a render host through a time-based danmaku session, and keeps
 * that feed in step with list changes, pause state, host readiness and lifecycle. A cache
 * remembered per player and host holds the last source list, collection, session and event flow.
 * On each list change the code either pushes self-sent tail items straight to the host, or builds
 * a new collection off the effect's dispatcher and swaps in its event flow. A separate effect
 * collects that flow only while the lifecycle is at least STARTED and turns Add and Repopulate
 * events into host calls.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.core.ui.foundation.util.parseHexColor
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.danmakuSkinOfId
import com.yy.myuko.feature.danmaku.api.DanmakuCollection
import com.yy.myuko.feature.danmaku.api.DanmakuContent
import com.yy.myuko.feature.danmaku.api.DanmakuContinuation
import com.yy.myuko.feature.danmaku.api.DanmakuEvent
import com.yy.myuko.feature.danmaku.api.DanmakuInfo
import com.yy.myuko.feature.danmaku.api.DanmakuStartShift
import com.yy.myuko.feature.danmaku.api.TimeBasedDanmakuSession
import com.yy.myuko.feature.danmaku.ui.DanmakuPresentation
import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost
import com.yy.myuko.feature.danmaku.ui.DanmakuHost
import com.yy.myuko.shared.presentation.screen.episode.danmaku.EpisodeDanmakuPriority
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuExtra
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuHostEnv
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.features.PlaybackSpeed
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * 播放器上的本地弹幕层。
 *
 * 以弹幕列表构建 [DanmakuCollection]，并按播放进度生成会话；若新列表只是在旧列表尾部追加了
 * 自己发送的弹幕，则直接送入 [DanmakuRenderHost]，不重建会话。会话事件仅在生命周期处于
 * STARTED 时送入渲染宿主。
 *
 * @param danmakuHostState 弹幕渲染宿主。
 * @param danmakuList 要显示的弹幕列表。
 * @param playerState 播放器，提供播放进度与倍速。
 * @param paused 是否暂停弹幕，写入 [DanmakuRenderHost.setPaused]。
 */
@Composable
fun EpisodeDanmakuPlayer(
    danmakuHostState: DanmakuRenderHost,
    danmakuList: List<DanmakuUiModel>,
    playerState: MediampPlayer,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    // 倍速；播放器不支持倍速时固定为 1。
    val speed = remember(playerState) { playerState.features[PlaybackSpeed.Key] }
    // Without a speed feature this is a constant flow of 1f, so sessions see normal speed.
    val playbackSpeed by (speed?.valueFlow ?: flowOf(1f)).collectAsStateWithLifecycle(1f)
    // The session reads speed through this holder, so speed changes reach a running session
    // without rebuilding it.
    val latestPlaybackSpeed = rememberUpdatedState(playbackSpeed)
    val progress = remember(playerState) { playerState.currentPositionMillis.map { it.milliseconds } }
    // Keyed on player and host, so switching either drops the cached session, and the next list
    // change starts from a null source.
    val sessionCache = remember(playerState, danmakuHostState) { EpisodeDanmakuSessionCache() }
    // 当前会话的事件流，由下方 LaunchedEffect 消费。
    var eventFlow by remember<MutableState<Flow<DanmakuEvent>?>>(playerState, danmakuHostState) {
        mutableStateOf(null)
    }

    // 列表变化时：尾部仅追加自己发送的弹幕则直接发送，否则重建弹幕集合与会话。
    LaunchedEffect(danmakuList, playerState, danmakuHostState) {
        // On the first run the cache source is null, so delta is null and the rebuild branch runs.
        // Example: old [a, b] and new [a, b, s], with s self-sent, give delta [s].
        val delta = selfAppendDelta(sessionCache.source, danmakuList)
        // Direct send needs a live event stream and a collection that accepted the new items. If
        // appendShown returns false, the whole collection is rebuilt instead.
        if (delta != null && sessionCache.events != null &&
            sessionCache.collection?.appendShown(delta.map { it.toDanmakuInfo() }) == true
        ) {
            sessionCache.source = danmakuList
            sessionCache.directSend.addAll(delta)
            // The copy is taken before clearing, so the loop below sends a stable snapshot.
            val toSend = sessionCache.directSend.toList()
            sessionCache.directSend.clear()
            // Each item goes to the host as its own presentation, outside the session's event
            // flow.
            toSend.forEach { danmakuHostState.send(DanmakuPresentation(it.toDanmakuInfo())) }
        } else {
            // A null or empty previous source yields a fresh start with no shift, which also makes
            // continueFrom null.
            val (freshStart, startShift) = episodeDanmakuStartMode(sessionCache.source, sessionCache.collection)
            val continueFrom = episodeDanmakuContinueFrom(
                freshStart = freshStart,
                oldSource = sessionCache.source,
                oldCollection = sessionCache.collection,
                newSource = danmakuList,
            )
            // By default this runs on Dispatchers.Default, so building the collection does not
            // block the effect's dispatcher.
            val collection = buildEpisodeDanmakuCollection(
                danmakuList = danmakuList,
                fixedVisibleMillis = danmakuHostState.fixedPresentDurationMillis,
                freshStart = freshStart,
                startShift = startShift,
                continueFrom = continueFrom,
            )
            // The session evaluates the speed lambda itself, so it reads the latest remembered
            // value each time.
            val session = collection.at(progress, { latestPlaybackSpeed.value }, null)
            val sessionEvents = session.events
            // These writes come after the build, so if this effect is cancelled mid-build, the
            // cache keeps the previous source and session.
            sessionCache.source = danmakuList
            sessionCache.collection = collection
            sessionCache.session = session
            sessionCache.events = sessionEvents
            sessionCache.directSend.clear()
            // Assigning a new flow restarts the collecting effect below, which then stops reading
            // the old session's events.
            eventFlow = sessionEvents
        }
    }

    // Runs again on every paused change, so the host's paused flag follows the parameter.
    LaunchedEffect(danmakuHostState, paused) {
        danmakuHostState.setPaused(paused)
    }

    // 渲染宿主就绪代数变化时请求会话重新填充当前可见弹幕。
    LaunchedEffect(danmakuHostState) {
        collectReadyRepopulate(danmakuHostState.readyGeneration) {
            // The session is read at call time, so a rebuilt session also receives later
            // repopulate requests.
            sessionCache.session?.requestRepopulate()
        }
    }

    // 仅在生命周期至少 STARTED 时把会话事件送入渲染宿主。
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on eventFlow, so each rebuild cancels the previous collector; a null flow means no
    // session exists yet, and nothing is collected. Add events are timed at the danmaku's play
    // time plus its lateness.
    LaunchedEffect(eventFlow, lifecycle) {
        (eventFlow ?: return@LaunchedEffect).collectWhileStarted(lifecycle.currentStateFlow) { event ->
            when (event) {
                is DanmakuEvent.Add ->
                    danmakuHostState.trySend(
                        DanmakuPresentation(event.danmaku),
                        videoPlaybackTimeMs = event.danmaku.playTimeMillis + event.lateMillis,
                        // The hosts place by the width they measured themselves.
                        displayWidthPx = 0,
                        durationMs = EpisodeDanmakuHostEnv.episodeDurationMs(danmakuHostState),
                        playbackSpeed = event.playbackSpeed,
                    )
                is DanmakuEvent.Repopulate ->
                    danmakuHostState.repopulate(
                        event.list.map { DanmakuPresentation(it) },
                        event.playTimeMillis,
                    )
            }
        }
    }

    // Keying by host discards the previous DanmakuHost composition when the host object changes.
    key(danmakuHostState) {
        DanmakuHost(
            danmakuHostState,
            modifier.fillMaxSize(),
        )
    }
}

/**
 * 在 [unit] 上构建本集弹幕集合。
 *
 * [continueFrom] 提供续播位置；[toInfo] 把 [DanmakuUiModel] 转为 [DanmakuInfo]，默认为 [toDanmakuInfo]。
 */
internal suspend fun buildEpisodeDanmakuCollection(
    danmakuList: List<DanmakuUiModel>,
    fixedVisibleMillis: Long,
    freshStart: Boolean,
    startShift: DanmakuStartShift? = null,
    continueFrom: (() -> DanmakuContinuation)? = null,
    unit: CoroutineContext = Dispatchers.Default,
    toInfo: (DanmakuUiModel) -> DanmakuInfo = { it.toDanmakuInfo() },
): DanmakuCollection =
    withContext(unit) {
        // Priority is computed from the UI list directly, while the info sequence is lazy, so
        // toInfo runs only as create consumes it.
        TimeBasedDanmakuSession.create(
            danmakuList.asSequence().map(toInfo),
            Dispatchers.Default,
            EpisodeDanmakuPriority.of(danmakuList),
            fixedVisibleDurationMillis = fixedVisibleMillis,
            chunkLabel = null,
            freshStartAtZero = freshStart,
            startShift = startShift,
            continueFrom = continueFrom,
        )
    }

/**
 * 重建时的续播来源：非全新开始、旧源非空、旧集合为 [TimeBasedDanmakuSession]，且旧源按实例
 * 是新源的子序列时，返回旧会话的 [TimeBasedDanmakuSession.continuation]，否则为 null。
 */
internal fun episodeDanmakuContinueFrom(
    freshStart: Boolean,
    oldSource: List<DanmakuUiModel>?,
    oldCollection: DanmakuCollection?,
    newSource: List<DanmakuUiModel>,
): (() -> DanmakuContinuation)? {
    // A fresh start never continues, and an empty old source has nothing to continue from.
    if (freshStart || oldSource.isNullOrEmpty()) return null
    val old = oldCollection as? TimeBasedDanmakuSession ?: return null
    // Example: old [a, b] with new [a, x, b] continues; new [b, a] rebuilds without continuation.
    if (!isSameInstanceSubsequence(oldSource, newSource)) return null
    // A bound reference is returned, so the old session's continuation is read only when the new
    // collection calls it.
    return old::continuation
}

/**
 * 收集 [flow]，值与上次不同时调用 [onReady]；初始值不触发。
 */
internal suspend fun collectReadyRepopulate(flow: StateFlow<Int>, onReady: () -> Unit) {
    // Seeding with the current value skips the StateFlow's first emission. Example: starting at 3,
    // emissions 3 then 4 call onReady once. StateFlow collection never completes, so this suspends
    // until cancelled.
    var seen = flow.value
    flow.collect { gen ->
        if (gen != seen) {
            seen = gen
            onReady()
        }
    }
}

/**
 * 仅在 [state] 至少为 [Lifecycle.State.STARTED] 时收集本 flow，离开 STARTED 时取消收集。
 */
internal suspend fun <T> Flow<T>.collectWhileStarted(
    state: StateFlow<Lifecycle.State>,
    action: suspend (T) -> Unit,
) {
    // distinctUntilChanged keeps a STARTED to RESUMED move from restarting collection, since both
    // map to true. collectLatest cancels the inner collect when the state drops below STARTED, and
    // the next rise subscribes to the flow again.
    state
        .map { it.isAtLeast(Lifecycle.State.STARTED) }
        .distinctUntilChanged()
        .collectLatest { started -> if (started) collect(action) }
}

/**
 * 决定重建方式：旧源为空或旧会话仍待全新开始时为全新开始 (true, null)，
 * 否则为续播，并带上旧会话的起始偏移。
 */
fun episodeDanmakuStartMode(
    oldSource: List<DanmakuUiModel>?,
    oldCollection: DanmakuCollection?,
): Pair<Boolean, DanmakuStartShift?> {
    val old = oldCollection as? TimeBasedDanmakuSession
    // If the old session still has a fresh start pending, the rebuild starts fresh as well.
    val freshOrPrewarmBuild =
        oldSource.isNullOrEmpty() || old?.isFreshStartPending == true
    return if (freshOrPrewarmBuild) {
        true to null
    } else {
        // When the old collection is not a TimeBasedDanmakuSession, the continuation carries a
        // null shift.
        false to old?.startShift
    }
}

/** [old] 的元素是否按同一实例（`===`）依次出现在 [new] 中。 */
internal fun <T> isSameInstanceSubsequence(old: List<T>, new: List<T>): Boolean {
    // An empty old list passes, because i starts at 0, which equals its size.
    if (old.size > new.size) return false
    var i = 0
    // Matching is greedy by identity: an element of new advances i only when it is the next
    // expected old element. Example: old [a, b] and new [a, x, b] reach i = 2.
    for (it in new) if (i < old.size && it === old[i]) i++
    return i == old.size
}

/**
 * 若 [new] 以 [list] 的同一实例（`===`）为前缀，且其后新增的都是自己发送的弹幕，返回新增部分，否则为 null。
 */
internal fun selfAppendDelta(list: List<DanmakuUiModel>?, new: List<DanmakuUiModel>): List<DanmakuUiModel>? {
    list ?: return null
    if (new.size < list.size) return null
    // Comparison is by identity, so an equal but rebuilt item breaks the prefix and forces a
    // rebuild.
    for (k in list.indices) if (list[k] !== new[k]) return null
    // toList copies the subList view, so the delta stays fixed if new changes later.
    val delta = new.subList(list.size, new.size).toList()
    // With equal sizes the delta is empty and all returns true, so an empty list is returned
    // rather than null.
    return if (delta.all { it.isSelf }) delta else null
}

/** [DanmakuUiModel] 转为渲染用的 [DanmakuInfo]；带皮肤的弹幕用皮肤的文字色。 */
internal fun DanmakuUiModel.toDanmakuInfo(): DanmakuInfo =
    DanmakuInfo(
        id = id,
        content = DanmakuContent(
            playTimeMillis = timeMs,
            color = (parseHexColor(skinId?.let(::danmakuSkinOfId)?.textColor ?: color) ?: Color.White).toArgb(),
            text = content,
            location = location,
        ),
        isSelf = isSelf,
        canReport = canReport,
        canBlock = canBlock,
        reportableTarget = reportableTarget,
        extra = EpisodeDanmakuExtra(this),
        positioned = positioned,
    )
