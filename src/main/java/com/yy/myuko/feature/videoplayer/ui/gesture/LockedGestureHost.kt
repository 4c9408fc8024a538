/*
 * Renders a full-screen tap target for the locked player screen: a tap sets full visibility to
 * true, and while the controller reads as Visible, a three-second timer keyed on a tap counter
 * sets it back to false. Forward long-press fast-skip is attached only when a fast-skip state is
 * given, and its indicator is drawn only when both states are present.
 */
package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.yy.myuko.feature.videoplayer.ui.ControllerVisibility
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

@Composable
fun LockedScreenGestureHost(
    controllerVisibility: () -> ControllerVisibility,
    setFullVisible: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    fastSkipState: PlayerFastSkipState? = null,
    indicatorState: GestureIndicatorState? = null,
) {
    // Incremented on each tap; as the LaunchedEffect key, each change cancels and restarts the
    // hide timer.
    var clickNonce by remember { mutableIntStateOf(0) }
    val interactionSource = remember { MutableInteractionSource() }
    val fastSkipModifier = if (fastSkipState != null) {
        Modifier.longPressFastSkip(
            state = fastSkipState,
            direction = SkipDirection.FORWARD,
        )
    } else {
        Modifier
    }

    // The caller's modifier and fast-skip apply to the inner tap box, not the outer container.
    val screenModifier = modifier.then(fastSkipModifier)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = screenModifier
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        clickNonce += 1
                        setFullVisible(true)
                    },
                )
                .fillMaxSize(),
        )

        if (fastSkipState != null && indicatorState != null) {
            PlayerGestureIndicatorHost(state = indicatorState)
        }
    }

    // Hide the controller again a while after the last tap.
    if (controllerVisibility() == ControllerVisibility.Visible) {
        // Leaving Visible removes this effect and cancels a pending hide; taps at t=0 and t=2s
        // give a hide at t=5s.
        LaunchedEffect(clickNonce) {
            delay(3.seconds)
            setFullVisible(false)
        }
    }
}
