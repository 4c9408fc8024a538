package com.yy.myuko.business.skins.data.models

import kotlinx.serialization.Serializable

/**
 * A WebP loadingIcon is never the static icon; it becomes the animation only when loadingAnimation
 * is null.
 */
@Serializable
data class PlayerSkins(
    val loadingIcon: String,
    val progressThumb: String,
    val loadingAnimation: String? = null,
) {
    /** 未设置 loadingAnimation 时，若 loadingIcon 是 WebP 资源则将其作为加载动画。 */
    val resolvedLoadingAnimation: String?
        get() = loadingAnimation ?: loadingIcon.takeIf { it.isWebPResourceUrl() }

    /** loadingIcon 是 WebP 资源时不作为静态加载图标返回。 */
    val resolvedStaticLoadingIcon: String?
        get() = loadingIcon.takeIf { !it.isWebPResourceUrl() }
}
