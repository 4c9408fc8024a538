package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding

@Composable
private fun LabelTag(
    text: String,
    textColor: Color,
    backgroundColor: Color,
) {
    // Background is applied before padding, so the tinted area includes the padding around the
    // text.
    SingleText(
        text = text,
        modifier = Modifier
            .background(backgroundColor, MyukoTheme.shapes.extraSmall)
            .padding(
                horizontal = MyukoTheme.paddings.small,
                vertical = MyukoTheme.paddings.extraSmall,
            ),
        color = textColor,
        style = MyukoTheme.typography.labelLarge,
    )
}

/**
 * 列表加载失败时的内联提示：一句说明 + 重试按钮。
 */
@Composable
private fun LoadFailedInline(onRetry: () -> Unit) {
    // Full width lets the text and the button center against the whole row.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = MyukoTheme.paddings.massive),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SingleText(
            text = "更多皮肤加载失败，默认主题仍可正常使用",
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            textAlign = TextAlign.Center,
            style = MyukoTheme.typography.bodySmall,
        )
        OutLineTextButton(
            text = "重试",
            shape = MyukoTheme.shapes.small,
            contentPadding = smallButtonContentPadding,
            textStyle = MyukoTheme.typography.bodySmall,
            onClick = onRetry,
        )
    }
}

/**
 * Miniature app preview: a header row, a tab row and a 2 x 3 poster grid, all colored from one
 * palette.
 */
@Composable
private fun MiniAppMockup(
    dark: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val palette = mockupPalette(dark, color)
    // Read once so every poster cell clips and borders with the same shape.
    val small = MyukoTheme.shapes.small

    // Clip comes before background so the fill takes the rounded corners. The border is drawn on
    // the same shape, and padding comes last so content sits 10.dp inside the border.
    Column(
        modifier =
            modifier
                .clip(MyukoTheme.shapes.medium)
                .background(palette.bg)
                .border(1.dp, palette.outline, MyukoTheme.shapes.medium)
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                modifier =
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(palette.accent),
            )
            // weight(1f) makes this capsule take whatever width is left after the 10.dp dot and
            // the 6.dp gap.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .height(12.dp)
                        .clip(CircleShape)
                        .background(palette.capsule),
            )
        }

        // All three tab pills are 7.dp tall and differ only in width, with the first one accented.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(
                modifier =
                    Modifier
                        .width(26.dp)
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(palette.accent),
            )
            Box(
                modifier =
                    Modifier
                        .width(18.dp)
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(palette.capsule),
            )
            Box(
                modifier =
                    Modifier
                        .width(18.dp)
                        .height(7.dp)
                        .clip(CircleShape)
                        .background(palette.capsule),
            )
        }

        // 2 x 3 poster grid; the first cell is highlighted with the accent color
        repeat(2) { row ->
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(3) { cell ->
                    val isAccent = row == 0 && cell == 0
                    // The accent cell uses the accent color for its border as well, so it shows no
                    // separate outline. The three weighted cells split the row width equally after
                    // the two 6.dp gaps.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(small)
                                .background(if (isAccent) palette.accent else palette.poster)
                                .border(1.dp, if (isAccent) palette.accent else palette.outline, small),
                    )
                }
            }
        }
    }
}
