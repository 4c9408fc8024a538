package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** 能渲染出来的视频模块：至少有一部片。 */
internal fun List<VideoModuleUiModel>.renderableVideoModules(): List<VideoModuleUiModel> =
    filter { it.films.isNotEmpty() }

/** 模块在首屏可见的片：前 [VideoModuleUiModel.displayCount] 部。 */
internal fun VideoModuleUiModel.firstScreenVisibleFilms(): List<FilmUiModel> =
    films.take(displayCount.coerceAtLeast(0))
