package com.yy.myuko.shared.presentation.screen.main.home.model

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag

// ---------------------------------------------------------------------------
//  Banner
// ---------------------------------------------------------------------------

@Immutable
data class BannerUiModel(
    val id: String,
    val title: String,
    val imageUrl: String,
    val linkType: Int,
    val linkId: String,
    val linkUrl: String,
    /** 展示文本；null 表示不展示。 */
    val subTitle: String?,
    val badgeTag: FilmBadgeTag?,
    /** 缺失或解析失败为 null。 */
    val badgeColor: Color?
)
