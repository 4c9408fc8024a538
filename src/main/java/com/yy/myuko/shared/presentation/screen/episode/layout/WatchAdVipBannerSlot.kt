package com.yy.myuko.shared.presentation.screen.episode.layout

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import com.yy.myuko.shared.presentation.screen.episode.widget.NewVipBanner

/** 看广告领会员横幅的位置：隐藏、先占位、显示。 */
enum class WatchAdVipBannerSlot {
    Hidden,
    Reserved,
    Visible,
}

/**
 * 观看广告领 VIP 横幅的容器：Visible 显示横幅，Reserved 以透明横幅占位，Hidden 不占空间。
 */
@Composable
fun WatchAdVipBannerSlotHost(
    slot: WatchAdVipBannerSlot,
    onWatchAdClick: () -> Unit,
    showWatchAdTask: Boolean,
) {
    // animateContentSize animates height changes between Hidden, Reserved and Visible over 250 ms.
    // clipToBounds keeps the banner from drawing outside the Box while the height animates.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("episode_vip_banner_slot")
                .background(Color.Black)
                .clipToBounds()
                .animateContentSize(tween(250)),
    ) {
        when (slot) {
            WatchAdVipBannerSlot.Visible -> {
                // While the watch-ad task loads, the banner takes no second tap.
                NewVipBanner(
                    onWatchAdClick,
                    showWatchAd = !showWatchAdTask,
                )
            }
            // Reserved draws a fully transparent, non-interactive banner so the slot keeps the
            // real banner's height. Its semantics are replaced by a test tag only, which keeps it
            // out of accessibility.
            WatchAdVipBannerSlot.Reserved -> {
                NewVipBanner(
                    {},
                    Modifier
                        .alpha(0f)
                        .clearAndSetSemantics { testTag = "episode_vip_banner_reserved" },
                    showWatchAd = false,
                )
            }
            // Hidden emits no content, so the Box wraps to zero height.
            WatchAdVipBannerSlot.Hidden -> {}
        }
    }
}
