package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.features.AspectRatioMode
import org.openani.mediamp.features.VideoAspectRatio

/** The aspect-ratio mode the video surface is drawn with; FIT until set. */
internal class GarlenexVideoAspectRatio : VideoAspectRatio {
    private val state = MutableStateFlow(AspectRatioMode.FIT)
    override val mode: StateFlow<AspectRatioMode> get() = state

    override fun setMode(mode: AspectRatioMode) {
        state.value = mode
    }
}
