/*
 * Draws the entitlement sheet on ConfirmDialog. The dialog's confirm button opens membership, and
 * dismissing it counts as staying on the phone. Inside are a title from the requirement and a
 * message that mentions ad minutes only when they apply. Below those come an ad button, only when
 * ads are allowed, and a task-center link.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.cast.CastSessionNotice
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * Asked when reconnecting to the TV needs cast time the account does not have: open membership
 * ([unlockTitle]), watch an ad for more time ([confirmAction], offered only when [canUseAd]), stay
 * on the phone ([cancelAction]) or go to the task center ([exitTitle]).
 */
@Composable
fun CastEntitlementUnlockSheet(
    requirement: CastSessionNotice.EntitlementRequired,
    canUseAd: Boolean,
    unlockTitle: () -> Unit,
    confirmAction: () -> Unit,
    cancelAction: () -> Unit,
    exitTitle: () -> Unit,
) {
    // visible is fixed to true. Hiding the sheet therefore means the caller stops composing it,
    // and a dismiss reaches only cancelAction.
    ConfirmDialog(
        visible = true,
        onDismiss = cancelAction,
        onConfirm = unlockTitle,
        confirmText = "开通会员",
    ) {
        Text(
            text = requirement.sheetTitle(),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.titleMedium,
        )
        val entitlement = requirement.entitlement
        // Ad minutes appear only when canUseAd is true and adRewardMinutes > 0. For example,
        // canUseAd with 0 minutes shows the membership-only text.
        DialogMessageText(
            text = if (canUseAd && entitlement.adRewardMinutes > 0) {
                "开通会员可不限时投屏，或看广告再投 ${entitlement.adRewardMinutes} 分钟"
            } else {
                "开通会员可不限时投屏"
            },
        )
        // This checks only canUseAd, so the ad button can still appear when the message mentions
        // no ad minutes.
        if (canUseAd) {
            UniversalButton(
                onClick = confirmAction,
                text = "看广告继续投屏",
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )
        }
        // Padding comes after clickable, so the padded area is part of the tap target.
        Text(
            text = "去任务中心",
            modifier = Modifier.clickable(onClick = exitTitle).padding(top = 12.dp, bottom = 4.dp),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}
