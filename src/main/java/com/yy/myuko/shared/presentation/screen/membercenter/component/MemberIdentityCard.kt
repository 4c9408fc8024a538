/*
 * Builds the member-centre identity card from the current membership, the target level and the
 * coin balance. The membership level is read from Active or Expired and is null for None. The
 * status line is chosen in order: logged out, active with or without an expiry date, expired, then
 * not opened. Colours and the emblem fall back to the target level. Tier lines and the balance
 * with its exchange button follow. Last comes either the coin progress toward the target, a 24dp
 * placeholder that keeps the card height when showCoinProgress is set, or nothing.
 */
package com.yy.myuko.shared.presentation.screen.membercenter.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.presentation.membership.component.MemberEmblemImage
import com.yy.myuko.shared.presentation.membership.component.formatMemberExpireDate
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColorsOrNull
import com.yy.myuko.shared.presentation.screen.membercenter.CoinProgress
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton

/**
 * 会员中心身份卡：当前身份（会员档、到期日或未开通）、排队生效的分档、金币余额与距目标档的兑换进度。
 * [showCoinProgress] 为 true 时即使没有进度也为进度区留出高度。
 */
@Composable
fun MemberIdentityCard(
    isLoggedIn: Boolean,
    membership: CurrentMembership,
    targetLevel: MembershipLevel?,
    avatarUrl: String,
    coinBalance: Long,
    coinProgress: CoinProgress?,
    onExchangeClick: () -> Unit,
    membershipTierLines: List<String>,
    showCoinProgress: Boolean,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    val level = when (membership) {
        is CurrentMembership.Active -> membership.level
        is CurrentMembership.Expired -> membership.level
        CurrentMembership.None -> null
    }
    // The current level sets the colours only when isMember holds for it. Otherwise the target
    // level does, and null is passed when both are missing.
    val colors = rememberMemberColorsOrNull(level?.takeIf { it.isMember() } ?: targetLevel)
    val status = when {
        // The login check comes first, so a logged-out user sees the prompt even if an Active
        // membership is passed in.
        !isLoggedIn -> "登录后查看会员身份"
        // Without an expire time, an active membership shows just the level name.
        membership is CurrentMembership.Active ->
            membership.expireTime?.let { "${membership.level.name} ${formatMemberExpireDate(it)}到期" }
                ?: membership.level.name
        membership is CurrentMembership.Expired -> "${membership.level.name}已过期"
        else -> "暂未开通会员"
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorScheme.bgColorContainer, MyukoTheme.shapes.medium)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (level ?: targetLevel)?.let { MemberEmblemImage(emblemMark = it.emblem, colors = colors) }
            SingleText(status, fontWeight = FontWeight.Bold, color = colorScheme.textAndIconColorPrimary)
        }
        // One secondary line per entry; an empty list adds nothing.
        membershipTierLines.forEach { line ->
            SingleText(line, color = colorScheme.textAndIconColorSecondary)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SingleText("金币余额：$coinBalance", modifier = Modifier.weight(1f))
            SmallButton(onClick = onExchangeClick, text = "去兑换")
        }
        if (coinProgress != null) {
            // Zero or negative coinsNeeded counts as enough, so the message switches to "already
            // enough".
            SingleText(
                if (coinProgress.coinsNeeded > 0) {
                    "再攒 ${coinProgress.coinsNeeded} 金币可兑换${coinProgress.targetLevel.name}"
                } else {
                    "金币已足够兑换${coinProgress.targetLevel.name}"
                },
                color = colorScheme.textAndIconColorSecondary,
            )
            // The fraction is passed straight to the indicator without being clamped here.
            LinearProgressIndicator(progress = { coinProgress.fraction }, modifier = Modifier.fillMaxWidth())
        } else if (showCoinProgress) {
            // Reserves height so cards beside one another line up while the progress is not yet
            // known.
            Box(Modifier.height(24.dp))
        }
    }
}
