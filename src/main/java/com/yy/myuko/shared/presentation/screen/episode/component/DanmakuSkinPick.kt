/*
 * A pick carries either a nullable skin id or the whole locked option.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/** 皮肤选择结果：切换或上锁点击。 */
sealed interface DanmakuSkinPick {
    data class Select(val skinId: String?) : DanmakuSkinPick
    /**
     * Keeps the full option, so its badge and memberLevelIds remain readable after the tap.
     */
    data class Locked(val option: DanmakuSkinOption) : DanmakuSkinPick
}
