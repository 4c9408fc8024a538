/*
 * Renders one film card of a home video module. The module's display fields turn the badge, score,
 * title and episode status on or off. RecommendCardPrewarmStats is a separate process-wide counter
 * that the card itself does not touch.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.DpSize
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleDisplayFieldsUiModel
import com.yy.myuko.shared.presentation.widget.film.BottomScore
import com.yy.myuko.shared.presentation.widget.film.FilmCardTexts
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.film.VideoBadge

/** 启动期推荐卡预热的计数。 */
internal object RecommendCardPrewarmStats {
    /** 已合成的预热卡张数。 */
    @Volatile
    var composedCards: Int = 0
}

/**
 * 首页影视模块里的一张卡：[gridCardSize] 大小的封面（[displayFields] 决定是否带角标、评分），
 * 下面是标题与更新状态；点击回调 [onClick]。
 */
@Composable
internal fun VideoModuleFilmCard(
    displayFields: VideoModuleDisplayFieldsUiModel,
    gridCardSize: DpSize,
    item: FilmUiModel,
    index: Int,
    onClick: (FilmUiModel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column's width is the cover width, so the texts wrap under the cover, and the whole
    // card, texts included, is the click target.
    Column(modifier = modifier.width(gridCardSize.width).clickable { onClick(item) }) {
        Box(modifier = Modifier.size(gridCardSize).clip(MyukoTheme.shapes.medium)) {
            CoverAsyncImage(
                imageUrl = item.coverUrl,
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
            )
            // One flag controls both the top-end badge and the bottom score overlay; no separate
            // flag exists for the score.
            if (displayFields.badge) {
                VideoBadge(item.badgeTag, modifier = Modifier.align(Alignment.TopEnd))
                BottomScore(item)
            }
        }
        // When both flags are off, the text box and its top padding are skipped, so a cover-only
        // card has no gap below it.
        if (displayFields.title || displayFields.episode) {
            Box(modifier = Modifier.padding(top = MyukoTheme.paddings.small)) {
                // A text whose flag is off is passed as null, so FilmCardTexts receives only the
                // fields to show.
                FilmCardTexts(
                    title = item.title.takeIf { displayFields.title },
                    episodeStatusText = item.episodeStatusText.takeIf { displayFields.episode },
                )
            }
        }
    }
}
