/*
 * Response bodies of the welfare server operations: the sign-in calendar, VIP plans bought with
 * coins, the wallet, task and share rewards, make-up sign-in, coin exchanges and their status
 * lookup, activity claims, invites, and task configuration. Almost every field has a default, so a
 * body that omits a key still decodes to that default. Only RewardPreviewDayApiItem.day and
 * ExchangePlanApiItem.id have no default, and a payload missing either one fails to decode.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One day of the sign-in calendar as the server sends it. */
@Serializable
data class RewardPreviewDayApiItem(
    val day: Int,
    val coins: Int = 0,
    val isSigned: Boolean = false,
    val isToday: Boolean = false,
    val isMilestone: Boolean = false,
    val isMakeup: Boolean = false,
    val doubled: Boolean = false,
)

/** The sign-in calendar with each day's reward (op `signin.preview`). */
@Serializable
data class RewardPreviewApiData(
    val days: List<RewardPreviewDayApiItem> = emptyList(),
    val continuousSignDays: Int = 0,
    val isSigned: Boolean = false,
    val currentDay: Int = 0,
    val nextReward: Int = 0,
    val signedAtMs: Long? = null,
    val canSign: Boolean = true,
    val signedDates: List<String> = emptyList(),
    val totalSignedThisMonth: Int = 0,
    val cycleDays: Int = 7,
    val makeupTargetDay: Int? = null,
    val todaySignCoin: Long? = null,
)

/**
 * One coin-priced plan inside a VIP group. Prices and durations default to 0 when absent, so a 0
 * can mean the server sent nothing. originalUnit is a plain Int rather than an enum, so an unknown
 * code still decodes.
 */
@Serializable
data class ExchangePlanApiItem(
    val id: String,
    val levelId: String = "",
    val durationHours: Float = 0f,
    val cost: Int = 0,
    val originalPrice: Int = 0,
    val salePrice: Int = 0,
    val badgeText: String = "",
    val displayName: String = "",
    val originalDuration: Int = 0,
    /** 1 hour, 2 day, 3 month; anything else unknown. */
    val originalUnit: Int = 0,
    val originalUnitLabel: String = "",
)

/**
 * One VIP level's plans with its device and download limits. dailyCastDuration is nullable, so an
 * absent value stays distinct from an explicit 0.
 */
@Serializable
data class VipPlanGroupApiItem(
    val name: String = "",
    val levelId: String = "",
    val plans: List<ExchangePlanApiItem> = emptyList(),
    val maxDevices: Int = 0,
    val maxConcurrentDevices: Int = 0,
    val dailyDownloadLimit: Int = 0,
    val dailyCastDuration: Long? = null,
)

/** The VIP plans that coins buy (op `vip.plans`). */
@Serializable
data class VipPlansApiData(
    val currentVipLevelId: String = "",
    val currentVipExpireAt: String = "",
    val groups: List<VipPlanGroupApiItem> = emptyList(),
)

/** The coin wallet (op `wallet.info`). */
@Serializable
data class WalletInfoApiData(
    val coinBalance: Long = 0,
    val totalCharged: Long = 0,
    val totalEarned: Long = 0,
    val totalSpent: Long = 0,
)

/** A completed task's reward (op `task.complete`). */
@Serializable
data class TaskCompleteApiData(
    val success: Boolean = false,
    val message: String = "",
    val rewardType: Int = 0,
    val rewardAmount: Float = 0f,
    val viewCredit: Long = 0,
)

/** A reported share's reward (op `share.report`). */
@Serializable
data class ReportShareApiData(
    val success: Boolean = false,
    val message: String = "",
    val rewardType: Int = 0,
    val rewardAmount: Double = 0.0,
    val viewCredit: Long = 0,
)

/** A make-up sign-in (op `signin.makeup`). */
@Serializable
data class MakeupResponseApiData(
    val success: Boolean = false,
    val message: String = "",
    val rewardAmount: Long = 0,
    val newSignDays: Int = 0,
)

/** The answer of a coin exchange (op `coin.exchange`). */
@Serializable
data class SubscribeApiData(
    val orderId: String = "",
    val message: String = "",
    val status: Int = 0,
    val coinDeducted: Boolean = false,
    val vipGranted: Boolean = false,
    val duplicate: Boolean = false,
)

