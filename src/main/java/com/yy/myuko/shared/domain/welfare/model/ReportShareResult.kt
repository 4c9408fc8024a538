/*
 * Carries the outcome of reporting a share: a success flag, a message, the reward type and amount,
 * and a view credit, all compared field by field.
 */
package com.yy.myuko.shared.domain.welfare.model

/**
 * success and viewCredit are private, so they can be read only through equals, hashCode and
 * toString.
 */
class ReportShareResult(
    private val success: Boolean,
    val message: String,
    val rewardType: TaskRewardType,
    val rewardAmount: Double,
    private val viewCredit: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReportShareResult) return false
        if (success != other.success) return false
        if (message != other.message) return false
        if (rewardType != other.rewardType) return false
        // compareTo makes NaN equal NaN and keeps 0.0 apart from -0.0, which matches the Double
        // hashCode used below.
        if (rewardAmount.compareTo(other.rewardAmount) != 0) return false
        return viewCredit == other.viewCredit
    }

    override fun hashCode(): Int {
        var result = success.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + rewardType.hashCode()
        result = 31 * result + rewardAmount.hashCode()
        result = 31 * result + viewCredit.hashCode()
        return result
    }

    override fun toString(): String {
        return "ReportShareResult(success=$success, message=$message, rewardType=$rewardType, rewardAmount=$rewardAmount, viewCredit=$viewCredit)"
    }
}
