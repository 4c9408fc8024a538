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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.SingleText

// ─── Skin card components ─────────────────────────────────────────────────────

@Composable
private fun SkinCardContent(
    config: SkinsConfig,
    onClick: () -> Unit,
    customContent: (@Composable () -> Unit)?,
    isApplied: Boolean,
    isUnlocked: Boolean,
    isBusy: Boolean,
    onApplyClick: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(MyukoTheme.paddings.large),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        // A 0.75 ratio makes a 3:4 portrait preview. Only the preview opens details, and the
        // semantics label gives screen readers the action.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .semantics { contentDescription = "查看${config.skinsName}详情" }
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            SkinPreviewThumb(
                config = config,
                modifier = Modifier.fillMaxSize(),
            )
            // The badge is declared after the thumbnail, so the Box draws it on top.
            if (isApplied) {
                CheckBadge(modifier = Modifier.align(Alignment.TopEnd).padding(MyukoTheme.paddings.small))
            }
        }
        SingleText(config.skinsName, style = MyukoTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis)
        // 标签行：颜色模式 + 解锁方式（同一行）
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the exact value "dark" counts as dark mode; any other value is labelled light.
            // SkinPreviewThumb makes the same check, so change both together.
            SkinModeTag(if (config.supportedDarkMode == "dark") "深色" else "浅色")
            UnlockTag(config)
        }

        // An applied card always shows the apply button in its applied state; custom content only
        // replaces the button on cards that are not applied.
        if (customContent != null && !isApplied) {
            customContent()
        } else {
            SkinApplyButton(
                config = config,
                isApplied = isApplied,
                isUnlocked = isUnlocked,
                isBusy = isBusy,
                onApplyClick = onApplyClick,
            )
        }
    }
}

@Composable
private fun SkinModeTag(
    label: String,
) {
    LabelTag(
        label = label,
        textColor = MyukoTheme.colorScheme.textAndIconColorAverage,
        bgColor = MyukoTheme.colorScheme.bgColorSecondaryPage,
    )
}

@Composable
private fun SkinPreviewThumb(
    config: SkinsConfig,
    modifier: Modifier = Modifier,
) {
    SkinPreviewThumb(
        coverUrl = config.coverUrl,
        isDarkMode = config.supportedDarkMode == "dark",
        primaryColor = parseHexColor(config.primaryColor),
        skinName = config.skinsName,
        modifier = modifier,
    )
}

@Composable
private fun SkinPreviewThumb(
    @Suppress("UnusedParameter") coverUrl: String,
    isDarkMode: Boolean,
    primaryColor: Color?,
    @Suppress("UnusedParameter") skinName: String,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
        contentAlignment = Alignment.Center,
    ) {
        MiniAppMockup(isDarkMode, primaryColor, Modifier.fillMaxSize())
    }
}

/** 将 #RRGGBB 或 RRGGBB 转换为 Color，解析失败返回紫色。 */
internal fun parseHexColor(s: String): Color? {
    return try {
        val hex = s.removePrefix("#")
        // Non-hex input throws NumberFormatException, which the catch turns into the fallback
        // colour.
        val colorInt = hex.toLong(16)
        // Only the low 24 bits are read and alpha is fixed at 1, so "#6750A4" gives red 0x67/255 ≈
        // 0.40, and an eight-digit value drops its leading byte.
        Color(
            red = ((colorInt shr 16) and 0xFF) / 255f,
            green = ((colorInt shr 8) and 0xFF) / 255f,
            blue = (colorInt and 0xFF) / 255f,
            alpha = 1f,
        )
    } catch (_: Exception) {
        Color(0xFF6750A4)
    }
}
