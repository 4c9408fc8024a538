/*
 * Models what the splash and guide pages show: built-in vectors, or an image loaded from a URL,
 * with one GuidePage per guide page. GeneratedSplashDefaults has no resources in this build, so
 * callers get null and an empty list. The helpers convert cached splash data and recorded timing
 * into an existing-user config, turning seconds into milliseconds. Multiplying by 1_000L makes the
 * arithmetic Long, so large second counts cannot overflow Int; for example, 5 seconds becomes 5000
 * ms. waitsForSplashImage is true only for an existing-user splash showing an async image.
 */
package com.yy.myuko.shared.presentation.screen.splash

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector
import com.yy.myuko.shared.domain.splash.model.SplashDataContent

/**
 * 开屏 / 引导页上展示的媒体。
 */
@Immutable
sealed interface SplashMedia {
    /**
     * 内置矢量图:[image] 为主图([isDefaultIcon] 时按应用图标居中展示),[picture] 为引导页插图。
     */
    data class Default(
        val isDefaultIcon: Boolean,
        val image: ImageVector,
        val picture: ImageVector? = null,
    ) : SplashMedia

    /** 异步加载的图片,[resource] 为图片地址。 */
    data class Image(
        val contentDescription: String,
        val resource: String,
    ) : SplashMedia
}

/** 新用户引导页中的一页。 */
@Immutable
data class GuidePage(val media: SplashMedia)

/**
 * 构建期生成的开屏资源;本构建没有生成资源,老用户开屏与引导页都用内置图。
 */
object GeneratedSplashDefaults {
    /**
     * Null: no generated existing-user splash image.
     */
    fun existingUserSplashResource(): String? = null

    /**
     * Empty: no generated guide pages.
     */
    fun newUserGuideResources(): List<String> = emptyList()
}

/** 只有老用户开屏的异步图片要等图片加载完才算首帧就绪。 */
fun SplashConfig.waitsForSplashImage(): Boolean =
    this is SplashConfig.ExistingUserSplash && content is SplashMedia.Image

/** 已缓存的老用户开屏内容转为开屏配置:秒转毫秒。 */
fun SplashDataContent.toExistingUserSplashConfig(): SplashConfig.ExistingUserSplash =
    SplashConfig.ExistingUserSplash(
        content = SplashMedia.Image(contentDescription = "", resource = imageUrl),
        durationMillis = durationSeconds * 1_000L,
        skipEnabled = skipEnabled,
    )

/** 兜底图套用开屏记录里的时长与可跳过设置。 */
fun withRecordedTiming(
    splash: SplashConfig.ExistingUserSplash,
    durationSeconds: Int,
    skipEnabled: Boolean,
): SplashConfig.ExistingUserSplash =
    splash.copy(durationMillis = durationSeconds * 1_000L, skipEnabled = skipEnabled)
