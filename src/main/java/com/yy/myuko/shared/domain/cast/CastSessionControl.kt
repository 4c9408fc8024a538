/*
 * Drives one cast session against a TV and publishes every visible result into the shared
 * snapshot. A screen first calls prepare to get an id; connect, pushPrepared, changeDevice,
 * reconnect, switchContent and recast each take a new requestEpoch value and call start. All but
 * recast first pass the entitlement gate. start loads the media and, only if its epoch is still
 * the newest, commit makes it Connected and launches a one-second monitor and a heartbeat loop.
 * The monitor either ends the session after the TV stops, starts an auto-play countdown near the
 * end, or marks the device lost after repeated empty polls. A request blocked by entitlement is
 * parked in pending and replayed by retryPendingEntitlementRequest.
 */
package com.yy.myuko.shared.domain.cast

import arrow.core.Either
import arrow.core.getOrElse
import arrow.core.left
import arrow.core.right
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.upnp.TransportState
import com.yy.myuko.feature.cast.upnp.UpnpFailure
import com.yy.myuko.feature.cast.upnp.UpnpResult
import com.yy.myuko.shared.domain.cast.error.CastError
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 投屏会话的控制部分：准备好的请求、连接与推送、遥控命令、播放监控、心跳计时与自动连播。
 * 结果都写进 [snapshot]；每次连接、推送或切集取一个新代次，被更新的请求挤掉的一律返回
 * [CastError.RequestSuperseded]。
 */
