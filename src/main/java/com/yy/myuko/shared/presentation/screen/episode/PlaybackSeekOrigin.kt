/*
 * Tells a user seek from an intro or outro skip.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 一次拖动/跳转的来源：用户操作或跳过片头片尾。 */
enum class PlaybackSeekOrigin {
    User,
    SkipIntroOutro,
    ;

    /**
     * Only User counts.
     */
    fun isUserInitiated(): Boolean = this == User
}
