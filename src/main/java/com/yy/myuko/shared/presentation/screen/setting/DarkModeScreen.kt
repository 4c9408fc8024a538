/*
 * Renders a settings page with a dark-mode switch and a follow-system switch, backed by
 * DarkModeViewModel. Taps dispatch actions to the view model. The screen collects its ApplyMode
 * side effects and writes the new mode into the state provided by LocalDarkMode, so the whole
 * themed tree recomposes. Both switch values are derived on every recomposition from that shared
 * state rather than stored here. SwitchCell lays out text beside a CompactSwitch, which animates
 * its track color and thumb position from the checked flag.
 */
package com.yy.myuko.shared.presentation.screen.setting

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.setting.SettingRepository
import com.yy.myuko.shared.presentation.screen.skinstore.onManualDarkModeChange
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText

import org.koin.mp.KoinPlatform

@Composable
fun DarkModeScreen(onBack: () -> Unit) {
    // The factory lambda runs only when no instance exists for the current owner, so
    // recompositions reuse the same view model and the effect keyed on it is not restarted.
    val vm: DarkModeViewModel = viewModel { DarkModeViewModel() }
    // Use the app's runtime dark-mode state so the toggles reflect
    // the current dark/light choice when this page opens.
    val darkModeState = LocalDarkMode.current
    // Reading through the delegate subscribes this composable, so any write to the shared state
    // re-derives both switch values below.
    val darkMode by darkModeState
    val isFollowSystem = darkMode == DarkMode.System
    val isDarkMode = when (darkMode) {
        DarkMode.Light -> false
        DarkMode.Dark -> true
        // In System mode the switch shows the resolved theme, so when the system is dark it
        // appears checked even though the stored mode is System.
        DarkMode.System -> LocalActualDarkMode.current == ActualDarkMode.Dark
    }

    // Keyed on vm, so one collector runs for the screen's lifetime and restarts only if a
    // different view model instance arrives.
    LaunchedEffect(vm) {
        vm.sideEffects.collect { effect ->
            when (effect) {
                is DarkModeEffect.ApplyMode -> {
                    // The repository is looked up from the global Koin instance on each effect, so
                    // SettingRepository must be registered before the first toggle. The call is
                    // made before the new mode is written.
                    onManualDarkModeChange(KoinPlatform.getKoin().get<SettingRepository>())
                    // Assigning the provided state is what switches the app theme. This screen's
                    // switches update from the same write.
                    darkModeState.value = effect.mode
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = "深色模式", onBack = onBack)
        Column(
            modifier = Modifier.padding(MyukoTheme.paddings.huge),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start,
        ) {
            // The remember key makes the lambda capture the current isFollowSystem. Without it, a
            // stale flag would be sent after the mode changed.
            SwitchCell(
                title = "深色模式",
                checked = isDarkMode,
                onCheckedChange = remember(vm, isFollowSystem) {
                    { checked ->
                        vm.dispatchAction(DarkModeAction.SetDarkMode(checked, isFollowSystem))
                    }
                },
            )
            // Keyed on isDarkMode for the same reason, so turning follow-system off carries the
            // theme currently shown.
            SwitchCell(
                title = "跟随系统设置",
                subtitle = "根据系统设置切换深/浅模式",
                checked = isFollowSystem,
                onCheckedChange = remember(vm, isDarkMode) {
                    { checked ->
                        vm.dispatchAction(DarkModeAction.SetFollowSystem(checked, isDarkMode))
                    }
                },
            )
        }
    }
}

@Composable
fun SwitchCell(
    title: String,
    subtitle: String? = null,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Clip comes before background so the container color follows the rounded shape. Padding comes
    // after, so the color also fills the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all width left after the switch, so long titles ellipsize
        // instead of pushing the switch off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(end = MyukoTheme.paddings.medium),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            SingleText(
                text = title,
                overflow = TextOverflow.Ellipsis,
                style = MyukoTheme.typography.bodyMedium,
            )
            // When subtitle is null nothing is rendered, and the title sits alone.
            if (subtitle != null) SingleText(
                text = subtitle,
                style = MyukoTheme.typography.labelLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                color = MyukoTheme.colorScheme.textAndIconColorDisabled,
            )
        }
        CompactSwitch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange,
        )
    }
}

@Composable
private fun CompactSwitch(
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    // Disabled and unchecked share the border color, so the brand color appears only when the
    // switch is enabled and checked.
    val trackColor by animateColorAsState(
        targetValue = when {
            !enabled -> colorScheme.componentBorder
            checked -> colorScheme.brandColor
            else -> colorScheme.componentBorder
        },
    )
    // The thumb is 16dp in a 36dp track: unchecked leaves 2dp on the left, and checked at 18dp
    // leaves 36 − 18 − 16 = 2dp on the right.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 18.dp else 2.dp,
    )

    // The click reports the inverse of checked and keeps no state of its own, so the thumb moves
    // only when the caller passes the new value back.
    Box(
        modifier = modifier
            .width(36.dp)
            .height(20.dp)
            .clip(CircleShape)
            .background(trackColor)
            .clickable(
                enabled = enabled,
                onClick = { onCheckedChange(!checked) },
                indication = LocalFocusRingOnlyIndication.current,
                interactionSource = null,
            ),
    ) {
        // Aligned to CenterStart, so the offset is measured from the left edge, and (20 − 16) / 2
        // gives 2dp above and below.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .align(Alignment.CenterStart)
                .size(16.dp)
                .clip(CircleShape)
                .background(colorScheme.textAndIconColorAnti),
        )
    }
}