internal class CastSessionControl(
    private val controller: CastDeviceController,
    private val playResolver: CastQueueMediaResolver,
    private val eventReporter: CastEventReporter,
    private val entitlementRepo: CastEntitlementRepository,
    private val phoneDeviceId: String?,
    private val memory: CastDeviceMemory?,
    private val shouldSkipDevice: (DeviceInfo) -> Boolean,
    private val nowMillis: () -> Long,
    private val snapshot: LoggedCastSnapshotState,
    private val onDisconnected: (CastPlaybackReturn?) -> Unit,
) {
    /**
     * Pairs the device with the exact request it is playing, so recast, changeDevice,
     * switchContent and reconnect can resend or adapt the same request.
     */
    private data class ActiveContent(val device: DeviceInfo, val request: PreparedCastRequest)

    private val log = logger("CastSession")
    /**
     * SupervisorJob keeps one failing child from cancelling the others; the monitor, heartbeat and
     * auto-play coroutines all run here until close cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    /**
     * Insertion order is kept, so keys.first() in prepare is always the oldest id.
     */
    private val prepared = LinkedHashMap<String, PreparedCastRequest>()
    /**
     * Makes ids unique even when two prepares read the same clock value.
     */
    private var preparedCount = 0L
    /**
     * Each new request and disconnect increments this; start compares its own value after every
     * suspending call and gives up with RequestSuperseded when a newer one exists.
     */
    private val requestEpoch = AtomicLong(0L)
    // Media loads under way; the TV may stop while one swaps the content.
    private val loadsInFlight = AtomicInteger(0)
    /**
     * extraBufferCapacity of 1 lets recast's tryEmit succeed while a collector is busy; without a
     * collector the event is dropped, since there is no replay.
     */
    private val mutableCompatRecastStarted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val compatRecastStarted: Flow<Unit> = mutableCompatRecastStarted.asSharedFlow()

    // 正在投的设备与内容；断线后留在 lastContent，供重连。
    @Volatile private var active: ActiveContent? = null
    @Volatile private var lastContent: ActiveContent? = null
    /**
     * The last request refused by entitlement; cleared by a successful commit or by endSession.
     */
    @Volatile private var pending: PendingCastEntitlementRequest? = null
    /**
     * Set when a near-end stop schedules the next episode, and left set after a failed auto play
     * so retryAutoPlay still knows the episode.
     */
    @Volatile private var autoPlayTarget: CastQueueEpisode? = null
    /**
     * Set by commit when the queue's phone speed is not 1x and handed out once by
     * consumeSpeedFallback.
     */
    @Volatile private var speedFallback: Float? = null
    /**
     * Reset on each new connection, so consumeRemainingReminder returns true at most once per
     * device connection.
     */
    @Volatile private var reminded = false
    /**
     * Each of these three jobs is cancelled before a replacement is launched, so at most one of
     * each kind runs.
     */
    private var monitorJob: Job? = null
    private var heartbeatJob: Job? = null
    private var autoPlayJob: Job? = null

    /**
     * Ids look like "cast-5000-3": the clock value followed by the running count; the owner starts
     * as null.
     */
    fun prepare(media: CastMedia, queue: CastPlaybackQueue?, fromPhonePlayback: Boolean): String = synchronized(lock) {
        preparedCount++
        val id = "cast-${nowMillis()}-$preparedCount"
        // A fresh request has no owner; later requests copy the owner from the request they
        // replace.
        prepared[id] = PreparedCastRequest(media = media, queue = queue, owner = null, fromPhonePlayback = fromPhonePlayback)
        // Only the latest few requests are kept; an older screen's id then reads as unavailable.
        while (prepared.size > MAX_PREPARED) prepared.remove(prepared.keys.first())
        id
    }

    /**
     * Null for an unknown or evicted id, which connect and pushPrepared turn into
     * MediaUnavailable.
     */
    fun preparedRequest(sessionId: String): PreparedCastRequest? = synchronized(lock) { prepared[sessionId] }

    /**
     * A null memory or a throwing memory both yield an empty list; otherwise the newest use comes
     * first.
     */
    fun rememberedDevices(): List<RememberedCastDevice> =
        runCatching { memory?.rememberedDevices().orEmpty() }.getOrDefault(emptyList())
            .sortedByDescending { it.lastUsedAtMillis }

    /**
     * Order matters: the request lookup and skip check fail without touching the epoch, but the
     * epoch is taken before the gate, so even a gated-off attempt supersedes an older load still
     * in progress.
     */
    suspend fun connect(device: DeviceInfo, sessionId: String): Either<CastError, Unit> {
        val request = preparedRequest(sessionId) ?: return CastError.MediaUnavailable.left()
        if (shouldSkipDevice(device)) return CastError.DeviceRejected.left()
        val epoch = requestEpoch.incrementAndGet()
        gate().onLeft { error ->
            if (error is CastError.EntitlementRequired) {
                // Parked so retryPendingEntitlementRequest can repeat this connect with the same
                // session id.
                pending = PendingCastEntitlementRequest.Connection(device, sessionId, request.owner)
            }
            return error.left()
        }
        // An attempt is reported only after the gate passes; the outcome follows below.
        eventReporter.report("cast_connect_result", mapOf("result" to "attempt"))
        return start(device, request, epoch).also { result ->
            result.onLeft { error ->
                if (error != CastError.RequestSuperseded) {
                    eventReporter.report("cast_connect_result", mapOf("result" to "failure", "error" to error.toString()))
                }
            }
            result.onRight { eventReporter.report("cast_connect_result", mapOf("result" to "success")) }
        }
    }

    /**
     * Sends a newly prepared request to the device that is already connected, without
     * reconnecting.
     */
    suspend fun pushPrepared(sessionId: String): Either<CastError, Unit> {
        val device = active?.device ?: return CastError.DeviceDisconnected.left()
        val request = preparedRequest(sessionId) ?: return CastError.MediaUnavailable.left()
        val epoch = requestEpoch.incrementAndGet()
        // Cancelled before the gate so a running countdown cannot switch the TV away from the
        // content being pushed.
        cancelAutoPlay()
        gate().onLeft { error ->
            if (error is CastError.EntitlementRequired) {
                pending = PendingCastEntitlementRequest.PreparedPush(sessionId, request.owner)
            }
            return error.left()
        }
        return start(device, request, epoch)
    }

    /**
     * Moves the current content to another device; choosing the device already in use succeeds
     * without any call.
     */
    suspend fun changeDevice(device: DeviceInfo): Either<CastError, Unit> {
        val current = active ?: return CastError.DeviceDisconnected.left()
        if (current.device.id == device.id) return Unit.right()
        // The content continues from where the old device is.
        val request = current.request.continuedAt(connectedPlayback()?.displayedPositionMillis(nowMillis()))
        // The new epoch also makes any in-flight load on the old device give up when it next
        // checks.
        val epoch = requestEpoch.incrementAndGet()
        cancelAutoPlay()
        gate().onLeft { error ->
            if (error is CastError.EntitlementRequired) {
                // The continued request is stored under a new id, so a later retry connects the
                // new device at the position reached on the old one.
                val sessionId = prepare(request.media, request.queue, request.fromPhonePlayback)
                pending = PendingCastEntitlementRequest.Connection(device, sessionId, request.owner)
            }
            return error.left()
        }
        // The old device is stopped only after the new one committed, so a failed move leaves the
        // old TV playing; a stop that throws is ignored.
        return start(device, request, epoch).onRight {
            eventReporter.report("cast_change_device", mapOf("from" to current.device.id, "to" to device.id))
            runCatching { controller.stop(current.device) }
        }
    }

    /**
     * Falls back to lastContent, which survives deviceLost, so a session whose TV stopped
     * answering can be resumed.
     */
    suspend fun reconnect(): Either<CastError, Unit> {
        val last = active ?: lastContent ?: return CastError.DeviceDisconnected.left()
        // Uses the connected position, else the last one recorded before the device was lost.
        val request = last.request.continuedAt(lastPlayback?.positionMillis)
        val epoch = requestEpoch.incrementAndGet()
        // The Reconnecting state shows attempt 1 while the gate and load run.
        updateSnapshot { it.copy(state = CastSessionState.Reconnecting(last.device.friendlyName, 1)) }
        // Unlike connect, a gate refusal here is returned without setting pending.
        val result = gate().fold({ it.left() }, { start(last.device, request, epoch) })
        result.onLeft { error ->
            if (error != CastError.RequestSuperseded && !isConnectedNow()) {
                updateSnapshot {
                    it.copy(state = CastSessionState.RecoveryAvailable(last.device.friendlyName, nowMillis() + RECOVERY_WINDOW_MILLIS))
                }
            }
        }
        return result
    }

    /**
     * Raising the epoch first makes any load still in flight return RequestSuperseded instead of
     * committing after the session has ended.
     */
    suspend fun disconnect() {
        val current = active
        requestEpoch.incrementAndGet()
        // Jobs are stopped before the TV is told to stop, so the monitor cannot read the resulting
        // Stopped state and end the session on its own.
        stopJobs()
        updateSnapshot { it.copy(isExiting = true) }
        current?.let { runCatching { controller.stop(it.device) } }
        // Passes a null device id when nothing was active.
        endSession(current?.device?.id, null)
    }

    suspend fun togglePlaying(): Either<CastError, Unit> {
        val device = active?.device ?: return CastError.DeviceDisconnected.left()
        // With no known playback the TV is assumed to be playing, so the first toggle sends Pause.
        val playing = connectedPlayback()?.isPlaying ?: true
        val result = if (playing) controller.pause(device) else controller.play(device)
        return result.toCastResult().onRight {
            // The position is frozen at the displayed value with a fresh sample time, so the shown
            // progress does not jump when the phase changes.
            updatePlayback {
                it.copy(
                    isPlaying = !playing,
                    transportPhase = if (playing) CastTvTransportPhase.Paused else CastTvTransportPhase.Playing,
                    positionMillis = it.displayedPositionMillis(nowMillis()),
                    positionSampledAtMillis = nowMillis(),
                )
            }
        }
    }

    /** 控制器只下发 1x 的 Play，其它倍速视为不可控。 */
    suspend fun setPlaybackSpeed(speed: CastPlaybackSpeed): Either<CastError, Unit> {
        val device = active?.device ?: return CastError.DeviceDisconnected.left()
        // Any speed other than 1x fails without contacting the TV.
        if (speed.value != 1f) return CastError.ControlUnavailable.left()
        return controller.play(device).toCastResult().onRight { updatePlayback { it.copy(playbackSpeed = 1f) } }
    }

    suspend fun seekTo(positionMillis: Long): Either<CastError, Unit> {
        val device = active?.device ?: return CastError.DeviceDisconnected.left()
        // A negative target is clamped to 0 before it is sent.
        val target = positionMillis.coerceAtLeast(0L)
        return controller.seek(device, target).toCastResult().onRight {
            updatePlayback { it.copy(positionMillis = target, positionSampledAtMillis = nowMillis()) }
        }
    }

    suspend fun changeVolume(delta: Int): Either<CastError, Unit> {
        val device = active?.device ?: return CastError.DeviceDisconnected.left()
        // Uses the volume from the snapshot, else asks the TV, else reports the control as
        // unavailable.
        val current = connectedPlayback()?.volume
            ?: (controller.volume(device) as? CastDeviceQueryResult.Available)?.value
            ?: return CastError.ControlUnavailable.left()
        // For example 98 with delta +5 gives 100, and 3 with delta -5 gives 0.
        val target = (current + delta).coerceIn(0, 100)
        return controller.setVolume(device, target).toCastResult().onRight { updatePlayback { it.copy(volume = target) } }
    }

    /** 把正在投的队列换到 [episode]（[quality] 为空时沿用当前清晰度），在同一台设备上播放。 */
    suspend fun switchContent(
        episode: CastQueueEpisode,
        quality: VideoQuality?,
        reason: CastSwitchReason,
    ): Either<CastError, Unit> {
        val current = active ?: return CastError.DeviceDisconnected.left()
        val queue = current.request.queue ?: return CastError.MediaUnavailable.left()
        // Auto-play switches run inside autoPlayJob, so cancelling it here would cancel the switch
        // itself; playNow cancels before calling instead.
        if (reason != CastSwitchReason.AutoPlay) cancelAutoPlay()
        val epoch = requestEpoch.incrementAndGet()
        gate().onLeft { error ->
            if (error is CastError.EntitlementRequired) {
                pending = PendingCastEntitlementRequest.ContentSwitch(episode, quality, reason, current.request.owner, current.device)
            }
            return error.left()
        }
        // Only the episode and, when given, the quality change; the rest of the queue is kept.
        val target = queue.copy(
            episodeName = episode.episodeName,
            episodeNum = episode.episodeNum,
            quality = quality ?: queue.quality,
        )
        // A resolver error is returned as it is, with no retry here.
        val resolved = playResolver.resolve(target, null).getOrElse { return it.left() }
        // Resolving suspends, so a newer request may already have taken over.
        if (requestEpoch.get() != epoch) return CastError.RequestSuperseded.left()
        eventReporter.report("cast_switch_content", mapOf("reason" to reason.name, "episode_num" to episode.episodeNum.toString()))
        // The owner and fromPhonePlayback carry over, and compatRecast is cleared for the new
        // episode.
        val request = current.request.copy(media = resolved.media, queue = resolved.queue, compatRecast = false)
        return start(current.device, request, epoch)
    }

    /**
     * Also clears the visible countdown and an AutoPlayFailed notice, while leaving any other
     * notice in place.
     */
    fun cancelAutoPlay() {
        autoPlayJob?.cancel()
        autoPlayJob = null
        autoPlayTarget = null
        updateSnapshot { it.copy(countdown = null, notice = it.notice.takeUnless { notice -> notice is CastSessionNotice.AutoPlayFailed }) }
    }

    suspend fun playNow(): Either<CastError, Unit> {
        // Takes the stored target, else the episode the countdown is showing.
        val next = autoPlayTarget ?: snapshot.value.countdown?.nextEpisode ?: return CastError.MediaUnavailable.left()
        // Cancelled first so the countdown's own switch cannot run as well.
        cancelAutoPlay()
        return switchContent(next, null, CastSwitchReason.AutoPlay)
    }

    /**
     * Works only while autoPlayTarget is still set, which is the case after both auto-play
     * attempts failed.
     */
    suspend fun retryAutoPlay(): Either<CastError, Unit> {
        val next = autoPlayTarget ?: return CastError.MediaUnavailable.left()
        return switchContent(next, null, CastSwitchReason.AutoPlay).onRight {
            autoPlayTarget = null
            clearNotice { it is CastSessionNotice.AutoPlayFailed }
        }
    }

    /**
     * Resends the current content from its displayed position; with compat the media goes through
     * the proxy and the request is marked as a compatibility recast.
     */
    suspend fun recast(compat: Boolean): Either<CastError, Unit> {
        val current = active ?: return CastError.DeviceDisconnected.left()
        var request = current.request.continuedAt(connectedPlayback()?.displayedPositionMillis(nowMillis()))
        if (compat) {
            request = request.copy(media = request.media.copy(viaProxy = true), compatRecast = true)
            // Emitted before the load starts, not after it succeeds.
            mutableCompatRecastStarted.tryEmit(Unit)
        }
        // No gate runs here, unlike the other requests that start a load.
        val epoch = requestEpoch.incrementAndGet()
        return start(current.device, request, epoch)
    }

    suspend fun retryPendingEntitlementRequest(): Either<CastError, Unit> =
        when (val request = pending) {
            // Nothing parked means nothing to retry, reported as success.
            null -> Unit.right()
            is PendingCastEntitlementRequest.Connection -> connect(request.device, request.sessionId)
            is PendingCastEntitlementRequest.PreparedPush -> pushPrepared(request.sessionId)
            is PendingCastEntitlementRequest.ContentSwitch -> switchContent(request.episode, request.quality, request.reason)
        }

    /**
     * Removes the current notice only when it matches, so an unrelated newer notice stays.
     */
    fun clearNotice(matches: (CastSessionNotice) -> Boolean) {
        updateSnapshot { current -> if (current.notice?.let(matches) == true) current.copy(notice = null) else current }
    }

    /**
     * Returns the value once; a second call returns null until the next commit sets it again.
     */
    fun consumeSpeedFallback(): Float? = speedFallback.also { speedFallback = null }

    /**
     * True once per connection when 0 < remaining < threshold; with the default 600, 599 gives
     * true once, while 600 and 0 give false.
     */
    fun consumeRemainingReminder(remainingSeconds: Long?): Boolean {
        if (reminded || remainingSeconds == null) return false
        if (remainingSeconds <= 0L || remainingSeconds >= CastRemainingReminderDebug.thresholdSeconds) return false
        reminded = true
        return true
    }

    /**
     * Cancels the monitor, heartbeat and auto-play coroutines; launches in the cancelled scope
     * afterwards do not run.
     */
    fun close() {
        scope.cancel()
    }

    // ---- 内部 ----

    private val lastPlayback: CastRemotePlayback?
        get() = connectedPlayback() ?: lastContentPlayback

    /**
     * Seeded by commit and mirrored by updatePlayback; it outlives deviceLost, so reconnect and
     * endSession still know the last position.
     */
    @Volatile private var lastContentPlayback: CastRemotePlayback? = null

    /**
     * Null whenever the state is not Connected or the connection has no playback.
     */
    private fun connectedPlayback(): CastRemotePlayback? =
        (snapshot.value.state as? CastSessionState.Connected)?.playback

    private fun isConnectedNow(): Boolean = snapshot.value.state is CastSessionState.Connected

    /**
     * Only a positive position replaces the start; null or 0 keeps the request's own start, while
     * 42,000 starts the media at 42 s.
     */
    private fun PreparedCastRequest.continuedAt(positionMillis: Long?): PreparedCastRequest =
        positionMillis?.takeIf { it > 0L }?.let { copy(media = media.copy(startPositionMillis = it)) } ?: this

    /**
     * A repository error is returned as it is, with no notice; a successful read is always
     * published, even when casting is allowed.
     */
    private suspend fun gate(): Either<CastError, CastEntitlement> {
        val entitlement = entitlementRepo.entitlement().getOrElse { return it.left() }
        publishEntitlement(entitlement)
        if (!entitlement.canCast) {
            // The device name is included only while connected, otherwise it is null.
            val deviceName = (snapshot.value.state as? CastSessionState.Connected)?.deviceName
            updateSnapshot { it.copy(notice = CastSessionNotice.EntitlementRequired(entitlement, deviceName)) }
            return CastError.EntitlementRequired(entitlement).left()
        }
        return entitlement.right()
    }

    /**
     * remainingSeconds is computed at the moment of publishing, and the entitlement is marked
     * fresh.
     */
    private fun publishEntitlement(entitlement: CastEntitlement) {
        updateSnapshot {
            it.copy(
                entitlement = entitlement,
                remainingSeconds = entitlement.remainingSecondsAt(nowMillis()),
                entitlementStale = false,
            )
        }
    }

    // 下发媒体；仍是当前代次才提交 Connected 并启动监控与心跳。
    private suspend fun start(device: DeviceInfo, request: PreparedCastRequest, epoch: Long): Either<CastError, Unit> {
        // Counted until finally, so the monitor ignores a Stopped state that the TV reports while
        // content is being swapped.
        loadsInFlight.incrementAndGet()
        try {
            // Cancellation is rethrown so it reaches the caller; any other exception from building
            // the target becomes ProxyUnavailable.
            val target = try {
                controller.target(request.media)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.w { "投屏代理不可用: ${e::class.simpleName}" }
                return CastError.ProxyUnavailable.left()
            }
            val title = request.queue?.videoTitle ?: request.media.title
            val loaded = controller.load(device, target, title, request.queue?.episodeName.orEmpty())
            // Checked after each suspending call, load and volume, so a request overtaken during
            // either one never commits.
            if (requestEpoch.get() != epoch) return CastError.RequestSuperseded.left()
            loaded.toCastResult().onLeft { return it.left() }
            // A volume that cannot be read leaves the volume null and does not fail the request.
            val volume = (controller.volume(device) as? CastDeviceQueryResult.Available)?.value
            if (requestEpoch.get() != epoch) return CastError.RequestSuperseded.left()
            commit(device, request, volume)
            return Unit.right()
        } finally {
            loadsInFlight.decrementAndGet()
        }
    }

    /**
     * Playback is null when the request has no queue, so playback-only updates do nothing for such
     * content.
     */
    private fun commit(device: DeviceInfo, request: PreparedCastRequest, volume: Int?) {
        val queue = request.queue
        val playback = queue?.let {
            CastRemotePlayback(
                videoId = it.videoId,
                videoTitle = it.videoTitle,
                playerCode = it.playerCode,
                episodeName = it.episodeName,
                episodeNum = it.episodeNum,
                quality = it.quality,
                positionMillis = request.media.startPositionMillis,
                durationMillis = it.durationMillis.normalizeCastDurationMillis(),
                volume = volume,
                isPreparing = true,
            )
        }
        val previous = active
        // A first commit or a different device counts as a new connection; a new episode on the
        // same device does not.
        val newConnection = previous == null || previous.device.id != device.id
        // A remember call that throws does not stop the commit.
        runCatching { memory?.remember(device) }
        // The first-success guide is checked only on a new connection; a throwing memory counts as
        // false.
        val firstGuide = newConnection && runCatching { memory?.consumeFirstSuccessGuide() == true }.getOrDefault(false)
        active = ActiveContent(device, request)
        lastContent = active
        lastContentPlayback = playback
        // A successful request makes any parked entitlement retry obsolete.
        pending = null
        if (newConnection) reminded = false
        // The controller plays at 1x only; a faster or slower phone speed is announced once.
        speedFallback = queue?.playbackSpeed?.takeIf { it != 1f }
        updateSnapshot {
            it.copy(
                state = CastSessionState.Connected(device, playback),
                queue = queue,
                capabilities = device.castCapabilities(),
                countdown = null,
                // A new content keeps only the first-success guide; notices of the old one go.
                notice = when {
                    firstGuide -> CastSessionNotice.FirstSuccessGuide
                    newConnection -> null
                    else -> it.notice.takeIf { notice -> notice is CastSessionNotice.FirstSuccessGuide }
                },
                isExiting = false,
            )
        }
        // The monitor restarts for every commit, carrying the new start position to seek to.
        startMonitoring(device, request.media.startPositionMillis)
        // A new episode on the same device keeps the running heartbeat and its session id; a new
        // device, or a heartbeat that has stopped, gets a new one.
        if (newConnection || heartbeatJob?.isActive != true) startHeartbeat(device)
    }

    // Compare-and-set, so a concurrent change reruns the transform; each state edge is logged once.
    private inline fun updateSnapshot(transform: (CastSessionSnapshot) -> CastSessionSnapshot) {
        // Retries until no other writer changed the value between the read and the set.
        while (true) {
            val before = snapshot.flow.value
            val after = transform(before)
            if (snapshot.flow.compareAndSet(before, after)) {
                // Logged only once the set has succeeded, so a retried transform logs nothing
                // extra.
                snapshot.logTransition(before, after)
                return
            }
        }
    }

    /**
     * Does nothing when the state is not Connected or has no playback.
     */
    private fun updatePlayback(transform: (CastRemotePlayback) -> CastRemotePlayback) {
        updateSnapshot { current ->
            val connected = current.state as? CastSessionState.Connected ?: return@updateSnapshot current
            val playback = connected.playback ?: return@updateSnapshot current
            current.copy(state = connected.copy(playback = transform(playback)))
        }
        // Mirrors the result so reconnect and endSession still see it after the state changes.
        connectedPlayback()?.let { lastContentPlayback = it }
    }

    /**
     * Going through cancelAutoPlay also clears the countdown and target from the snapshot.
     */
    private fun stopJobs() {
        monitorJob?.cancel()
        heartbeatJob?.cancel()
        cancelAutoPlay()
        monitorJob = null
        heartbeatJob = null
    }

    // 每秒读一次电视的传输状态与进度；连续读不到视为断线，播完后走自动连播。
    // Runs until the next commit or the end of the session cancels it; a request that fails after
    // taking a new epoch leaves the TV, and so this monitor, on the old content.
    private fun startMonitoring(device: DeviceInfo, startPositionMillis: Long) {
        // Any older monitor is cancelled, so only the content just committed is polled.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            // Counts consecutive polls where both queries returned no data; any data resets it, so
            // five empty polls at one-second intervals mark the device lost.
            var misses = 0
            // A Stopped state seen before the TV ever played, for example while loading, does not
            // end the session.
            var sawPlaying = false
            // The start position is sent as a seek on the first Playing poll and then dropped; a
            // start of 0 sends no seek.
            var pendingStartSeek = startPositionMillis.takeIf { it > 0L }
            while (isActive) {
                delay(MONITOR_INTERVAL_MILLIS)
                val transport = controller.transportState(device)
                val position = controller.position(device)
                if (transport is CastDeviceQueryResult.NoData && position is CastDeviceQueryResult.NoData) {
                    if (++misses >= MAX_MONITOR_MISSES) {
                        deviceLost(device)
                        return@launch
                    }
                    continue
                }
                misses = 0
                // An unknown transport state gives a null phase, which keeps the previous phase
                // below.
                val phase = (transport as? CastDeviceQueryResult.Available)?.value?.toPhase()
                if (phase == CastTvTransportPhase.Playing) {
                    sawPlaying = true
                    pendingStartSeek?.let { controller.seek(device, it) }
                    pendingStartSeek = null
                }
                val progress = (position as? CastDeviceQueryResult.Available)?.value
                updatePlayback { playback ->
                    val durationMillis = progress?.durationSeconds?.let { it * 1000L }?.normalizeCastDurationMillis() ?: 0L
                    playback.copy(
                        positionMillis = progress?.let { it.positionSeconds * 1000L } ?: playback.positionMillis,
                        positionSampledAtMillis = if (progress != null) nowMillis() else playback.positionSampledAtMillis,
                        durationMillis = durationMillis.takeIf { it > 0L } ?: playback.durationMillis,
                        remoteDurationMillis = durationMillis,
                        isPlaying = phase?.let { it == CastTvTransportPhase.Playing } ?: playback.isPlaying,
                        isPreparing = phase == CastTvTransportPhase.Preparing || (phase == null && playback.isPreparing),
                        transportPhase = phase ?: playback.transportPhase,
                    )
                }
                // Ends only after real playback, with no load in flight, and while this monitor is
                // still running.
                if (sawPlaying && phase == CastTvTransportPhase.Stopped && loadsInFlight.get() == 0 && isActive) {
                    playbackStopped(device)
                    return@launch
                }
            }
        }
    }

    /**
     * Reads the last polled position: for duration 1,440,000 ms, position 1,431,000 is within
     * 10,000 ms of the end, but 1,429,000 is not.
     */
    private fun playbackStopped(device: DeviceInfo) {
        val playback = lastContentPlayback
        val nearEnd = playback != null && playback.durationMillis > 0L &&
            playback.positionMillis >= playback.durationMillis - NEAR_END_MILLIS
        // The next episode comes from the queue's adjacentEpisode(1); with no next episode even a
        // near-end stop ends the session.
        val next = active?.request?.queue?.adjacentEpisode(1)
        if (nearEnd && next != null) {
            // The session stays active here, and the heartbeat keeps running during the countdown.
            startAutoPlayCountdown(next)
            return
        }
        log.i { "电视端停止播放: device=${device.friendlyName}, nearEnd=$nearEnd" }
        updateSnapshot { it.copy(notice = CastSessionNotice.RemoteExited(CastRemoteExitReason.Stopped)) }
        // The heartbeat is stopped before ending the session; the calling monitor returns by
        // itself.
        heartbeatJob?.cancel()
        endSession(device.id, null, keepNotice = true)
    }

    /**
     * The countdown shows 5, 4, 3, 2 and 1, each for one second, then clears and switches.
     */
    private fun startAutoPlayCountdown(next: CastQueueEpisode) {
        autoPlayTarget = next
        autoPlayJob?.cancel()
        autoPlayJob = scope.launch {
            for (seconds in AUTO_PLAY_COUNTDOWN_SECONDS downTo 1) {
                updateSnapshot { it.copy(countdown = CastAutoPlayCountdown(next, seconds)) }
                delay(1000L)
            }
            updateSnapshot { it.copy(countdown = null) }
            val first = switchContent(next, null, CastSwitchReason.AutoPlay)
            // A success clears the target, so retryAutoPlay has nothing left to repeat.
            val error = first.leftOrNull() ?: run {
                autoPlayTarget = null
                return@launch
            }
            // An entitlement refusal is already parked by switchContent, and a superseded switch
            // was replaced by another request; neither shows a failure notice.
            if (error is CastError.EntitlementRequired || error == CastError.RequestSuperseded) return@launch
            // 首次切集失败后只重试一次
            if (switchContent(next, null, CastSwitchReason.AutoPlay).isRight()) {
                autoPlayTarget = null
                return@launch
            }
            // The target stays set after the second failure, so retryAutoPlay can use it.
            updateSnapshot { it.copy(notice = CastSessionNotice.AutoPlayFailed(next)) }
        }
    }

    /**
     * Only active is cleared; lastContent and lastContentPlayback stay, so reconnect can resume
     * within the five-minute window. onDisconnected is not called.
     */
    private fun deviceLost(device: DeviceInfo) {
        log.w { "电视连续无响应，按断线处理: device=${device.friendlyName}" }
        heartbeatJob?.cancel()
        active = null
        updateSnapshot {
            it.copy(state = CastSessionState.RecoveryAvailable(device.friendlyName, nowMillis() + RECOVERY_WINDOW_MILLIS))
        }
        eventReporter.report("cast_device_lost", mapOf("device" to device.id))
    }

    /**
     * The return is built from lastPlayback before the fields are cleared, because clearing them
     * would lose the position.
     */
    private fun endSession(deviceId: String?, errorCode: Int?, keepNotice: Boolean = false) {
        val playback = lastPlayback
        val playbackReturn = playback?.let {
            castPlaybackReturnOf(it, null, null, activityVisible = true, disconnectedDeviceId = deviceId, errorCode = errorCode)
        }
        active = null
        lastContent = null
        lastContentPlayback = null
        pending = null
        autoPlayTarget = null
        // The return is in place before the session reads as ended, so whoever sees the end finds it.
        onDisconnected(playbackReturn)
        // A fresh snapshot keeps only the entitlement fields, and the notice when keepNotice is
        // set; everything else returns to its defaults.
        updateSnapshot {
            CastSessionSnapshot(
                entitlement = it.entitlement,
                remainingSeconds = it.remainingSeconds,
                entitlementStale = it.entitlementStale,
                notice = if (keepNotice) it.notice else null,
            )
        }
    }

    // 心跳：服务端按两次心跳间电视在播的秒数计时；不再接受时重新取权益并暂停电视。
    private fun startHeartbeat(device: DeviceInfo) {
        heartbeatJob?.cancel()
        // A new id is built for each heartbeat start, for example "phone-<device id>-5000" when
        // phoneDeviceId is null.
        val sessionId = "${phoneDeviceId ?: "phone"}-${device.id}-${nowMillis()}"
        heartbeatJob = scope.launch {
            while (isActive) {
                // Read again on every beat, so the report follows pauses, seeks and episode
                // switches.
                val playback = connectedPlayback()
                val heartbeat = CastHeartbeat(
                    sessionId = sessionId,
                    clientTsMs = nowMillis(),
                    tvState = playback?.transportPhase.tvStateName(),
                    videoId = playback?.videoId,
                    episodeIndex = playback?.episodeNum,
                    episodeName = playback?.episodeName,
                    positionSec = playback?.let { (it.displayedPositionMillis(nowMillis()) / 1000L).toInt() },
                    tvUdn = device.udn,
                    tvModel = device.modelName,
                    tvProtocol = "dlna",
                    phoneDevice = phoneDeviceId,
                    meterMethod = null,
                    clientRealPlaySeconds = null,
                )
                // Used when the heartbeat call fails, so the loop then waits 30 s.
                var nextSeconds = DEFAULT_HEARTBEAT_SECONDS
                entitlementRepo.heartbeat(heartbeat).onRight { result ->
                    nextSeconds = result.nextHeartbeatSeconds.coerceIn(MIN_HEARTBEAT_SECONDS, MAX_HEARTBEAT_SECONDS)
                    // The entitlement is fetched again after every successful heartbeat response,
                    // so the remaining time shown stays current.
                    entitlementRepo.entitlement().onRight { entitlement ->
                        publishEntitlement(entitlement)
                        // The TV is paused when the server refused the heartbeat or casting is no
                        // longer allowed; a failed pause is ignored, and the loop keeps beating.
                        if (!result.accepted || !entitlement.canCast) {
                            log.i { "投屏时长已用完，暂停电视: reason=${result.reason}" }
                            runCatching { controller.pause(device) }
                            updatePlayback { it.copy(isPlaying = false, transportPhase = CastTvTransportPhase.Paused) }
                            updateSnapshot {
                                it.copy(notice = CastSessionNotice.EntitlementRequired(entitlement, device.friendlyName))
                            }
                        }
                    }
                }
                delay(nextSeconds * 1000L)
            }
        }
    }

    /**
     * The limits used above: eight prepared ids, five missed polls, the last ten seconds counting
     * as near the end, a five-second countdown, a five-minute recovery window, and heartbeats
     * every 5 to 300 s with 30 s as the default.
     */
    private companion object {
        const val MAX_PREPARED = 8
        const val MONITOR_INTERVAL_MILLIS = 1_000L
        const val MAX_MONITOR_MISSES = 5
        const val NEAR_END_MILLIS = 10_000L
        const val AUTO_PLAY_COUNTDOWN_SECONDS = 5
        const val RECOVERY_WINDOW_MILLIS = 5 * 60_000L
        const val DEFAULT_HEARTBEAT_SECONDS = 30L
        const val MIN_HEARTBEAT_SECONDS = 5L
        const val MAX_HEARTBEAT_SECONDS = 300L
    }
}

