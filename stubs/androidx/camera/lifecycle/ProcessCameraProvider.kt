// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (androidx.camera:camera-lifecycle, Android
// only): hands out the plain camera device of androidx.camera.core's stand-in. getInstance's result stands
// in for an already completed ListenableFuture.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

/**
 * Binding ignores its owner, selector and use cases, unlike CameraX, which opens a camera; this
 * torch does nothing and reports no flash unit.
 */
class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        return object : Camera {
            override val cameraControl = object : CameraControl {
                override fun enableTorch(torch: Boolean) = Unit
            }
            override val cameraInfo = object : CameraInfo {
                override fun hasFlashUnit() = false
            }
        }
    }

    fun unbind(vararg useCases: UseCase) = Unit

    class Future internal constructor(private val provider: ProcessCameraProvider) {
        fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        fun get() = provider
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context) = Future(instance)
    }
}
