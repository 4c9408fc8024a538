/*
 * Names three choices for what a detail page pull refresh does.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

/** 详情页下拉刷新的做法：不刷新、静默刷新、或按失败重试整页加载。 */
enum class DetailPullRefreshPlan {
    None,
    Silent,
    RetryLoad,
}
