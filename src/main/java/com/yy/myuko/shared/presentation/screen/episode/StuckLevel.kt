/*
 * Startup-stall wording steps, from no text to an upgrade prompt.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 起播卡顿的文案台阶：无、安抚、幽默、引导升级。 */
enum class StuckLevel {
    None,
    Calming,
    Humorous,
    Upgrade,
}
