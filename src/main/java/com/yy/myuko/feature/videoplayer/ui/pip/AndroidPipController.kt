/*
 * Android-side helpers for picture-in-picture: a factory that builds AndroidPipController from a
 * context and the active-player flow, clamping of aspect ratios into Android's accepted range as a
 * numerator over 1000, a source-rect hint fitted to that clamped ratio, and a
 * pixel-aspect-corrected video size flow for Garlenex players. Debug helpers throw injected security
 * exceptions when a debug property is set. A toast helper reports that PiP is not allowed and
 * always shows it on the main thread.
 */
package com.yy.myuko.feature.videoplayer.ui.pip

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.widget.Toast
import androidx.compose.ui.geometry.Rect
import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.yy.myuko.core.platform.findActivity
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer
import com.yy.myuko.feature.videoplayer.player.PlayerDebugProperties
import com.yy.myuko.feature.videoplayer.player.render.KernelRenderPaths
import com.yy.myuko.feature.videoplayer.player.render.sarCorrectedVideoSize
import java.lang.reflect.UndeclaredThrowableException
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import org.openani.mediamp.MediampPlayer

fun createPipController(context: Context, activePlayer: StateFlow<MediampPlayer?>): PipController =
    AndroidPipController(context, activePlayer)

internal fun debugInjectPipSecurity(context: Context) {
    // Any positive debug value throws the SecurityException wrapped in
    // UndeclaredThrowableException.
    if (PlayerDebugProperties.readLong(context, "") > 0L) {
        throw UndeclaredThrowableException(SecurityException("injected by debug switch INJECT_PIP_SEC"))
    }
}

internal fun debugInjectPipWindowSecurity(context: Context) {
    // Only a value of 2 or more throws this unwrapped window variant, so a value of 1 triggers
    // only the wrapped one above.
    if (PlayerDebugProperties.readLong(context, "") >= 2L) {
        throw SecurityException("injected by debug switch INJECT_PIP_SEC (window)")
    }
}

fun pipEnterLogLine(requested: PipAspectRatio?, resolved: PipAspectRatio, width: Int, height: Int): String =
    "enterPip aspectRatio=$width/$height requested=${requested?.let { "${it.width}x${it.height}" }} resolved=${resolved.width}x${resolved.height}"

fun pipSourceRectHint(aspectRatio: PipAspectRatio, sourceRect: Rect): Rect? {
    // A zero or negative source size yields no hint rather than a degenerate rect.
    if (sourceRect.width <= 0f || sourceRect.height <= 0f) return null
    // Uses the clamped ratio so the hint matches what Android is given: a 4:1 request becomes
    // 2390/1000, and in a 1000x300 rect at the origin it gives a 717-wide rect starting at 141.5.
    return aspectRatio.toAndroidClamped().fitIn(sourceRect)
}

/**
 * Video size of a Garlenex player corrected by the pixel aspect ratio, or null for other players.
 */
fun sarCorrectedSourceVideoSize(player: MediampPlayer): Flow<Pair<Int, Int>>? {
    // Any other player type returns null.
    val garlenexPlayer = player as? MyukoGarlenexMediampPlayer ?: return null
    // Emits a new corrected size whenever either the raw video size or the pixel ratio changes.
    return combine(
        garlenexPlayer.impl.videoSizeFlow,
        KernelRenderPaths.of(player).pixelWidthHeightRatio,
    ) { (width, height), pixelWidthHeightRatio ->
        sarCorrectedVideoSize(width, height, pixelWidthHeightRatio)
    }
}

internal fun showPipNotAllowedToast(context: Context) {
    val toast = Runnable {
        Toast.makeText(context.applicationContext, "当前系统不允许小窗播放", Toast.LENGTH_SHORT).show()
    }
    // Toasts must be shown on the main thread, so the toast runs inline there and is posted to the
    // main looper otherwise.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        toast.run()
    } else {
        Handler(Looper.getMainLooper()).post(toast)
    }
}

fun PipAspectRatio.toAndroidClamped(): PipAspectRatio =
    PipAspectRatio(toAndroidPipRatioNumerator(), 1000)

// Android accepts PiP ratios between 1:2.39 and 2.39:1; the ratio is expressed as a numerator over 1000.
fun PipAspectRatio.toAndroidPipRatioNumerator(): Int =
    (value.coerceIn(0.41841003f, 2.39f) * 1000).roundToInt()
        .coerceIn(ceil(418.41003f).toInt(), floor(2390f).toInt())

