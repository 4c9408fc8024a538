/*
 * Exposes whether the hosting activity is in picture-in-picture mode as Compose state. It returns
 * null below Android O, or when no activity or listener provider is found. The value starts from
 * the activity's current mode and is updated by a listener on the provider while the composable is
 * active. The listener is removed on dispose.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.OnPictureInPictureModeChangedProvider
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import com.yy.myuko.core.platform.findActivity

@Composable
internal fun rememberWindowInPictureInPicture(): Boolean? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return null
    }
    val activity = LocalContext.current.findActivity() ?: return null
    // 取不到 provider 时返回 null。
    val provider = activity as? OnPictureInPictureModeChangedProvider ?: return null
    // Keyed on the activity, so a different activity starts with fresh state instead of the old
    // value.
    val isInPip = remember(activity) { mutableStateOf(activity.isInPictureInPictureMode) }
    DisposableEffect(provider) {
        val listener = Consumer<PictureInPictureModeChangedInfo> { info ->
            isInPip.value = info.isInPictureInPictureMode
        }
        provider.addOnPictureInPictureModeChangedListener(listener)
        // 注册后立即同步一次当前状态。
        isInPip.value = activity.isInPictureInPictureMode
        onDispose {
            provider.removeOnPictureInPictureModeChangedListener(listener)
        }
    }
    return isInPip.value
}
