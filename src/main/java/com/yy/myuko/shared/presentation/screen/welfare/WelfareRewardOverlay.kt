/*
 * Builds the reward overlay items shown after task completions, check-ins, double rewards and
 * make-ups, and the text lines for sign-in milestone rewards. taskRewardOverlay branches on the
 * reward type to fill either the coin count or one reward line, then picks a subtitle from the
 * caller's feedback or a useful server message. The three sign-in builders show coins only when
 * positive and attach the line from signInMilestoneLine. Milestone text goes through
 * signInMilestoneDetailRewardText, which names membership rewards by level, exact duration and
 * queue note, and hands every other reward to signInMilestoneRewardText.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInMilestoneRewardDetail
import com.yy.myuko.shared.domain.welfare.model.TaskReward
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.presentation.util.formatExactMembershipDuration
import com.yy.myuko.shared.presentation.util.formatMembershipDuration
import com.yy.myuko.shared.presentation.util.membershipRewardMinutes
import com.yy.myuko.shared.presentation.util.signInMembershipExactMinutes
import com.yy.myuko.shared.presentation.widget.RewardOverlayItem
import kotlin.math.roundToLong

/**
 * 把任务奖励折算成公用奖励弹窗数据 [RewardOverlayItem]。
 *  - 标题固定为任务卡标题 [title]；
 *  - Coin → 只走 coinAmount（四舍五入后须为正，否则不弹）；
 *  - 会员时长（VipHours / SvipHours）→ 奖励行「等级名 + 精确时长」；
 *  - FreeView → 奖励行「免费观看 …」；DownloadUnlock / CastingMinutes → 阶梯奖励文案；
 *  - [feedbackLine] 非空时直接作副行；否则 [serverMessage] 去空白后非空、且不是「签到成功」这类套话时才作副行。
 * [amount] 不为正或类型为 Unknown 时返回 null。
 */
fun taskRewardOverlay(
    title: String,
    rewardType: TaskRewardType,
    amount: Double,
    levelName: String? = null,
    serverMessage: String? = null,
    feedbackLine: String? = null,
    rewardTitle: String? = null,
): RewardOverlayItem? {
    // Written as a negated comparison so NaN is rejected too: NaN > 0.0 is false, while NaN <= 0.0
    // would also be false and let it through. Zero and negative amounts give no overlay.
    if (!(amount > 0.0)) return null
    // The Float copy feeds the TaskReward built in the non-coin branches; the coin branch rounds
    // the original Double instead.
    val rewardAmount = amount.toFloat()

    val coinAmount: Long?
    val rewardLines: List<String>
    // Each branch either assigns both coinAmount and rewardLines or returns, which Kotlin requires
    // before they are read below; Unknown always returns null.
    when (rewardType) {
        // Rounding can still drop the overlay after the positive check: 0.4 rounds to 0 and
        // returns null, while 2.5 rounds to 3 because roundToLong sends ties toward positive
        // infinity.
        TaskRewardType.Coin -> {
            // 池币只走 coinAmount，不另起奖励行。
            coinAmount = amount.roundToLong().takeIf { it > 0L }
                ?: return null
            rewardLines = emptyList()
        }

        TaskRewardType.VipHours, TaskRewardType.SvipHours -> {
            // The level label is the task's non-blank levelName, otherwise SVIP for SvipHours and
            // the generic member word for VipHours; the minute count is formatted exactly, not
            // rounded to larger units.
            val minutes = membershipRewardMinutes(TaskReward(type = rewardType, amount = rewardAmount))
            coinAmount = null
            rewardLines = listOf(
                "${membershipRewardLevelName(rewardType, levelName)} ${formatExactMembershipDuration(minutes)}",
            )
        }

        TaskRewardType.FreeView -> {
            coinAmount = null
            // The ladder text's leading plus sign, when present, is removed so it reads as a plain
            // phrase after the free-view label.
            rewardLines = listOf(
                "免费观看 ${ladderStepRewardText(TaskReward(type = rewardType, amount = rewardAmount)).removePrefix("+")}",
            )
        }

        TaskRewardType.DownloadUnlock, TaskRewardType.CastingMinutes -> {
            coinAmount = null
            // Download-unlock and casting rewards use the ladder text alone, again without a
            // leading plus.
            rewardLines = listOf(
                ladderStepRewardText(TaskReward(type = rewardType, amount = rewardAmount)).removePrefix("+"),
            )
        }

        TaskRewardType.Unknown -> return null
    }
    // 显式反馈文案优先；否则只保留有信息量的服务端文案。
    val feedback = feedbackLine
        ?: serverMessage?.trim()?.takeIf { it.isNotEmpty() && it !in REDUNDANT_SERVER_MESSAGES }
    // A blank serverMessage, or one that trims to a listed phrase such as " 签到成功 ", leaves
    // subtitles empty; any non-null feedbackLine is used as given.
    return RewardOverlayItem(
        title = title,
        coins = coinAmount,
        otherRewards = rewardLines,
        subtitles = listOfNotNull(feedback),
    )
}

