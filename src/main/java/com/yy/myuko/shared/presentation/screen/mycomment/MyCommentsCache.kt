/*
 * Exposes one shared cache-first loader for the list of the user's own comments.
 */
package com.yy.myuko.shared.presentation.screen.mycomment

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * 「我的评论」loader，首次访问时懒创建。
 */
internal object MyCommentsCache {
    /**
     * Built by myCommentsLoader() on first access only, and reused by every later read.
     */
    val loader: CacheFirstLoader<List<Comment>> by lazy { myCommentsLoader() }
}
