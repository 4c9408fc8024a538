/*
 * Models home pull-to-refresh as a small phase machine. It moves on pull acceptance, on changes to
 * the content's refreshing flag and on a grace timeout. It also builds a token that changes with
 * the category or with the content stage.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel

/**
 * 首页分类页下拉刷新的阶段：
 * - [Idle]：没有刷新；
 * - [AwaitingStart]：下拉已被接受，等内容进入刷新；宽限期内没进入则回到 [Idle]；
 * - [Refreshing]：内容正在刷新，结束后回到 [Idle]。
 */
internal enum class HomePullRefreshPhase {
    Idle,
    AwaitingStart,
    Refreshing,
    ;

    /** 顶部刷新指示是否转着。 */
    val showsRefreshing: Boolean get() = this != Idle

    /** 内容的刷新标记翻转时的下一阶段。 */
    fun onContentRefreshingChanged(refreshing: Boolean): HomePullRefreshPhase = when {
        refreshing -> Refreshing
        // Only a running refresh returns to Idle. A false flip during AwaitingStart keeps waiting,
        // so only the grace timeout drops that phase.
        this == Refreshing -> Idle
        else -> this
    }

    /** 等待开始的宽限期过了：还没开始就放弃。 */
    fun onStartGraceExpired(): HomePullRefreshPhase = if (this == AwaitingStart) Idle else this
}

/** 下拉被接受后的阶段：松手取消（[released]）时不变，否则等内容开始刷新。 */
internal fun onPullAccepted(phase: HomePullRefreshPhase, released: Boolean): HomePullRefreshPhase =
    if (released) phase else HomePullRefreshPhase.AwaitingStart

/** 是否可以发起下拉刷新：已在刷新时不再发起。 */
internal object HomePullRefreshGate {
    fun canStart(isContentRefreshing: Boolean): Boolean = !isContentRefreshing
}

/** 分类与其内容阶段合成的令牌：换分类或内容阶段变化时变。 */
internal fun categoryContentReadyToken(category: CategoryUiModel, state: CategoryContentState): Long {
    val stage = when (state) {
        CategoryContentState.Idle -> 0
        CategoryContentState.Loading -> 1
        is CategoryContentState.Error -> 2
        is CategoryContentState.Content -> 3
    }
    // The id hash fills the high 32 bits and the stage the low 32; for an id hashing to 5, Loading
    // gives (5 shl 32) or 1 = 21474836481.
    return (category.id.hashCode().toLong() shl 32) or (stage.toLong() and 0xffffffffL)
}
