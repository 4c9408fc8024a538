package com.yy.myuko.shared.data.welfare.mapper

import com.yy.myuko.shared.data.welfare.model.DoubleCoinApiValue
import com.yy.myuko.shared.data.welfare.model.ExchangeOrderStatusApiData
import com.yy.myuko.shared.data.welfare.model.ExchangePlanApiItem
import com.yy.myuko.shared.data.welfare.model.MakeupResponseApiData
import com.yy.myuko.shared.data.welfare.model.ReportShareApiData
import com.yy.myuko.shared.data.welfare.model.RewardPreviewApiData
import com.yy.myuko.shared.data.welfare.model.SignInDoubleStatusApiData
import com.yy.myuko.shared.data.welfare.model.SignInMilestoneRewardApiData
import com.yy.myuko.shared.data.welfare.model.SignInResponseApiData
import com.yy.myuko.shared.data.welfare.model.SubscribeApiData
import com.yy.myuko.shared.data.welfare.model.TaskApiItem
import com.yy.myuko.shared.data.welfare.model.TaskCompleteApiData
import com.yy.myuko.shared.data.welfare.model.TaskListApiData
import com.yy.myuko.shared.data.welfare.model.VipCenterInfoApiData
import com.yy.myuko.shared.data.welfare.model.VipPlansApiData
import com.yy.myuko.shared.data.welfare.model.VipTierApiItem
import com.yy.myuko.shared.data.welfare.model.WalletInfoApiData
import com.yy.myuko.shared.data.welfare.model.WatchProgressApiData
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.domain.welfare.model.ExchangeOrderStatus
import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanDurationUnit
import com.yy.myuko.shared.domain.welfare.model.LadderStepStatus
import com.yy.myuko.shared.domain.welfare.model.MakeupResult
import com.yy.myuko.shared.domain.welfare.model.ReportShareResult
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDayInfo
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatus
import com.yy.myuko.shared.domain.welfare.model.SignInDoubleStatusResult
import com.yy.myuko.shared.domain.welfare.model.SignInMilestoneRewardDetail
import com.yy.myuko.shared.domain.welfare.model.SignInResult
import com.yy.myuko.shared.domain.welfare.model.SubscribeResult
import com.yy.myuko.shared.domain.welfare.model.TaskCenterInfo
import com.yy.myuko.shared.domain.welfare.model.TaskCompleteResult
import com.yy.myuko.shared.domain.welfare.model.TaskDisplay
import com.yy.myuko.shared.domain.welfare.model.TaskLadder
import com.yy.myuko.shared.domain.welfare.model.TaskLadderStep
import com.yy.myuko.shared.domain.welfare.model.TaskReward
import com.yy.myuko.shared.domain.welfare.model.TaskRewardType
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.model.VipCenterInfo
import com.yy.myuko.shared.domain.welfare.model.VipPlanGroup
import com.yy.myuko.shared.domain.welfare.model.VipPlansResult
import com.yy.myuko.shared.domain.welfare.model.VipTier
import com.yy.myuko.shared.domain.welfare.model.WalletInfo
import com.yy.myuko.shared.domain.welfare.model.WatchDurationProgress
import com.yy.myuko.shared.domain.welfare.model.WatchDurationRewardType
import com.yy.myuko.shared.domain.welfare.model.WelfareTask

/** Task type codes: 1 sign-in, 2 watch ad, 3 register, 4 review, 5 first recharge. */
private fun taskTypeOf(code: Int): TaskType = when (code) {
    1 -> TaskType.SignIn
    2 -> TaskType.WatchAd
    3 -> TaskType.Register
    4 -> TaskType.Review
    5 -> TaskType.FirstRecharge
    else -> TaskType.Other
}

/**
 * Reward amounts become Float. The display string "card" gives Card, and any other value gives
 * List. A ladder is built only when steps is non-null and non-empty. current defaults to 0 and
 * total to the step count, so three steps without progress give 0 of 3. Step status strings other
 * than claimed and claimable map to Locked. A blank rewardLevelName becomes null.
 */
