/*
 * Renders one calendar list row for a film: a fixed-size cover on the left with VIP, 4K and
 * episode overlays, and a column on the right with the name, an optional update note, tags, and
 * two pill buttons pinned to its bottom-right. All state comes from the FilmUiModel passed in, and
 * the cell keeps none of its own. Each pill reports the negated current flag through its callback,
 * so its look changes only when the caller supplies an updated model. Taps on the row and on the
 * cover both go to onClick, while each pill handles its own tap.
 */
package com.yy.myuko.shared.presentation.screen.calendar.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.coverImageSlotKey
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.starFill
import com.yy.myuko.shared.presentation.res.icon.starLine
import com.yy.myuko.shared.presentation.res.icon.subscribe
import com.yy.myuko.shared.presentation.screen.calendar.FilmUiModel
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.film.FourKBadge
import com.yy.myuko.shared.presentation.widget.film.FilmItem
import com.yy.myuko.shared.presentation.widget.film.FilmStack
import com.yy.myuko.shared.presentation.widget.film.MemberAccessBadge

/**
 * onSubscribe defaults to a no-op, so a caller that leaves it out still shows the subscribe pill,
 * but tapping it does nothing.
 */
@Composable
fun FilmCell(
    modifier: Modifier = Modifier,
    film: FilmUiModel,
    onClick: () -> Unit,
    onFavorite: (Boolean) -> Unit,
    onSubscribe: (Boolean) -> Unit = {},
) {
    // The row height is fixed at 110dp, the same height as the cover, so the right column gets
    // exactly that much vertical space. The click indication is read from
    // LocalFocusRingOnlyIndication, and interactionSource is null.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(110.dp)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // A leading gap of the medium padding sits before the cover.
        Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
        // Title and score are passed as empty strings because the cell's own right column shows
        // the name. The image slot key is derived from film.id.
        FilmItem(
            modifier = Modifier.size(84.dp, 110.dp),
            coverUrl = film.coverUrl,
            title = "",
            score = "",
            coverImageSlotKey = coverImageSlotKey(film.id),
            onClick = onClick,
            middleSlot = {
                FilmStack(
                    vipSlot = {
                        if (film.isVip) {
                            // The member badge is composed only when film.isVip is true. Otherwise
                            // the slot stays empty.
                            MemberAccessBadge()
                        }
                    },
                    resolutionBadge = {
                        val quality = film.quality.uppercase()
                        if (quality == "4K") {
                            // Quality is uppercased before the comparison, so "4k" and "4K" both
                            // show the badge, and any other value shows nothing.
                            FourKBadge()
                        }
                    },
                    alignItems = Arrangement.End,
                    bottomRowItems = {
                        SingleText(
                            text = film.episodeNum,
                            modifier = Modifier.padding(
                                end = MyukoTheme.paddings.small,
                                bottom = MyukoTheme.paddings.small
                            ),
                            color = Color.White,
                            overflow = TextOverflow.Ellipsis,
                            style = MyukoTheme.typography.labelMedium
                        )
                    }
                )
            }
        )
        // This gap separates the cover from the text column.
        Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
        // Right Column
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The Box takes all width left over after the cover through weight(1f). The column
            // fills that Box, and the actions Row is a sibling aligned BottomEnd in the same Box,
            // so it is drawn over the bottom-right of the column rather than placed after it.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Title
                Text(
                    text = film.name,
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    style = MyukoTheme.typography.bodySmall
                )

                // Subtitle
                if (film.updateDesc.isNotEmpty()) {
                    // The spacer sits inside the check, so an empty updateDesc leaves no gap above
                    // the tags.
                    Spacer(modifier = Modifier.height(MyukoTheme.paddings.small))
                    Text(
                        text = film.updateDesc,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        style = MyukoTheme.typography.bodySmall
                    )
                }

                // A medium gap separates the text block from the tags row.
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.medium))

                // Tags Row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The tags row has a fixed 18dp height. The category tag comes first and is
                    // skipped when categoryName is empty.
                    if (film.categoryName.isNotEmpty()) {
                        VideoTag(
                            tag = film.categoryName,
                        )
                    }
                    // One tag is drawn for each type name, in list order. An empty list leaves
                    // only the category tag.
                    film.typeNames.forEach { typeName ->
                        VideoTag(
                            tag = typeName,
                        )
                    }
                }
            }

            // Bottom Right Actions
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Subscribe
                val subBg = if (film.isSubscribed) {
                    // A subscribed pill is filled with the brand color and has a transparent
                    // border. An unsubscribed pill is an outline with a transparent fill and a
                    // brand-colored border. Each of the four colors is chosen separately from
                    // isSubscribed.
                    MyukoTheme.colorScheme.brandColor
                } else {
                    Color.Transparent
                }
                val subBorder = if (film.isSubscribed) {
                    Color.Transparent
                } else {
                    MyukoTheme.colorScheme.brandColor
                }
                val subText = if (film.isSubscribed) {
                    MyukoTheme.colorScheme.textAndIconColorAnti
                } else {
                    MyukoTheme.colorScheme.brandColor
                }
                val subIcon = if (film.isSubscribed) {
                    MyukoTheme.colorScheme.textAndIconColorAnti
                } else {
                    MyukoTheme.colorScheme.brandColor
                }
                // clip comes first, so the click feedback and the background stay inside the
                // rounded shape. clickable comes before padding, so the padded area is tappable
                // too. A tap sends the opposite flag: with isSubscribed false, it calls
                // onSubscribe(true).
                Row(
                    modifier = Modifier
                        .clip(MyukoTheme.shapes.mediumLarge)
                        .clickable { onSubscribe(!film.isSubscribed) }
                        .background(subBg)
                        .border(1.dp, subBorder, MyukoTheme.shapes.mediumLarge)
                        .padding(horizontal = MyukoTheme.paddings.mediumLarge, vertical = MyukoTheme.paddings.small),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // contentDescription is null because the Text next to the icon carries the
                    // label.
                    Icon(
                        imageVector = AppIcons.subscribe,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = subIcon
                    )
                    // The label switches between the two strings on isSubscribed, matching the
                    // fill state.
                    Text(
                        text = if (film.isSubscribed) "已追剧" else "追剧",
                        color = subText,
                        style = MyukoTheme.typography.bodySmall
                    )
                }

                // Favorite
                val favBg = if (film.isFavorited) MyukoTheme.colorScheme.brandColor else Color.Transparent
                // The favorite pill follows the same filled-versus-outline rule as subscribe,
                // keyed on isFavorited.
                val favBorder = if (film.isFavorited) Color.Transparent else MyukoTheme.colorScheme.brandColor
                val favText = if (film.isFavorited) {
                    MyukoTheme.colorScheme.textAndIconColorAnti
                } else {
                    MyukoTheme.colorScheme.brandColor
                }
                // Unlike the text, an unfavorited icon is tinted with collectColor rather than
                // brandColor. A favorited icon uses the same anti color as the text.
                val favIcon = if (film.isFavorited) {
                    MyukoTheme.colorScheme.textAndIconColorAnti
                } else {
                    MyukoTheme.colorScheme.collectColor
                }
                // This uses the same modifier order as the subscribe pill. With isFavorited true,
                // a tap calls onFavorite(false).
                Row(
                    modifier = Modifier
                        .clip(MyukoTheme.shapes.mediumLarge)
                        .clickable { onFavorite(!film.isFavorited) }
                        .background(favBg)
                        .border(1.dp, favBorder, MyukoTheme.shapes.mediumLarge)
                        .padding(horizontal = MyukoTheme.paddings.mediumLarge, vertical = MyukoTheme.paddings.small),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The star is filled when favorited and outlined otherwise.
                    Icon(
                        imageVector = if (film.isFavorited) AppIcons.starFill else AppIcons.starLine,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = favIcon
                    )
                    // The label names the action a tap will perform: remove from favorites when
                    // favorited, add when not.
                    Text(
                        text = if (film.isFavorited) "取消收藏" else "收藏",
                        color = favText,
                        style = MyukoTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
