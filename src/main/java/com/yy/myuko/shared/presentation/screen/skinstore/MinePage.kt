/*
 * Renders the Mine tab either as an empty state with a membership button or as a lazy list of
 * entry rows. MinePage works out each row's in-use flag by comparing the entry's skin id with
 * currentSkinId. It also builds the row's use callback, which MineEntryRow shows as a button that
 * is disabled while the purchase UI reports busy. Use taps become SkinStoreAction values sent
 * through onAction. The blank-tap modifier is applied to both layouts, so tapping empty space
 * behaves the same either way.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.LocalActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.OutLineTextButton
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.smallButtonContentPadding

/**
 * 「我的」道具页：每条权益一行（名称、徽章文案、可用时的使用按钮）。
 * 皮肤与字体条目可直接使用；当前皮肤显示「使用中」。
 * 未登录或没有条目时显示空态，点空白处交给 [onBlankTap]（null 时不响应）。
 */
@Composable
fun MinePage(
    mineEntries: List<MineEntry>,
    currentSkinId: String?,
    isVip: Boolean,
    onAction: (SkinStoreAction) -> Unit,
    purchaseUi: BenefitPurchaseUi?,
    onBlankTap: (() -> Unit)?,
    onOpenMembership: () -> Unit,
) {
    // Read during composition and captured by the ApplySkin callback, so a tap sends the dark
    // state seen by the last composition, not the state at tap time.
    val isDark = LocalActualDarkMode.current == ActualDarkMode.Dark
    // With a handler, the modifier takes clicks with no ripple (indication is null), and the
    // interaction source is remembered so it survives recomposition; with null, a plain Modifier
    // leaves the area untappable.
    val blankTap = onBlankTap?.let { tap ->
        Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = tap)
    } ?: Modifier
    // Only emptiness is checked here; the placeholder text depends on isVip, while the membership
    // button is shown in both cases.
    if (mineEntries.isEmpty()) {
        Column(
            modifier = Modifier.fillMaxSize().then(blankTap),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyPlaceholder(
                AppIcons.EmptyPlaceholder2,
                text = if (isVip) "暂无道具" else "开通会员，解锁更多道具",
            )
            OutLineTextButton(
                modifier = Modifier.padding(top = MyukoTheme.paddings.large),
                text = "开通会员",
                shape = MyukoTheme.shapes.small,
                contentPadding = smallButtonContentPadding,
                textStyle = MyukoTheme.typography.bodySmall,
                onClick = onOpenMembership,
            )
        }
        // The early return keeps the list below from ever being composed with no items.
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().then(blankTap),
        contentPadding = PaddingValues(MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // Rows are keyed by benefitKey so row state follows an entry when the list changes;
        // LazyColumn throws on duplicate keys, so benefitKey must be unique within mineEntries.
        items(mineEntries, key = { it.benefitKey }) { entry ->
            MineEntryRow(
                entry = entry,
                inUse = entry.applySkinId != null && entry.applySkinId == currentSkinId,
                busy = purchaseUi?.busy == true,
                onUse = when {
                    // The skin branch is tested first, so an entry carrying both a skin id and a
                    // font id only gets the skin callback.
                    entry.applySkinId != null -> {
                        { onAction(SkinStoreAction.ApplySkin(entry.applySkinId, isDark)) }
                    }
                    // A font entry applies by font id; entries with neither id get a null callback
                    // and therefore no button.
                    entry.applyFontId != null -> {
                        { onAction(SkinStoreAction.ApplyFont(entry.applyFontId)) }
                    }
                    else -> null
                },
            )
        }
    }
}

@Composable
private fun MineEntryRow(
    entry: MineEntry,
    inUse: Boolean,
    busy: Boolean,
    onUse: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MyukoTheme.shapes.medium)
            .background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the leftover width, so the trailing label or button
        // keeps its natural size and long names are cut with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            SingleText(
                text = entry.name,
                style = MyukoTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
            )
            // Drops whichever part is null and joins the rest: with no badge text, value 3 and
            // unit "天" give "3天"; with a null unit the value stands alone; with both parts null
            // the line is empty.
            val detail = listOfNotNull(
                badgeText(entry.badge),
                entry.value?.let { value -> "$value${entry.unit.orEmpty()}" },
            ).joinToString(" · ")
            SingleText(
                text = detail,
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }
        when {
            // inUse is checked before onUse, so the current skin shows the label instead of a use
            // button.
            inUse -> Box {
                SingleText(
                    text = "使用中",
                    style = MyukoTheme.typography.bodySmall,
                    color = MyukoTheme.colorScheme.brandColor,
                )
            }
            // Disabled while a purchase is busy, so a use tap cannot run alongside a purchase.
            onUse != null -> SmallButton(onClick = onUse, enabled = !busy, text = "使用")
        }
    }
}
