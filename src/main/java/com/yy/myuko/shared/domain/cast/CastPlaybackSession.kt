/*
 * Presents one cast session. It publishes the snapshot, keeps the cold-start resume flow and the
 * playback-return tokens, and forwards every control call to a private CastSessionControl built
 * from the same dependencies. A resume record moves from resumeStore into pendingColdStartResume,
 * then into an armed field, then into a one-shot device target. The armed field and the target are
 * guarded by lock. On disconnect the control writes a return token into playbackReturnSlot, and
 * close resets all of this.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import arrow.core.Either
import com.yy.myuko.shared.domain.cast.error.CastError
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * 投屏会话（进程内单例）：对外发布会话快照，管理冷启动接回投屏的记录与投屏回跳令牌。
 *
 * 冷启动接回：上次进程结束时在投的记录从 [resumeStore] 读出，作为 [pendingColdStartResume] 交给首页
 * 询问；用户确认后武装（[armColdStartResume]），详情页开始播放同一视频同一集时取走（[takeArmedColdStartResume]）
 * 并按记录进度接回投屏；开了别的片则作废（[dropColdStartResumeForOtherVideo]）。
 */
class CastPlaybackSession(
    private val controller: CastDeviceController,
    private val playResolver: CastQueueMediaResolver,
    private val eventReporter: CastEventReporter,
    private val entitlementRepo: CastEntitlementRepository,
    private val authRepository: AuthRepository,
    private val deviceId: String?,
    private val castDiagSwitch: CastDiagSwitch?,
    private val resumeStore: CastResumeStore = NoCastResumeStore,
    private val shouldSkipDevice: (DeviceInfo) -> Boolean = { false },
    private val savePlayHistory: (suspend (SavePlayHistoryInput) -> Unit)? = null,
    private val sameEpisodeReexchangeFree: () -> Boolean = { false },
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val memory: CastDeviceMemory? = null,
) : AutoCloseable {
    // Shared with control, which writes it. This class only reads it, except for the reset in
    // close. Declared above control, whose initializer needs it.
    internal val _snapshot = LoggedCastSnapshotState(CastSessionSnapshot())

    /** 会话快照：连接状态、播放队列、能力、倒计时与提示。 */
    val snapshot: StateFlow<CastSessionSnapshot> = _snapshot.asStateFlow()

    /** 当前是否连着投屏设备。 */
    val isConnected: Boolean get() = snapshot.value.state is CastSessionState.Connected

    // The store is read once, at construction. A throwing load gives null, so no resume is
    // offered.
    private val mutablePendingColdStartResume = MutableStateFlow(runCatching { resumeStore.load() }.getOrNull())

    /** 待询问的冷启动接回记录；首页确认或关闭后为 null。 */
    val pendingColdStartResume: StateFlow<CastResumeRecord?> = mutablePendingColdStartResume.asStateFlow()

    // Guards armedColdStartResume and coldStartResumeTargetId; the pending flow and the return
    // slot do not use it.
    private val lock = Any()
    // Set by armColdStartResume; cleared by takeArmedColdStartResume, by
    // dropColdStartResumeForOtherVideo for another video, or by close.
    private var armedColdStartResume: CastResumeRecord? = null
    // Filled when takeArmedColdStartResume hands out a record, and handed out once by
    // takeColdStartResumeTarget.
    private var coldStartResumeTargetId: String? = null
    // Must stay declared above control, whose initializer takes playbackReturnSlot::set, because
    // property initializers run top to bottom.
    private val playbackReturnSlot = CastPlaybackReturnSlot()

    /** 用户确认接回：武装记录，等详情页播放到同一集时接回。 */
    fun armColdStartResume(record: CastResumeRecord) {
        // A second arm replaces the first. The event is reported outside the lock.
        synchronized(lock) { armedColdStartResume = record }
        eventReporter.report("cast_cold_resume_armed", mapOf("video_id" to record.videoId, "episode_num" to record.episodeNum.toString()))
    }

    /** 首页询问结束（确认或关闭）：不再询问，持久记录一并清掉。已武装的记录不受影响。 */
    fun consumeColdStartResume() {
        mutablePendingColdStartResume.value = null
        // The flow is cleared before the store, and a failing clear is ignored, so the prompt does
        // not come back in this process even if the record stays on disk.
        runCatching { resumeStore.clear() }
    }

    /** 已开了别的片：作废为其它视频武装的记录；确有作废时返回 true。 */
    fun dropColdStartResumeForOtherVideo(videoId: String): Boolean = synchronized(lock) {
        // Example: armed for video 7, a call with 7 returns false and keeps the record; a call
        // with 8 clears it and returns true; with nothing armed the result is false.
        val armed = armedColdStartResume ?: return@synchronized false
        if (armed.videoId == videoId) return@synchronized false
        armedColdStartResume = null
        true
    }

    /** 是否有为该视频武装、尚未取走的接回记录（只读）。 */
    fun isColdStartResumeArmedFor(videoId: String): Boolean = synchronized(lock) { armedColdStartResume?.videoId == videoId }

    /** 本片本集有已武装的记录时取走它（只取一次）；否则为 null。 */
    fun takeArmedColdStartResume(videoId: String, episodeNum: Int): CastResumeRecord? = synchronized(lock) {
        // Both video and episode must match. On a match the record is cleared and its deviceId is
        // saved for takeColdStartResumeTarget, all under one lock, so only one caller gets it.
        armedColdStartResume?.takeIf { it.videoId == videoId && it.episodeNum == episodeNum }
            ?.also {
                armedColdStartResume = null
                coldStartResumeTargetId = it.deviceId
            }
    }

    /** 接回投屏要连的设备 id（取走一次）：投屏页据此在该设备上线时自动连接。 */
    fun takeColdStartResumeTarget(): String? = synchronized(lock) {
        // also returns the old value before clearing it, so a second call gives null.
        coldStartResumeTargetId.also { coldStartResumeTargetId = null }
    }

    /** 详情页点了投屏入口。 */
    fun reportEntryClick(videoId: String) {
        eventReporter.report("cast_entry_click", mapOf("video_id" to videoId))
    }

    /** 只读某视频的投屏回跳令牌。 */
    fun peekPlaybackReturn(videoId: String): CastPlaybackReturn? = playbackReturnSlot.peek(videoId)

    /** 取走某视频的投屏回跳令牌；别的视频的令牌留在槽里。 */
    fun consumePlaybackReturn(videoId: String): CastPlaybackReturn? = playbackReturnSlot.consume(videoId)

    /** 任务被划掉（进程将结束）时记下在投的进度，下次冷启动可接回。 */
    fun recordProgressOnTaskRemoved() {
        // Only a Connected state with a playback entry is saved; in any other case the store is
        // left untouched.
        val connected = snapshot.value.state as? CastSessionState.Connected ?: return
        val playback = connected.playback ?: return
        runCatching {
            // The position is displayedPositionMillis at the current time. nowMillis is called
            // twice, so savedAtMillis can be slightly later than the time the position was taken.
            // A throwing save is ignored.
            resumeStore.save(
                CastResumeRecord(
                    deviceId = connected.device.id,
                    deviceName = connected.deviceName,
                    deviceLocation = connected.device.locationUrl,
                    videoId = playback.videoId,
                    videoTitle = playback.videoTitle,
                    playerCode = playback.playerCode,
                    episodeName = playback.episodeName,
                    episodeNum = playback.episodeNum,
                    positionMillis = playback.displayedPositionMillis(nowMillis()),
                    durationMillis = playback.durationMillis,
                    savedAtMillis = nowMillis(),
                ),
            )
        }
    }

    // Clears the armed record and the return tokens but not coldStartResumeTargetId or the pending
    // flow. The snapshot is reset only after control is closed.
    override fun close() {
        synchronized(lock) { armedColdStartResume = null }
        playbackReturnSlot.clear()
        control.close()
        _snapshot.setValue(CastSessionSnapshot())
    }

    // ---- 投屏控制：准备请求、连接设备、遥控、播放监控、心跳计时与自动连播 ----

    private val control = CastSessionControl(
        controller = controller,
        playResolver = playResolver,
        eventReporter = eventReporter,
        entitlementRepo = entitlementRepo,
        phoneDeviceId = deviceId,
        memory = memory,
        shouldSkipDevice = shouldSkipDevice,
        nowMillis = nowMillis,
        snapshot = _snapshot,
        onDisconnected = playbackReturnSlot::set,
    )

    /** 兼容重投开始时发出一次。 */
    val compatRecastStarted: Flow<Unit> get() = control.compatRecastStarted

    /** 记下一次投屏请求（媒体、队列），返回其 id；投屏页凭 id 连接或推送。 */
    fun prepare(media: CastMedia, queue: CastPlaybackQueue?, fromPhonePlayback: Boolean = false): String =
        control.prepare(media, queue, fromPhonePlayback)

    fun preparedRequest(sessionId: String): PreparedCastRequest? = control.preparedRequest(sessionId)

    // Null whenever preparedRequest finds no request for the id.
    fun preparedMedia(sessionId: String): CastMedia? = control.preparedRequest(sessionId)?.media

    /** 记住的投屏设备，最近用过的在前。 */
    fun rememberedDevices(): List<RememberedCastDevice> = control.rememberedDevices()

    suspend fun connect(device: DeviceInfo, sessionId: String): Either<CastError, Unit> = control.connect(device, sessionId)

    /** 已连接时把准备好的请求推给当前设备。 */
    suspend fun pushPrepared(sessionId: String): Either<CastError, Unit> = control.pushPrepared(sessionId)

    /** 把正在投的内容换到 [device] 上继续播放。 */
    suspend fun changeDevice(device: DeviceInfo): Either<CastError, Unit> = control.changeDevice(device)

    suspend fun reconnect(): Either<CastError, Unit> = control.reconnect()

    suspend fun disconnect() = control.disconnect()

    suspend fun togglePlaying(): Either<CastError, Unit> = control.togglePlaying()

    suspend fun setPlaybackSpeed(speed: CastPlaybackSpeed): Either<CastError, Unit> = control.setPlaybackSpeed(speed)

    suspend fun seekTo(positionMillis: Long): Either<CastError, Unit> = control.seekTo(positionMillis)

    // Each press moves the volume by VOLUME_STEP, which is 5; volumeDown passes the negated step.
    suspend fun volumeUp(): Either<CastError, Unit> = control.changeVolume(VOLUME_STEP)

    suspend fun volumeDown(): Either<CastError, Unit> = control.changeVolume(-VOLUME_STEP)

    // Quality is passed as null here, while selectQuality passes its chosen quality.
    suspend fun switchEpisode(episode: CastQueueEpisode, reason: CastSwitchReason): Either<CastError, Unit> =
        control.switchContent(episode, null, reason)

    // Requests the current episode again at a new quality. Without a queue in the snapshot it
    // fails with MediaUnavailable before reaching control.
    suspend fun selectQuality(quality: VideoQuality): Either<CastError, Unit> {
        val queue = snapshot.value.queue ?: return Either.Left(CastError.MediaUnavailable)
        return control.switchContent(CastQueueEpisode(queue.episodeName, queue.episodeNum), quality, CastSwitchReason.Manual)
    }

    fun cancelAutoPlay() = control.cancelAutoPlay()

    /** 倒计时中立即播放下一集。 */
    suspend fun playNow(): Either<CastError, Unit> = control.playNow()

    suspend fun retryAutoPlay(): Either<CastError, Unit> = control.retryAutoPlay()

    /** 电视未开播时把当前内容重新下发一次。 */
    suspend fun retryRemotePlayback(): Either<CastError, Unit> = control.recast(compat = false)

    /** 换兼容方式（经本地代理）重新投放当前内容。 */
    suspend fun recastForCompatibility(): Either<CastError, Unit> = control.recast(compat = true)

    /** 权益到账后重试被拦下的连接、推送或切集。 */
    suspend fun retryPendingEntitlementRequest(): Either<CastError, Unit> = control.retryPendingEntitlementRequest()

    // Removes every EntitlementRequired notice, whatever its fields; the next line matches only
    // the FirstSuccessGuide object itself.
    fun dismissEntitlement() = control.clearNotice { it is CastSessionNotice.EntitlementRequired }

    fun dismissFirstSuccessGuide() = control.clearNotice { it == CastSessionNotice.FirstSuccessGuide }

    /** 通知权限到手：投屏期间的前台通知由会话快照驱动，这里只记一条事件。 */
    fun onNotificationPermissionGranted() {
        eventReporter.report("cast_notification_permission_granted", emptyMap())
    }

    /** 电视不支持所需倍速、已按 1x 播放时取走那个倍速（只取一次）。 */
    fun consumeSpeedFallbackNotice(): Float? = control.consumeSpeedFallback()

    /** 今日剩余时长首次低于提醒阈值时返回 true（每次连接只提醒一次）。 */
    fun consumeRemainingReminder(remainingSeconds: Long?): Boolean = control.consumeRemainingReminder(remainingSeconds)

    // The fixed keys are added after attributes, so they override caller keys with the same names.
    fun reportDeviceSearch(durationMillis: Long, deviceCount: Int, attributes: Map<String, String>) {
        eventReporter.report(
            "cast_device_search",
            attributes + mapOf("duration_ms" to durationMillis.toString(), "device_count" to deviceCount.toString()),
        )
    }

    private companion object {
        /**
         * The step used by volumeUp and volumeDown.
         */
        const val VOLUME_STEP = 5
    }
}

/** 不保存续播记录的空实现（未注册续播存储时用）。 */
object NoCastResumeStore : CastResumeStore {
    /**
     * No record is ever loaded, so with this store pendingColdStartResume starts as null.
     */
    override fun load(): CastResumeRecord? = null

    override fun save(record: CastResumeRecord) = Unit

    override fun clear() = Unit
}
