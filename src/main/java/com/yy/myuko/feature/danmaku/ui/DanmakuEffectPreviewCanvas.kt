package com.yy.myuko.feature.danmaku.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.yy.myuko.feature.danmaku.dfm.DfmEffectDrawer
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect

/** True when a preview of [effect] animates: the effect looks different from one moment to the next. */
fun isDanmakuEffectPreviewAnimated(effect: DanmakuEffect): Boolean = DfmEffectDrawer.animates(effect)

/**
 * Runs [draw] on an Android canvas the size of this scope and lays what it drew into the scope:
 * the Compose canvas of this build is Skia's, not Android's.
 */
internal fun DrawScope.drawOnAndroidCanvas(draw: (android.graphics.Canvas) -> Unit) {
    val w = size.width.toInt()
    val h = size.height.toInt()
    if (w <= 0 || h <= 0) return
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    draw(android.graphics.Canvas(bitmap))
    drawImage(bitmap.asImageBitmap())
    bitmap.recycle()
}
