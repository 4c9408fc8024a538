/*
 * Picks a local icon for a membership benefit when its remote icon layers can't be shown.
 * benefitIconNeedsLocalFallback decides whether to fall back, benefitFallbackIconFor sorts the
 * benefit into a category from its key and then its name, and rememberBenefitFallbackPainter turns
 * that category into a painter.
 */
package com.yy.myuko.shared.presentation.membership.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter

import com.yy.myuko.shared.Res
import com.yy.myuko.shared.domain.membership.model.BenefitIconLayer
import com.yy.myuko.shared.ic_mall_kind_4k
import com.yy.myuko.shared.ic_mall_kind_ad
import com.yy.myuko.shared.ic_mall_kind_download
import com.yy.myuko.shared.ic_mall_kind_svip
import com.yy.myuko.shared.ic_mall_tab_danmaku_skin
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.BenefitPlaceholder
import com.yy.myuko.shared.presentation.res.icon.speed

import org.jetbrains.compose.resources.painterResource

/**
 * Matched only against whole key segments, so "ad" inside a longer word such as "headline" doesn't
 * count as ad-free.
 */
private val AdTokens = setOf("ad", "ads", "noad", "noads", "adfree")

/** Local icon a membership benefit falls back to when it has no remote layers. */
enum class BenefitFallbackIcon { AdFree, Quality, Download, Line, Skin, Video, Generic }

/** Maps a membership benefit's key and name to a local fallback icon. */
fun benefitFallbackIconFor(key: String, name: String): BenefitFallbackIcon {
    val k = key.lowercase()
    // Splits on any non-alphanumeric run, e.g. "hd_video" gives ["hd", "video"], so the "hd"
    // segment picks Quality before the Video check runs.
    val segments = k.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    // First match wins, so order decides ties: "video_download" maps to Download because the
    // download check comes first.
    return when {
        k.contains("download") -> BenefitFallbackIcon.Download
        segments.any { it in AdTokens } || k.contains("adfree") || k.contains("noad") ->
            BenefitFallbackIcon.AdFree
        k.contains("resolution") || k.contains("quality") || k.contains("clarity") -> BenefitFallbackIcon.Quality
        segments.any { it == "hd" || it == "4k" } -> BenefitFallbackIcon.Quality
        k.contains("line") || k.contains("speed") || k.contains("route") || k.contains("accel") ->
            BenefitFallbackIcon.Line
        k.contains("skin") -> BenefitFallbackIcon.Skin
        k.contains("video") || k.contains("channel") -> BenefitFallbackIcon.Video
        // Name checks are reached only when nothing in the key matched, so a recognised key always
        // wins over the name.
        name.contains("广告") -> BenefitFallbackIcon.AdFree
        name.contains("清晰") || name.contains("画质") -> BenefitFallbackIcon.Quality
        name.contains("下载") -> BenefitFallbackIcon.Download
        name.contains("线路") || name.contains("加速") -> BenefitFallbackIcon.Line
        name.contains("皮肤") -> BenefitFallbackIcon.Skin
        name.contains("视频") || name.contains("频道") -> BenefitFallbackIcon.Video
        else -> BenefitFallbackIcon.Generic
    }
}

fun benefitIconNeedsLocalFallback(layers: List<BenefitIconLayer>, preferMappedFallback: Boolean): Boolean {
    // Mapped fallback wins even when remote layers have usable URLs.
    if (preferMappedFallback) return true
    // Only the first layer's url is checked; an empty list gives a null url and so returns true.
    return layers.firstOrNull()?.url.isNullOrBlank()
}

/**
 * Line and Generic draw vector icons from AppIcons; the other categories load drawable resources.
 */
@Composable
fun rememberBenefitFallbackPainter(icon: BenefitFallbackIcon): Painter = when (icon) {
    BenefitFallbackIcon.AdFree -> painterResource(Res.drawable.ic_mall_kind_ad)
    BenefitFallbackIcon.Quality -> painterResource(Res.drawable.ic_mall_kind_4k)
    BenefitFallbackIcon.Download -> painterResource(Res.drawable.ic_mall_kind_download)
    BenefitFallbackIcon.Line -> rememberVectorPainter(AppIcons.speed)
    BenefitFallbackIcon.Skin -> painterResource(Res.drawable.ic_mall_tab_danmaku_skin)
    BenefitFallbackIcon.Video -> painterResource(Res.drawable.ic_mall_kind_svip)
    BenefitFallbackIcon.Generic -> rememberVectorPainter(AppIcons.BenefitPlaceholder)
}
