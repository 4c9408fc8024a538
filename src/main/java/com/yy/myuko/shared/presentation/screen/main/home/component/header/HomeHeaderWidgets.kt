/*
 * Composables for the home header strip: a horizontally scrolling channel tab row with an optional
 * trailing slot, a channel-more icon and a rank-list cell that pass HomeUiEvent values to a
 * caller's handler, and a shortcut pair that navigates straight to history and subscriptions.
 * Colours passed as null fall back to theme colours, and the shortcut tint comes from
 * LocalBannerSearchContentColor when it holds a colour. ChannelMoreIconProperties and
 * RankListCellProperties are serializable ComponentProperties carrying the same values those
 * composables take, with colours read through ColorSerializer.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import com.yy.myuko.shared.presentation.navigation.HistoryRouter
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.shared.presentation.navigation.SubscriptionRouter
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.channelMore3Line
import com.yy.myuko.shared.presentation.res.icon.channelMore3Line2
import com.yy.myuko.shared.presentation.res.icon.clock
import com.yy.myuko.shared.presentation.res.icon.subscribe
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import kotlinx.serialization.Serializable

/** 选中频道下划线的默认高度。 */
private val ChannelTabUnderlineHeight = 3.dp

/**
 * 首页频道 Tab 行：横向可滑的频道名，选中项着 [selectedColor] 并带下划线；点击回调 [handler]（频道下标）。
 * [tailer] 不为空时放在行尾（如「更多频道」）。
 */
@Composable
fun ChannelTabRow(
    selectedColor: Color?,
    unselectedColor: Color?,
    underlineHeight: Dp,
    tailer: (@Composable () -> Unit)?,
    currentPage: Int,
    handler: (Int) -> Unit,
    channels: List<String>,
) {
    // Null colours fall back to the theme's primary text colour for the selected tab and its
    // secondary text colour for the others.
    val selected = selectedColor ?: MyukoTheme.colorScheme.textAndIconColorPrimary
    val unselected = unselectedColor ?: MyukoTheme.colorScheme.textAndIconColorSecondary
    // Only an unspecified height uses the 3 dp default; any specified value, zero included, is
    // kept as given.
    val underline = if (underlineHeight.isSpecified) underlineHeight else ChannelTabUnderlineHeight
    val spacing = MyukoTheme.paddings
    // The tab strip gets weight(1f, fill = false), so it is measured after the tailer and takes
    // only the width its tabs need, up to what the tailer leaves; wider tabs scroll instead of
    // pushing the tailer out.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // horizontalScroll comes before padding, so the horizontal padding belongs to the scrolled
        // content and moves with the tabs rather than staying fixed at the edges.
        Row(
            modifier = Modifier
                .weight(1f, fill = false)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = spacing.large),
            horizontalArrangement = Arrangement.spacedBy(spacing.huge),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Selection compares list positions, not names: duplicate names stay separate tabs,
            // and a currentPage outside 0..lastIndex selects none of them.
            channels.forEachIndexed { index, name ->
                val isSelected = index == currentPage
                // clickable comes before the vertical padding, so the touch area includes that
                // padding.
                Column(
                    modifier = Modifier
                        .clickable { handler(index) }
                        .padding(vertical = spacing.small),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected tab changes both style and colour; with bottom alignment in the
                    // strip, tabs whose text differs in height still line up at their underlines.
                    Text(
                        text = name,
                        style = if (isSelected) MyukoTheme.typography.titleMedium else MyukoTheme.typography.bodyLarge,
                        color = if (isSelected) selected else unselected,
                        maxLines = 1,
                    )
                    // Every tab keeps a 16 dp underline box and unselected tabs paint it
                    // transparent, so switching tabs does not change column height or shift the
                    // row.
                    Box(
                        Modifier
                            .padding(top = spacing.extraSmall)
                            .width(16.dp)
                            .height(underline)
                            .background(if (isSelected) selected else Color.Transparent, CircleShape),
                    )
                }
            }
        }
        // The tailer sits outside the scrolling strip, so it stays in place while the tabs scroll.
        tailer?.invoke()
    }
}

/**
 * Serializable settings for ChannelMoreIcon: iconType defaults to 0, and a null iconColor leaves
 * the tint to the theme.
 */
