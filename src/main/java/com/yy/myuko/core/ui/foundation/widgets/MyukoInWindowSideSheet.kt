/*
 * Shows a modal panel that slides in from the trailing edge over a full-window scrim, all driven
 * by one transition keyed on visible. The transition's current and target states decide whether
 * anything is composed at all. The scrim alpha and the panel's AnimatedVisibility both read that
 * same transition, so they start and reverse together. Back presses and scrim taps both call the
 * newest onDismissRequest through remembered state.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class, androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag

import com.yy.myuko.core.ui.foundation.animate.LocalSharedTransitionScope
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * Semi-transparent black; at draw time it is scaled by the animated scrim alpha, so it only
 * reaches its full strength once the sheet is fully shown.
 */
val InWindowSideSheetScrimColor = Color(0x99000000)

/**
 * A modal secondary-content surface anchored to the trailing edge within the current window.
 *
 * This owns the side-sheet shell: a full-window scrim, animated panel entry/exit, trailing-edge sizing, dismissal,
 * container colors, Android back handling, and shared-element scope isolation for its content.
 */
@Composable
fun MyukoInWindowSideSheet(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(
        topStart = MyukoTheme.shapes.extraLarge.topStart,
        topEnd = CornerSize(0f),
        bottomEnd = CornerSize(0f),
        bottomStart = MyukoTheme.shapes.extraLarge.bottomStart
    ),
    containerColor: Color = BottomSheetDefaults.ContainerColor,
    contentColor: Color = contentColorFor(containerColor),
    scrimColor: Color = InWindowSideSheetScrimColor,
    content: @Composable () -> Unit
) {
    val transition = updateTransition(visible, label = "InWindowSideSheet")
    // True only when the sheet is hidden and not animating. For example, when visible goes from
    // true to false, the target becomes false but the current state stays true until the exit
    // ends, so the sheet stays composed for its exit.
    val removed = !transition.currentState && !transition.targetState
    // Returning here drops the scrim as well, so an invisible scrim never lingers and swallows
    // taps meant for the content below.
    if (removed) return

    // pointerInput(Unit) never restarts its gesture block, so it must read callbacks and
    // visibility through these holders to see the newest values.
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val currentVisible = rememberUpdatedState(visible)
    // Enabled only while visible, so a back press during the exit animation goes to other handlers
    // instead of dismissing twice.
    BackHandler(enabled = visible) { currentOnDismissRequest.value() }
    // Goes 0 to 1 on entry and 1 to 0 on exit, following the same transition that drives the
    // panel.
    val scrimAlpha by transition.animateFloat(
        transitionSpec = { inWindowSideSheetScrimSpec() },
        label = "InWindowSideSheetScrim"
    ) { isVisible ->
        if (isVisible) 1f else 0f
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The alpha is read inside drawBehind, so a change in alpha only redraws the scrim and
        // does not recompose it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("in_window_side_sheet_scrim")
                .drawBehind { drawRect(scrimColor, alpha = scrimAlpha) }
                .pointerInput(Unit) {
                    detectTapGestures {
                        // Taps during the exit animation are ignored, so a sheet that is already
                        // closing does not request dismissal again.
                        if (currentVisible.value) currentOnDismissRequest.value()
                    }
                }
        )
        // Only the vertical and end system-bar insets are padded. This keeps the panel clear of
        // the status and navigation bars on its trailing side, while its start edge faces the
        // scrim.
        transition.AnimatedVisibility(
            visible = { isVisible -> isVisible },
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .windowInsetsPadding(
                    WindowInsets.systemBars.only(WindowInsetsSides.Vertical + WindowInsetsSides.End)
                ),
            enter = slideInHorizontally(initialOffsetX = { fullWidth -> fullWidth }),
            exit = slideOutHorizontally(targetOffsetX = { fullWidth -> fullWidth })
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxHeight()
                    .testTag("in_window_side_sheet_panel"),
                shape = shape,
                color = containerColor,
                contentColor = contentColor
            ) {
                // Content inside the sheet does not take part in the surrounding shared transitions.
                CompositionLocalProvider(LocalSharedTransitionScope provides null, content)
            }
        }
    }
}

/** The scrim fades with the panel's slide, over 250 ms. */
private fun <T> inWindowSideSheetScrimSpec(): androidx.compose.animation.core.FiniteAnimationSpec<T> =
    androidx.compose.animation.core.tween(250)
