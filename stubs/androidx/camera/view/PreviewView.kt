// Stand-in for androidx.camera.view.PreviewView (androidx.camera:camera-view, Android only): an empty
// view, since the plain camera device sends no frames.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ScaleType { FILL_CENTER }
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.PERFORMANCE
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
