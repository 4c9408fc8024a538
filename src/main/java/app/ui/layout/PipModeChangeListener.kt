/*
 * Forwards picture-in-picture mode changes to the shared handler onPictureInPictureModeChanged,
 * together with the fixed set of objects it was built with. The paused flag and the job are held
 * in Ref boxes, so their contents can be reassigned and shared across callbacks even though the
 * fields are vals.
 */
package app.ui.layout

import android.graphics.drawable.Animatable
import androidx.compose.runtime.State
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.lifecycle.Lifecycle
import com.yy.myuko.core.ui.foundation.widgets.AnimatedWebPDrawable
import com.yy.myuko.core.ui.foundation.widgets.PausedHideTimer
import com.yy.myuko.core.ui.foundation.widgets.onPictureInPictureModeChanged
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// 包裹 onPictureInPictureModeChanged，作为画中画模式变化的监听器
class PipModeChangeListener(
    val pausedRef: Ref.BooleanRef,
    val jobRef: Ref.ObjectRef<Job?>,
    val hideTimer: PausedHideTimer,
    val lifecycle: Lifecycle,
    val drawable: AnimatedWebPDrawable,
    val animatable: Animatable,
    val flags: BooleanArray,
    val visibleState: State<Boolean>,
    val scope: CoroutineScope,
) : Consumer<PictureInPictureModeChangedInfo> {
    /**
     * Each mode change reaches this method; it keeps no state of its own, so every call hands the
     * handler the same holder objects with whatever they currently contain.
     */
    override fun accept(info: PictureInPictureModeChangedInfo) {
        onPictureInPictureModeChanged(
            pausedRef = pausedRef,
            jobRef = jobRef,
            hideTimer = hideTimer,
            lifecycle = lifecycle,
            drawable = drawable,
            animatable = animatable,
            flags = flags,
            visibleState = visibleState,
            scope = scope,
            info = info,
        )
    }
}
