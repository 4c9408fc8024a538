/*
 * Models each skin image slot as a subclass carrying its URL. Five slots (player loading
 * animation, task decorative images, page, search and refresh loading) are optional; the other
 * eight are required by default.
 */
package com.yy.myuko.business.skins.data.models

/** One image a skin uses, by slot; optional slots do not fail a preload unless a skin requires them. */
sealed class SkinsAsset(val url: String, val isOptional: Boolean = false) {
    class HomeBackground(url: String) : SkinsAsset(url)
    class BottomBarBackground(url: String) : SkinsAsset(url)
    /**
     * The only slot with an extra field: itemId tells one skin's several navigation icons apart.
     */
    class NavigationIcon(url: String, val itemId: String) : SkinsAsset(url)
    class PlayerLoadingIcon(url: String) : SkinsAsset(url)
    class PlayerLoadingAnimation(url: String) : SkinsAsset(url, isOptional = true)
    class PlayerProgressThumb(url: String) : SkinsAsset(url)
    class MeBackground(url: String) : SkinsAsset(url)
    class SecondaryPageBackground(url: String) : SkinsAsset(url)
    class TaskBackground(url: String) : SkinsAsset(url)
    class TaskDecorativeImages(url: String) : SkinsAsset(url, isOptional = true)
    class PageLoading(url: String) : SkinsAsset(url, isOptional = true)
    class SearchLoading(url: String) : SkinsAsset(url, isOptional = true)
    class RefreshLoading(url: String) : SkinsAsset(url, isOptional = true)

    /**
     * Prints the slot's simple class name and URL, e.g. HomeBackground(url=...); itemId is left
     * out.
     */
    override fun toString(): String = "${this::class.simpleName}(url=$url)"
}
