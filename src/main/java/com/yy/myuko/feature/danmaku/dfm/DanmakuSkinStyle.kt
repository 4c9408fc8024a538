/*
 * Groups a danmaku skin's optional colours, bubble and avatar, and collects the image URLs they
 * reference.
 */
package com.yy.myuko.feature.danmaku.dfm

data class DanmakuSkinStyle(
    private val id: String,
    val strokeColor: Int?,
    val gradientStartColor: Int?,
    val gradientEndColor: Int?,
    val textColor: Int?,
    val bubble: DanmakuSkinBubble?,
    val avatarUrl: String?,
) {
    /**
     * A gradient needs both end colours; a single one counts as no gradient.
     */
    val hasGradient: Boolean
        get() = gradientStartColor != null && gradientEndColor != null

    // Non-blank, distinct URLs of the bubble image and the avatar.
    private val assetUrlList: List<String> =
        listOfNotNull(bubble?.imageUrl, avatarUrl)
            .filter { it.isNotBlank() }
            .distinct()

    /**
     * The list is built once when the style is constructed, so every call returns that same list.
     */
    fun assetUrls(): List<String> = assetUrlList
}
