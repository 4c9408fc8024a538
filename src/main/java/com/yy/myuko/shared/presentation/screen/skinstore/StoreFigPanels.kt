/*
 * Building blocks for the skin store screen: a scrolling top tab row, a tab banner, the panel
 * under the banner, filter pills, an empty state and a bar floating over the bottom that leads to
 * membership. None of them holds selection state; callers pass the selected id and get ids back
 * through callbacks. The panel comes in two forms. StoreFigPanel is one rounded Column. Inside a
 * LazyColumn, storeFigPanelTop draws the rounded first item, and later items pass their modifiers
 * through storeFigPanelBody so the same background runs on down the list. storeFigVipFloatBarText
 * decides the float bar's line, and storeFigVipFloatBarReserve is the bottom room a list keeps
 * clear for that bar.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyPlaceholder2
import com.yy.myuko.shared.presentation.widget.EmptyPlaceholder
import com.yy.myuko.shared.presentation.widget.SingleText
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

/**
 * Used both as the corner radius and as the height of the panel top item, so that item is exactly
 * one corner tall; changing it changes both.
 */
private val PanelCorner = 16.dp

/** Room a list leaves at its bottom for the VIP float bar drawn over it. */
val storeFigVipFloatBarReserve: Dp = 72.dp

/**
 * The VIP float bar's line for a tab: how many of its [skus] membership includes. Null when none
 * is included, and the bar is then not shown.
 */
fun storeFigVipFloatBarText(icon: StoreFigTabIcon, skus: List<BenefitSku>, isVip: Boolean): String? {
    // A sku counts when it lists at least one member level id. An empty list, or skus with no
    // level ids, gives 0 and so null.
    val included = skus.count { it.memberIncludedLevelIds.isNotEmpty() }
    if (included == 0) return null
    // The when has no else branch, so a new StoreFigTabIcon value will not compile here until it
    // gets a noun. Cards and Mine share the generic noun.
    val noun = when (icon) {
        StoreFigTabIcon.Font -> "字体"
        StoreFigTabIcon.Danmaku -> "弹幕皮肤"
        StoreFigTabIcon.Cards, StoreFigTabIcon.Mine -> "权益"
    }
    // Example: three skus, two of them with level ids, Font tab, not VIP gives "开通会员，免费使用 2 款字体";
    // with isVip true the first template is used with the same count and noun.
    return if (isVip) "会员已免费解锁 $included 款$noun" else "开通会员，免费使用 $included 款$noun"
}

/** The store's top tabs: the selected one bold, in the brand colour, over a short bar. */
@Composable
fun StoreFigTopTabs(
    tabs: List<StoreFigTab>,
    selectedTabId: String,
    onSelectTab: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tabs keep their natural width, and the row scrolls sideways when together they are wider
    // than the screen.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selection is plain id equality: if no tab matches selectedTabId none looks selected, and
        // tabs sharing an id all look selected.
        tabs.forEach { tab ->
            val selected = tab.id == selectedTabId
            // clickable comes before padding, so the whole padded area is the touch target.
            // Role.Tab gives accessibility services tab semantics.
            Column(
                modifier = Modifier
                    .clickable(role = Role.Tab) { onSelectTab(tab.id) }
                    .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            ) {
                SingleText(
                    text = tab.label,
                    style = MyukoTheme.typography.bodyMedium,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    color = if (selected) MyukoTheme.colorScheme.textAndIconColorPrimary
                    else MyukoTheme.colorScheme.textAndIconColorAverage,
                )
                // The indicator is always laid out and only made transparent when unselected, so a
                // tab keeps the same height in both states.
                Box(
                    Modifier
                        .size(width = 16.dp, height = 3.dp)
                        .clip(CircleShape)
                        .background(if (selected) MyukoTheme.colorScheme.brandColor else Color.Transparent),
                )
            }
        }
    }
}

