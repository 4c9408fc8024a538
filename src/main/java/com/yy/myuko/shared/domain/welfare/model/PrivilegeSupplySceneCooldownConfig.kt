/*
 * Holds one cooldown policy for each of two scenes, home and video detail, and compares instances
 * by those two fields. Construction throws IllegalArgumentException unless home is PerLaunch, so
 * every instance, LEGACY included, has that home policy.
 */
package com.yy.myuko.shared.domain.welfare.model

/**
 * 按场景控制冷却。
 * 首页只支持 PerLaunch。
 */
class PrivilegeSupplySceneCooldownConfig(
    val home: PrivilegeSupplySceneCooldownPolicy,
    val videoDetail: PrivilegeSupplySceneCooldownPolicy
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrivilegeSupplySceneCooldownConfig) return false

        if (home != other.home) return false
        if (videoDetail != other.videoDetail) return false

        return true
    }

    override fun hashCode(): Int {
        var result = home.hashCode()
        result = 31 * result + videoDetail.hashCode()
        return result
    }

    override fun toString(): String {
        return "PrivilegeSupplySceneCooldownConfig(home=$home, videoDetail=$videoDetail)"
    }

    init {
        require(home == PrivilegeSupplySceneCooldownPolicy.PerLaunch) {
            "首页场景仅支持 PerLaunch 冷却策略"
        }
    }

    companion object {
        /**
         * Preset that pairs PerLaunch for home with PerVideo for video detail, so it passes the
         * init check.
         */
        val LEGACY = PrivilegeSupplySceneCooldownConfig(
            home = PrivilegeSupplySceneCooldownPolicy.PerLaunch,
            videoDetail = PrivilegeSupplySceneCooldownPolicy.PerVideo
        )
    }
}
