/*
 * Holds one slider track composable as an object val, so every slider that uses it gets the same
 * lambda instance.
 */
package com.yy.myuko.feature.videoplayer.ui.progress

import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The track lambda receives the SliderState of the Slider that draws it and passes that state on
 * to SliderDefaults.Track.
 */
internal object ComposableSingletonsMediaProgressSlider {
    // Slider track with all track colors transparent, so only the thumb is visible.
    internal val transparentTrack = @Composable { trackState: SliderState ->
        SliderDefaults.Track(
            sliderState = trackState,
            colors = SliderDefaults.colors(
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent,
                disabledActiveTrackColor = Color.Transparent,
                disabledInactiveTrackColor = Color.Transparent,
            ),
        )
    }
}
