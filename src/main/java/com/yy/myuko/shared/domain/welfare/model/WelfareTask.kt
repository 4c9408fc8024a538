/*
 * Holds one welfare task's settings and the user's progress on it, and derives from status and
 * counts whether it is open or finished.
 */
package com.yy.myuko.shared.domain.welfare.model

data class WelfareTask(
    val id: String,
    val name: String,
    val tag: String,
    val taskType: TaskType,
    val taskCode: AdTaskCode? = null,
    val rewardType: TaskRewardType,
    val rewardAmount: Float,
    val dailyLimit: Int,
    val totalLimit: Int,
    val icon: String,
    val description: String,
    val extendConfig: String,
    val sortOrder: Int,
    val status: Int,
    val completedCount: Int,
    val reqVipLevel: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val display: TaskDisplay = TaskDisplay.List,
    val ladder: TaskLadder? = null,
    val signInMilestones: List<SignInMilestone> = emptyList(),
    val signInConfigMilestoneMinutes: Map<Int, Long> = emptyMap(),
    /** 奖励档位展示名；可为 null。 */
    val rewardLevelName: String? = null,
    /** 是否展示入口；可为 null。 */
    val entryVisible: Boolean? = null,
) {
    /**
     * Needs status 0; a dailyLimit of 0 means no daily cap. With a limit of 3, two completions
     * give true and three give false.
     */
    val canComplete: Boolean
        get() = status == 0 && (dailyLimit == 0 || completedCount < dailyLimit)

    /**
     * Statuses other than 0 and 1 are neither completable nor completed.
     */
    val isCompleted: Boolean
        get() = status == 1
}
