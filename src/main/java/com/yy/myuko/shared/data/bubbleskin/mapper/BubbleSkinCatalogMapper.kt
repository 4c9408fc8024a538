package com.yy.myuko.shared.data.bubbleskin.mapper

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.textbubble.model.validate
import com.yy.myuko.shared.data.bubbleskin.model.BubbleSkinCatalogApiData
import com.yy.myuko.shared.data.bubbleskin.model.BubbleSkinStyleApiData
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinCatalog
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinStyle

private val mapperLogger = logger("BubbleSkinCatalogMapper")

/**
 * Resolves asset references (relative names like "spark.png") against the server-supplied
 * assetBaseUrl. An already-absolute http(s) reference is left untouched.
 */
private fun joinAssetUrl(baseUrl: String, reference: String): String {
    if (reference.startsWith("https://") || reference.startsWith("http://")) {
        return reference
    }
    // Avoids a doubled slash: base "a/b/" or "a/b" with "spark.png" both give "a/b/spark.png".
    return if (baseUrl.endsWith('/')) baseUrl + reference else "$baseUrl/$reference"
}

/**
 * Maps the 气泡皮肤 catalogue 协议 DTO into domain models. Invalid styles are DROPPED with a
 * warning, never thrown, so an individual bad style does not break the whole list.
 */
internal fun BubbleSkinCatalogApiData.toDomain(): BubbleSkinCatalog =
    BubbleSkinCatalog(
        version = version,
        styles =
            styles.mapNotNull { style ->
                style.toDomainOrNull()
            },
    )

internal fun BubbleSkinStyleApiData.toDomainOrNull(): BubbleSkinStyle? {
    // Checks run in order and the first failure returns null, so each dropped style logs one
    // warning.
    if (styleId.isBlank()) {
        mapperLogger.w { "丢弃 styleId 为空的皮肤样式" }
        return null
    }
    val protocol =
        skin ?: run {
            mapperLogger.w { "丢弃皮肤样式 $styleId:缺少 skin 协议" }
            return null
        }
    // Runs before any asset URL is built, so a rejected protocol never reaches joinAssetUrl.
    val errors = protocol.validate()
    if (errors.isNotEmpty()) {
        mapperLogger.w { "丢弃皮肤样式 $styleId:皮肤协议校验失败 ${errors.joinToString { "${it.field}(${it.reason})" }}" }
        return null
    }
    val isStatic =
        when (textMode?.trim()?.lowercase()) {
            // A missing or blank mode means overlay text, matched ignoring case and surrounding
            // spaces. Any other value drops the style rather than defaulting.
            null, "", "overlay" -> false
            "static" -> true
            else -> {
                mapperLogger.w { "丢弃皮肤样式 $styleId:未知文字模式 $textMode" }
                return null
            }
        }
    return BubbleSkinStyle(
        styleId = styleId,
        skin = protocol,
        staticImageUrl = joinAssetUrl(assetBaseUrl, protocol.assets.static),
        // animated 可选:缺失时为 null。
        animatedImageUrl = protocol.assets.animated?.let { joinAssetUrl(assetBaseUrl, it) },
        isFixedImage = isStatic,
    )
}
