package com.yy.myuko.core.ui.foundation.effect

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage

/** A pointer icon that draws nothing; null where the platform has no cursor (headless). */
private val hiddenPointerIcon: PointerIcon? by lazy {
    runCatching {
        PointerIcon(Toolkit.getDefaultToolkit().createCustomCursor(BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), Point(0, 0), "hidden"))
    }.getOrNull()
}

/** Hides the mouse pointer over this element while [visible] is false (as over a playing video). */
fun Modifier.cursorVisibility(visible: Boolean): Modifier {
    val hidden = if (visible) null else hiddenPointerIcon
    return if (hidden == null) this else pointerHoverIcon(hidden)
}