/**
 * NoMediaPresent counts as Stopped; an unknown state gives null, so the monitor keeps the previous
 * phase.
 */
private fun TransportState.toPhase(): CastTvTransportPhase? = when (this) {
    TransportState.Playing -> CastTvTransportPhase.Playing
    TransportState.PausedPlayback -> CastTvTransportPhase.Paused
    TransportState.Stopped, TransportState.NoMediaPresent -> CastTvTransportPhase.Stopped
    TransportState.Transitioning -> CastTvTransportPhase.Preparing
    is TransportState.Unknown -> null
}

/**
 * A null phase is reported the same as Preparing, as TRANSITIONING.
 */
private fun CastTvTransportPhase?.tvStateName(): String = when (this) {
    CastTvTransportPhase.Playing -> "PLAYING"
    CastTvTransportPhase.Paused -> "PAUSED_PLAYBACK"
    CastTvTransportPhase.Stopped -> "STOPPED"
    CastTvTransportPhase.Preparing, null -> "TRANSITIONING"
}

// A declared-unsupported action cannot be controlled; a SOAP fault is the device refusing; anything
// else means the device could not be reached.
private fun <T> UpnpResult<T>.toCastResult(): Either<CastError, Unit> = when (this) {
    is UpnpResult.Success, UpnpResult.NoData -> Unit.right()
    // NoData also counts as success, so a control call that returns no data is treated as done.
    UpnpResult.Unsupported -> CastError.ControlUnavailable.left()
    is UpnpResult.Failure -> when (error) {
        is UpnpFailure.SoapFault -> CastError.DeviceRejected.left()
        else -> CastError.DeviceDisconnected.left()
    }
}
