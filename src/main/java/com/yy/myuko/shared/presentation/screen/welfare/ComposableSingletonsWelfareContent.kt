/*
 * Holds the watch card's background glow, plus a preview of the welfare page, as composable
 * lambdas. The glow lambda derives per-axis scales from the box constraints against a 343×142
 * base, then emits one box per entry in WatchCardGlowCircles. RenderEffectBlurDowngrade.active is
 * read once per run and decides, for every circle, between a radial-gradient imitation and a
 * blurred solid circle.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.times
import com.yy.myuko.shared.presentation.widget.dynamic.RenderEffectBlurDowngrade
import com.yy.myuko.shared.presentation.widget.dynamic.debugSkippableBlur

/**
 * Both lambdas are vals of this object, so each use shares one instance.
 */
internal object ComposableSingletonsWelfareContent {
    /** 手表卡片背景的白色发光圆层，按 343×142 的基准尺寸缩放。 */
    val watchCardGlowLayer: @Composable BoxWithConstraintsScope.() -> Unit = {
        val xScale = maxWidth / 343f
        val yScale = maxHeight / 142f
        val scale = minOf(xScale, yScale)
        // 模糊降级时用径向渐变模拟发光，否则直接对实心圆做模糊
        val useVisualFallback = RenderEffectBlurDowngrade.active
        for (spec in WatchCardGlowCircles) {
            // The radius uses the smaller axis scale so circles stay round, while centres scale
            // per axis; in a 686×142 box xScale is twice yScale, so centerX doubles but the radius
            // follows yScale.
            val r = spec.radius * scale
            if (useVisualFallback) {
                // 渐变外径为 radius + blur，实心部分延伸到 radius - blur
                val outerRadius = spec.blur + r
                // Fraction of the gradient kept at full alpha; with r 40 and blur 20, outerRadius
                // is 60 and innerStop is 20/60 ≈ 0.33, and a blur larger than r clamps it to 0 so
                // the stop stays in range.
                val innerStop = ((r - spec.blur) / outerRadius).coerceIn(0f, 1f)
                // Shifting by outerRadius and sizing to its double centres the gradient disc on
                // the scaled spec point.
                Box(
                    Modifier
                        .offset(
                            x = spec.centerX * xScale - outerRadius,
                            y = spec.centerY * yScale - outerRadius,
                        ).size(2 * outerRadius)
                        .background(
                            brush =
                                Brush.radialGradient(
                                    0f to Color.White.copy(alpha = spec.alpha),
                                    innerStop to Color.White.copy(alpha = spec.alpha),
                                    1f to Color.Transparent,
                                ),
                            shape = CircleShape,
                        ),
                )
            } else {
                // Solid circle of radius r centred on the spec point; the unbounded edge treatment
                // lets the blur spread past the box instead of being cut at its edges.
                Box(
                    Modifier
                        .offset(
                            x = spec.centerX * xScale - r,
                            y = spec.centerY * yScale - r,
                        ).size(r * 2)
                        .debugSkippableBlur(spec.blur, BlurredEdgeTreatment.Unbounded)
                        .background(
                            color = Color.White.copy(alpha = spec.alpha),
                            shape = CircleShape,
                        ),
                )
            }
        }
    }

    /** 预览用内容：以假数据渲染福利页。 */
    private val welfareContentPreview: @Composable ColumnScope.() -> Unit = {
        WelfareContent(fakeWelfareState, {}, {})
    }
}
