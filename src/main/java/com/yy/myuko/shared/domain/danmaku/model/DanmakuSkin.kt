/*
 * Holds a danmaku skin's look and assets; callers get its image URLs from assetUrls and its
 * display kind from resolvedKind.
 */
package com.yy.myuko.shared.domain.danmaku.model

import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinStyle

data class DanmakuSkin(
    val id: String,
    val name: String,
    val previewUrl: String,
    val strokeColor: String? = null,
    val gradientStartColor: String? = null,
    val gradientEndColor: String? = null,
    val textColor: String? = null,
    val bubble: BubbleSkinStyle? = null,
    val avatarUrl: String? = null,
    val benefitKey: String? = null,
    val effect: String? = null,
    val kind: DanmakuSkinKind? = null,
) {
    /**
     * Returns the bubble's static image, then the avatar URL, dropping blank and duplicate
     * entries; the list is empty when neither is set.
     */
    fun assetUrls(): List<String> = buildList {
        bubble?.staticImageUrl?.let(::add)
        avatarUrl?.let(::add)
    }.filter(String::isNotBlank).distinct()

    /** The explicit [kind], or one inferred from the effect and bubble when none is set. */
    val resolvedKind: DanmakuSkinKind
        get() = kind ?: when {
            // Effect takes precedence, so a skin with both an effect and a bubble resolves to
            // Effect.
            effect != null -> DanmakuSkinKind.Effect
            bubble != null -> DanmakuSkinKind.Bubble
            else -> DanmakuSkinKind.Text
        }
}
