package com.yy.myuko.feature.videoplayer.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.feature.videoplayer.data.EngineFallbackRecord
import com.yy.myuko.feature.videoplayer.data.PlaybackNetworkOperation
import com.garlenex.player.PlayOption
import com.garlenex.player.GarlenexPlayer
import com.garlenex.player.cloudvod.CloudVodSession
import com.garlenex.player.cloudvod.CloudVodUri
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.atomicfu.AtomicLong
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import org.tallator.mediamp.AbstractMediampPlayer
import org.tallator.mediamp.source.MediaData
import org.tallator.mediamp.source.UriMediaData

@OptIn(UnstableApi::class)
class MyukoGarlenexMediampPlayer(
    private val context: Context,
    parentCoroutineContext: CoroutineContext,
) : AbstractMediampPlayer<MyukoGarlenexMediampPlayer.GarlenexData>(parentCoroutineContext),
    PlayerAudioTrackAware, PlayerErrorKindAware, PlayerErrorDetailsAware, PlayerStaleRequestErrorAware,
    PlayerLoadFailureAware, PlaybackSourceRewriter, PlayerCredentialRefreshAware, PlayerSeamlessQualitySwitchAware,
    SingleStartupRoundAware, SlowBlockRepeatAware, TailPrefetchPhaseAware, SeekConfirmationPlayer,
    SoftwareDecodeFallbackPlayer, StartupSpeedHoldPlayer, SoftwareDecodeSwitchAware, SegmentStallAware {

    internal var attachedVideoViewCount: Int = 0
    private var directFaceAttached: Boolean = false

    @Volatile
    private var directOutFallbackCount: Int = 0

    @Volatile
    private var directOutRenderPath: String? = null

    private val playbackSessionTracker = GarlenexPlaybackSessionTracker()
    internal val firstFrameRenderedState = MutableStateFlow(false)
    private val firstFramePresentGate = FirstFramePresentGate()
    private val fallbackRecordFlow = MutableSharedFlow<EngineFallbackRecord>()
    internal val fallbackReportTracker = EngineFallbackReportTracker()
    private val unmountedFallbacks = UnmountedFallbackBuffer()
    private val videoViewAttachedState = MutableStateFlow(false)
    private val surfaceMounts = HashMap<Any, SurfaceMount>()
    internal val seekRequestGeneration: AtomicLong = atomic(0L)
    private val directOutHandover = DirectOutHandoverGuard()
    internal val garlenexPlayer = GarlenexPlayer(context)
    internal val playTakeoverGate = GarlenexPlayTakeoverGate()
    internal val networkDiagnostics = ExoPlayerNetworkDiagnostics()
    private val playbackSpeed = GarlenexPlaybackSpeed()
    private val glStallTracker = GlStallTracker()
    private val kernelSoftwareDecodeSwitchedThisOpen = AtomicBoolean(false)

    // 内核报告直出渲染路径:reason 非空时拼入路径,fails 非空时累计一次直出回退
    internal fun onDirectOutReport(path: String, reason: String?, fails: Int?) {
        // For example, path "a" with reason "b" stores "a:b"; a null reason stores the bare path.
        directOutRenderPath = if (reason != null) "$path:$reason" else path
        // 路径写入崩溃 breadcrumb,tag「rp」=render-path
        directOutRenderPath?.let { CrashBreadcrumbs.tag("rp", it) }
        // Each report with non-null fails adds exactly one, whatever its value; fails=3 still adds
        // 1.
        if (fails != null) directOutFallbackCount++
        renderModePromptDetector.resetBaseline()
        Logger.i {
            "GarlenexPlayer direct_out path=$path reason=${reason ?: "-"} fails=${fails ?: "-"} " +
                "model=${android.os.Build.MODEL} soc=${directOutSocLabel ?: "-"} " +
                "sdk=${android.os.Build.VERSION.SDK_INT} tier=${engineTierLabel()}"
        }
    }

    // 视频 GL 线程等待超时:交给 GL 卡顿追踪并打 Info 日志。site=触发点,waitedMs=实际等待时长
    internal fun onGlWaitTimeout(site: String, waitedMs: Long) {
        glStallTracker.onGlWaitTimeout(site, waitedMs)
        // The hash code tells player instances apart when several log at once.
        Logger.i { "GarlenexPlayer event=gl_wait_timeout site=$site waitedMs=$waitedMs player=${this@MyukoGarlenexMediampPlayer.hashCode()}" }
    }

    /**
     * 宿主确认一帧已绘出;首帧就此翻为已呈现时打日志。
     */
    internal fun onHostFrameDrawn() {
        // Read before onHostDrawn so the log fires only on the call that flips the gate from not
        // presented to presented, not on every later drawn frame.
        val wasPresented = firstFramePresentGate.presented.value
        firstFramePresentGate.onHostDrawn()
        if (!wasPresented && firstFramePresentGate.presented.value) {
            Logger.i { "GarlenexPlayer event=first_frame_presented player=${this.hashCode()} direct_face=$directFaceAttached" }
        }
    }

    // 内核上报软解切换:本次打开内只上报首次(CAS 防重)
    internal fun onKernelSoftwareDecodeSwitched(reason: String) {
        // Only the call that moves the flag from false to true emits, so concurrent or repeated
        // kernel reports within one open produce a single switch event.
        if (!kernelSoftwareDecodeSwitchedThisOpen.compareAndSet(false, true)) return
        emitSoftwareDecodeSwitch(SoftwareDecodeSwitch(SoftwareDecodeSwitch.Source.KERNEL, reason))
    }

    class SurfaceMount(
        val activePage: Boolean,  // 该挂载点所属页是否当前活跃页
        val appForeground: Boolean,  // 应用是否在前台
        val resumed: Boolean,  // 宿主 Surface 是否已 resume
    )

    /**
     * 播放数据:play 为起播的挂起动作。
     */
    class GarlenexData(
        mediaData: MediaData,
        releaseResource: () -> Unit,
        val play: suspend () -> Unit,
    ) : AbstractMediampPlayer.Data(mediaData, releaseResource)

    // 宿主页登记/更新其播放器 surface 挂载点;活跃页且应用在前台时补发挂载前积压的 fallback 报告,非活跃页则清空积压
    internal fun onSurfaceMountChanged(mount: Any, activePage: Boolean, appForeground: Boolean, resumed: Boolean) {
        /**
         * Mounts are keyed by the mount object itself; a repeat report for the same object
         * replaces its previous state.
         */
        surfaceMounts[mount] = SurfaceMount(activePage, appForeground, resumed)
        if (directOutHandover.onMountReported(activePage, firstFrameRenderedState.value)) {
            Logger.i { "GarlenexPlayer direct_out handover_enter" }
        }
        syncHostBackground()
        noteOutputSurfaceChanged()
        reportSurfaceVisible()
        /**
         * Buffered fallbacks flush only when the page is active and the app is foregrounded; an
         * active page in the background keeps them buffered for a later mount report.
         */
        if (activePage && appForeground) {
            for (record in unmountedFallbacks.takeOnMounted()) {
                Logger.i { "GarlenexPlayer engine_fallback_late id=${record.id} finished=${record.finished} mounted=true" }
                fallbackRecordFlow.tryEmit(record)
                // The id is marked open on screen only after its record has been handed to the
                // flow.
                fallbackReportTracker.markOpenOnScreen(record.id)
            }
        } else if (!activePage) {
            // An inactive page discards the backlog, so records buffered before it are never
            // replayed.
            unmountedFallbacks.clear()
        }
        refreshFirstFrameStallWatch()
    }

    // 宿主页注销其 surface 挂载点
    internal fun onSurfaceMountRemoved(mount: Any) {
        surfaceMounts.remove(mount)
        syncHostBackground()
        noteOutputSurfaceChanged()
        reportSurfaceVisible()
        refreshFirstFrameStallWatch()
    }

    // 视频视图附着/分离计数,驱动 videoViewAttachedState 与首帧呈现闸
    internal fun onVideoViewAttached() {
        attachedVideoViewCount += 1
        videoViewAttachedState.value = true
        firstFramePresentGate.onSurfaceAttached(true)
        noteOutputSurfaceChanged()
    }

    internal fun onVideoViewDetached() {
        // The guard keeps an unbalanced detach from driving the count below zero; attached state
        // stays true while any view remains.
        if (attachedVideoViewCount > 0) attachedVideoViewCount -= 1
        videoViewAttachedState.value = attachedVideoViewCount > 0
        firstFramePresentGate.onSurfaceAttached(attachedVideoViewCount > 0)
        noteOutputSurfaceChanged()
    }

    override fun pause() = garlenexPlayer.pause()

    // 等缓存预热就绪后起播云点播;无票据源或票据上下文时降级到 fallbackUrl,fallbackUrl 也为空则抛出
    suspend fun playCloudVod(vod: Playable.CloudVod) {
        // Awaited on both paths, so even the fallback URL waits for the cache prewarm.
        MaoCachePrewarm.awaitReady(context.cacheDir)
        val sourceIntercept = CloudVodPlayGate.ticketSource
        val ticketContext = vod.ticketContext
        if (sourceIntercept == null || ticketContext == null) {
            Logger.i { "GarlenexPlayer event=cvod_fallback reason=no_ticket_source videoId=${vod.videoId} has_fallback=${if (vod.fallbackUrl.isNotBlank()) 1 else 0}" }
            // A blank fallback throws instead of silently leaving no media set.
            if (vod.fallbackUrl.isBlank()) throw UnsupportedOperationException("Playable.CloudVod has no ticket source (videoId=${vod.videoId})")
            setMediaData(UriMediaData(vod.fallbackUrl, vod.fallbackHeaders))
            return
        }
        // 主线程:装内核票据会话,经起播接管闸启动本次会话
        withContext(Dispatchers.Main.immediate) {
            // Incremented before the new session is installed, so seeks issued from here on carry
            // a different generation than those for the previous source.
            seekRequestGeneration.incrementAndGet()
            networkDiagnostics.resetSource(PlaybackNetworkOperation.SourceSwitch)
            garlenexPlayer.setCloudVodSession(
                CloudVodSession(
                    vod.gatewayHost,
                    CloudVodTicketBridge(sourceIntercept, ticketContext, vod.videoId),
                    false,
                ),
            )
            val mediaUri = CloudVodUri.build(vod.videoId)
            val option = SessionPlayOption(
                PlayOption.Builder().playbackSpeed(startupPlaybackSpeed()).build(),
                playbackSessionTracker.beginSession(),
                mediaUri,
                null,
            )
            // Playback starts only once the gate hands over to this session id.
            playTakeoverGate.awaitTakeover(option.sessionId) { startPreparedPlayback(option) }
        }
    }

    companion object {
        /**
         * This shadows the kermit Logger import, so every Logger.i in this class goes through this
         * tagged instance.
         */
        private val Logger: Logger = co.touchlab.kermit.Logger.withTag("MyukoGarlenexMediampPlayer")
    }
}
