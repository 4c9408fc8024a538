/*
 * The only action carries one configuration update into the skip sub-state machine.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.skip

import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate

/** 片头片尾子状态机的输入：用户改了跳过配置（写入前在最近一次落盘的配置上叠加）。 */
sealed interface SkipAction {
    data class UpdateConfiguration(val update: SkipConfigurationUpdate) : SkipAction
}
