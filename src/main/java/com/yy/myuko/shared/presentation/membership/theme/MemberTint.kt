/*
 * Turns membership token color lists into brushes and draws vector icons tinted with a horizontal
 * gradient. MemberTintedIcon builds its brush once per stops list. It then draws the icon into an
 * offscreen layer and paints the brush over it with SrcIn, so the gradient appears only where the
 * icon has pixels.
 */
package com.yy.myuko.shared.presentation.membership.theme

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter

/** 会员 token 渐变色 list → 横向 [Brush]；空为透明，单色为纯色。 */
fun List<Color>.toHorizontalBrush(): Brush = when (size) {
    // An empty list gives a transparent brush. Under SrcIn in MemberTintedIcon, that leaves the
    // icon invisible.
    0 -> SolidColor(Color.Transparent)
    // One color becomes a SolidColor because Compose gradient brushes need at least two colors.
    1 -> SolidColor(this[0])
    else -> Brush.horizontalGradient(this)
}

/** 会员 token 渐变色 list → 纵向 [Brush]；空为透明，单色为纯色。 */
fun List<Color>.toVerticalBrush(): Brush = when (size) {
    0 -> SolidColor(Color.Transparent)
    1 -> SolidColor(this[0])
    else -> Brush.verticalGradient(this)
}

/**
 * 按 [stops] 横向渐变 tint 的图标。
 * 走 Offscreen + [BlendMode.SrcIn]：内容层绘制后在自身 alpha 形状内填充一层横向渐变。
 */
@Composable
fun MemberTintedIcon(
    imageVector: ImageVector,
    stops: List<Color>,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
) {
    // Keyed on stops, so an equal list keeps reusing the same brush across recompositions.
    val brush = remember(stops) { stops.toHorizontalBrush() }
    val painter = rememberVectorPainter(imageVector)
    Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithCache {
                onDrawWithContent {
                    // The icon must be drawn first, so SrcIn has destination alpha to clip the
                    // brush against.
                    drawContent()
                    // SrcIn keeps the brush only where the icon has alpha. The offscreen layer
                    // limits this to the icon's own pixels rather than whatever is drawn behind
                    // it.
                    drawRect(brush, blendMode = BlendMode.SrcIn)
                }
            },
    )
}
