package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle

import coil3.Image

/** 以默认参数调用 [PauseAnimatedImageWhileHidden]，在宿主不可见时暂停动画图片。 */
@Composable
fun PauseAnimatedImageWhileHostHidden(image: Image) {
    PauseAnimatedImageWhileHidden(image)
}

/**
 * 生命周期至少处于 [Lifecycle.State.STARTED] 时才播放动画图片。
 */
fun Lifecycle.State.showsAnimatedImages(): Boolean = isAtLeast(Lifecycle.State.STARTED)
