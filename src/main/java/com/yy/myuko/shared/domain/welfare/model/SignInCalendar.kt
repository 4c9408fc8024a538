package com.yy.myuko.shared.domain.welfare.model

/**
 * 签到日历模型。
 */
data class SignInCalendar(
    val todaySigned: Boolean,
    val continuousSignDays: Int,
    private val signedDates: List<String>,
    val nextReward: Int,
    private val totalSignedThisMonth: Int,
    val days: List<SignInDayInfo> = emptyList(),
    val currentDay: Int = 0,
    val ladderMode: SignInLadderMode = SignInLadderMode.Cycle,
    private val cycleDays: Int = 7,
    val milestones: List<SignInMilestone> = emptyList(),
    val todaySignCoin: Long? = null,
    val pendingBreak: Boolean = false,
    val nextMilestoneRemainDays: Int? = null,
    /** 是否已登录，默认 true。 */
    private val isLogin: Boolean = true,
    /** 补签目标日。 */
    val makeupTargetDay: Int? = null,
    /** 今日双倍后的金币数，可为 null。 */
    val doubleCoin: Long? = null
)
