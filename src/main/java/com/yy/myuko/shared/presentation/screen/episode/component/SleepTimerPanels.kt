/*
 * Shows the sleep-timer option panel and the custom-duration panel, reading the current option
 * from the composition-local controller's state and sending choices back to it. The caller owns
 * both visibility flags and changes them only through the two callbacks. Picking Custom swaps the
 * option panel for the custom panel, and confirming a duration starts the timer and closes that
 * panel.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SleepTimerOption
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalCustomTimerPanel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalSleepTimerPanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LandscapeCustomTimerPanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LandscapeSleepTimerPanel
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.LocalSleepTimerController

@Composable
fun SleepTimerPanels(
    sleepTimerVisible: Boolean,
    customTimerVisible: Boolean,
    onSleepTimerPanelVisibleChange: (Boolean) -> Unit,
    onCustomTimerPanelVisibleChange: (Boolean) -> Unit,
    isEnabled: Boolean = false,
    isLandscape: Boolean = false,
) {
    val controller = LocalSleepTimerController.current
    // Null when no controller is provided; collection pauses while the lifecycle is below STARTED.
    val state = controller?.state?.collectAsStateWithLifecycle()
    // Without a controller the timer is shown as off
    val selectedOption = state?.value?.option ?: SleepTimerOption.Off
    val onDismissSleepPanel = { onSleepTimerPanelVisibleChange(false) }
    val onDismissCustomPanel = { onCustomTimerPanelVisibleChange(false) }
    // Custom never reaches the controller; it only swaps panels. Other options go to the
    // controller without closing the panel here.
    val onSelectOption: (SleepTimerOption) -> Unit = { option ->
        if (option == SleepTimerOption.Custom) {
            onSleepTimerPanelVisibleChange(false)
            onCustomTimerPanelVisibleChange(true)
        } else {
            controller?.select(option)
        }
    }
    // Long literals keep the product from overflowing Int, e.g. 1 h 30 min gives (3600 + 1800) ×
    // 1000 = 5,400,000 ms.
    val onConfirmCustom: (Int, Int) -> Unit = { hours, minutes ->
        controller?.startCustom(((hours * 3600L) + (minutes * 60L)) * 1000L)
        onCustomTimerPanelVisibleChange(false)
    }

    // Landscape panels are composed only while visible; vertical panels stay composed and receive
    // the flag instead.
    if (isLandscape) {
        if (sleepTimerVisible) {
            LandscapeSleepTimerPanel(
                selectedOption = selectedOption,
                onDismissRequest = onDismissSleepPanel,
                onSelectOption = { option ->
                    onSelectOption(option)
                    if (option != SleepTimerOption.Custom) {
                        // Only the landscape path closes the option panel after a non-custom
                        // choice.
                        onDismissSleepPanel()
                    }
                },
            )
        }
        if (customTimerVisible) {
            LandscapeCustomTimerPanel(
                onDismissRequest = onDismissCustomPanel,
                onConfirm = onConfirmCustom,
            )
        }
    } else {
        VerticalSleepTimerPanel(
            visible = sleepTimerVisible,
            selectedOption = selectedOption,
            onDismissRequest = onDismissSleepPanel,
            onSelectOption = onSelectOption,
        )
        VerticalCustomTimerPanel(
            visible = customTimerVisible,
            onDismissRequest = onDismissCustomPanel,
            onConfirm = onConfirmCustom,
        )
    }
}

@Composable
fun rememberSleepTimerEntryText(): String? {
    // No entry text without a controller.
    val controller = LocalSleepTimerController.current ?: return null
    return controller.state.collectAsStateWithLifecycle().value.entryText
}