fun PipAspectRatio.toAndroidRational(): Rational =
    Rational(toAndroidPipRatioNumerator(), 1000)

// Handles a control only when enabled and the non-zero control id matches the expected one.
fun shouldHandlePipControl(control: Int, expectedControl: Int, enabled: Boolean): Boolean =
    enabled && control != 0 && control == expectedControl

/**
 * [PipController] of the activity [context] belongs to. The PiP window carries rewind, play/pause
 * and fast-forward actions that act on [activePlayer]; they reach this controller as broadcasts
 * tagged with its PiP session, so a window left over from another controller is ignored.
 */
internal class AndroidPipController(
    private val context: Context,
    private val activePlayer: StateFlow<MediampPlayer?>,
) : PipController {
    private val logger = logger("AndroidPipController")

    /** This controller's PiP session: it tags the window's actions and owns the window's parameters. */
    private val sessionId: Int = PipActionSessions.INSTANCE.newSessionId()

    @Volatile
    private var receiverRegistered: Boolean = false

    /** The ratio and source rect of the window in use, so the actions can be rewritten with them. */
    @Volatile
    private var windowRequest: AutoEnterRequest = AutoEnterRequest(false, null, Rect.Zero)

    private val activity: Activity? get() = context.findActivity()

    override val isPipSupported: Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override val isInPipMode: Flow<Boolean> = pipModeChanges { isInPip, _ ->
        // Once the window is gone, its actions have nothing left to control.
        if (!isInPip) releaseSession()
        isInPip
    }.filterNotNull().distinctUntilChanged()

    // The window was dismissed rather than expanded when PiP ends while the page is not started.
    override val closeRequests: Flow<Unit> = pipModeChanges { isInPip, started ->
        if (!isInPip && !started) Unit else null
    }.filterNotNull()

    override fun enterPip(sourceRect: Rect?, aspectRatio: PipAspectRatio?) {
        val activity = activity ?: return
        if (!isPipSupported) return
        val rect = sourceRect ?: Rect.Zero
        val resolved = resolvePipAspectRatio(aspectRatio, null, rect)
        val clamped = resolved.toAndroidClamped()
        logger.i { pipEnterLogLine(aspectRatio, resolved, clamped.width, clamped.height) }
        PipActionSessions.INSTANCE.claim(sessionId)
        windowRequest = AutoEnterRequest(false, resolved, rect)
        registerReceiver()
        try {
            debugInjectPipSecurity(context)
            activity.enterPictureInPictureMode(buildParams(windowRequest))
        } catch (e: UndeclaredThrowableException) {
            onEnterRefused(e.cause ?: e)
        } catch (e: SecurityException) {
            onEnterRefused(e)
        } catch (e: IllegalStateException) {
            onEnterRefused(e)
        }
    }

    override fun exitPip() {
        val activity = activity
        // Bringing the task's activity to the front expands the PiP window back into the page.
        if (activity != null && activity.isInPictureInPictureMode) {
            activity.startActivity(
                Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
        releaseSession()
    }

    override fun setAutoEnterEnabled(enabled: Boolean, aspectRatio: PipAspectRatio?, sourceRect: Rect?) {
        val activity = activity ?: return
        if (!isPipSupported || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // While another controller's window is up, its parameters stay as they are.
        if (!PipActionSessions.INSTANCE.mayWriteHostParams(sessionId, true)) return
        val request = AutoEnterRequest(enabled, aspectRatio, sourceRect ?: Rect.Zero)
        try {
            debugInjectPipWindowSecurity(context)
            activity.setPictureInPictureParams(buildParams(request))
        } catch (e: SecurityException) {
            logger.w(e) { "setAutoEnterEnabled refused enabled=$enabled" }
        } catch (e: IllegalStateException) {
            logger.w(e) { "setAutoEnterEnabled refused enabled=$enabled" }
        }
    }

    /**
     * Answers each PiP mode change of the activity with [map] (whether PiP is on, whether the page
     * is started); a null answer is skipped. The current mode is answered once on collection.
     */
    private fun <T> pipModeChanges(map: (Boolean, Boolean) -> T?): Flow<T?> = callbackFlow {
        val activity = activity
        val provider = activity as? OnPictureInPictureModeChangedProvider
        if (activity == null || provider == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            send(map(false, true))
            awaitClose {}
            return@callbackFlow
        }
        fun started(): Boolean =
            (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != false
        val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
            trySend(map(info.isInPictureInPictureMode, started()))
        }
        provider.addOnPictureInPictureModeChangedListener(listener)
        trySend(map(activity.isInPictureInPictureMode, started()))
        awaitClose { provider.removeOnPictureInPictureModeChangedListener(listener) }
    }

    private fun onEnterRefused(error: Throwable) {
        logger.w(error) { "enterPip refused" }
        releaseSession()
        showPipNotAllowedToast(context)
    }

    private fun buildParams(request: AutoEnterRequest): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
        request.aspectRatio?.let { ratio ->
            builder.setAspectRatio(ratio.toAndroidRational())
            pipSourceRectHint(ratio, request.sourceRect)?.let { hint ->
                builder.setSourceRectHint(
                    android.graphics.Rect(hint.left.toInt(), hint.top.toInt(), hint.right.toInt(), hint.bottom.toInt()),
                )
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(request.enabled)
        }
        // Only the window this controller opened carries its actions.
        if (PipActionSessions.INSTANCE.isOwner(sessionId)) builder.setActions(buildActions())
        return builder.build()
    }

    private fun buildActions(): List<RemoteAction> {
        val playing = activePlayer.value?.playbackState?.value?.isPlaying == true
        return listOfNotNull(
            remoteAction(PipControl.Rewind, PipActionIconKey.Rewind, "后退10秒"),
            if (playing) {
                remoteAction(PipControl.Pause, PipActionIconKey.Pause, "暂停")
            } else {
                remoteAction(PipControl.Play, PipActionIconKey.Play, "播放")
            },
            remoteAction(PipControl.FastForward, PipActionIconKey.FastForward, "快进10秒"),
        )
    }

    // No action is offered before the app installed its PiP icons.
    private fun remoteAction(control: PipControl, icon: PipActionIconKey, title: String): RemoteAction? {
        val iconRes = PipIconResolverRegistry.resolve(icon) ?: return null
        val intent = Intent(controlAction(context))
            .setPackage(context.packageName)
            .putExtra(EXTRA_CONTROL, control.id)
            .putExtra(EXTRA_SESSION, sessionId)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            PipActionSessions.INSTANCE.requestCode(sessionId, control.ordinal),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return RemoteAction(Icon.createWithResource(context, iconRes), title, title, pendingIntent)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Actions of a window this controller no longer owns are dropped.
            if (intent.getIntExtra(EXTRA_SESSION, 0) != sessionId || !PipActionSessions.INSTANCE.isOwner(sessionId)) return
            val player = activePlayer.value
            val control = intent.getIntExtra(EXTRA_CONTROL, 0)
            val enabled = player != null
            when {
                shouldHandlePipControl(control, PipControl.Rewind.id, enabled) -> player?.skip(-SKIP_MILLIS)
                shouldHandlePipControl(control, PipControl.Play.id, enabled) -> player?.resume()
                shouldHandlePipControl(control, PipControl.Pause.id, enabled) -> player?.pause()
                shouldHandlePipControl(control, PipControl.FastForward.id, enabled) -> player?.skip(SKIP_MILLIS)
                else -> return
            }
            // The play/pause action follows the player's new state.
            val activity = activity ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode) {
                activity.setPictureInPictureParams(buildParams(windowRequest))
            }
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter(controlAction(context))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.applicationContext.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    private fun releaseSession() {
        PipActionSessions.INSTANCE.releaseIfOwner(sessionId)
        if (receiverRegistered) {
            receiverRegistered = false
            runCatching { context.applicationContext.unregisterReceiver(receiver) }
        }
    }

    /** The PiP window's actions; 0 stands for none. */
    private enum class PipControl(val id: Int) { Rewind(1), Play(2), Pause(3), FastForward(4) }

    private companion object {
        const val EXTRA_CONTROL = "pip_control"
        const val EXTRA_SESSION = "pip_session"
        const val SKIP_MILLIS = 10_000L

        fun controlAction(context: Context): String = context.packageName + ".PIP_CONTROL"
    }
}
