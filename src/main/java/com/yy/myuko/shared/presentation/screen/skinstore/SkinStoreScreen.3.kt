package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding

@Composable
private fun CurrentSkinSection(config: SkinsConfig, onClick: () -> Unit) {
    Column {
        SectionTitle("当前正在使用", MyukoTheme.typography.bodySmall)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MyukoTheme.colorScheme.bgColorContainer, MyukoTheme.shapes.medium)
                .padding(MyukoTheme.paddings.large),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalAlignment = Alignment.Top,
        ) {
            // Fixed 120.dp width at a 3:4 ratio gives a 160.dp tall thumbnail. Only this thumbnail
            // is clickable and carries the spoken description, not the whole row.
            Box(
                modifier = Modifier
                    .width(120.dp)
                    .aspectRatio(3f / 4f)
                    .semantics { contentDescription = "查看${config.skinsName}详情" }
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.TopStart,
            ) {
                SkinPreviewThumb(config, Modifier.fillMaxSize())
                // Box draws children in order, so the badge is declared after the preview to sit
                // on top of it in the top-end corner.
                CheckBadge(Modifier.align(Alignment.TopEnd).padding(MyukoTheme.paddings.small))
            }
            // weight(1f) takes whatever width is left after the 120.dp thumbnail and the spacing,
            // so a long skin name is cut off with an ellipsis instead of pushing the row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            ) {
                SingleText(
                    text = config.skinsName,
                    overflow = TextOverflow.Ellipsis,
                    style = MyukoTheme.typography.bodyLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only the exact value "dark" shows 深色. Any other value, including an empty
                    // string or different casing, shows 浅色.
                    SkinModeTag(if (config.supportedDarkMode == "dark") "深色" else "浅色")
                    UnlockTag(config)
                }
                // The spacing between children also applies on both sides of this spacer, so the
                // gap above the button is three medium paddings.
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
                OutLineTextButton(
                    modifier = Modifier.fillMaxWidth(),
                    content = "使用中",
                    shape = MyukoTheme.shapes.small,
                    textStyle = MyukoTheme.typography.bodySmall,
                    contentPadding = smallButtonContentPadding,
                    onClick = {},
                )
            }
        }
    }
}

@Composable
private fun FontTabContent(
    onSelect: ((String) -> Unit)? = null,
    ui: BenefitPurchaseUi? = null,
    badges: Map<String, BenefitBadge> = emptyMap(),
    purchaseHandler: () -> Unit = {},
    purchaseHandlerLoading: Boolean = false,
) {
    // Arguments are passed by position, so their order must match the parameter order of
    // FontStorePage.
    FontStorePage(
        onSelect,
        ui,
        badges,
        purchaseHandler,
        purchaseHandlerLoading,
    )
}
