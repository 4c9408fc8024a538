/*
 * Derives the prefetch inputs from a membership catalog: the distinct http icon URLs, a pixel size
 * for each URL, and the Coil request that loads one URL at that size. Sizes come from fixed dp
 * values scaled by density. The JvmName annotation places these top-level functions in the
 * MembershipIconPrefetcherKt facade class.
 */
@file:JvmName("MembershipIconPrefetcherKt")

package com.yy.myuko.shared.data.membership

import android.content.Context

import coil3.request.CachePolicy
import coil3.PlatformContext
import coil3.request.ImageRequest
import coil3.size.Precision

import com.yy.myuko.shared.domain.membership.model.MembershipCatalog

import kotlin.math.ceil

/**
 * catalog 中全部不重复的 http 图标 URL（权益图标层与等级 emblem）。
 */
internal fun MembershipCatalog.iconUrls(): List<String> =
    levels.asSequence()
        .flatMap { level ->
            level.benefits.asSequence().flatMap { it.iconLayers.asSequence() } +
                level.emblem.asSequence()
        }
        .map { it.url }
        .filter { it.startsWith("http", ignoreCase = true) }
        .distinct()
        .toList()

/**
 * 图标目标尺寸：权益图标(28dp) / emblem(114dp) × 当前设备 density，同一 URL 取较大值。
 */
internal fun MembershipCatalog.iconPrefetchTargetsPx(density: Float): Map<String, Int> {
    // At density 2.75 this gives 28 × 2.75 = 77 px for benefit icons and 114 × 2.75 = 313.5,
    // rounded up to 314 px, for emblems.
    val iconPx = membershipIconPrefetchPx(28f, density)
    val emblemPx = membershipIconPrefetchPx(114f, density)
    val targets = LinkedHashMap<String, Int>()
    fun put(url: String, px: Int) {
        // This is the same http filter iconUrls uses, so both produce the same set of URLs.
        if (!url.startsWith("http", ignoreCase = true)) return
        // A URL used both as a benefit icon (77) and as an emblem (314) keeps 314, whichever is
        // visited first.
        targets[url] = maxOf(targets[url] ?: 0, px)
    }
    for (level in levels) {
        for (benefit in level.benefits) {
            for (layer in benefit.iconLayers) {
                put(layer.url, iconPx)
            }
        }
        for (layer in level.emblem) {
            put(layer.url, emblemPx)
        }
    }
    return targets
}

/**
 * dp 换算为像素（density 至少按 0.1 计，结果至少为 1）。
 */
fun membershipIconPrefetchPx(dp: Float, density: Float): Int =
    ceil(dp * density.coerceAtLeast(0.1f)).toInt().coerceAtLeast(1)

/**
 * 会员图标预热请求，按 [sizePx] 目标尺寸加载。
 * [forceRefresh] 为 true 时内存与磁盘缓存策略均为 WRITE_ONLY（覆盖旧缓存），
 * 否则按默认策略（命中缓存直接返回）。
 */
internal fun membershipIconPrefetchRequest(
    context: Context,
    url: String,
    sizePx: Int,
    forceRefresh: Boolean,
): ImageRequest = ImageRequest.Builder(PlatformContext.INSTANCE) // JVM coil has one platform context; [context] is not needed
    .data(url)
    .size(sizePx, sizePx)
    .precision(Precision.INEXACT)
    .apply {
        // WRITE_ONLY skips reading the existing cache entries but still stores the fresh result,
        // so old entries are replaced. When this is false, no policy is set and the loader's
        // defaults apply.
        if (forceRefresh) {
            diskCachePolicy(CachePolicy.WRITE_ONLY)
            memoryCachePolicy(CachePolicy.WRITE_ONLY)
        }
    }
    .build()