/** A tab's banner: title and subtitle on the start side, the [art] on the end side. */
@Composable
fun StoreFigBanner(title: String, subtitle: String, art: DrawableResource?, modifier: Modifier = Modifier) {
    // Fixed 112dp height, the same as the art size, so the art fills the banner's height. The
    // horizontal padding insets both the art and the text.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(112.dp)
            .padding(horizontal = MyukoTheme.paddings.huge),
    ) {
        // With no art, only the text column is drawn.
        if (art != null) {
            // Drawn before the Column, so where the two overlap the text is painted on top. The
            // null description marks the image as decorative.
            Image(
                painter = painterResource(art),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterEnd).size(112.dp),
            )
        }
        // Vertically centred against the start edge, independent of the art.
        Column(
            modifier = Modifier.align(Alignment.CenterStart),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            // The title is bold in the primary text colour. The subtitle below uses the secondary
            // colour, spaced by extraSmall.
            SingleText(
                text = title,
                style = MyukoTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            )
            SingleText(
                text = subtitle,
                style = MyukoTheme.typography.bodySmall,
                color = MyukoTheme.colorScheme.textAndIconColorSecondary,
            )
        }
    }
}

/** The panel under a banner: rounded on top, in the panel colour, holding the tab's [content]. */
@Composable
fun StoreFigPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the fill takes the rounded top corners; the bottom stays
    // square. The caller's content runs in ColumnScope.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = PanelCorner, topEnd = PanelCorner))
            .background(StoreFigTokens.panelColor()),
        content = content,
    )
}

/** The panel's rounded top, as the first item of a list whose items sit on [storeFigPanelBody]. */
fun LazyListScope.storeFigPanelTop() {
    // The key is fixed, so call this once per list; a second call would add a duplicate key, which
    // LazyColumn rejects.
    item(key = "panel_top") {
        // Same clip-then-background order as StoreFigPanel, so this item matches that panel's top
        // edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(PanelCorner)
                .clip(RoundedCornerShape(topStart = PanelCorner, topEnd = PanelCorner))
                .background(StoreFigTokens.panelColor()),
        )
    }
}

/** [modifier] on the panel's colour, full width: a list item that continues the panel. */
@Composable
fun storeFigPanelBody(modifier: Modifier): Modifier =
    modifier.fillMaxWidth().background(StoreFigTokens.panelColor())

/** The filter pills of a tab: [tabs] are id to label; the selected one is tinted. */
@Composable
fun StoreFigPills(
    tabs: List<Pair<String, String>>,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same scrolling pattern as the top tabs, with medium spacing between pills and huge padding
    // at the row's ends.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each Pair is split into its id (sent to onSelect) and its label (shown).
        tabs.forEach { (id, label) ->
            val selected = id == selectedId
            // Modifier order matters: clip, then background, then clickable, so the tint and the
            // ripple stay inside the circle; padding comes last, so the tint surrounds the label
            // and the whole pill is clickable.
            SingleText(
                text = label,
                style = MyukoTheme.typography.bodySmall,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                color = if (selected) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorAverage,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (selected) StoreFigTokens.pillSelectedBg() else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(id) }
                    .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small),
            )
        }
    }
}

/** The panel's empty state, when a filter leaves nothing to show. */
@Composable
fun StoreFigEmpty(modifier: Modifier = Modifier) {
    // Goes through storeFigPanelBody, so the empty state keeps the panel's background and full
    // width when used as a list item.
    Box(
        modifier = storeFigPanelBody(modifier).padding(vertical = MyukoTheme.paddings.massive),
        contentAlignment = Alignment.Center,
    ) {
        // The same icon and fixed text are shown whatever the filter.
        EmptyPlaceholder(AppIcons.EmptyPlaceholder2, text = "暂无相关内容")
    }
}

/** The bar floating over a tab's bottom that leads to membership. */
@Composable
fun StoreFigVipFloatBar(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The first padding sits outside the clip and the click, so the outer margin is neither tinted
    // nor clickable. The last padding insets the content inside the pill.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(Color(0xFF3A2E22), Color(0xFF1C1814))))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives this text all the width left after the action label, which pushes the
        // label to the end.
        SingleText(
            text = text,
            modifier = Modifier.weight(1f),
            style = MyukoTheme.typography.bodySmall,
            color = Color(0xFFF6DDB0),
        )
        // The label has no click of its own; taps anywhere on the row reach onClick.
        SingleText(
            text = "去开通 >",
            style = MyukoTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFFF6DDB0),
        )
    }
}
