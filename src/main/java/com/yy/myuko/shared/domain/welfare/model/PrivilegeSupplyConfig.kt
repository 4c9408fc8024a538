/*
 * Configures the privilege supply popup: where it shows, how often, which user levels it targets
 * and how long the reward lasts. The constructor rejects any enabled config whose reward lasts
 * zero minutes or less.
 */
package com.yy.myuko.shared.domain.welfare.model

data class PrivilegeSupplyConfig(
    val enabled: Boolean,
    val effectivePages: List<String>,
    val popupDailyCap: Int,
    private val dismissCooldownHours: Double,
    val rewardDurationMinutes: Long,
    val rewardLevelName: String? = null,
    val sceneCooldown: PrivilegeSupplySceneCooldownConfig = PrivilegeSupplySceneCooldownConfig.LEGACY,
    private val popupTargetLevels: List<String> = emptyList(),
    private val vipLevelId: String? = null,
    private val rewardLevelId: String? = null,
    private val rewardLevelCode: Int? = null
) {
    init {
        // A disabled config may keep a zero duration, which is how DISABLED passes.
        require(!enabled || rewardDurationMinutes > 0L) { "已启用的特权补给会员奖励时长必须大于 0 分钟" }
    }

    /**
     * Negative hours clamp to zero, and 1.5 hours becomes 5,400,000 ms.
     */
    val dismissCooldownMillis: Long = (dismissCooldownHours.coerceAtLeast(0.0) * 3_600_000.0).toLong()

    /**
     * An empty list matches nothing here, so isTargetLevel checks the empty case first.
     */
    private fun matchesTarget(value: String): Boolean =
        popupTargetLevels.isNotEmpty() && popupTargetLevels.any { target -> target.equals(value, ignoreCase = true) }

    val targetsAllLevels: Boolean
        get() = popupTargetLevels.isEmpty()

    fun isTargetLevel(user: PrivilegeSupplyUserLevel): Boolean {
        if (targetsAllLevels) return true
        if (matchesTarget(user.levelId)) return true
        // A level code of 0 is never compared, and a code of 3 matches the target "3".
        return user.levelCode != 0 && matchesTarget(user.levelCode.toString())
    }

    companion object {
        val TASK_CODE: AdTaskCode = AdTaskCode("privilege_supply")
        val DISABLED = PrivilegeSupplyConfig(
            enabled = false,
            effectivePages = emptyList(),
            popupDailyCap = 0,
            dismissCooldownHours = 0.0,
            rewardDurationMinutes = 0L
        )
    }
}
