package com.yy.myuko.shared.presentation.screen.feedback.detail

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.domain.feedback.model.FeedbackReplyListResult

/**
 * 反馈回复列表缓存；loader 首次访问时懒加载创建。
 */
object FeedbackRepliesCache {
    /**
     * Default lazy is synchronized, so all callers share one loader instance.
     */
    val loader: CacheFirstLoader<FeedbackReplyListResult> by lazy { feedbackRepliesLoader() }
}

/** The feedback replies loader (one entry per feedback id), kept per account in memory. */
internal fun feedbackRepliesLoader(): CacheFirstLoader<FeedbackReplyListResult> =
    CacheFirstLoader(name = "cfFeedbackReplies", ownerKey = koinAccountOwner, refreshPolicy = CacheRefreshPolicy.records)
