package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.flow.MutableStateFlow
import org.openani.mediamp.features.Buffering

/** Buffering state the player writes from the kernel's states and buffered position. */
internal class GarlenexBuffering : Buffering {
    override val isBuffering = MutableStateFlow(false)
    override val bufferedPercentage = MutableStateFlow(0)
}
