/*
 * Merges refreshed category content into the current content by id, so blocks that mergeStableById
 * reuses keep their existing instances; a different categoryId simply takes next.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.presentation.common.mergeStableById
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel

/**
 * 首页分类内容的"稳定增量合并"：把 [next] 中按 id 未变的子块（Banner、视频模块及其影片）沿用当前实例，
 * 仅替换确实变化的块；全部未变时直接返回 [next]。
 */
internal fun CategoryContentUiModel.mergeStable(
    next: CategoryContentUiModel,
): CategoryContentUiModel {
    // 整体恒等：直接沿用当前实例。
    if (this === next || this == next) return this
    // 不同分类：直接用 next。
    if (categoryId != next.categoryId) return next

    val banners = mergeStableById(this.banners, next.banners, { it.id })
    val videoModules = mergeStableById(this.videoModules, next.videoModules, { it.id }) { old, new ->
        val films = mergeStableById(old.films, new.films, { it.id })
        // Returning new itself when the film list comes back as the same instance lets the
        // identity checks below treat the module as unchanged.
        if (films === new.films) new else new.copy(films = films)
    }
    // next is returned without copying only when both merged lists are next's own instances.
    return if (banners === next.banners && videoModules === next.videoModules) next
    else next.copy(banners = banners, videoModules = videoModules)
}
