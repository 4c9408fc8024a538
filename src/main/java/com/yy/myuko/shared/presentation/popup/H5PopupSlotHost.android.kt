/*
 * Decides whether an H5 popup candidate can run on this device, prepares its content, and hosts it
 * in a full-screen Compose dialog backed by a WebView controller. H5PopupSlotHost runs prepareH5,
 * which checks the device, then reads the cached body and checks its content on IO, then takes
 * both timeouts from cached client config. A Failed result goes straight to onFinished; a Ready
 * result goes to H5PopupWindow. That window's coroutine loads the page, waits for a ready gate,
 * reveals it, then waits for an outcome. Every close path, lifecycle stops included, goes through
 * one finish lambda that acts only when once.claim() returns true.
 */
package com.yy.myuko.shared.presentation.popup

import android.os.Build
import android.os.SystemClock
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewFeature
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.device.CurrentDeviceTier
import com.yy.myuko.core.system.device.DeviceTier
import com.yy.myuko.feature.scriptpopup.bridge.PopupBridge
import com.yy.myuko.feature.scriptpopup.h5.H5PackageCheck
import com.yy.myuko.feature.scriptpopup.h5.H5PopupPolicy
import com.yy.myuko.feature.scriptpopup.runtime.CloseReason
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.data.popup.CustomPopupReporter
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.data.popup.WebPopupBodies
import com.yy.myuko.shared.data.popup.WebPopupFiles
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.noticeWebViewWarmed
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.mp.KoinPlatform

/** 进程内只清一次遗留的 `no_backup/h5popup/` 目录。 */
private var h5LegacyDirCleaned = false

private val h5Log = logger("H5Popup")

/** 拿到 H5 展示资格后准备内容并起窗。 */
@Composable
internal fun H5PopupSlotHost(
  candidate: PopupCandidate,
  bridge: PopupBridge,
  reporter: CustomPopupReporter,
  onShown: () -> Unit,
  onFinished: (closeReason: String?, broken: Boolean) -> Unit,
) {
  val context = LocalContext.current
  // Keeps the latest onFinished so the Failed branch's effect, keyed only on candidate, still
  // calls the newest callback.
  val current by rememberUpdatedState(onFinished)
  // 公告 WebView 是否已预热,跟 candidate 走
  val warm = remember(candidate) { noticeWebViewWarmed() }
  // Restarts whenever candidate changes and begins at null again, so nothing is shown until the
  // new preparation returns.
  val prepared by produceState<H5Prepared?>(null, candidate) {
    value = prepareH5(candidate, reporter, warm)
  }
  when (val p = prepared) {
    null -> Unit // 准备中:不显示
    is H5Prepared.Failed -> LaunchedEffect(candidate) { current(null, p.broken) }
    is H5Prepared.Ready ->
      H5PopupWindow(
        candidate = candidate,
        ready = p,
        bridge = bridge,
        reporter = reporter,
        onShown = onShown,
        onFinished = onFinished,
      )
  }
}

/** 开启时延后两秒在 IO 上清一次遗留目录,失败只记日志。 */
@Composable
fun H5PackageSyncEffect(enabled: Boolean) {
  val context = LocalContext.current
  LaunchedEffect(enabled) {
    // The process-wide flag is set before the delay, so an effect launched during the two seconds
    // schedules no second cleanup. It is set even if deletion later fails, so there is no retry in
    // this process.
    if (!enabled || h5LegacyDirCleaned) return@LaunchedEffect
    h5LegacyDirCleaned = true
    delay(2_000)
    withContext(Dispatchers.IO) {
      // The logged value is the Boolean result: false when the directory did not exist.
      runCatching { deleteLegacyH5PackageDir(context.noBackupFilesDir) }
        .onSuccess { h5Log.i { "h5 legacy package dir cleaned existed=$it" } }
        .onFailure { h5Log.w { "h5 legacy package dir clean failed ${it::class.simpleName}" } }
    }
  }
}