/**
 * Server replies that only restate the action; matching is exact after trimming, so a phrase with
 * extra words is still shown.
 */
private val REDUNDANT_SERVER_MESSAGES = setOf(
    "签到成功",
    "翻倍成功",
    "补签成功",
    "任务完成",
    "分享成功",
    "奖励已到账",
    "领取成功",
)

/** 签到成功弹窗：池币为正时才展示数量，另附阶梯奖励行。 */
fun signInRewardOverlay(
    todaySignCoin: Long,
    milestone: SignInMilestoneRewardDetail?,
): RewardOverlayItem = RewardOverlayItem(
    title = "签到成功",
    coins = todaySignCoin.takeIf { it > 0L },
    subtitles = listOfNotNull(signInMilestoneLine(milestone)),
)

/** 翻倍成功弹窗：只展示为正的翻倍池币。 */
fun signInDoubleRewardOverlay(
    doubleCoin: Long?,
): RewardOverlayItem = RewardOverlayItem(
    title = "翻倍成功",
    coins = doubleCoin?.takeIf { it > 0L },
)

/** 补签成功弹窗：池币为正时才展示数量，另附阶梯奖励行。 */
fun signInMakeupRewardOverlay(
    coinDelta: Long?,
    milestone: SignInMilestoneRewardDetail?,
): RewardOverlayItem = RewardOverlayItem(
    title = "补签成功",
    coins = coinDelta?.takeIf { it > 0L },
    subtitles = listOfNotNull(signInMilestoneLine(milestone)),
)

/**
 * A null milestone gives null, which listOfNotNull in the overlay builders turns into no subtitle.
 */
fun signInMilestoneLine(milestone: SignInMilestoneRewardDetail?): String? =
    milestone?.let { "另得 ${signInMilestoneDetailRewardText(it)}" }

/**
 * Membership milestones are the level name (default 会员), a space and the exact duration when one
 * can be derived, then a note in full-width parentheses when the grant waits behind another level,
 * naming that level or 当前会员.
 */
fun signInMilestoneDetailRewardText(detail: SignInMilestoneRewardDetail): String {
    if (!detail.isMembership) return signInMilestoneRewardText(detail.reward)
    val levelName = detail.levelName ?: "会员"
    // Without an exact minute count the duration part is empty, so the text is just the level name
    // plus any queue note.
    val durationText = signInMembershipExactMinutes(detail.reward)?.let {
        " ${formatExactMembershipDuration(it)}"
    } ?: ""
    val queueText = if (detail.queued) {
        "（${detail.queuedBehindLevelName ?: "当前会员"}到期后生效）"
    } else {
        ""
    }
    return "$levelName$durationText$queueText"
}

/**
 * Coin, download-unlock, casting and unknown rewards use the ladder text as is; membership rewards
 * get a duration label, and free views a free-view label.
 */
private fun signInMilestoneRewardText(reward: TaskReward): String = when (reward.type) {
    TaskRewardType.Coin,
    TaskRewardType.DownloadUnlock,
    TaskRewardType.CastingMinutes,
    TaskRewardType.Unknown -> ladderStepRewardText(reward).removePrefix("+")
    // When signInMilestoneTrackRewardText is empty the string would end in a space, which trimEnd
    // removes, leaving just the label.
    TaskRewardType.VipHours,
    TaskRewardType.SvipHours -> "会员时长 ${signInMilestoneTrackRewardText(reward).removePrefix("+")}"
        .trimEnd()
    TaskRewardType.FreeView -> "免费观看 ${ladderStepRewardText(reward).removePrefix("+")}"
}

/** Level name of a membership reward: the task's own, else the plain word for the tier. */
private fun membershipRewardLevelName(rewardType: TaskRewardType, levelName: String?): String =
    levelName?.takeIf { it.isNotBlank() } ?: if (rewardType == TaskRewardType.SvipHours) "SVIP" else "会员"

/** Duration text of a membership milestone, empty when no exact minute count can be derived. */
private fun signInMilestoneTrackRewardText(reward: TaskReward): String =
    signInMembershipExactMinutes(reward)?.let { "+" + formatMembershipDuration(it) }.orEmpty()
