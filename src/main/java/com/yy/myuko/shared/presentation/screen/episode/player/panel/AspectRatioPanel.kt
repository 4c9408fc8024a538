/*
 * Shows a side sheet that lists aspect-ratio choices and marks the entry whose mode equals `mode`
 * as selected. Tapping a row reports that row's mode through onModeSelected and then asks the
 * sheet to close through onDismissRequest. The panel keeps no selection state of its own, so the
 * caller must pass the new mode back in for the highlight to move.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayAspectRatio

import org.openani.mediamp.features.AspectRatioMode

/**
 * A null mode matches no entry, so no row is shown as selected; the defaults give three non-VIP
 * entries with FIT preselected.
 */
@Composable
fun AspectRatioPanel(
    onDismissRequest: () -> Unit,
    list: List<AspectRatioUiModel> = listOf(
        AspectRatioUiModel(AspectRatioMode.CROP, "裁剪", false),
        AspectRatioUiModel(AspectRatioMode.FIT, "自动", false),
        AspectRatioUiModel(AspectRatioMode.STRETCH, "拉伸", false),
    ),
    mode: AspectRatioMode? = AspectRatioMode.FIT,
    onModeSelected: (AspectRatioMode) -> Unit = {},
) = SideSheetLayout(
    onDismissRequest = onDismissRequest,
) {
    // Scrolls vertically so every row stays reachable when the sheet is shorter than its content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = MyukoTheme.paddings.extraColossal)
            .padding(start = 112.dp, end = 58.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(AppIcons.PlayAspectRatio, null, tint = Color.White)
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
            Text("视频比例", color = Color.White, style = MyukoTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(MyukoTheme.paddings.extraLarge))

        // Rows follow list order, and each row, the last one included, is followed by a spacer.
        list.forEach {
            // The click lambda is remembered with the entry and both callbacks as keys, so an
            // unchanged row keeps the same lambda across recompositions.
            PanelRow(
                label = it.label,
                isVipOnly = it.isVipOnly,
                selected = mode == it.mode,
                onClick = remember(onModeSelected, it, onDismissRequest) {
                    {
                        // The mode is reported before the dismiss request, so the caller receives
                        // the choice before it is asked to close.
                        onModeSelected(it.mode)
                        onDismissRequest()
                    }
                }
            )
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.medium))
        }
    }
}
