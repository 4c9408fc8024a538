/*
 * Shares one CacheFirstLoader of feedback list results, and every read of loader returns that
 * instance.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult

/**
 * App 内单例缓存：反馈列表的加载器，首次访问时创建。
 */
internal object FeedbackListCache {
    /**
     * Default lazy is synchronized, so concurrent first reads build only one loader.
     */
    val loader: CacheFirstLoader<FeedbackListResult> by lazy { feedbackListLoader() }
}
