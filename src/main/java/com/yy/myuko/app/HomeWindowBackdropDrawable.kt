/*
 * Paints the home backdrop inside the bounds in up to three layers. First the page color fills
 * everything, then a solid header band is drawn from the top, then a vertical header-to-page
 * gradient is drawn below it. Each layer paints over the one before.
 */
package com.yy.myuko.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.yy.myuko.shared.presentation.screen.main.HomeWindowBackdropSpec

/**
 * The home backdrop as a window background: the header color down to [HomeWindowBackdropSpec.solidBottomPx],
 * fading into the page color by [HomeWindowBackdropSpec.fadeBottomPx], the page color below.
 */
class HomeWindowBackdropDrawable(private val spec: HomeWindowBackdropSpec) : Drawable() {
    private val paint = Paint()

    override fun draw(canvas: Canvas) {
        val b = bounds
        val solid = spec.solidBottomPx.toFloat()
        // fade is raised to at least solid: with solid 100 and fade 60, fade becomes 100, and the
        // gradient step is skipped.
        val fade = maxOf(spec.fadeBottomPx.toFloat(), solid)
        // The shader left by the previous draw must be cleared here, or the plain fills would
        // paint the old gradient.
        paint.shader = null
        paint.color = spec.pageArgb
        canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), paint)
        if (solid > 0f) {
            paint.color = spec.headerArgb
            canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.top + solid, paint)
        }
        if (fade > solid) {
            // The gradient endpoints sit at the band's top and bottom edges, and CLAMP holds the
            // end colors beyond them.
            paint.shader = LinearGradient(0f, b.top + solid, 0f, b.top + fade, spec.headerArgb, spec.pageArgb, Shader.TileMode.CLAMP)
            canvas.drawRect(b.left.toFloat(), b.top + solid, b.right.toFloat(), b.top + fade, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
