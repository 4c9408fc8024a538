package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.presentation.res.icon.dynamic.VipRedeem1Icon
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.HomeVipFocusHandle
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.VipRedeemCell
import com.yy.myuko.shared.presentation.widget.InButtonSpinner

/** 悬浮层：VIP 领取入口与继续观看卡片；停靠时 VIP 入口平移并变淡。 */
@Composable
fun HomeFloatingOverlays(
    modifier: Modifier = Modifier,
    hideVipRedeem: Boolean,
    vipRedeemFocused: Boolean,
    vipFocusHandle: HomeVipFocusHandle? = null,
    continueWatchingItem: ContinueWatchingItem?,
    continueWatchingId: String? = null,
    showContinueWatching: Boolean,
    vipDocked: Boolean = false,
    onVipClick: () -> Unit,
    vipRedeemLoading: Boolean = false,
    onVipClose: () -> Unit,
    onContinueWatchingConfirm: (ContinueWatchingItem) -> Unit,
    onContinueWatchingDismiss: () -> Unit,
) {
    // 与继续观看同屏时按字体缩放决定是否隐藏 VIP。
    val vipRedeemHiddenByContinue = homeVipHiddenForContinueWatching(
        LocalDensity.current.fontScale,
        showContinueWatching && continueWatchingItem != null,
    )

    // Children are end-aligned, with the theme's medium padding between them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.End,
    ) {
        val vipDockProgress by animateFloatAsState(
            targetValue = if (vipDocked) 1f else 0f,
            label = "vipDock",
        )
        // The offset and fade are applied in the graphics layer, so the cell keeps its layout slot
        // and the Column spacing does not move. Reading the animated value inside the block
        // updates only the layer.
        Box(
            modifier = Modifier.graphicsLayer {
                // Progress runs from 0 to 1. At 0.5 the cell is shifted half of HomeVipDockedShift
                // and alpha is 0.8.
                translationX = HomeVipDockedShift.toPx() * vipDockProgress
                // 完全停靠时透明度降到 0.6。
                alpha = 1f - vipDockProgress * (1f - 0.6f)
            },
        ) {
            // Reward icon clicks are dropped while loading, so onVipClick cannot fire again before
            // loading ends. Only the two handled events are forwarded.
            VipRedeemCell(
                icon = {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        VipRedeem1Icon(null, null)
                        // The spinner is stacked over the icon in the same centered Box.
                        if (vipRedeemLoading) {
                            InButtonSpinner(
                                MyukoTheme.colorScheme.brandColor,
                                size = 20.dp,
                            )
                        }
                    }
                },
                onEvent = { event ->
                    if (event is HomeUiEvent.VipRewardIconClicked && !vipRedeemLoading) onVipClick()
                },
                onAction = { action ->
                    if (action is HomeAction.CloseVipRedeem) onVipClose()
                },
                hide = hideVipRedeem || vipRedeemHiddenByContinue,
                focused = vipRedeemFocused,
                focusHandle = vipFocusHandle,
            )
        }
        // VIP hiding only counts an item that is non-null, but the card gets show and item
        // separately.
        ContinueWatchingFloatingCard(
            modifier = Modifier.fillMaxWidth(),
            item = continueWatchingItem,
            continueWatchingId = continueWatchingId,
            show = showContinueWatching,
            onConfirm = onContinueWatchingConfirm,
            onDismiss = onContinueWatchingDismiss,
        )
    }
}
