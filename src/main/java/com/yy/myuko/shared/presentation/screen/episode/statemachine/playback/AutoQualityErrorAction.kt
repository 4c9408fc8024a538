/*
 * Names the four outcomes for an error during an automatic quality switch.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/** 自动清晰度切档期间出错时的处理：不处理、回退在途切档、回退已生效切档、不再解析直接失败。 */
enum class AutoQualityErrorAction {
    None,
    RevertInFlight,
    RevertLanded,
    FailWithoutResolve,
}
