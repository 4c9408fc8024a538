/*
 * Builds the FlowRedux state machine behind the cast screen. The initializer seeds `CastState`
 * from the playback session's snapshot, and `spec` wires collectors and action handlers for the
 * machine's whole life. The collectors mirror the session, run SSDP discovery while searching and
 * time the search window. Handlers pass each user action to `CastPlaybackSession`, whose `Either`
 * result goes through shared helpers that notify errors, record entitlement blocks, show switching
 * notices and offer online fallback. Mutable fields carry search metrics between discovery and
 * reporting, `switching` and `compatPlayback` are exposed to the UI, and reminders stay silent
 * until the connected state has been entered.
 */
package com.yy.myuko.shared.presentation.screen.cast

import android.content.Context

import arrow.core.Either
import arrow.core.left

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.ManualProbeResult
import com.yy.myuko.feature.cast.ssdp.SsdpDiscoveryStats
import com.yy.myuko.feature.cast.ssdp.discoverDevices
import com.yy.myuko.feature.cast.ssdp.probeManualDevice
import com.yy.myuko.shared.domain.cast.CastConnectDiag
import com.yy.myuko.shared.domain.cast.CastMedia
import com.yy.myuko.shared.domain.cast.CastPlaybackSession
import com.yy.myuko.shared.domain.cast.CastQueueEpisode
import com.yy.myuko.shared.domain.cast.CastRemotePlayback
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.CastSwitchReason
import com.yy.myuko.shared.domain.cast.castProbeTargets
import com.yy.myuko.shared.domain.cast.error.CastError

import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlin.coroutines.coroutineContext

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

