/*
 * Who started a quality switch; any source but Manual is system-initiated.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 清晰度切换的来源：用户点档，或自动清晰度控制器的降档锁定与自动切档。 */
enum class PlaybackQualitySelectionSource {
    Manual,
    ManualDowngrade,
    Auto,
}
