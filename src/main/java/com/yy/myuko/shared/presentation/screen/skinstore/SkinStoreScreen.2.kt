package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding

@Composable
private fun BuiltInThemeCard(
    name: String,
    onClick: () -> Unit,
    isCurrent: Boolean,
    isUnavailable: Boolean,
    onButtonClick: () -> Unit,
    isDark: Boolean,
) {
    Column(
        modifier = Modifier.padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Height is width / 0.75, so a 150dp-wide card gets a 200dp-tall preview. Clipping comes
        // before clickable, so the ripple stays inside the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.medium)
                .semantics { contentDescription = "查看${name}详情" }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box stacks children in order, so the mockup is drawn first and the badge sits on top
            // of it.
            MiniAppMockup(isDark, null, Modifier.fillMaxSize())
            if (isCurrent) {
                CheckBadge(
                    modifier = Modifier.align(Alignment.TopEnd).padding(MyukoTheme.paddings.small),
                )
            }
        }
        SingleText(
            text = name,
            style = MyukoTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.Top
        ) {
            // The same isDark flag drives both this tag and the mockup, so they always agree.
            SkinModeTag(if (isDark) "深色" else "浅色")
            LabelTag(
                "免费",
                containerColor = MyukoTheme.colorScheme.brandColorContainer,
                color = MyukoTheme.colorScheme.brandColor
            )
        }
        if (isCurrent) {
            // For the current theme this button only shows status; tapping it does nothing.
            OutLineTextButton(
                modifier = Modifier.fillMaxWidth().semantics {
                    // Pairing the card name with the action lets screen readers tell identical
                    // buttons on different cards apart.
                    contentDescription = namedActionContentDescription(name, "使用中")
                },
                text = "使用中",
                onClick = {},
                shape = MyukoTheme.shapes.small,
                style = MyukoTheme.typography.bodySmall,
                contentPadding = smallButtonContentPadding,
            )
        } else {
            // An unavailable theme keeps its button visible but disabled.
            SmallButton(
                modifier = Modifier.fillMaxWidth().semantics {
                    contentDescription = namedActionContentDescription(name, "应用")
                },
                onClick = onButtonClick,
                enabled = !isUnavailable,
                shape = MyukoTheme.shapes.small,
                content = { SingleText(text = "应用") },
            )
        }
    }
}

/** 卡片右上角的"使用中"角标——对勾 + 品牌色圆底。视觉素材,屏幕阅读器不需要读这个孤立对勾。 */
@Composable
private fun CheckBadge(modifier: Modifier = Modifier) {
    // clearAndSetSemantics drops the check glyph's text from accessibility; the "使用中" button
    // already announces the current state.
    Box(
        modifier = modifier
            .clearAndSetSemantics { }
            .size(22.dp)
            .clip(CircleShape)
            .background(MyukoTheme.colorScheme.brandColor),
        contentAlignment = Alignment.Center,
    ) {
        // The 12dp size is converted to sp, so the glyph ignores the user's font scale and stays
        // inside the fixed 22dp circle.
        SingleText(
            text = "✓",
            color = MyukoTheme.colorScheme.textAndIconColorAnti,
            fontSize = with(LocalDensity.current) { 12.dp.toSp() },
            fontWeight = FontWeight.Bold,
            style = MyukoTheme.typography.labelLarge,
        )
    }
}