@Serializable
data class ChannelMoreIconProperties(
    val iconType: Int = 0,
    @Serializable(with = ColorSerializer::class)
    val iconColor: Color? = null,
) : ComponentProperties

/** 频道行尾的「更多频道」图标：[iconType] 为 1 时用第二套线形图标；点击发出 [HomeUiEvent.ChannelMoreClicked]。 */
@Composable
fun ChannelMoreIcon(
    iconType: Int,
    iconColor: Color?,
    onClick: (HomeUiEvent) -> Boolean,
) {
    // Any iconType other than 1, including the default 0, shows channelMore3Line. clickable wraps
    // the padding, so the touch target is the 20 dp icon plus medium padding on each side.
    Icon(
        imageVector = if (iconType == 1) AppIcons.channelMore3Line2 else AppIcons.channelMore3Line,
        contentDescription = "More",
        tint = iconColor ?: MyukoTheme.colorScheme.textAndIconColorAverage,
        modifier = Modifier
            .clickable { onClick(HomeUiEvent.ChannelMoreClicked) }
            .padding(MyukoTheme.paddings.medium)
            .size(20.dp),
    )
}

/**
 * Serializable settings for RankListCell; text defaults to empty and a null textColor falls back
 * to the theme's primary text colour.
 */
@Serializable
data class RankListCellProperties(
    val text: String = "",
    @Serializable(with = ColorSerializer::class)
    val textColor: Color? = null,
) : ComponentProperties

/** 排行榜入口格：图标插槽 + 文字；点击发出 [HomeUiEvent.RankListClicked]。 */
@Composable
fun RankListCell(
    icon: @Composable () -> Unit,
    text: String,
    textColor: Color?,
    onClick: (HomeUiEvent) -> Boolean,
) {
    // A single clickable covers both the icon slot and the text, and the small padding inside it
    // widens the tap area.
    Row(
        modifier = Modifier
            .clickable { onClick(HomeUiEvent.RankListClicked) }
            .padding(MyukoTheme.paddings.small),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(
            text = text,
            style = MyukoTheme.typography.bodyMedium,
            color = textColor ?: MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
        )
    }
}

/**
 * 搜索行尾的快捷入口：观看历史与订阅（带未读数角标），点了直接进对应页面。
 */
@Composable
fun HomeHeaderShortcuts(
    currentCategoryId: String?,
    unreadCount: Int,
    onEvent: (HomeUiEvent) -> Boolean,
) {
    // Both shortcuts navigate directly through LocalNavigator rather than passing a HomeUiEvent to
    // onEvent.
    val navigator = LocalNavigator.current
    // Both icons share one tint, taken from the banner's search content colour when one is
    // provided.
    val tint = LocalBannerSearchContentColorOrDefault()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = AppIcons.clock,
            contentDescription = "History",
            tint = tint,
            modifier = Modifier
                .clickable { navigator.navigate(HistoryRouter) }
                .padding(MyukoTheme.paddings.medium)
                .size(20.dp),
        )
        // The Box stacks the unread badge over the subscription icon, pinned to its top-end
        // corner.
        Box {
            Icon(
                imageVector = AppIcons.subscribe,
                contentDescription = "Subscriptions",
                tint = tint,
                modifier = Modifier
                    .clickable { navigator.navigate(SubscriptionRouter) }
                    .padding(MyukoTheme.paddings.medium)
                    .size(20.dp),
            )
            // Zero or negative counts show no badge; above 99 the badge is capped, so 150 shows
            // "99+" while 42 shows "42".
            if (unreadCount > 0) {
                // background comes before the horizontal padding, so the brand-coloured shape
                // covers the padded text; with text wider than it is tall, CircleShape draws as a
                // pill.
                Text(
                    text = if (unreadCount > 99) "99+" else unreadCount.toString(),
                    style = MyukoTheme.typography.labelSmall,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .background(MyukoTheme.colorScheme.brandColor, CircleShape)
                        .padding(horizontal = 4.dp),
                )
            }
        }
    }
}

/**
 * Reads the banner composition local by its full name; a null value falls back to the theme's
 * average text and icon colour.
 */
@Composable
private fun LocalBannerSearchContentColorOrDefault(): Color =
    com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalBannerSearchContentColor.current
        ?: MyukoTheme.colorScheme.textAndIconColorAverage
