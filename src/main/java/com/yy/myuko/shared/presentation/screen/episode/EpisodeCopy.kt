/*
 * Builds the Chinese user-facing strings for the episode screen. Some are formatted from
 * parameters, and the rest are fixed lists of stall hints grouped by whether another source can be
 * switched to. Nothing here holds mutable state, so the calls can be made in any order.
 */
package com.yy.myuko.shared.presentation.screen.episode

/**
 * 集中管理剧集页面文案。
 */
object EpisodeCopy {
    /**
     * 获取网络不稳定时自动重试的进度文案。
     */
    fun autoReopenPending(attempt: Int, maxAttempts: Int): String {
        // Both numbers are inserted unchecked: attempt 2 with maxAttempts 3 shows "（2/3）", and an
        // attempt above the maximum is shown as it is.
        return "网络不稳定，正在重试（$attempt/$maxAttempts）…"
    }

    /**
     * The membership-gate title and button fall back to generic member wording when no level name
     * is passed.
     */
    object Gate {
        /**
         * 获取会员门禁标题文案。
         */
        fun vipRequiredTitle(minimumVipLevelName: String?): String {
            // Only null selects the generic title, so a blank name is still inserted into the
            // sentence.
            return minimumVipLevelName
                ?.let { "本剧集需开通${it}观看" }
                ?: "本剧集需开通会员观看"
        }

        /**
         * 获取会员门禁按钮文案。
         */
        fun vipRequiredButton(minimumVipLevelName: String?): String {
            // This uses the same null rule as the title, so the title and the button agree for any
            // given level name.
            return minimumVipLevelName
                ?.let { "开通$it" }
                ?: "开通会员"
        }
    }

    object Error {
        /**
         * 获取已切换到指定线路的提示文案。
         */
        fun switchedToLine(name: String): String {
            // The line name is appended verbatim after the fixed prefix.
            return "已为你切换到$name"
        }
    }

    /**
     * 播放卡顿时的引导文案。
     */
    object Stuck {
        /** 有其他线路可切时使用。 */
        val upgrade = listOf(
            "加载有点久，换个源也许更快",
            "这条线路有点堵，要不换个源试试？",
            "等太久啦？换个源说不定秒开",
            "片源开小差了，换一个通常更顺",
        )

        /**
         * 无法换源且仍在加载时使用。
         */
        val upgradeLoadingNoSwitch = listOf(
            "加载有点久，请稍候",
            "网络有点慢，正在努力加载",
        )

        /**
         * 仅取 [upgradeLoadingNoSwitch] 的首条文案。
         */
        val upgradeLoadingNoSwitchFastNet = listOf(upgradeLoadingNoSwitch.first())

        /**
         * 无法换源且正在缓冲时使用。
         */
        val upgradeBufferingNoSwitch = listOf(
            "缓冲有点久，请稍候",
            "网络有点慢，正在努力加载",
        )

        /**
         * 仅取 [upgradeBufferingNoSwitch] 的首条文案。
         */
        val upgradeBufferingNoSwitchFastNet = listOf(upgradeBufferingNoSwitch.first())

        /** 先安抚、继续等一等时。 */
        val calming = listOf(
            "正在努力加载，马上就好…",
            "马上就来，再等一小下下…",
            "拼命加载中，别走开",
        )

        /** 轻幽默文案。 */
        val humorous = listOf(
            "不是你网慢，是这部片太抢手",
            "正在和缓冲较劲，马上就赢",
            "再给我 3 秒，这次我赌它能成",
            "片源藏得有点深，正在挖地三尺",
        )
    }
}
