package com.yy.myuko.shared.presentation.screen.search.mapper

import com.yy.myuko.core.ui.foundation.widgets.displayServerText
import com.yy.myuko.shared.domain.search.model.HotSearchVideo
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toFilmBadgeTag
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** 搜索 / 热搜里的视频转成影片卡片；服务端文本经 displayServerText 处理，缺省数值取 0。 */
internal fun Video.toFilmUiModel(): FilmUiModel = FilmUiModel(
    id = id.toString(),
    title = title.displayServerText(),
    subTitle = subTitle.displayServerText(),
    coverUrl = coverUrl.orEmpty(),
    posterUrl = posterUrl.orEmpty(),
    totalEpisodes = totalEpisodes ?: 0,
    currentEpisodes = currentEpisodes ?: 0,
    isFinished = isFinished == 1,
    playCount = (playCount ?: 0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    score = score ?: 0.0,
    tags = (tags ?: types).displayServerText(),
    badgeTag = badgeTag?.let { tag -> toFilmBadgeTag(tag.id, tag.name, tag.levelId) },
    updateSchedule = updateSchedule.displayServerText(),
    customText = customText.displayServerText(),
    series = series,
)

/** 热搜项里的视频转成影片卡片。 */
internal fun HotSearchVideo.toFilmUiModel(): FilmUiModel = FilmUiModel(
    id = id.toString(),
    title = title.displayServerText(),
    subTitle = "",
    coverUrl = coverUrl,
    posterUrl = "",
    totalEpisodes = totalEpisodes,
    currentEpisodes = currentEpisodes,
    isFinished = isFinished,
    playCount = playCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
    score = 0.0,
    tags = "",
    badgeTag = badgeTag?.let { tag -> toFilmBadgeTag(tag.id, tag.name, tag.levelId) },
    updateSchedule = updateSchedule.displayServerText(),
    customText = customText.displayServerText(),
)
