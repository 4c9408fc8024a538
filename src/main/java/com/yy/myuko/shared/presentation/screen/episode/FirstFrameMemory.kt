/*
 * Pairs whether the first frame was visible with the remembered episode, if any.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 上次离开该视频时记下的首帧信息：首帧是否可见，以及当时播放的选集。 */
data class FirstFrameMemory(
    val isVisible: Boolean,
    val history: FirstFrameHistory?,
) {
    /** 没有记下任何选集。 */
    val noRemembered: Boolean get() = history == null

    companion object {
        /**
         * The empty memory, for which noRemembered holds.
         */
        val None = FirstFrameMemory(isVisible = false, history = null)
    }
}
