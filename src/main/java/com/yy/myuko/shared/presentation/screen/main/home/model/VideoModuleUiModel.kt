package com.yy.myuko.shared.presentation.screen.main.home.model

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.domain.home.model.VideoModuleCover
import com.yy.myuko.shared.domain.home.model.VideoModuleLayout
import com.yy.myuko.shared.domain.home.model.VideoModuleSource
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** 视频模块展示模型。 */
@Immutable
data class VideoModuleUiModel(
    val id: String,
    val name: String,
    val source: VideoModuleSource,
    val cover: VideoModuleCover,
    val layout: VideoModuleLayout,
    val displayCount: Int,
    val displayRows: Int,
    val returnLimit: Int,
    val builtin: Boolean,
    val displayFields: VideoModuleDisplayFieldsUiModel,
    val boardTabs: List<String>,
    val films: List<FilmUiModel>,
) {
    /** 只输出轻量摘要，films 仅输出数量。 */
    override fun toString(): String =
        "VideoModuleUiModel(id=$id, source=$source, layout=$layout, cover=$cover, films=${films.size})"
}
