/*
 * Lazily walks the loaded category content, module by module and film by film, and returns the
 * first film whose id matches.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * 在首页已加载的分类内容中按 id 查找影片。
 * [linkId] 为空白或找不到时返回 null。
 */
internal fun findHomeFilmById(state: HomeState, linkId: String): FilmUiModel? {
    if (linkId.isBlank()) return null
    // Only Content states are searched, and when ids repeat the earliest match wins.
    return state.categoryContents.values
        .asSequence()
        .filterIsInstance<CategoryContentState.Content>()
        .flatMap { it.content.videoModules.asSequence() }
        .flatMap { it.films.asSequence() }
        .firstOrNull { it.id == linkId }
}
