/*
 * Holds one category's banners and video modules for the home screen, along with a flag showing
 * whether its banner request is still pending. Because of the default empty lists and the false
 * flag, an instance can be built from a categoryId alone. toString reports counts instead of the
 * full lists.
 */
package com.yy.myuko.shared.presentation.screen.main.home.model

import androidx.compose.runtime.Immutable

// ---------------------------------------------------------------------------
//  Category Content (Banners + VideoModules)
// ---------------------------------------------------------------------------

@Immutable
data class CategoryContentUiModel(
    val categoryId: String,
    val banners: List<BannerUiModel> = emptyList(),
    val videoModules: List<VideoModuleUiModel> = emptyList(),
    /**
     * `true` = 该分类的 banners 请求尚未结束，`false` = 已结束。
     */
    val bannersPending: Boolean = false
) {
    /**
     * Prints sizes instead of list contents. films adds up the films across all modules, so
     * modules holding 3 and 5 films give films=8.
     */
    override fun toString(): String = buildString {
        append("CategoryContentUiModel(categoryId=")
        append(categoryId)
        append(", banners=")
        append(banners.size)
        append(", modules=")
        append(videoModules.size)
        append(", films=")
        append(videoModules.sumOf { it.films.size })
        // The flag is written only when true, so output for false ends right after films.
        if (bannersPending) append(", bannersPending=true")
        append(")")
    }
}
