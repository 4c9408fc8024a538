package com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku

import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.error.DanmakuBlockedWordsError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation

/**
 * 弹幕状态机产出的副作用。
 */
sealed interface DanmakuEffect {

    /**
     * 把弹幕配置交给渲染宿主。
     */
    data class ApplyConfig(
        val config: DanmakuConfig,
    ) : DanmakuEffect

    /** 持久化一条弹幕配置变更。 */
    data class PersistMutation(
        val mutation: DanmakuConfigMutation,
    ) : DanmakuEffect

    /** 清空弹幕宿主。 */
    data object ClearDanmakuHost : DanmakuEffect

    /**
     * 设置弹幕宿主的暂停状态。
     */
    data class PauseDanmakuHost(
        val paused: Boolean,
    ) : DanmakuEffect

    /** 从宿主中移除一条弹幕。 */
    data class RemoveDanmakuFromHost(
        val danmakuId: String,
    ) : DanmakuEffect

    /** 刷新屏蔽词列表。 */
    data object RefreshBlockedWords : DanmakuEffect

    /** 提示屏蔽词已添加。 */
    data class ShowBlockedWordAdded(
        val word: String,
    ) : DanmakuEffect

    /** 提示屏蔽词操作失败。 */
    data class ShowBlockedWordsError(
        val error: DanmakuBlockedWordsError,
    ) : DanmakuEffect
}
