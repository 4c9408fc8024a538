package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate

private val LandscapeSkipPanelBottomControllerReserve = 104.dp
private val SkipPanelScrollFadeHeight = 24.dp

/**
 * 跳过点的起点/终点定位按钮行。
 */
@Composable
fun SkipLocateButtonRow(
    pointName: String,
    isEnabled: Boolean,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        SkipLocateButton(
            text = skipLocateButtonText(pointName, true),
            enabled = isEnabled,
            onClick = onLocateStart,
        )
        SkipLocateButton(
            text = skipLocateButtonText(pointName, false),
            enabled = isEnabled,
            onClick = onLocateEnd,
        )
    }
}

/**
 * 提供跳过片头/片尾侧边抽屉面板。
 */
@Composable
fun SkipPanel(
    onDismissRequest: () -> Unit,
    configuration: SkipConfiguration,
    isCompact: Boolean,
    onConfigurationUpdate: (SkipConfigurationUpdate) -> Unit,
    startTimeMs: Long = 0L,
    currentPositionProvider: () -> Long = { 0L },
    durationMs: Long = 0L,
    isLandscape: Boolean = false,
    onTipClick: (() -> Unit)? = null,
) {
    val toaster = LocalToaster.current
    val controller = LocalPlayerTipController.current
    val handleTipClick = onTipClick ?: {
        // 有提示宿主时走播放器内提示，否则退回 Toast。
        if (controller.hasHost) {
            controller.show(text = "请先开启跳过片头/尾")
        } else {
            toaster.show("请先开启跳过片头/尾")
        }
    }
    val scrollState = rememberScrollState()
    KeepUserScrollAcrossViewportChanges(scrollState)
    // 横屏时为底部控制条预留空间。
    val controllerBarReserve = if (isLandscape) LandscapeSkipPanelBottomControllerReserve else 0.dp
    SideSheetLayout(
        visible = false,
        onDismissRequest = onDismissRequest,
        slotBottomInset = controllerBarReserve,
    ) {
        OnDarkSurface {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = MyukoTheme.paddings.colossal + MyukoTheme.paddings.extraColossal),
            contentAlignment = Alignment.TopStart,
        ) {
            // 面板贴右、满高。
            Column(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .fillMaxWidth(0.73f)
                    .fillMaxHeight()
                    .padding(top = MyukoTheme.paddings.huge),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SkipPanelHeader(
                    isEnabled = configuration.isEnabled,
                    isCompact = isCompact,
                    onEnabledChange = { enabled ->
                        onConfigurationUpdate(SkipConfigurationUpdate.Enabled(enabled))
                    },
                    onDismissRequest = onDismissRequest,
                )
                SkipSettingsContent(
                    configuration = configuration,
                    isCompact = isCompact,
                    onConfigurationUpdate = onConfigurationUpdate,
                    modifier = Modifier
                        .weight(1f)
                        .scrollEdgeFade(scrollState, SkipPanelScrollFadeHeight)
                        .verticalScroll(scrollState)
                        .padding(vertical = MyukoTheme.paddings.medium),
                    startTimeMs = startTimeMs,
                    currentPositionProvider = currentPositionProvider,
                    durationMs = durationMs,
                    onTipClick = handleTipClick,
                )
            }
        }
        }
    }
}