/** 已上屏的 H5 窗口:就绪门闩 + 关闭裁决 + 切后台处理。 */
@Composable
private fun H5PopupWindow(
  candidate: PopupCandidate,
  ready: H5Prepared.Ready,
  bridge: PopupBridge,
  reporter: CustomPopupReporter,
  onShown: () -> Unit,
  onFinished: (closeReason: String?, broken: Boolean) -> Unit,
) {
  val context = LocalContext.current
  val currentOnShown by rememberUpdatedState(onShown)
  val currentOnFinished by rememberUpdatedState(onFinished)
  var shown by remember(candidate) { mutableStateOf(false) }
  var closed by remember(candidate) { mutableStateOf(false) }
  // 就绪前观察到进程切后台
  var backgroundBeforeShown by remember(candidate) { mutableStateOf(false) }
  val once = remember(candidate) { FinishOnce() }
  // -1 means never revealed; finish then logs shown_ms=-1 instead of a duration.
  var shownAt by remember(candidate) { mutableStateOf(-1L) }
  // One controller per candidate. It keys the dispose and verdict effects, so a new candidate
  // destroys the old WebView and starts the flow over.
  val controller =
    remember(candidate) {
      H5WebViewController(
        appContext = context,
        files = ready.files,
        bridge = bridge,
        onImageFail = { reporter.imageFail() },
        onProtocolVersionReject = { reason ->
          h5Log.w { h5RejectLogLine(candidate.popupId, candidate.scriptId, candidate.version, reason) }
          reporter.reject(reason, "runtime")
        },
      )
    }
  // Single exit for every close. closed=true makes the composable stop emitting the Dialog and the
  // WebView. Only a non-null closeReason is reported as a close.
  val finish: (String?, Boolean) -> Unit = { closeReason, broken ->
    if (once.claim()) {
      closed = true
      // For example, shownAt 1000 and uptime 4500 give shown_ms=3500.
      val shownMs = if (shownAt < 0) -1L else SystemClock.uptimeMillis() - shownAt
      h5Log.i {
        "h5 ${candidate.scriptId}@${candidate.version} close reason=${closeReason ?: "none"} " +
          "broken=$broken shown_ms=$shownMs"
      }
      // 有关闭原因才上报关闭
      if (closeReason != null) reporter.close(closeReason, controller.everTouched)
      currentOnFinished(closeReason, broken)
    }
  }
  DisposableEffect(controller) { onDispose { controller.destroy() } }
  // 裁决协程:先等就绪门闩,再等用户关闭或自动关闭
  LaunchedEffect(controller) {
    val openedAt = SystemClock.uptimeMillis()
    var readyAtMs = -1L
    // The awaitReady callback overwrites stage, so a timeout log and abort report show how far the
    // ready sequence got.
    var stage = "load"
    controller.load()
    val pre =
      withTimeoutOrNull(ready.readyTimeoutMs) {
        awaitReady(controller, { readyAtMs = it }, { stage = it })
      } ?: PreReady.Timeout
    val costMs = SystemClock.uptimeMillis() - openedAt
    h5Log.i {
      "h5 ${candidate.scriptId}@${candidate.version} pre=$pre stage=$stage " +
        "cost_ms=$costMs timeout_ms=${ready.readyTimeoutMs}"
    }
    val abortReason =
      when (pre) {
        PreReady.Ready,
        PreReady.Closed -> null
        // A timeout counts as Background when the process went to the background before reveal,
        // such as the user leaving during loading.
        PreReady.Timeout ->
          if (backgroundBeforeShown) CloseReason.Background.code else CloseReason.Timeout.code
        PreReady.Fail -> "h5_ready_fail"
        PreReady.RenderGone -> "render_gone"
        PreReady.FrameViolation -> "h5_frame"
      }
    if (abortReason != null) {
      reporter.abort(abortReason, stage, costMs)
      controller.destroy()
      // 后台化路径不算 broken,其余算
      finish(null, abortReason != CloseReason.Background.code)
      return@LaunchedEffect
    }
    // The page declared itself closed before ready: finish without a reason, so reporter.close is
    // not called.
    if (pre == PreReady.Closed) {
      finish(null, false) // 就绪前即声明关闭
      return@LaunchedEffect
    }
    // shown is set only after reveal. That flips dimming on and lets back press close the dialog.
    controller.reveal()
    shownAt = SystemClock.uptimeMillis()
    shown = true
    reporter.show()
    currentOnShown()
    // awaitOutcome also receives finish, so it can close on its own path. A returned pair supplies
    // the reason and the broken flag.
    val outcome = withTimeoutOrNull(ready.autoCloseMs) { awaitOutcome(controller, reporter, finish, bridge) }
    if (outcome != null) {
      finish(outcome.first, outcome.second)
    } else if (!closed) {
      finish(CloseReason.Lifetime.code, false)
    }
  }
  // ON_STOP 起一个处理任务,ON_START 取消它
  val lifecycleOwner = LocalLifecycleOwner.current
  DisposableEffect(lifecycleOwner, controller) {
    var stopJob: Job? = null
    // ON_STOP launches on the controller's scope. It closes a shown popup as Background, or only
    // marks backgroundBeforeShown so a later ready timeout is reported as Background. ON_START
    // cancels that job, which matters only if its body has not yet run.
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_STOP ->
          stopJob =
            controller.scope.launch {
              if (shown) finish(CloseReason.Background.code, false) else backgroundBeforeShown = true
            }
        Lifecycle.Event.ON_START -> stopJob?.cancel()
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      stopJob?.cancel()
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }
  // 已关闭后不再碰 webView
  if (closed) return
  // 就绪前返回键不关
  val onDismiss = { if (shown) finish(CloseReason.UserDismiss.code, false) }
  // Back press goes through onDismiss, which acts only once shown. Outside taps are ignored. The
  // dialog spans full width and is not fitted to the system bars.
  Dialog(
    onDismissRequest = onDismiss,
    properties =
      DialogProperties(
        dismissOnBackPress = true,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
      ),
  ) {
    // While loading, the dialog window has no dim, so the app stays fully visible behind the
    // unrevealed WebView.
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    LaunchedEffect(window, shown) {
      if (window == null) return@LaunchedEffect
      if (shown) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      }
    }
    // A View can have only one parent, so the factory first detaches the reused WebView from any
    // earlier container.
    AndroidView(
      factory = { controller.webView.also { (it.parent as? ViewGroup)?.removeView(it) } },
      modifier = Modifier.fillMaxSize(),
    )
  }
}

