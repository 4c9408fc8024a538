/*
 * Draws a promotional banner that invites users to watch a video for VIP access, and disables it
 * for users who are already VIP. NewVipBanner works out the click handler and the enabled flags
 * from isVip and showWatchAd. It then passes them to NewVipBannerContent. That function draws a
 * dark member surface holding a title and subtitle column, and puts the caller's trailing content,
 * here a capsule button, at the end of the row.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.membership.component.MemberBannerSurface
import com.yy.myuko.shared.presentation.membership.component.MemberCapsuleButton
import com.yy.myuko.shared.presentation.membership.component.MemberCapsuleStyle
import com.yy.myuko.shared.presentation.membership.component.MemberPromoBanner
import com.yy.myuko.shared.presentation.membership.component.subtitleColor
import com.yy.myuko.shared.presentation.membership.component.titleColor
import com.yy.myuko.shared.presentation.membership.theme.MemberColors
import com.yy.myuko.shared.presentation.membership.theme.rememberEntryMemberColors
import com.yy.myuko.shared.presentation.widget.SingleText

@Composable
fun NewVipBanner(
    onWatchAdClick: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    contentPaddings: PaddingValues = PaddingValues(MyukoTheme.paddings.huge, MyukoTheme.paddings.mediumLarge),
    shape: Shape = RectangleShape,
    isVip: Boolean = false,
    showWatchAd: Boolean = true,
) {
    // When no entry member colors are available, the function returns at once and no banner is
    // drawn at all.
    val memberColors = rememberEntryMemberColors() ?: return
    
    // 根据VIP状态和showWatchAd决定是否可点击
    val clickHandler = if (showWatchAd) {
        // The lambda is remembered with isVip and onWatchAdClick as keys, so it keeps the same
        // instance across recompositions until either changes; it also drops taps itself while
        // isVip is true.
        remember(isVip, onWatchAdClick) {
            {
                if (!isVip) {
                    onWatchAdClick()
                }
            }
        }
    } else {
        // With showWatchAd false, no click handler reaches the banner body.
        null
    }
    
    // The banner's enabled state depends on isVip alone; showWatchAd plays no part in it.
    val bannerEnabled = !isVip

    NewVipBannerContent(
        colors = memberColors,
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        contentPaddings = contentPaddings,
        shape = shape,
        onClick = clickHandler,
        enabled = bannerEnabled
    ) {
        val buttonText = "立即观看"
        // The button gets the raw callback, so this flag is its only gate. For example, with isVip
        // false and showWatchAd false, the banner stays enabled but the button is disabled.
        val buttonEnabled = !isVip && showWatchAd
        
        MemberCapsuleButton(
            text = buttonText,
            style = MemberCapsuleStyle.Gradient(memberColors),
            onClick = onWatchAdClick,
            enabled = buttonEnabled,
        )
    }
}

@Composable
fun NewVipBannerContent(
    colors: MemberColors,
    modifier: Modifier,
    title: String?,
    subtitle: String?,
    contentPaddings: PaddingValues,
    shape: Shape,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Both text colors come from this dark surface, so the text matches its background.
    val surface = MemberBannerSurface.Dark(colors)
    
    MemberPromoBanner(
        surface = surface,
        modifier = modifier
            .fillMaxWidth(),
        shape = shape,
        contentPaddings = contentPaddings,
        onClick = onClick,
        enabled = enabled
    ) {
        // Weight 1f lets the text column take all the width left over, which pushes the trailing
        // content to the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null title falls back to a built-in promo line, which is cut with an ellipsis
            // after two lines.
            SingleText(
                text = title ?: "观看视频 免费领取VIP会员！",
                color = surface.titleColor(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MyukoTheme.typography.bodySmall.copy(
                    letterSpacing = 0.26.sp,
                    lineHeight = 20.sp
                )
            )
            // The subtitle follows the same rules, with its own default text and smaller style.
            SingleText(
                text = subtitle ?: "高清画质 免广告 抢先看",
                color = surface.subtitleColor(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MyukoTheme.typography.labelMedium.copy(
                    letterSpacing = 0.22.sp,
                    lineHeight = 14.sp
                )
            )
        }
        // The fixed spacer keeps a gap between the text and the trailing content, even when the
        // text fills its column.
        Spacer(Modifier.width(MyukoTheme.paddings.medium))
        // Content runs in RowScope, so the caller's items can use Row modifiers such as weight.
        content()
    }
}
