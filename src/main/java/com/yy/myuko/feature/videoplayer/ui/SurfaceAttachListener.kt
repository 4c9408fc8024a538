/*
 * Forwards a view's window attach and detach events to the player and the direct-out binding, then
 * records each change in the debug log and in surface diagnostics. Both callbacks call the player
 * before the binding.
 */
package com.yy.myuko.feature.videoplayer.ui

import android.view.View
import com.yy.myuko.feature.videoplayer.diag.SurfaceDiag
import com.yy.myuko.feature.videoplayer.player.MyukoGarlenexMediampPlayer

private class SurfaceAttachListener(
    private val mediampPlayer: MyukoGarlenexMediampPlayer,
    private val directBinding: DirectOutBinding,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        // 通知播放器与直出绑定：view 已挂到窗口。
        mediampPlayer.onVideoViewAttached()
        directBinding.onAttached()
        VideoPlayerSurfaceLogger.d { "garlenex_view_attached player=${mediampPlayer.hashCode()} view=${view.hashCode()}" }
        // Diagnostics key the view by identityHashCode, which ignores any overridden hashCode,
        // while the debug line above uses hashCode.
        SurfaceDiag.log("view_attached", System.identityHashCode(view), mediampPlayer)
    }

    override fun onViewDetachedFromWindow(view: View) {
        // 通知播放器与直出绑定：view 已脱离窗口。
        mediampPlayer.onVideoViewDetached()
        directBinding.onDetached()
        VideoPlayerSurfaceLogger.d { "garlenex_view_detached player=${mediampPlayer.hashCode()} view=${view.hashCode()}" }
        SurfaceDiag.log("view_detached", System.identityHashCode(view), mediampPlayer)
    }
}
