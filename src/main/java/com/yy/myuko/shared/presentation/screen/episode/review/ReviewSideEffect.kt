package com.yy.myuko.shared.presentation.screen.episode.review

/** 影评页交给宿主的一次性事件。 */
sealed interface ReviewSideEffect {
    /** 提示一条消息。 */
    data class ShowToast(val message: String) : ReviewSideEffect

    /** 影评已发布/更新，宿主据此刷新详情上的影评数据。 */
    data object ReviewSubmitted : ReviewSideEffect
}