// 投屏状态机编排：设备搜索、连接、播放控制与权益拦截
internal class CastStateMachineSpec(
    private val context: Context?,
    private val sessionId: String,
    private val fallbackMedia: CastMedia,
    private val session: CastPlaybackSession,
    private val discover: (Context?, SsdpDiscoveryStats) -> Flow<DeviceInfo> = { searchContext, stats ->
        discoverDevices(context = searchContext, knownLocations = castProbeTargets(session.rememberedDevices(), currentTimeMillis()), stats = stats)
    },
    private val localNetwork: (Context?) -> Flow<Boolean> = { observeCastLocalNetwork(it) },
    private val notify: (String) -> Unit = {},
    private val initialState: CastState = CastState(),
    private val searchWindowMillis: Long = 12_000L,
    private val onDisconnected: () -> Unit = {},
    private val onConnectionEstablished: () -> Unit = {},
    private val onWatchAdForEntitlement: () -> Unit = {},
    private val rewardSlotWithheld: Flow<Boolean> = flowOf(false),
    private val onOpenMembership: () -> Unit = {},
    private val onEntitlementUpdated: () -> Unit = {},
    private val nowMillis: () -> Long = ::currentTimeMillis,
    private val onFeedback: (CastFeedback) -> Unit = {},
    private val onRemainingReminder: (String) -> Unit = {},
    private val onSpeedFallback: (String) -> Unit = {},
    private val reselectDevice: Boolean = false,
    private val probeManualAddress: suspend (String) -> ManualProbeResult = ::probeManualDevice,
) {
    // 本轮搜索中首个渲染设备出现的耗时
    private var firstRendererMillis: Long? = null
    // Set to true the first time the machine enters the connected, not-changing-device state, and
    // never reset in this class; until then both the speed-fallback and remaining-time helpers
    // return without doing anything.
    private var remoteModeAnnounced = false
    // Makes `reportSearchIfNeeded` report at most once per search round; `resetSearchMetrics`
    // clears it so the next round can report again.
    private var searchReported = false

    // Notice shown while an episode switch, compatible recast or connect is in flight. Writers
    // clear it with `compareAndSet`, so a call only removes its own notice and never one a newer
    // overlapping call has set.
    private val switchingNotice = MutableStateFlow<CastSwitchingNotice?>(null)
    val switching: StateFlow<CastSwitchingNotice?> = switchingNotice.asStateFlow()
    // Tracks whether a compatible recast is running and which playback key last failed on format;
    // the UI reads it through `compatPlayback`.
    private val compatPlaybackState = MutableStateFlow(CastCompatPlaybackUi())
    val compatPlayback: StateFlow<CastCompatPlaybackUi> = compatPlaybackState.asStateFlow()
    // Remembers the device, and whether it was a device change, when a connect was refused with
    // `EntitlementRequired`. It is null when no resumable connect is pending, and
    // `retryPendingEntitlementRequest` reads it.
    private val entitlementBlockedConnect = MutableStateFlow<EntitlementBlockedConnect?>(null)
    // Resolved once at construction: the media prepared for this `sessionId`, or `fallbackMedia`
    // when the session has none.
    private val media = session.preparedMedia(sessionId) ?: fallbackMedia
    // Non-null only when a request was prepared for this session; `castToDevice` needs it to make
    // a first connect and to decide whether online fallback may be offered.
    private val preparedRequest = session.preparedRequest(sessionId)
    // Captured at construction; it only decides whether the machine starts in search mode.
    private val startsConnected = session.isConnected
    private val coldStartResumeTargetId = session.takeColdStartResumeTarget()
    // Baseline for both the first-renderer latency and the duration passed to
    // `reportDeviceSearch`; it is reset with each new search.
    private var searchStartedAtMillis = nowMillis()
    // Insertion-ordered ids seen in the current round. `add` returns false for a repeat, so the
    // first-renderer timing and the debug log run once per device id.
    private val discoveredDeviceIds: MutableSet<String> = LinkedHashSet()
    // Latest `DeviceInfo` per id. A repeat sighting replaces the value but keeps the original
    // insertion position, so the device list order stays stable.
    private val discoveredDevices = LinkedHashMap<String, DeviceInfo>()
    // Handed to `discover` so discovery can record into it, then snapshotted when the search is
    // reported; a fresh instance is made for each round.
    private var searchStats = SsdpDiscoveryStats()
    private val onlineRememberedDevices = LinkedHashMap<String, DeviceInfo>()

    // 已有连接时直接进入控制面板，否则先搜索设备
    val initialize: FlowReduxStateMachineFactory<CastState, CastAction>.() -> Unit = {
        initializeWith {
            // Projects the current session snapshot onto `initialState`, then adds the remembered
            // devices and starts searching only when no connection already exists.
            fromSession(
                initialState,
                session.snapshot.value,
            ).copy(
                rememberedDevices = session.rememberedDevices(),
                isSearching = !startsConnected,
            )
        }
    }

    // Everything is declared under `inState<CastState>`, which matches every state, so these
    // collectors and handlers stay active for the machine's whole lifetime.
    val spec: FlowReduxBuilder<CastState, CastAction>.() -> Unit = {
        inState<CastState> {
            // The entry effect runs each time this condition becomes true, for example after a
            // device change finishes. The flag is set before the two helpers run because both
            // return early while it is false.
            condition({ state -> state.sessionState is CastSessionState.Connected && !state.isChangingDevice }) {
                onEnterEffect {
                    remoteModeAnnounced = true
                    announceSpeedFallbackIfNeeded()
                    remindRemainingTimeIfNeeded()
                }
            }
            // Mirrors every session snapshot into the state, so connection, playback and
            // entitlement data stay in sync with the session.
            collectWhileInState(session.snapshot) { snapshot ->
                mutate { fromSession(this, snapshot) }
            }
            // Copies the reward-slot flag into the state each time the injected flow emits.
            collectWhileInState(rewardSlotWithheld) { withheld ->
                mutate { copy(rewardSlotWithheld = withheld) }
            }
            // A second collector of the same snapshot, kept for side effects only. It re-checks
            // the speed-fallback notice and the remaining-time reminder on every update and leaves
            // the state unchanged.
            collectWhileInState(session.snapshot) {
                announceSpeedFallbackIfNeeded()
                remindRemainingTimeIfNeeded()
                noChange()
            }
            // Only logs that a compatible recast began; the state is not touched.
            collectWhileInState(session.compatRecastStarted) {
                log.i { "兼容重投已开始" }
                noChange()
            }
            // Discovery runs only while `isSearching` is true. Leaving that state cancels the
            // discovery flow, and a new `searchSessionId` restarts it.
            condition({ state -> state.isSearching }) {
                // 每次新的搜索会话重新开始一轮发现
                untilIdentityChanges({ state -> state.searchSessionId }) {
                    // Ordered execution handles signals one at a time in arrival order, so device
                    // updates and the window-end signal never interleave.
                    collectWhileInState({ discoverySignals() }, ExecutionPolicy.Ordered) { signal ->
                        when (signal) {
                            is DiscoverySignal.DeviceFound -> {
                                val device = signal.device
                                // A new id marks the first sighting. For example, if the search
                                // started at 1000 and the first device arrives at 3500,
                                // `firstRendererMillis` becomes 2500; later devices leave it
                                // unchanged.
                                if (discoveredDeviceIds.add(device.id)) {
                                    if (firstRendererMillis == null) {
                                        firstRendererMillis = nowMillis() - searchStartedAtMillis
                                    }
                                    castDebugLogger.d { "发现设备: ${device.friendlyName}" }
                                }
                                discoveredDevices[device.id] = device
                                // Rebuilds the visible list from every device found in this round,
                                // not just the newest one.
                                mutate { copy(devices = discoveredDevices.values.map(::CastDeviceInfo)) }
                            }
                            DiscoverySignal.Started -> noChange()
                            // Reached either when the window times out or when discovery failed.
                            // It reports the round once and then ends searching, which also
                            // cancels the discovery collection.
                            DiscoverySignal.WindowElapsed -> {
                                reportSearchIfNeeded()
                                mutate { copy(isSearching = false) }
                            }
                        }
                    }
                }
            }
            // Watches local-network availability and logs only distinct values; the state is not
            // changed here.
            collectWhileInState({ localNetwork(context).distinctUntilChanged() }) { onLocalNetwork ->
                log.i { "局域网状态: $onLocalNetwork" }
                noChange()
            }

            on<CastAction.SearchDevice>(ExecutionPolicy.CancelPrevious) {
                // Metrics are reset before searching resumes, so timing, counts and the one-time
                // report start fresh for the new round.
                resetSearchMetrics()
                mutate { copy(isSearching = true) }
            }
            on<CastAction.ProbeManualAddress>(ExecutionPolicy.CancelPrevious) { action ->
                val result = probeManualAddress(action.address)
                // The epoch increases on every probe, so two probes with the same outcome still
                // produce distinct states the UI can react to.
                mutate { copy(manualProbeOutcome = result.toOutcome(), manualProbeEpoch = manualProbeEpoch + 1) }
            }
            on<CastAction.ChangeDevice>(ExecutionPolicy.CancelPrevious) {
                // Enters device-change mode: searching restarts, and the remembered-device list is
                // reloaded because connecting may have changed it.
                resetSearchMetrics()
                mutate {
                    copy(
                        isSearching = true,
                        isChangingDevice = true,
                        rememberedDevices = session.rememberedDevices(),
                    )
                }
            }
            on<CastAction.Back>(ExecutionPolicy.CancelPrevious) {
                // Back only leaves device-change mode; in any other state the action is ignored
                // here.
                if (snapshot.isChangingDevice) {
                    mutate { copy(isSearching = false, isChangingDevice = false) }
                } else {
                    noChange()
                }
            }
            on<CastAction.SelectDevice>(ExecutionPolicy.CancelPrevious) { action -> castToDevice(this, action.device) }
            on<CastAction.TogglePlaying>(ExecutionPolicy.CancelPrevious) {
                command(this) { session.togglePlaying() }
            }
            on<CastAction.SelectPlaybackSpeed>(ExecutionPolicy.CancelPrevious) { action ->
                command(this) { session.setPlaybackSpeed(action.speed) }
            }
            on<CastAction.SeekTo>(ExecutionPolicy.CancelPrevious) { action ->
                val current = confirmedPlayback?.positionMillis ?: 0L
                command(this, { seekFeedback(action.positionMillis, action.positionMillis < current) }) {
                    session.seekTo(action.positionMillis)
                }
            }
            on<CastAction.SeekBy>(ExecutionPolicy.CancelPrevious) { action ->
                val target = ((confirmedPlayback?.positionMillis ?: 0L) + action.deltaMillis).coerceAtLeast(0L)
                command(this, { seekFeedback(target, action.deltaMillis < 0) }) {
                    session.seekTo(target)
                }
            }
            on<CastAction.PreviousEpisode>(ExecutionPolicy.CancelPrevious) {
                // Steps to the episode before the current one in the session queue; with no queue
                // or no such episode the action does nothing.
                val episode = session.snapshot.value.queue?.adjacentEpisode(-1) ?: return@on noChange()
                switchEpisode(this, episode, CastSwitchReason.Previous, "正在切换上一集…")
            }
            on<CastAction.NextEpisode>(ExecutionPolicy.CancelPrevious) {
                val episode = session.snapshot.value.queue?.adjacentEpisode(1) ?: return@on noChange()
                switchEpisode(this, episode, CastSwitchReason.Next, "正在切换下一集…")
            }
            on<CastAction.SelectEpisode>(ExecutionPolicy.CancelPrevious) { action ->
                switchEpisode(this, action.episode, CastSwitchReason.Manual, "正在切换剧集…")
            }
            on<CastAction.SelectQuality>(ExecutionPolicy.CancelPrevious) { action ->
                command(this) { session.selectQuality(action.quality) }
            }
            on<CastAction.VolumeDown>(ExecutionPolicy.Ordered) {
                // Volume presses run in order rather than cancelling each other, so each tap
                // reaches the device; feedback shows the volume read after the command.
                command(this, { volumeFeedback(CastFeedbackIcon.VolumeDown) }) { session.volumeDown() }
            }
            on<CastAction.VolumeUp>(ExecutionPolicy.Ordered) {
                command(this, { volumeFeedback(CastFeedbackIcon.VolumeUp) }) { session.volumeUp() }
            }
            on<CastAction.CancelAutoPlay>(ExecutionPolicy.CancelPrevious) {
                session.cancelAutoPlay()
                noChange()
            }
            on<CastAction.PlayNow>(ExecutionPolicy.Ordered) {
                // On success, feedback names the episode now confirmed as playing.
                command(this, ::episodeFeedback) { session.playNow() }
            }
            on<CastAction.RetryAutoPlay>(ExecutionPolicy.Ordered) {
                command(this) { session.retryAutoPlay() }
            }
            on<CastAction.RetryRemotePlayback>(ExecutionPolicy.Ordered) {
                command(this) { session.retryRemotePlayback() }
            }
            on<CastAction.TryCompatiblePlayback>(ExecutionPolicy.Unordered) { tryCompatiblePlayback(this) }
            on<CastAction.Reconnect>(ExecutionPolicy.CancelPrevious) {
                // Connection state is read before and after reconnecting, so
                // `onConnectionEstablished` fires only on a real disconnected-to-connected
                // transition.
                val wasConnected = session.isConnected
                val changed = command(this) { session.reconnect() }
                if (!wasConnected && session.isConnected) {
                    onConnectionEstablished()
                }
                changed
            }
            on<CastAction.Disconnect>(ExecutionPolicy.Unordered) {
                // Disconnects the session and tells the caller; the state catches up through the
                // snapshot collector.
                session.disconnect()
                onDisconnected()
                noChange()
            }
            on<CastAction.NotificationPermissionGranted>(ExecutionPolicy.CancelPrevious) {
                session.onNotificationPermissionGranted()
                noChange()
            }
            on<CastAction.WatchAdForEntitlement>(ExecutionPolicy.CancelPrevious) {
                onWatchAdForEntitlement()
                noChange()
            }
            on<CastAction.DismissEntitlement>(ExecutionPolicy.CancelPrevious) {
                session.dismissEntitlement()
                noChange()
            }
            on<CastAction.DismissFirstSuccessGuide>(ExecutionPolicy.CancelPrevious) {
                session.dismissFirstSuccessGuide()
                noChange()
            }
            on<CastAction.OpenMembership>(ExecutionPolicy.CancelPrevious) {
                onOpenMembership()
                noChange()
            }
            on<CastAction.MembershipExchanged>(ExecutionPolicy.CancelPrevious) {
                onEntitlementUpdated()
                // After membership changes, any connect that was held back for entitlement is
                // retried, with a connecting notice when it can still resume.
                retryPendingEntitlementRequest()
                noChange()
            }
            on<CastAction.ConfirmOnlineFallback>(ExecutionPolicy.CancelPrevious) {
                // Runs only while an online-fallback prompt is shown; the prompt holds the device
                // to connect to.
                val prompt = snapshot.onlineFallbackPrompt ?: return@on noChange()
                castOnlineFallback(this, prompt)
            }
            on<CastAction.DismissOnlineFallback>(ExecutionPolicy.CancelPrevious) {
                mutate { copy(onlineFallbackPrompt = null) }
            }
        }
    }

    private val log = logger("CastStateMachine")
    private val castDebugLogger = logger("CastDebug")

    // Null unless the session is currently connected; seek, volume and episode feedback all read
    // playback through this.
    private val confirmedPlayback: CastRemotePlayback?
        get() = (session.snapshot.value.state as? CastSessionState.Connected)?.playback

    private fun announceSpeedFallbackIfNeeded() {
        if (!remoteModeAnnounced) return
        // Consuming the notice means each speed fallback is announced at most once.
        session.consumeSpeedFallbackNotice()?.let { speed -> onSpeedFallback(castSpeedFallbackMessage(speed.toFloat())) }
    }

    private fun remindRemainingTimeIfNeeded() {
        if (!remoteModeAnnounced) return
        // A fresh projection from `initialState` is built only to read `remainingSeconds`; the
        // session decides through `consumeRemainingReminder` whether this reminder is still due.
        val state = fromSession(initialState, session.snapshot.value)
        if (state.sessionState is CastSessionState.Connected &&
            session.consumeRemainingReminder(state.remainingSeconds)
        ) {
            onRemainingReminder("今日剩余投屏时长不足10分钟")
        }
    }

    // Sends the duration since the search started, the count of unique devices and diagnostic
    // attributes built from the network kind, discovery stats, devices and first-renderer latency.
    private fun reportSearchIfNeeded() {
        if (searchReported) return
        searchReported = true
        session.reportDeviceSearch(
            nowMillis() - searchStartedAtMillis,
            discoveredDeviceIds.size,
            CastConnectDiag.searchAttributes(
                castNetworkKind(context),
                searchStats.snapshot(),
                discoveredDevices.values,
                firstRendererMillis,
            ),
        )
    }

    // Clears every per-round metric, including the one-time report flag, before a new search
    // begins.
    private fun resetSearchMetrics() {
        searchStartedAtMillis = nowMillis()
        discoveredDeviceIds.clear()
        discoveredDevices.clear()
        searchStats = SsdpDiscoveryStats()
        firstRendererMillis = null
        onlineRememberedDevices.clear()
        searchReported = false
    }

    // 发现的设备、起始信号与搜索窗口到期合并为一条信号流；发现失败视作本轮结束
    private fun discoverySignals(): Flow<DiscoverySignal> = merge(
        discover(context, searchStats)
            .map<DeviceInfo, DiscoverySignal> { DiscoverySignal.DeviceFound(it) }
            .catch { e ->
                if (e is CancellationException) throw e
                // Any other discovery failure ends the round early as if the window had elapsed,
                // so searching stops and the round is still reported.
                log.w { "搜设备失败，本轮搜索按结束处理: reason=${e::class.simpleName}" }
                emit(DiscoverySignal.WindowElapsed)
            },
        flow { emit(DiscoverySignal.Started) },
        flow {
            delay(searchWindowMillis)
            emit(DiscoverySignal.WindowElapsed)
        },
    )

    // Chooses among changing device, pushing prepared media to the current connection and making a
    // first connect. On success it records the device and leaves search mode. On failure it either
    // notifies or, for a prepared first connect, may offer online fallback.
    private suspend fun castToDevice(
        state: ChangeableState<CastState>,
        target: CastDeviceInfo,
    ): ChangedState<CastState> {
        // Without an AVTransport endpoint no media can be sent, so the user is told and nothing
        // changes.
        if (target.deviceInfo.endpoints.avTransport == null) {
            log.w { "设备未暴露 AVTransport 服务: name=${target.name}" }
            notify("该设备不支持投屏")
            return state.noChange()
        }
        log.i {
            "选择投屏设备: name=${target.name}, location=${target.uuid}, headerCount=${media.headers.size}, title=${media.title}"
        }
        // Read before casting so `onConnectionEstablished` fires only when this call is what
        // connected the session.
        val wasConnected = session.isConnected
        // 未连接且带预备请求的首次投屏，失败时可询问改用在线
        val preparedConnect = !state.snapshot.isChangingDevice && !wasConnected && preparedRequest != null
        val changingDevice = state.snapshot.isChangingDevice
        // Branch order matters: a device change wins even while connected; an existing connection
        // pushes the prepared media; a first connect needs a prepared request; otherwise the
        // result is `MediaUnavailable`.
        val result: Either<CastError, Unit> = if (changingDevice) {
            withConnectingNotice(target.deviceInfo) { session.changeDevice(target.deviceInfo) }
        } else if (session.isConnected) {
            session.pushPrepared(sessionId)
        } else if (preparedRequest != null) {
            withConnectingNotice(target.deviceInfo) { session.connect(target.deviceInfo, sessionId) }
        } else {
            CastError.MediaUnavailable.left()
        }
        when (result) {
            is Either.Right -> {
                // On success the selected device becomes current and search, device-change mode
                // and any fallback prompt are cleared.
                if (!wasConnected && session.isConnected) {
                    onConnectionEstablished()
                }
                log.i { "投屏成功: name=${target.name}, location=${target.uuid}" }
                return state.mutate {
                    copy(
                        currentId = target.uuid,
                        rememberedDevices = session.rememberedDevices(),
                        isSearching = false,
                        isChangingDevice = false,
                        onlineFallbackPrompt = null,
                    )
                }
            }
            is Either.Left -> {
                val error = result.value
                // A superseded request was replaced by a newer one, so it is dropped without any
                // notice.
                if (error == CastError.RequestSuperseded) {
                    return state.noChange()
                }
                // The device is remembered for entitlement resume only for a device change or a
                // prepared first connect; otherwise any pending block record is cleared.
                if (!changingDevice && !preparedConnect) {
                    noteEntitlementBlock(error, null, false)
                } else {
                    noteEntitlementBlock(error, target.deviceInfo, changingDevice)
                }
                log.w { "投屏失败: name=${target.name}, error=$error" }
                // Only a prepared first connect can lead to an online-fallback prompt; other
                // failures just notify.
                if (!preparedConnect) {
                    notifyUnlessEntitlementSheet(error)
                    return state.noChange()
                }
                return preparedCastFailed(state, error, target.deviceInfo)
            }
        }
    }

    // Prepares the online alternative with the original queue and the phone-playback flag, then
    // pushes it to the current connection or connects to the prompt's device.
    private suspend fun castOnlineFallback(
        state: ChangeableState<CastState>,
        prompt: CastOnlineFallbackPrompt,
    ): ChangedState<CastState> {
        val request = preparedRequest
        val onlineMedia = request?.media?.onlineFallbackMediaOrNull()
        // With no prepared request or no online alternative, the user is told the media is
        // unavailable and the prompt is dismissed.
        if (request == null || onlineMedia == null) {
            notify(CastError.MediaUnavailable.toUserMessage())
            return state.mutate { copy(onlineFallbackPrompt = null) }
        }
        val preparedSessionId = session.prepare(onlineMedia, request.queue, request.fromPhonePlayback)
        val wasConnected = session.isConnected
        val result = if (wasConnected) {
            session.pushPrepared(preparedSessionId)
        } else {
            session.connect(prompt.device, preparedSessionId)
        }
        return when (result) {
            is Either.Right -> {
                if (!wasConnected && session.isConnected) {
                    onConnectionEstablished()
                }
                log.i { "改用在线投屏成功: device=${prompt.device.friendlyName}" }
                state.mutate {
                    copy(
                        currentId = prompt.device.id,
                        rememberedDevices = session.rememberedDevices(),
                        isSearching = false,
                        isChangingDevice = false,
                        onlineFallbackPrompt = null,
                    )
                }
            }
            is Either.Left -> {
                val error = result.value
                // The device is kept for entitlement resume only when a connect was attempted; a
                // failed push clears the record.
                noteEntitlementBlock(error, if (wasConnected) null else prompt.device, false)
                log.w { "改用在线投屏失败: device=${prompt.device.friendlyName}, error=$error" }
                if (error != CastError.RequestSuperseded) {
                    notifyUnlessEntitlementSheet(error)
                }
                // The prompt is dismissed whether or not the failure was superseded.
                state.mutate { copy(onlineFallbackPrompt = null) }
            }
        }
    }

    // Offers the online prompt only for local-cast failures whose prepared media is local and has
    // an online alternative; every other failure is notified unless it is an entitlement block.
    private suspend fun preparedCastFailed(
        state: ChangeableState<CastState>,
        error: CastError,
        device: DeviceInfo,
    ): ChangedState<CastState> {
        if (error.isLocalCastFailure()) {
            val localMedia = preparedRequest?.media
            if (localMedia != null && localMedia.isLocal && localMedia.onlineFallbackMediaOrNull() != null) {
                log.i { "本地投屏失败，询问是否改用在线: device=${device.friendlyName}, error=$error" }
                return state.mutate {
                    copy(onlineFallbackPrompt = CastOnlineFallbackPrompt(device, error.toUserMessage()))
                }
            }
        }
        notifyUnlessEntitlementSheet(error)
        return state.noChange()
    }

    // 执行远程命令；仅当命令前后仍连着同一台设备时给出反馈
    private suspend fun command(
        state: ChangeableState<CastState>,
        feedback: () -> CastFeedback? = { null },
        block: suspend () -> Either<CastError, Unit>,
    ): ChangedState<CastState> {
        // The connected device id is captured before the command, so feedback can be limited to
        // the device the command was sent to.
        val deviceId = (session.snapshot.value.state as? CastSessionState.Connected)?.device?.id
        val result = block()
        // If a newer action cancelled this one during the command, this throws, so neither
        // feedback nor an error message comes from the stale action.
        coroutineContext.ensureActive()
        when (result) {
            is Either.Right -> {
                val connected = session.snapshot.value.state as? CastSessionState.Connected
                // Feedback is skipped when the session disconnected or moved to another device
                // while the command ran.
                if (connected != null && connected.device.id == deviceId) {
                    feedback()?.let { onFeedback(it) }
                }
                return state.noChange()
            }
            is Either.Left -> {
                val error = result.value
                if (error == CastError.RequestSuperseded) {
                    return state.noChange()
                }
                noteEntitlementBlock(error, null, false)
                notifyUnlessEntitlementSheet(error)
                return state.noChange()
            }
        }
    }

    // Shows an episode notice naming the target episode, runs the switch, and on success gives
    // feedback with the episode now playing.
    private suspend fun switchEpisode(
        state: ChangeableState<CastState>,
        episode: CastQueueEpisode,
        reason: CastSwitchReason,
        title: String,
    ): ChangedState<CastState> =
        switchingCommand(state, episodeNotice(episode, title), ::episodeFeedback) {
            session.switchEpisode(episode, reason)
        }

    private suspend fun switchingCommand(
        state: ChangeableState<CastState>,
        notice: CastSwitchingNotice,
        feedback: () -> CastFeedback?,
        block: suspend () -> Either<CastError, Unit>,
    ): ChangedState<CastState> {
        // Set before the command so the UI shows progress for its whole duration; the `finally`
        // block clears it even on failure or cancellation.
        switchingNotice.value = notice
        try {
            return command(state, feedback, block)
        } finally {
            switchingNotice.compareAndSet(notice, null)
        }
    }

    private suspend fun tryCompatiblePlayback(state: ChangeableState<CastState>): ChangedState<CastState> {
        val current = compatPlaybackState.value
        // The check plus `compareAndSet` lets only one recast start; a second tap while one is in
        // flight, or a lost race, is ignored.
        if (current.inFlight || !compatPlaybackState.compareAndSet(current, CastCompatPlaybackUi(inFlight = true))) {
            log.i { "兼容播放在途，忽略重复点击" }
            return state.noChange()
        }
        // Captured before recasting so a format failure is tied to the playback that was showing
        // when the user asked.
        val playbackKey = confirmedPlayback?.let { castCompatPlaybackKey(it) }
        var formatFailed = false
        try {
            return switchingCommand(
                state,
                CastSwitchingNotice(title = "正在换兼容方式重新投屏…", description = "电视会重新加载，请稍候"),
                { CastFeedback("已换兼容方式重新投屏") },
            ) {
                val result = session.recastForCompatibility()
                val error = result.leftOrNull()
                // Records whether the failure was a compatibility-format error; the `finally`
                // block reads it.
                formatFailed = error.isCompatFormatFailure()
                log.i { "兼容播放结果: " + (error?.let { "失败 $it" } ?: "已换兼容方式重投") }
                result
            }
        } finally {
            // Always ends the in-flight phase. The failed key is kept only after a format failure,
            // otherwise it is cleared.
            compatPlaybackState.value = CastCompatPlaybackUi(formatFailedKey = if (formatFailed) playbackKey else null)
        }
    }

    // Shows a connecting notice naming the device for the duration of `block` and removes it
    // afterwards unless a newer notice has replaced it.
    private suspend fun <T> withConnectingNotice(device: DeviceInfo, block: suspend () -> T): T {
        val notice = CastSwitchingNotice(castConnectingTitle(device.friendlyName))
        switchingNotice.value = notice
        try {
            return block()
        } finally {
            switchingNotice.compareAndSet(notice, null)
        }
    }

    // 权益解锁后续投：被拦截的连接仍可继续时显示正在连接
    internal suspend fun retryPendingEntitlementRequest(): Either<CastError, Unit> {
        // With no blocked connect on record, the retry goes straight to the session with no
        // notice.
        val blocked = entitlementBlockedConnect.value ?: return session.retryPendingEntitlementRequest()
        val snapshot = session.snapshot.value
        // A blocked device change can resume only while still connected, and a blocked first
        // connect only while disconnected.
        val resumable = if (blocked.changeDevice) {
            snapshot.state is CastSessionState.Connected
        } else {
            snapshot.state == CastSessionState.Disconnected
        }
        if (resumable) {
            val entitlement = snapshot.entitlement
            // The connecting notice is shown only when entitlement data is missing or says casting
            // is now allowed.
            if (entitlement == null || entitlement.canCast) {
                log.i {
                    "解锁到账续投，显示正在连接: device=${blocked.device.friendlyName}, changeDevice=${blocked.changeDevice}"
                }
                val result = withConnectingNotice(blocked.device) { session.retryPendingEntitlementRequest() }
                // The record is kept if entitlement is still required, so a later unlock can
                // resume the same connect; any other result clears it.
                if (result.leftOrNull() !is CastError.EntitlementRequired) {
                    entitlementBlockedConnect.compareAndSet(blocked, null)
                }
                return result
            }
        }
        return session.retryPendingEntitlementRequest()
    }

    private fun noteEntitlementBlock(error: CastError, device: DeviceInfo?, changeDevice: Boolean) {
        // Errors other than `EntitlementRequired` leave the record alone; a null device clears it.
        if (error !is CastError.EntitlementRequired) return
        entitlementBlockedConnect.value = device?.let { EntitlementBlockedConnect(it, changeDevice) }
    }

    // 权益拦截由权益面板展示，不再弹提示
    private fun notifyUnlessEntitlementSheet(error: CastError) {
        // Entitlement blocks are left to the entitlement sheet, so only other errors are shown as
        // a message.
        if (error !is CastError.EntitlementRequired) {
            notify(error.toUserMessage())
        }
    }

    // Uses the episode name from confirmed playback; it returns null when not connected.
    private fun episodeFeedback(): CastFeedback? =
        confirmedPlayback?.let { CastFeedback("已切换至 ${it.episodeName}") }

    private fun episodeNotice(episode: CastQueueEpisode, title: String): CastSwitchingNotice {
        val queue = session.snapshot.value.queue
        // A missing queue title is dropped, so the subtitle is then just the episode name.
        val subtitle = listOfNotNull(queue?.videoTitle, episode.episodeName).joinToString(" ")
        return CastSwitchingNotice(title, subtitle, "免搜索、免重连、继续投放当前设备")
    }

    // The text shows the requested target position, not a confirmed one, and the icon follows the
    // direction worked out by the caller.
    private fun seekFeedback(positionMillis: Long, backward: Boolean): CastFeedback =
        CastFeedback(
            "已请求跳转至 ${formatDurationMs(positionMillis)}",
            if (backward) CastFeedbackIcon.SeekBackward else CastFeedbackIcon.SeekForward,
        )

    private fun volumeFeedback(icon: CastFeedbackIcon): CastFeedback? {
        // No feedback when not connected; a volume of 0 shows the muted icon instead of the
        // direction icon.
        val volume = confirmedPlayback?.volume ?: return null
        if (volume == 0) {
            return CastFeedback("静音", CastFeedbackIcon.Muted)
        }
        return CastFeedback("电视音量 $volume", icon)
    }
}
