package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.yy.myuko.core.ui.foundation.widgets.SkeletonColors
import com.yy.myuko.core.ui.foundation.widgets.isSkeletonDark
import com.yy.myuko.core.ui.foundation.widgets.skeletonShimmerEasing
import com.yy.myuko.shared.domain.benefit.ShopTree
import com.yy.myuko.shared.domain.benefit.VisibleShop

internal fun parseHexColor(s: String): Color? {
    val cleaned = s.trim().removePrefix("#")
    return try {
        when (cleaned.length) {
            // "#3366CC" becomes 0xFF3366CC, fully opaque.
            6 -> Color(("FF$cleaned").toLong(16))     // RRGGBB → 加 alpha FF
            8 -> Color(cleaned.toLong(16))            // 已带 AARRGGBB
            else -> null
        }
    } catch (e: NumberFormatException) {
        // Non-hex characters yield null instead of throwing.
        null
    }
}

/**
 * 从 visibleShop.tops 里找 id=="cosmetic" 节点，取它第一个不在
 * [ShopTree.HIDDEN_SUBS] 里的子项作为默认分类。没有 cosmetic 节点时返回 null；
 * 没有可见子项时分类为 null。
 */
fun recommendThemesTarget(shop: VisibleShop?): Pair<String, String?>? {
    val top = shop?.tops?.firstOrNull { it.id == "cosmetic" } ?: return null
    val firstChild = top.children.firstOrNull { it.id !in ShopTree.HIDDEN_SUBS }
    // Still targets "cosmetic" when every child is hidden; only the category is null.
    return "cosmetic" to firstChild?.id
}

// ───── Skeleton shimmer brush ─────

/** 闪光扫描带的运动位置 + SkeletonColors 调出来的基底/高光色。 */
private data class ShimmerBrush(
    val translate: State<Float>,
    val base: Color,
    val highlight: Color,
)

/**
 * 1500ms 循环的闪光；颜色从 [SkeletonColors] 取。
 */
@Composable
private fun rememberShimmerBrush(): ShimmerBrush {
    val infiniteTransition = rememberInfiniteTransition(label = "skin-skeleton-shimmer")
    /**
     * Each cycle waits 200ms, then sweeps 0→1000 over 1500ms, then jumps back to 0.
     */
    val translate = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1500,
                delayMillis = 200,
                easing = skeletonShimmerEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "skin-skeleton-shimmer-translate",
    )
    val isDark = isSkeletonDark()
    val base = SkeletonColors.block(isDark)
    val highlight = SkeletonColors.shimmerOverBlock(isDark)
    /**
     * Keyed on the colors so a dark/light switch rebuilds the brush.
     */
    return remember(translate, base, highlight) {
        ShimmerBrush(translate = translate, base = base, highlight = highlight)
    }
}

/** 把 shimmer 渐变套到任意 Modifier 的 drawBehind 上；translate 由 [rememberShimmerBrush] 提供。 */
private fun Modifier.shimmer(brush: ShimmerBrush): Modifier {
    return this.drawBehind {
        // Reading the State inside drawBehind keeps per-frame updates in the draw phase, so the
        // animation redraws without recomposing.
        val animatedStart = brush.translate.value
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(brush.base, brush.highlight, brush.base),
                start = Offset(animatedStart - 300f, 0f),
                end = Offset(animatedStart, 0f),
            )
        )
    }
}
