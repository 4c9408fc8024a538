/*
 * Shows a live back-camera preview and decodes QR codes from its frames in a Compose screen, using
 * CameraX and the shared QrFrameAnalysis helpers. Binding waits on the asynchronous camera
 * provider, whose listener runs on the main thread. Analysis runs on a single background thread,
 * and decoded text is posted back to the main thread. The disposed flag, the bound holder and
 * cameraState are shared between the listener, the frame callbacks and onDispose. cameraState also
 * drives the separate torch effect.
 */
package com.yy.myuko.feature.qrscan

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Always true here; a device without a usable camera is reported later through onCameraUnavailable
 * instead.
 */
internal fun isQrScanSupported(): Boolean = true

@Composable
internal fun QrScannerView(
    modifier: Modifier,
    scanEnabled: Boolean,
    onResult: (String) -> Unit,
    onCameraUnavailable: () -> Unit,
    torchOn: Boolean,
    onFlashUnit: (Boolean) -> Unit,
    clipToBounds: Boolean,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // listener 安装一次、effect 跨 recomposition 复用，用 State 传给 lambda 以拿到最新 onResult
    // （避免 stale 闭包）
    val latestOnResult by rememberUpdatedState(onResult)
    val latestOnCameraUnavailable by rememberUpdatedState(onCameraUnavailable)
    val latestOnFlashUnit by rememberUpdatedState(onFlashUnit)
    // 绑定成功拿到的 Camera（state 变化触发 effect 重跑以重新应用手电）
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    // 供 effect 内部读最新 gate，无需重装 listener
    val latestScanEnabled by rememberUpdatedState(scanEnabled)
    // Remembered so the same view survives recomposition and any re-run of the camera effect;
    // AndroidView's factory just returns it.
    val previewView = remember {
        PreviewView(context).apply {
            // FILL_CENTER：均匀缩放填满、保持宽高比；画幅 >= viewport 时居中 crop 填满、无黑边、无拉伸
            scaleType = PreviewView.ScaleType.FILL_CENTER
            // COMPATIBLE：TextureView 后端，可随父布局裁剪
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // 前台相机绑定/释放：随 lifecycle owner 变化重建；onDispose 清掉 camera 句柄避免泄漏
    DisposableEffect(lifecycleOwner) {
        // A new thread is created on each effect run and shut down in onDispose, so a
        // lifecycleOwner change gets a fresh analyzer thread.
        val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        // analyzer 线程 → UI 回调：post 到主线程
        val mainHandler = Handler(Looper.getMainLooper())
        val mainExecutor = Executor { task -> mainHandler.post(task) }
        // provider 异步回来，绑定在 listener 里完成；onDispose 时释放
        var disposed = false
        // Stays null until bindToLifecycle succeeds, so onDispose only unbinds use cases that were
        // actually bound.
        var bound: BoundCamera? = null

        // getInstance / get() / bindToLifecycle 在设备无相机或初始化失败时会抛；
        // 都不传播，走 onCameraUnavailable 触发手输兜底，避免崩掉当前页面。
        val providerFuture = QrFrameAnalysis.obtainOrReportUnavailable(
            { ProcessCameraProvider.getInstance(context) },
            { mainExecutor.execute { if (!disposed) latestOnCameraUnavailable() } },
        )

        // A null future skips binding entirely. Running the listener on mainExecutor keeps every
        // read and write of disposed and bound on the main thread.
        providerFuture?.addListener({
            // The effect may be disposed before the provider resolves; binding afterwards would
            // attach use cases nobody releases.
            if (disposed) return@addListener
            val provider = QrFrameAnalysis.obtainOrReportUnavailable(
                { providerFuture.get() },
                { latestOnCameraUnavailable() },
            ) ?: return@addListener
            val previewBuilt = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // 低延迟配置：STRATEGY_KEEP_ONLY_LATEST，analyzer 处理中新帧丢弃不排队，防扫码队列延迟累积
            val analysisBuilt = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            // 每个 ImageAnalysis 各自持一个 QrFrameReader，只在这一条 analyzer 线程上使用
            val frameReader = QrFrameReader()
            analysisBuilt.setAnalyzer(cameraExecutor) { image ->
                QrFrameAnalysis.analyzeFrame(
                    { image.close() },
                    // 单帧处理异常不外抛：记录后丢弃本帧，保活下一帧
                    { e -> Log.w("QrScanner", "qr frame dropped", e) },
                    {
                        // When scanning is off, no decoding happens, but the frame still goes
                        // through analyzeFrame together with its close action.
                        if (latestScanEnabled) {
                            val text = frameReader.read(image)
                            if (text != null) {
                                // 结果投回主线程；派发前再确认未释放且仍允许扫码
                                mainExecutor.execute {
                                    // scanEnabled can turn off between decoding and this post; a
                                    // result decoded just before that is dropped.
                                    if (!disposed && latestScanEnabled) latestOnResult(text)
                                }
                            }
                        }
                    },
                )
            }
            // 绑定也可能抛（设备变不可用）——同样走 onCameraUnavailable 不传播
            QrFrameAnalysis.bindOrReportUnavailable(
                {
                    val cam = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, previewBuilt, analysisBuilt)
                    // Set only after bindToLifecycle returns, so a throw leaves bound null.
                    bound = BoundCamera(provider, previewBuilt, analysisBuilt)
                    // Changing this state changes the cam key below, so the torch effect
                    // re-applies the current torchOn to the newly bound camera.
                    cameraState.value = cam
                    // bind 后报出手电单元是否存在（查询失败按 false 处理）
                    val hasFlash = runCatching { cam.cameraInfo.hasFlashUnit() }.getOrDefault(false)
                    latestOnFlashUnit(hasFlash)
                },
                { latestOnCameraUnavailable() },
            )
        }, mainExecutor)

        onDispose {
            // Set first so main-thread tasks already queued (results, unavailable reports, the
            // provider listener) become no-ops.
            disposed = true
            // 切 Activity/页面 → onDispose：先关手电，再解绑相机
            cameraState.value?.let { runCatching { it.cameraControl.enableTorch(false) } }
            // Clearing it nulls the torch effect's key, so that effect no longer reaches the
            // released camera.
            cameraState.value = null
            bound?.let {
                it.provider.unbind(it.preview, it.analysis)
                it.analysis.clearAnalyzer()
            }
            bound = null
            // shutdown lets a frame already in progress finish but accepts no new analyzer work.
            cameraExecutor.shutdown()
        }
    }

    // 手电：camera 就绪前/未绑定时 camera=null（跳过）；torchOn 或 camera 变化即应用
    val cam = cameraState.value
    // Re-runs whenever the camera or torchOn changes; with no bound camera the let block is
    // skipped, so torchOn requests before binding only take effect once cam is set.
    LaunchedEffect(cam, torchOn) {
        cameraState.value?.cameraControl?.let { control ->
            runCatching { control.enableTorch(torchOn) }.onFailure { e ->
                Log.w("QrScanner", "enableTorch($torchOn) failed", e)
            }
        }
    }

    // Clipping is optional; the COMPATIBLE TextureView mode is what lets the preview be clipped by
    // this modifier.
    val base = if (clipToBounds) modifier.clipToBounds() else modifier
    AndroidView(
        factory = { previewView },
        modifier = base,
    )
}
