package com.yy.myuko.core.system.window

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.yy.myuko.core.platform.findActivity
import com.yy.myuko.core.ui.foundation.layout.setRequestFullScreen

enum class DeviceOrientation { PORTRAIT, LANDSCAPE }

/**
 * The window the app shows in, seen through its host [activity] (none in previews).
 */
class PlatformWindow(private val activity: Activity?) {
    val deviceOrientation: DeviceOrientation
        get() = if (activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DeviceOrientation.LANDSCAPE
        } else {
            DeviceOrientation.PORTRAIT
        }

    suspend fun exitFullscreen(context: Context) {
        context.setRequestFullScreen(this, false)
    }

    /** Shrinks the host activity into picture-in-picture; false when that is not possible. */
    fun enterPictureInPicture(context: Context): Boolean = runCatching {
        val host = activity ?: context.findActivity() ?: return false
        host.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
    }.getOrDefault(false)
}

@Composable
fun rememberPlatformWindow(activity: Activity): PlatformWindow = remember(activity) { PlatformWindow(activity) }
