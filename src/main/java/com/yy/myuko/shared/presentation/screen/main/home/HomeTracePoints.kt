/*
 * Declares the labelled first-screen log points, plus the causes for notice refetches and the
 * reasons notices are deferred. It also holds two small coordination objects: a one-shot skeleton
 * visibility credit and a waiter carrying a deferred success flag for a reconnect refresh of one
 * category.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred

/** 首屏打点,[label] 为日志里的点名。 */
enum class HomeFirstScreenPoint(val label: String) {
    CategoriesResponseReceived("categories_response"),
    ContentRequestSent("content_request"),
    ContentResponseReceived("content_response"),
    FirstContentReady("first_content_ready"),
    FirstContentFailed("first_content_failed"),
    FirstScreenImagesPrewarmStarted("first_screen_images_prewarm"),
    SplashOverlayCompleted("splash_overlay_completed"),
}

/** 公告列表补取的起因。 */
enum class NoticeRefetchTrigger(val logName: String) {
    FirstCheckTimeout("first_check_timeout"),
    NetworkRestored("network_restored"),
    TransportConnected("transport_connected"),
    Visible("visible"),
}

/** 公告晚回时延后展示的原因:用户已开始操作(延到回首页),或有别的浮层在屏(等它结束)。 */
enum class NoticeDeferReason(val logName: String) {
    LateInteracted("late_interacted"),
    OverlayBusy("overlay_busy"),
}

/** 骨架屏最短可见时长的额度:只给一次,首个消费者拿到 true。 */
class SkeletonMinVisibleCredit {
    private val available = atomic(true)

    /**
     * getAndSet is atomic, so among concurrent callers exactly one sees true and every later call
     * returns false.
     */
    fun consume(): Boolean = available.getAndSet(false)
}

/** 重连后静默刷新某个分类时,等该分类内容返回;[result] 以是否成功完成。 */
class ReconnectRefreshWaiter(
    val categoryId: String,
    val result: CompletableDeferred<Boolean> = CompletableDeferred(),
)
