/*
 * Defines a closed set of ad slots. Each slot is a singleton with a string code and flags for
 * full-screen and reward behavior. The first access to the companion's all list builds it once and
 * passes each slot through assertSlotRegistered, which records its code in a file-level set.
 * fromCode then scans that list in declaration order.
 */
package com.yy.myuko.shared.domain.ad

/** 广告位 key(sealed + data object) */
sealed class AdSlot private constructor(val code: String) {

    /** 是否为全屏广告位 */
    abstract val isFullScreen: Boolean

    /** 是否为激励类广告位 */
    open val isReward: Boolean get() = false

    data object Splash : AdSlot("splash") {
        override val isFullScreen: Boolean = true
    }
    data object HomeInterstitial : AdSlot("home_interstitial") {
        override val isFullScreen: Boolean = true
    }
    data object PlayerInterstitial : AdSlot("player_interstitial") {
        override val isFullScreen: Boolean = true
    }
    data object TaskReward : AdSlot("task_reward") {
        override val isFullScreen: Boolean = true
        /**
         * TaskReward is the only slot that overrides isReward, so every other slot reports false.
         */
        override val isReward: Boolean = true
    }
    data object PlayerPreRoll : AdSlot("player_pre_roll") {
        override val isFullScreen: Boolean = true
    }
    data object PlayerSwitchEpisode : AdSlot("player_switch_episode") {
        override val isFullScreen: Boolean = true
    }
    data object PlayerPause : AdSlot("player_pause") {
        override val isFullScreen: Boolean = true
    }
    data object HomeBanner : AdSlot("home_banner") {
        /**
         * The banner and feed slots report isFullScreen as false, while the seven slots above it
         * report true.
         */
        override val isFullScreen: Boolean = false
    }
    data object PlayerBanner : AdSlot("player_banner") {
        override val isFullScreen: Boolean = false
    }
    data object CategoryBanner : AdSlot("category_banner") {
        override val isFullScreen: Boolean = false
    }
    data object HomeFeed : AdSlot("home_feed") {
        override val isFullScreen: Boolean = false
    }
    data object PlayerFeed : AdSlot("player_feed") {
        override val isFullScreen: Boolean = false
    }

    companion object {
        /** 所有 slot,首次访问时逐个 [assertSlotRegistered] */
        val all: List<AdSlot> by lazy {
            // The order of this list is the order fromCode searches in, and the first slot whose
            // code matches wins.
            listOf(
                Splash, HomeInterstitial, PlayerInterstitial, TaskReward,
                PlayerPreRoll, PlayerSwitchEpisode, PlayerPause,
                HomeBanner, PlayerBanner, CategoryBanner,
                HomeFeed, PlayerFeed
            ).onEach(::assertSlotRegistered)
        }

        /** 按 code 反查;未找到返回 null */
        fun fromCode(code: String): AdSlot? = all.firstOrNull { it.code == code }
    }
}

/**
 * Only the lazy initializer of AdSlot.all adds to this set, and the default synchronized lazy runs
 * that initializer once per successful initialization.
 */
private val registeredSlotCodes = mutableSetOf<String>()

/** 登记 slot 的 code；重复的 code 会让 fromCode 找错 slot，直接报错。 */
private fun assertSlotRegistered(slot: AdSlot) {
    // A set's add returns false when the code is already there, so check throws
    // IllegalStateException. For example, a second slot coded "home_feed" would fail at that
    // point.
    check(registeredSlotCodes.add(slot.code)) { "duplicate AdSlot code: ${slot.code}" }
}
