/*
 * Defines shared composable lambdas for the sign-in reward dialogs. One lambda draws a row: a 16
 * dp check icon, a spacer as wide as the theme's extra-small padding, and the "奖励已翻倍" label, where
 * the icon's content description repeats that text. The other four lambdas are ColumnScope bodies.
 * They render SignInRewardDialogContent, SignInDoubleDialogContent or SignInMakeupDialogContent
 * with fixed inputs and no-op callbacks: 30 of 30 days with a Claimable double status, claiming
 * off or on, or 14 pending make-up days.
 */
package com.yy.myuko.shared.presentation.screen.welfare.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.check
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * As an object, its lambdas are built once, when the object is first accessed, and every caller
 * shares them.
 */
object `ComposableSingletons$SignInRewardDialogKt` {
    /**
     * Check icon followed by the "reward doubled" label.
     */
    private var lambda1983925424: @Composable () -> Unit =
        {
            Icon(
                imageVector = AppIcons.check,
                contentDescription = "奖励已翻倍",
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
            SingleText(text = "奖励已翻倍")
        }
    /**
     * Returns whatever the private field holds at call time. Nothing in this object reassigns it,
     * so every call yields the same lambda instance.
     */
    internal fun `getLambda$1983925424`(): @Composable () -> Unit = lambda1983925424

    /**
     * Preview content for SignInRewardDialogContent (claimable, not claiming)
     */
    private var lambda1600506152: @Composable ColumnScope.() -> Unit =
        {
            SignInRewardDialogContent(
                currentClaimedDays = 30,
                totalRewardDays = 30,
                doubleStatus = SignInDoubleStatus.Claimable,
                isClaimingDouble = false,
                onDoubleClaim = {},
                onDismiss = {},
            )
        }

    /**
     * Preview content for SignInRewardDialogContent (claimable, claiming)
     */
    private var lambda1459450163: @Composable ColumnScope.() -> Unit =
        {
            SignInRewardDialogContent(
                currentClaimedDays = 30,
                totalRewardDays = 30,
                doubleStatus = SignInDoubleStatus.Claimable,
                isClaimingDouble = true,
                onDoubleClaim = {},
                onDismiss = {},
            )
        }

    /**
     * Preview content for SignInDoubleDialogContent
     */
    private var lambda1896704122: @Composable ColumnScope.() -> Unit =
        {
            SignInDoubleDialogContent(
                currentClaimedDays = 30,
                doubleStatus = SignInDoubleStatus.Claimable,
                isClaimingDouble = false,
                onDoubleClaim = {},
                onDismiss = {},
            )
        }

    /**
     * Preview content for SignInMakeupDialogContent
     */
    private var lambda158894514: @Composable ColumnScope.() -> Unit =
        {
            SignInMakeupDialogContent(
                pendingMakeupDays = 14,
                isClaiming = false,
                onClaim = {},
                onDismiss = {},
            )
        }
}
