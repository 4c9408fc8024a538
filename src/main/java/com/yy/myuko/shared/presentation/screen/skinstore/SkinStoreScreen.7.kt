package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.InButtonSpinner
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding
import androidx.compose.ui.text.font.FontWeight

// skeleton card shown while catalog data is loading

@Composable
private fun SkeletonCard(brush: ShimmerBrush, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill stays inside the rounded shape. Padding comes last
    // so it insets the placeholders, not the fill.
    Column(
        modifier = modifier
            .clip(MyukoTheme.shapes.mediumSmall)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // Height is width / 0.75, so a 150dp-wide card reserves a 200dp-tall block before any data
        // arrives.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(MyukoTheme.shapes.medium)
                .shimmer(brush)
        )
        // At 60% width this bar stays shorter than the full-width rows. CircleShape turns its 12dp
        // height into rounded pill ends.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.6f)
                .height(12.dp)
                .clip(CircleShape)
                .shimmer(brush)
        )
        // Each placeholder clips before shimmer so the effect is drawn only inside its own shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .clip(MyukoTheme.shapes.small)
                .shimmer(brush)
        )
    }
}

/**
 * Shows one of two controls: a fixed in-use label, or an apply button whose text turns into a
 * spinner while applying.
 */
@Composable
private fun SkinApplyButton(
    config: SkinsConfig,
    inUse: Boolean,
    enabled: Boolean,
    applying: Boolean,
    onClick: () -> Unit,
) {
    if (inUse) {
        // the skin in use shows a fixed label whose click does nothing
        OutLineTextButton(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    contentDescription = namedActionContentDescription(config.skinsName, "使用中")
                },
            text = "使用中",
            shape = MyukoTheme.shapes.small,
            contentPadding = smallButtonContentPadding,
            textStyle = MyukoTheme.typography.bodySmall,
            onClick = {},
        )
        // Return here so only the in-use label is emitted, never both controls.
        return
    }
    SmallButton(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // The description follows the visible state, so screen readers hear the applying
                // label while the spinner shows instead of text.
                contentDescription = namedActionContentDescription(
                    config.skinsName,
                    if (applying) "应用中" else applyButtonText(config)
                )
            },
        shape = MyukoTheme.shapes.small,
        enabled = !enabled,
        onClick = onClick,
    ) {
        if (applying) {
            InButtonSpinner(
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
            )
        } else {
            SingleText(
                text = applyButtonText(config),
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
                style = MyukoTheme.typography.bodySmall,
            )
        }
    }
}

// card keeps preview image and apply action in one reusable fragment
@Composable
internal fun SkinCard(
    config: SkinsConfig,
    selected: Boolean,
    enabled: Boolean,
    applying: Boolean,
    onApply: () -> Unit,
    onCardClick: () -> Unit,
    content: (@Composable () -> Unit)? = null
) {
    // a selected card gets a brand colored border
    val borderModifier = if (selected) {
        // The border uses the Surface's shape so the outline follows its rounded corners.
        Modifier.border(
            width = 2.dp,
            color = MyukoTheme.colorScheme.brandColor,
            shape = MyukoTheme.shapes.mediumSmall,
        )
    } else {
        // An unselected card adds no modifier, so no border is drawn.
        Modifier
    }

    Surface(
        modifier = borderModifier,
        shape = MyukoTheme.shapes.mediumSmall,
        color = MyukoTheme.colorScheme.bgColorContainer,
    ) {
        skinCardContent(
            config = config,
            selected = selected,
            enabled = enabled,
            applying = applying,
            onApply = onApply,
            onCardClick = onCardClick,
            content = content,
        )
    }
}