fun TaskApiItem.toDomain(): WelfareTask = WelfareTask(
    id = id,
    name = name,
    tag = tag,
    taskType = taskTypeOf(taskType),
    taskCode = AdTaskCode.fromCode(taskCode),
    rewardType = TaskRewardType.fromValue(rewardType),
    rewardAmount = rewardAmount.toFloat(),
    dailyLimit = dailyLimit,
    totalLimit = totalLimit,
    icon = icon,
    description = description,
    extendConfig = extendConfig,
    sortOrder = sortOrder,
    status = status,
    completedCount = completedCount,
    reqVipLevel = reqVipLevel,
    createdAt = createdAt,
    updatedAt = updatedAt,
    display = if (display == "card") TaskDisplay.Card else TaskDisplay.List,
    ladder = steps?.takeIf { it.isNotEmpty() }?.let { list ->
        TaskLadder(
            current = progress?.current ?: 0,
            total = progress?.total ?: list.size,
            steps = list.map { step ->
                TaskLadderStep(
                    index = step.index,
                    reward = TaskReward(TaskRewardType.fromValue(step.rewardType), step.rewardAmount.toFloat()),
                    milestone = step.milestone,
                    status = when (step.status) {
                        "claimed" -> LadderStepStatus.Claimed
                        "claimable" -> LadderStepStatus.Claimable
                        else -> LadderStepStatus.Locked
                    },
                )
            },
        )
    },
    rewardLevelName = rewardLevelName.ifBlank { null },
    entryVisible = entryVisible,
)


/**
 * Tasks are sorted by sortOrder ascending before mapping; sortedBy is stable, so tasks with equal
 * sortOrder keep the server's order.
 */
fun TaskListApiData.toDomain(): TaskCenterInfo = TaskCenterInfo(
    coinBalance = coinBalance,
    vipStatus = vipStatus,
    vipLabel = vipLabel,
    vipExpireTime = vipExpireTime,
    redeemTargetCoins = redeemTargetCoins,
    redeemTargetLabel = redeemTargetLabel,
    tasks = tasks.sortedBy { it.sortOrder }.map { it.toDomain() },
    todaySigned = todaySigned,
    currentSignDays = currentSignDays,
    continuousSignDays = continuousSignDays,
    viewCredit = viewCredit,
)

/**
 * A null tier list becomes an empty list, so callers never see a null tiers field.
 */
fun VipCenterInfoApiData.toDomain(): VipCenterInfo = VipCenterInfo(
    currentLevelId = currentLevelId,
    vipName = vipName,
    isVip = isVip,
    expireTime = expireTime,
    coinBalance = coinBalance,
    maxDevices = maxDevices,
    maxConcurrent = maxConcurrent,
    maxSpeed = maxSpeed,
    downloadEnabled = downloadEnabled,
    dailyDownloadLimit = dailyDownloadLimit,
    tiers = tiers.orEmpty().map { it.toDomain() },
)

/**
 * Positional arguments; their order must match the VipTier constructor.
 */
fun VipTierApiItem.toDomain(): VipTier = VipTier(levelId, levelCode, name, expireTime, isCurrent)

/**
 * originalUnit 1 means hour, 2 day and 3 month; any other code gives Unknown rather than failing.
 */
private fun ExchangePlanApiItem.toDomain(): ExchangePlan = ExchangePlan(
    id = id,
    levelId = levelId,
    durationHours = durationHours,
    cost = cost,
    originalPrice = originalPrice,
    salePrice = salePrice,
    badgeText = badgeText,
    displayName = displayName,
    originalDuration = originalDuration,
    originalUnit = when (originalUnit) {
        1 -> ExchangePlanDurationUnit.Hour
        2 -> ExchangePlanDurationUnit.Day
        3 -> ExchangePlanDurationUnit.Month
        else -> ExchangePlanDurationUnit.Unknown
    },
    originalUnitLabel = originalUnitLabel,
)

/**
 * Groups and their plans keep the server's order; each plan goes through the private
 * ExchangePlanApiItem conversion.
 */
fun VipPlansApiData.toDomain(): VipPlansResult = VipPlansResult(
    currentVipLevelId = currentVipLevelId,
    currentVipExpireAt = currentVipExpireAt,
    groups = groups.map { g ->
        VipPlanGroup(
            name = g.name,
            levelId = g.levelId,
            plans = g.plans.map { it.toDomain() },
            maxDevices = g.maxDevices,
            maxConcurrentDevices = g.maxConcurrentDevices,
            dailyDownloadLimit = g.dailyDownloadLimit,
            dailyCastDuration = g.dailyCastDuration,
        )
    },
)

/**
 * Positional: balance, total charged, total earned, total spent, in the order of the WalletInfo
 * constructor.
 */
