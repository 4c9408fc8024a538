/*
 * Bodies for the three sign-in dialogs, with no state of their own; every tap goes to a callback.
 * The reward and double dialogs both end in SignInDoubleActions. It picks the double-reward
 * control from the status and always adds a dismiss button, both placed in the caller's Column
 * with its 12dp spacing. The makeup dialog builds its wording through SignInMakeupDialogTexts and
 * keeps its claim button off when no day is pending.
 */
package com.yy.myuko.shared.presentation.screen.welfare.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.check
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/** After a check-in: the streak of [currentClaimedDays] out of [totalRewardDays] and the double-reward offer. */
@Composable
fun SignInRewardDialogContent(
    currentClaimedDays: Int,
    totalRewardDays: Int,
    doubleStatus: SignInDoubleStatus,
    isClaimingDouble: Boolean,
    onDoubleClaim: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SingleText("签到成功", color = MyukoTheme.colorScheme.textAndIconColorPrimary, fontWeight = FontWeight.Medium)
        // A total of 0 drops the denominator; for example 3 and 7 read 3 / 7 days, while 3 and 0
        // read just 3 days.
        SingleText(
            if (totalRewardDays > 0) "已连续签到 $currentClaimedDays / $totalRewardDays 天" else "已连续签到 $currentClaimedDays 天",
            color = MyukoTheme.colorScheme.textAndIconColorSecondary,
        )
        // Both dialogs share the same double-reward controls and dismiss button.
        SignInDoubleActions(doubleStatus, isClaimingDouble, onDoubleClaim, onDismiss)
    }
}

/** The double-reward offer for today's check-in after [currentClaimedDays] days. */
@Composable
fun SignInDoubleDialogContent(
    currentClaimedDays: Int,
    doubleStatus: SignInDoubleStatus,
    isClaimingDouble: Boolean,
    onDoubleClaim: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SingleText("签到奖励翻倍", color = MyukoTheme.colorScheme.textAndIconColorPrimary, fontWeight = FontWeight.Medium)
        SingleText("已连续签到 $currentClaimedDays 天，看视频可再领一份", color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        SignInDoubleActions(doubleStatus, isClaimingDouble, onDoubleClaim, onDismiss)
    }
}

@Composable
private fun SignInDoubleActions(
    doubleStatus: SignInDoubleStatus,
    isClaimingDouble: Boolean,
    onDoubleClaim: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Covers every status: Granted shows a check with a label, Claimable a watch-video button,
    // Processing a line of text and Unavailable nothing.
    when (doubleStatus) {
        SignInDoubleStatus.Granted -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = AppIcons.check, contentDescription = "奖励已翻倍", modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
            SingleText(text = "奖励已翻倍")
        }
        // Disabled and spinning while a claim is in flight, so a second tap cannot start another
        // claim.
        SignInDoubleStatus.Claimable -> UniversalButton(
            onClick = onDoubleClaim,
            modifier = Modifier.fillMaxWidth(),
            text = "看视频翻倍",
            enabled = !isClaimingDouble,
            isLoading = isClaimingDouble,
        )
        SignInDoubleStatus.Processing -> SingleText("奖励发放中…", color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        SignInDoubleStatus.Unavailable -> Unit
    }
    // Shown after every status, so the dialog can always be closed from here.
    UniversalButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), text = "知道了")
}

/** Making up a missed check-in: [pendingMakeupDays] days can be made up by watching a video. */
@Composable
fun SignInMakeupDialogContent(
    pendingMakeupDays: Int,
    isClaiming: Boolean,
    onClaim: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The count is kept apart from the prefix so it can take the brand color.
    val texts = SignInMakeupDialogTexts(
        title = "补签",
        descriptionPrefix = "看视频可补签 ",
        descriptionHighlight = "$pendingMakeupDays 天",
        buttonText = "看视频补签",
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        SingleText(texts.title, color = MyukoTheme.colorScheme.textAndIconColorPrimary, fontWeight = FontWeight.Medium)
        Row {
            SingleText(texts.descriptionPrefix, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
            SingleText(texts.descriptionHighlight, color = MyukoTheme.colorScheme.brandColor)
        }
        // Enabled only when no claim is running and at least one day is pending; with 0 the button
        // stays visible but does nothing.
        UniversalButton(
            onClick = onClaim,
            modifier = Modifier.fillMaxWidth(),
            text = texts.buttonText,
            enabled = !isClaiming && pendingMakeupDays > 0,
            isLoading = isClaiming,
        )
        // The cancel button is always enabled, so the dialog can be closed while a claim is
        // loading.
        UniversalButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), text = "取消")
    }
}
