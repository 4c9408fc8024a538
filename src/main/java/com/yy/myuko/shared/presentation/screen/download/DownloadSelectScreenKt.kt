/*
 * Shows a banner announcing an active download benefit, with a countdown to its expiry. The outer
 * composable resolves member colors and draws nothing when there are none. The inner composable
 * builds a dark banner surface from those colors and lays out a text column beside a large
 * download icon. Title and subtitle colors are derived from that same surface style, so the text
 * always matches the banner.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.membership.component.MemberBannerSurface
import com.yy.myuko.shared.presentation.membership.component.MemberPromoBanner
import com.yy.myuko.shared.presentation.membership.component.subtitleColor
import com.yy.myuko.shared.presentation.membership.component.titleColor
import com.yy.myuko.shared.presentation.membership.theme.MemberColors
import com.yy.myuko.shared.presentation.membership.theme.MemberTintedIcon
import com.yy.myuko.shared.presentation.membership.theme.rememberEntryMemberColors
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.clock
import com.yy.myuko.shared.presentation.res.icon.Download3
import com.yy.myuko.shared.presentation.widget.SingleText

private val EpisodeGridCellMinSize = 72.dp

@Composable
internal fun DownloadBenefitActiveBanner(modifier: Modifier = Modifier) {
    // Nothing is shown when no member colors are available.
    val colors = rememberEntryMemberColors() ?: return
    // Colors are known to be non-null here, so the content composable can take a non-null
    // MemberColors and needs no null checks of its own.
    DownloadBenefitActiveBannerContent(colors, modifier)
}

@Composable
private fun DownloadBenefitActiveBannerContent(
    colors: MemberColors,
    modifier: Modifier = Modifier,
) {
    // This one style value feeds the banner surface and both titleColor and subtitleColor, so
    // changing it restyles the whole banner together.
    val style = MemberBannerSurface.Dark(colors)
    // The remembered countdown value is interpolated into the expiry line below, and that line
    // follows its current value.
    val countdown = rememberEndOfDayCountdown()
    MemberPromoBanner(
        style = style,
        modifier = modifier.fillMaxWidth(),
        shape = MyukoTheme.shapes.smallMedium,
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.mediumLarge),
    ) {
        // weight(1f) gives the text column all the width left after the fixed 38dp icon, which
        // keeps the icon pinned to the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
            horizontalAlignment = Alignment.Start,
        ) {
            SingleText(
                text = "无限下载权益生效中（限今日）：",
                color = titleColor(style),
                style = MyukoTheme.typography.bodySmall.copy(
                    lineHeight = 20.sp,
                    letterSpacing = 0.sp,
                ),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            ) {
                // The clock is decorative, so it has no content description. The countdown text
                // beside it carries the meaning.
                Icon(
                    imageVector = AppIcons.clock,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = subtitleColor(style),
                )
                SingleText(
                    text = "$countdown 后到期",
                    color = subtitleColor(style),
                    style = MyukoTheme.typography.labelMedium.copy(
                        lineHeight = 14.sp,
                        letterSpacing = 0.sp,
                    ),
                )
            }
        }
        // The icon tint comes from colors.textIcon rather than from the surface style, so it
        // follows the member palette directly.
        MemberTintedIcon(
            imageVector = AppIcons.Download3,
            stops = colors.textIcon,
            modifier = Modifier.size(38.dp),
        )
    }
}
