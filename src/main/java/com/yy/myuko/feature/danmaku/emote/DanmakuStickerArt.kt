package com.yy.myuko.feature.danmaku.emote

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Vector stickers used to render `[id]` emote tokens, drawn with Compose primitives. Each sticker
 * is centered in the `size` square that starts at `topLeft`.
 */
@StabilityInferred(parameters = 0)
object DanmakuStickerArt {

  /** Registered ids. */
  internal val ids: List<String> = listOf("heart", "star", "like", "fire", "crown", "doge")

  /**
   * Draws the sticker for [id] into the square `[topLeft, topLeft + size)`. Returns true if the
   * id is a known built-in sticker (and was drawn), false for unknown ids.
   */
  fun DrawScope.drawSticker(
    id: String,
    topLeft: Offset,
    size: Float,
    alpha: Float = 1f,
  ): Boolean {
    // Every shape is laid out in multiples of r around the square's center. For example, size 24
    // at topLeft (10, 0) gives r = 12 and center (22, 12).
    val r = size * 0.5f
    val cx = topLeft.x + r
    val cy = topLeft.y + r
    when (id) {
      "heart" -> heart(cx, cy, r, alpha)
      "star" -> star(cx, cy, r, alpha)
      "like" -> thumbUp(cx, cy, r, alpha)
      "fire" -> fire(cx, cy, r, alpha)
      "crown" -> crown(cx, cy, r, alpha)
      "doge" -> doge(cx, cy, r, alpha)
      else -> return false
    }
    return true
  }

  private fun DrawScope.heart(cx: Float, cy: Float, r: Float, a: Float) {
    val color = Color(0xFFFF4E6B)
    val lobe = r * 0.45f
    // Two lobes + a downward triangle reads as a heart at small sizes.
    drawCircle(color, lobe, Offset(cx - r * 0.4f, cy - r * 0.2f), a)
    drawCircle(color, lobe, Offset(cx + r * 0.4f, cy - r * 0.2f), a)
    val tri =
      Path().apply {
        // The top edge at cy - 0.05r lies inside both lobes, which reach down to cy + 0.25r, so no
        // gap shows between lobes and triangle.
        moveTo(cx - r * 0.82f, cy - r * 0.05f)
        lineTo(cx + r * 0.82f, cy - r * 0.05f)
        lineTo(cx, cy + r * 0.85f)
        close()
      }
    drawPath(tri, color, a)
  }

  private fun DrawScope.star(cx: Float, cy: Float, r: Float, a: Float) {
    val path = Path()
    // Five outer points, each followed by the inner point between it and the next.
    for (i in 0 until 5) {
      // Outer points start at -90° (straight up) and step 72°. Inner points sit at the odd
      // multiples of 36°, halfway between, at radius 0.42r.
      val outerAngle = (i * 72 - 90) * Math.PI / 180.0
      val innerAngle = ((i * 2 + 1) * 36 - 90) * Math.PI / 180.0
      val x = cx + (kotlin.math.cos(outerAngle) * r).toFloat()
      val y = cy + (kotlin.math.sin(outerAngle) * r).toFloat()
      val innerX = cx + (kotlin.math.cos(innerAngle) * r * 0.42f).toFloat()
      val innerY = cy + (kotlin.math.sin(innerAngle) * r * 0.42f).toFloat()
      if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
      path.lineTo(innerX, innerY)
    }
    path.close()
    drawPath(path, Color(0xFFFFD54A), a)
  }

  private fun DrawScope.thumbUp(cx: Float, cy: Float, r: Float, a: Float) {
    val color = Color(0xFFFFC24E)
    // Rough thumb-up: palm + thumb nub + small finger nub.
    drawRoundRect(
      color,
      topLeft = Offset(cx - r * 0.6f, cy - r * 0.1f),
      size = androidx.compose.ui.geometry.Size(r * 1.1f, r * 0.9f),
      cornerRadius = CornerRadius(r * 0.2f),
      alpha = a,
    )
    drawRoundRect(
      color,
      topLeft = Offset(cx - r * 0.85f, cy + r * 0.1f),
      size = androidx.compose.ui.geometry.Size(r * 0.4f, r * 0.7f),
      cornerRadius = CornerRadius(r * 0.15f),
      alpha = a,
    )
    drawRoundRect(
      color,
      topLeft = Offset(cx - r * 0.1f, cy - r * 0.85f),
      size = androidx.compose.ui.geometry.Size(r * 0.35f, r * 0.95f),
      cornerRadius = CornerRadius(r * 0.18f),
      alpha = a,
    )
  }

  private fun DrawScope.fire(cx: Float, cy: Float, r: Float, a: Float) {
    val outer =
      Path().apply {
        moveTo(cx, cy - r)
        // The two cubics mirror each other about cx, running from the top tip down the right side
        // to the bottom and back up the left.
        cubicTo(cx + r * 0.9f, cy - r * 0.2f, cx + r * 0.6f, cy + r, cx, cy + r)
        cubicTo(cx - r * 0.6f, cy + r, cx - r * 0.9f, cy - r * 0.2f, cx, cy - r)
      }
    drawPath(outer, Color(0xFFFF7A29), a)
    // This is drawn after the outer flame so the yellow core paints over the orange.
    val inner =
      Path().apply {
        moveTo(cx, cy - r * 0.1f)
        cubicTo(cx + r * 0.45f, cy + r * 0.2f, cx + r * 0.3f, cy + r * 0.85f, cx, cy + r * 0.85f)
        cubicTo(cx - r * 0.3f, cy + r * 0.85f, cx - r * 0.45f, cy + r * 0.2f, cx, cy - r * 0.1f)
      }
    drawPath(inner, Color(0xFFFFD54A), a)
  }

  private fun DrawScope.crown(cx: Float, cy: Float, r: Float, a: Float) {
    val path =
      Path().apply {
        // The outline runs from the bottom-left up the left spike, dips, peaks at the center,
        // dips, climbs the right spike, then closes along the base.
        moveTo(cx - r, cy + r * 0.6f)
        lineTo(cx - r, cy - r * 0.4f)
        lineTo(cx - r * 0.45f, cy + r * 0.1f)
        lineTo(cx, cy - r * 0.7f)
        lineTo(cx + r * 0.45f, cy + r * 0.1f)
        lineTo(cx + r, cy - r * 0.4f)
        lineTo(cx + r, cy + r * 0.6f)
        close()
      }
    drawPath(path, Color(0xFFFFD700), a)
  }

  private fun DrawScope.doge(cx: Float, cy: Float, r: Float, a: Float) {
    // Simple face: head + two eye dots + smile.
    val fur = Color(0xFFF2C94C)
    // A head radius of 0.95r leaves a small margin inside the square.
    drawCircle(fur, r * 0.95f, Offset(cx, cy), a)
    drawCircle(Color(0xFF7A5C1E), r * 0.14f, Offset(cx - r * 0.38f, cy - r * 0.18f), a)
    drawCircle(Color(0xFF7A5C1E), r * 0.14f, Offset(cx + r * 0.38f, cy - r * 0.18f), a)
    // Mouth smile as a stroked arc.
    drawArc(
      color = Color(0xFF5A3E12),
      startAngle = 20f,
      sweepAngle = 140f,
      useCenter = false,
      topLeft = Offset(cx - r * 0.45f, cy - r * 0.1f),
      size = androidx.compose.ui.geometry.Size(r * 0.9f, r * 0.7f),
      alpha = a,
      style = Stroke(width = r * 0.14f),
    )
  }
}