/** 删除 `noBackupDir/h5popup`;目录不存在返回 false,删不干净抛异常。 */
fun deleteLegacyH5PackageDir(noBackupDir: File): Boolean {
  val dir = File(noBackupDir, "h5popup")
  if (!dir.exists()) return false
  // Throws IllegalStateException when only part of the tree was removed; the caller's runCatching
  // logs it.
  check(dir.deleteRecursively()) { "partial" }
  return true
}

/** 关掉长按触发的文字选择和触感反馈。 */
fun WebView.disableTextSelectionLongPress() {
  isHapticFeedbackEnabled = false
  // Returning true consumes every long press, so no text selection starts.
  setOnLongClickListener { true }
}

/** 设备不支持 H5 弹窗时返回原因,支持时返回 null。 */
suspend fun h5DeviceUnsupportedReason(): String? {
  if (Build.VERSION.SDK_INT < 26) return "h5_low_tier"
  // The tier check applies only once it is resolved; an unresolved tier does not block.
  if (CurrentDeviceTier.isResolved && CurrentDeviceTier.get() == DeviceTier.LOW) return "h5_low_tier"
  val supported =
    withContext(Dispatchers.Main) {
      runCatching {
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
          WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
      }.getOrDefault(false)
    }
  return if (supported) null else "h5_unsupported"
}

fun h5RejectLogLine(popupId: String, scriptId: String, version: Int, reason: String): String =
  "h5_reject reason=$reason popup_id=$popupId script=$scriptId@$version"

private suspend fun prepareH5(
  candidate: PopupCandidate,
  reporter: CustomPopupReporter,
  warm: Boolean,
): H5Prepared {
  // Logs, reports with stage "launch", and returns Failed; broken defaults to false.
  fun reject(reason: String, broken: Boolean = false): H5Prepared {
    h5Log.w { "h5 ${candidate.scriptId}@${candidate.version} reject $reason" }
    reporter.reject(reason, "launch")
    return H5Prepared.Failed(broken)
  }
  // The device check runs before any IO, so unsupported devices never touch the body cache.
  val unsupported = h5DeviceUnsupportedReason()
  if (unsupported != null) return reject(unsupported)
  return withContext(Dispatchers.IO) {
    prepareWeb(candidate, warm) { reason, broken -> reject(reason, broken) }
  }
}

private suspend fun prepareWeb(
  candidate: PopupCandidate,
  warm: Boolean,
  reject: (String, Boolean) -> H5Prepared,
): H5Prepared {
  // A missing Koin binding, a thrown exception or no cached body all reject as not broken.
  val body =
    runCatching { KoinPlatform.getKoin().getOrNull<WebPopupBodies>()?.cached(candidate) }.getOrNull()
      ?: return reject("web_body_missing", false)
  val files = WebPopupFiles.build(body)
  val rejected = H5PackageCheck.checkContent(files)
  // A content check failure rejects as broken, using the check's own reason code.
  if (rejected != null) return reject(rejected.reason.code, true)
  // If config is unavailable, null values go to H5PopupPolicy, and it decides the timeouts.
  val config =
    runCatching { KoinPlatform.getKoin().getOrNull<ClientConfigApi>()?.resolveCachedOrNull() }.getOrNull()
  return H5Prepared.Ready(
    files,
    H5PopupPolicy.readyTimeoutMs(config?.get("popup.h5.ready_timeout_ms"), warm),
    H5PopupPolicy.autoCloseMs(config?.get("popup.h5.auto_close_ms")),
  )
}
