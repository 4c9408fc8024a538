// Stand-in for the androidx.camera.core camera device (Camera, CameraControl, CameraInfo, CameraSelector,
// UseCase, Preview, ImageAnalysis, ImageProxy; androidx.camera:camera-core, Android only). A plain device:
// use cases bind, but no frames arrive and there is no torch.
package androidx.camera.core

import java.util.concurrent.Executor

interface Camera {
    val cameraControl: CameraControl
    val cameraInfo: CameraInfo
}

interface CameraControl {
    fun enableTorch(torch: Boolean)
}

interface CameraInfo {
    fun hasFlashUnit(): Boolean
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    fun setSurfaceProvider(provider: SurfaceProvider?) = Unit

    class Builder {
        fun build() = Preview()
    }
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: java.nio.ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) = Unit

    fun clearAnalyzer() = Unit

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