/** A coin exchange looked up by its idempotency key (op `exchange.status`). */
@Serializable
data class ExchangeOrderStatusApiData(
    val found: Boolean = false,
    val orderId: String = "",
    val status: Int = 0,
    val coinDeducted: Boolean = false,
    val vipGranted: Boolean = false,
    val planId: String = "",
    val payMethod: Int = 0,
)

/**
 * Outcome of claiming an activity reward. success defaults to false, so a body without it reads as
 * not claimed. rewardAmount is an Int here, unlike the Float, Double or Long amounts of the other
 * reward bodies.
 */
@Serializable
data class ClaimActivityResponseApiData(
    val success: Boolean = false,
    val rewardType: Int = 0,
    val rewardAmount: Int = 0,
    val message: String = "",
)

/**
 * The user's invite state: their own code and referrer, how many people they invited, and the
 * reward type and amount for each side of an invite. Absent flags read as false.
 */
@Serializable
data class InviteInfoApiData(
    val activityTitle: String = "",
    val activitySubtitle: String = "",
    val myInviteCode: String = "",
    val myReferrer: String = "",
    val totalInvited: Int = 0,
    val hasBoundInviteCode: Boolean = false,
    val hasInviteActivity: Boolean = false,
    val inviterRewardType: Int = 0,
    val inviterRewardAmount: Int = 0,
    val inviteeRewardType: Int = 0,
    val inviteeRewardAmount: Int = 0,
)

/**
 * Result of binding an invite code; a body without success decodes as false.
 */
@Serializable
data class BindInviteCodeResponseApiData(
    val success: Boolean = false,
    val message: String = "",
)

/** A task's configuration by task code (op `task.config`), flattened. */
@Serializable
data class TaskConfigApiData(
    val found: Boolean = false,
    val status: Int = 0,
    val rewardType: Int = 0,
    /** For a vip_hours reward: hours. */
    val rewardAmount: Long = 0,
    val rewardLevelName: String = "",
    val rewardLevelId: kotlinx.serialization.json.JsonPrimitive? = null,
    val rewardLevelCode: kotlinx.serialization.json.JsonPrimitive? = null,
    /** The task's extra settings, a JSON text ([PrivilegeSupplyExtendApiData] for privilege_supply). */
    val extendConfig: String = "",
)

/**
 * The two cooldown policies a privilege-supply scene can take. A wire string that matches neither
 * name maps to no entry, so whether decoding fails or falls back to the field default depends on
 * the Json instance's settings.
 */
@Serializable
enum class PrivilegeSupplySceneCooldownPolicyApiData {
    // SerialName sets the JSON text, so the server sends per_launch, not PerLaunch.
    @SerialName("per_launch") PerLaunch,
    @SerialName("per_video") PerVideo,
}

/**
 * Cooldown policy per scene; each scene falls back to PerLaunch when its key is absent.
 */
@Serializable
data class PrivilegeSupplySceneCooldownApiData(
    val home: PrivilegeSupplySceneCooldownPolicyApiData = PrivilegeSupplySceneCooldownPolicyApiData.PerLaunch,
    val videoDetail: PrivilegeSupplySceneCooldownPolicyApiData = PrivilegeSupplySceneCooldownPolicyApiData.PerLaunch,
)

/**
 * popupTargetLevels holds raw JSON elements and vipLevelId a raw primitive, so numbers and strings
 * both decode and the reader interprets them. dismissCooldownHours is a Double, so fractional
 * values such as 0.5 hours pass through.
 */
@Serializable
data class PrivilegeSupplyExtendApiData(
    val popupEnabled: Boolean = false,
    val effectivePages: List<String> = emptyList(),
    val popupDailyCap: Int = 0,
    val dismissCooldownHours: Double = 0.0,
    val sceneCooldown: PrivilegeSupplySceneCooldownApiData = PrivilegeSupplySceneCooldownApiData(),
    val popupTargetLevels: List<JsonElement> = emptyList(),
    val vipLevelId: kotlinx.serialization.json.JsonPrimitive? = null,
)
