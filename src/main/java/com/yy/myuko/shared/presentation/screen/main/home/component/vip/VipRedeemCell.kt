/*
 * Draws a dismissible VIP redeem entry: a 68×88 dp box holding a tappable icon area and a small
 * close button in its top-right corner. Taps are not handled here but passed upward, as a
 * HomeUiEvent for the icon and a HomeAction for the close button. The entry fades out when hidden,
 * and its optional focus handle is registered only while it is shown.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.vip

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.closeCircle1
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent

@Composable
internal fun VipRedeemCell(
    icon: @Composable () -> Unit,
    onClick: (HomeUiEvent) -> Unit,
    onClose: (HomeAction) -> Unit,
    hidden: Boolean,
    visible: Boolean = true,
    handle: HomeVipFocusHandle? = null,
) {
    // Shown only when hidden is false and visible is true; either hidden=true or visible=false
    // removes it with a fade.
    AnimatedVisibility(
        visible = !hidden && visible,
        exit = fadeOut()
    ) {
        // 只在兑换入口可见时注册它的焦点句柄。
        HomeVipFocusAttachEffect(handle)

        Box(
            modifier = Modifier.width(68.dp).height(88.dp).background(Color.Transparent),
        ) {
            // This area is 80 dp tall at the bottom of the 88 dp box, so the 16 dp close icon at
            // the top sticks 8 dp above it and overlaps it by 8 dp.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(80.dp)
                    // 有 handle 时才挂上它的 focusRequester。
                    .then(handle?.let { Modifier.focusRequester(it.requester) } ?: Modifier)
                    .clickable(
                        indication = LocalFocusRingOnlyIndication.current,
                        interactionSource = null
                    ) {
                        // The tap is only reported through onClick; any reaction to it belongs to
                        // the caller.
                        onClick(HomeUiEvent.VipRewardIconClicked)
                    }
            ) {
                icon()
            }

            // This icon is declared after the icon box, so it is drawn above it and receives taps
            // first where the two overlap.
            Icon(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(16.dp)
                    .clickable(
                        indication = LocalFocusRingOnlyIndication.current,
                        interactionSource = null
                    ) { onClose(HomeAction.CloseVipRedeem) },
                imageVector = AppIcons.closeCircle1,
                contentDescription = null,
                tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
            )
        }
    }
}
