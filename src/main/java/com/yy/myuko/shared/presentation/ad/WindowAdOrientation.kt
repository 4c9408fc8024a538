package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.window.DeviceOrientation
import com.yy.myuko.core.ui.foundation.layout.LocalPlatformWindow
import com.yy.myuko.shared.domain.ad.AdOrientation

private val logger: Logger = logger("AdOrientation")

/**
 * 当前窗口广告方向，由设备方向决定。Reads the device orientation from the local platform window,
 * so it recomposes when that value changes.
 */
@Composable
fun currentWindowAdOrientation(): AdOrientation {
    val deviceOrientation = LocalPlatformWindow.current.deviceOrientation
    // Only landscape and portrait are mapped.
    val orientation = when (deviceOrientation) {
        DeviceOrientation.LANDSCAPE -> AdOrientation.Landscape
        DeviceOrientation.PORTRAIT -> AdOrientation.Portrait
    }
    logger.d { "Current window ad orientation.deviceOrientation = $deviceOrientation, resolved = $orientation" }
    return orientation
}
