package com.yy.myuko.shared.domain.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.cast.usecase.CastQueueMediaResolver
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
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
) : AutoCloseable {
    private val mutableSnapshot = MutableStateFlow(CastSessionSnapshot())

    /** 会话快照：连接状态、播放队列、能力、倒计时与提示。 */
    val snapshot: StateFlow<CastSessionSnapshot> = mutableSnapshot.asStateFlow()

    /** 当前是否连着投屏设备。 */
    val isConnected: Boolean get() = snapshot.value.state is CastSessionState.Connected

    private val mutablePendingColdStartResume = MutableStateFlow(runCatching { resumeStore.load() }.getOrNull())

    /** 待询问的冷启动接回记录；首页确认或关闭后为 null。 */
    val pendingColdStartResume: StateFlow<CastResumeRecord?> = mutablePendingColdStartResume.asStateFlow()

    private val lock = Any()
    private var armedColdStartResume: CastResumeRecord? = null
    private val playbackReturnSlot = CastPlaybackReturnSlot()

    /** 用户确认接回：武装记录，等详情页播放到同一集时接回。 */
    fun armColdStartResume(record: CastResumeRecord) {
        synchronized(lock) { armedColdStartResume = record }
        eventReporter.report("cast_cold_resume_armed", mapOf("video_id" to record.videoId, "episode_num" to record.episodeNum.toString()))
    }

    /** 首页询问结束（确认或关闭）：不再询问，持久记录一并清掉。已武装的记录不受影响。 */
    fun consumeColdStartResume() {
        mutablePendingColdStartResume.value = null
        runCatching { resumeStore.clear() }
    }

    /** 已开了别的片：作废为其它视频武装的记录；确有作废时返回 true。 */
    fun dropColdStartResumeForOtherVideo(videoId: String): Boolean = synchronized(lock) {
        val armed = armedColdStartResume ?: return@synchronized false
        if (armed.videoId == videoId) return@synchronized false
        armedColdStartResume = null
        true
    }

    /** 本片本集有已武装的记录时取走它（只取一次）；否则为 null。 */
    fun takeArmedColdStartResume(videoId: String, episodeNum: Int): CastResumeRecord? = synchronized(lock) {
        armedColdStartResume?.takeIf { it.videoId == videoId && it.episodeNum == episodeNum }
            ?.also { armedColdStartResume = null }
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
        val connected = snapshot.value.state as? CastSessionState.Connected ?: return
        val playback = connected.playback ?: return
        runCatching {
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

    override fun close() {
        synchronized(lock) { armedColdStartResume = null }
        playbackReturnSlot.clear()
        mutableSnapshot.value = CastSessionSnapshot()
    }
}

/** 不保存续播记录的空实现（未注册续播存储时用）。 */
object NoCastResumeStore : CastResumeStore {
    override fun load(): CastResumeRecord? = null

    override fun save(record: CastResumeRecord) = Unit

    override fun clear() = Unit
}
