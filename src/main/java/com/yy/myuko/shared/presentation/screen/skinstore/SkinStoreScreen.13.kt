package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * Each call of the returned lambda dispatches RetryLoadSkins. Building the lambda dispatches
 * nothing.
 */
private fun ThemesTabContentLambda(onAction: (SkinStoreAction) -> Unit): () -> Unit = {
    onAction(SkinStoreAction.RetryLoadSkins)
}

// Unlock type 1 is coins, 2 is VIP, anything else is free.
@Composable
private fun UnlockTag(config: SkinsConfig) {
    // Any value other than 1 or 2, including 0 or a negative number, falls through to the free
    // label.
    when (config.unlockType) {
        1 ->
            LabelTag(
                text = "金币",
                color = MyukoTheme.colorScheme.warningColor,
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
            )
        2 ->
            LabelTag(
                text = "VIP专享",
                color = MyukoTheme.colorScheme.warningColor,
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
            )
        else ->
            LabelTag(
                text = "免费",
                color = MyukoTheme.colorScheme.brandColor,
                containerColor = MyukoTheme.colorScheme.brandColorContainer
            )
    }
}

@Composable
private fun UnlockTagFromEntry(entry: ThemeEntry) {
    // This uses the same type mapping as UnlockTag, but the coin label carries the price:
    // coinPrice 200 shows "200金币".
    when (entry.unlockType) {
        1 -> LabelTag(
            text = "${entry.coinPrice}金币",
            color = MyukoTheme.colorScheme.warningColor,
            containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
        )
        2 -> LabelTag(
            text = "VIP",
            color = MyukoTheme.colorScheme.warningColor,
            containerColor = MyukoTheme.colorScheme.bgColorSecondaryPage
        )
        else -> LabelTag(
            text = "免费",
            color = MyukoTheme.colorScheme.brandColor,
            containerColor = MyukoTheme.colorScheme.brandColorContainer
        )
    }
}

@Composable
private fun VipCtaCard(onClick: () -> Unit) {
    // Clip comes before background and clickable so the gradient and the press ripple follow the
    // rounded shape. Padding comes last, so it sits inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.medium)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        MyukoTheme.colorScheme.brandColor,
                        MyukoTheme.colorScheme.brandColorActive
                    )
                )
            )
            .clickable(onClick = onClick)
            .padding(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall)
        ) {
            SingleText(
                text = "开通会员",
                style = MyukoTheme.typography.titleMedium,
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Bold
            )
            SingleText(
                text = "享专属主题 / 字体",
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.textAndIconColorAnti.copy(alpha = 0.85f)
            )
        }
        // This button-like box has no click handler of its own. A tap anywhere on the Row triggers
        // onClick.
        Box(
            modifier = Modifier
                .clip(MyukoTheme.shapes.small)
                .background(MyukoTheme.colorScheme.textAndIconColorAnti)
                .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small)
        ) {
            SingleText(
                text = "立即开通",
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.brandColor,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