fun WalletInfoApiData.toDomain(): WalletInfo = WalletInfo(coinBalance, totalCharged, totalEarned, totalSpent)

/**
 * The API's isSigned becomes todaySigned. Each day is copied field by field in SignInDayInfo's
 * constructor order.
 */
fun RewardPreviewApiData.toDomain(): SignInCalendar = SignInCalendar(
    todaySigned = isSigned,
    continuousSignDays = continuousSignDays,
    signedDates = signedDates,
    nextReward = nextReward,
    totalSignedThisMonth = totalSignedThisMonth,
    days = days.map { SignInDayInfo(it.day, it.coins, it.isSigned, it.isToday, it.isMilestone, it.isMakeup, it.doubled) },
    currentDay = currentDay,
    cycleDays = cycleDays,
    todaySignCoin = todaySignCoin,
    makeupTargetDay = makeupTargetDay,
)

/**
 * The reward type is parsed with TaskRewardType.fromValue and the amount is converted to Float, as
 * for task rewards.
 */
private fun SignInMilestoneRewardApiData.toDomain(): SignInMilestoneRewardDetail = SignInMilestoneRewardDetail(
    day = day,
    reward = TaskReward(TaskRewardType.fromValue(rewardType), rewardAmount.toFloat()),
    levelName = levelName,
    queued = queued,
    queuedBehindLevelName = queuedBehindLevelName,
    expireTime = expireTime,
)

/**
 * doubleCoin is kept only when the API value is the Amount variant; any other variant gives null.
 */
fun SignInResponseApiData.toDomain(): SignInResult = SignInResult(
    success = success,
    message = message,
    rewardAmount = rewardAmount,
    newSignDays = newSignDays,
    doubleCoin = (doubleCoin as? DoubleCoinApiValue.Amount)?.coins,
    milestoneReward = milestoneReward?.toDomain(),
)

/**
 * The last argument is always null, since the makeup answer has nothing to fill it.
 */
fun MakeupResponseApiData.toDomain(): MakeupResult = MakeupResult(success, message, rewardAmount, newSignDays, null)

/**
 * The status strings claimable, processing and granted map to their cases, and anything else gives
 * Unavailable. A missing doubleReward gives a null amount.
 */
fun SignInDoubleStatusApiData.toDomain(): SignInDoubleStatusResult = SignInDoubleStatusResult(
    status = when (status) {
        "claimable" -> SignInDoubleStatus.Claimable
        "processing" -> SignInDoubleStatus.Processing
        "granted" -> SignInDoubleStatus.Granted
        else -> SignInDoubleStatus.Unavailable
    },
    dateKey = dateKey,
    taskCode = AdTaskCode.fromCode(taskCode),
    doubleRewardAmount = doubleReward?.amount,
)

/**
 * Positional: reward type, amount, success, message, view credit.
 */
fun TaskCompleteApiData.toDomain(): TaskCompleteResult =
    TaskCompleteResult(TaskRewardType.fromValue(rewardType), rewardAmount, success, message, viewCredit)

/**
 * Same fields as a task completion, but success and message come first, in ReportShareResult's own
 * order.
 */
fun ReportShareApiData.toDomain(): ReportShareResult =
    ReportShareResult(success, message, TaskRewardType.fromValue(rewardType), rewardAmount, viewCredit)

/**
 * Positional arguments; duplicate is passed through unchanged from the exchange answer.
 */
fun SubscribeApiData.toDomain(): SubscribeResult = SubscribeResult(orderId, message, status, coinDeducted, vipGranted, duplicate)

/**
 * Positional arguments; found is first, and the remaining order must match ExchangeOrderStatus.
 */
fun ExchangeOrderStatusApiData.toDomain(): ExchangeOrderStatus =
    ExchangeOrderStatus(found, orderId, status, coinDeducted, vipGranted, planId, payMethod)

/**
 * rewardType 1 means coins and 2 means VIP minutes; any other code gives Unknown.
 */
fun WatchProgressApiData.toDomain(): WatchDurationProgress = WatchDurationProgress(
    watchedSeconds = watchedSeconds,
    targetSeconds = targetSeconds,
    granted = granted,
    rewardType = when (rewardType) {
        1 -> WatchDurationRewardType.Coin
        2 -> WatchDurationRewardType.VipMinutes
        else -> WatchDurationRewardType.Unknown
    },
    rewardAmount = rewardAmount,
    counted = counted,
)
