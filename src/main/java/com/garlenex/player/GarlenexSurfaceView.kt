/*
 * Helpers for texture-failure diagnostics and thumbnail capture: they read GL/EGL error state,
 * size thumbnails, report slow frame reads, and check frame timestamps against an anchor.
 */
package com.garlenex.player

import android.opengl.EGL14
import android.opengl.GLES20

/** 采集当前线程的 GL / EGL 错误码，以及是否缺少当前 EGL 上下文。 */
fun probeTexFailGl(): TexFailProbe {
    // A missing context is reported whether this returns null or EGL_NO_CONTEXT.
    val context = EGL14.eglGetCurrentContext()
    return TexFailProbe(
        GLES20.glGetError(),
        EGL14.eglGetError(),
        context == null || context == EGL14.EGL_NO_CONTEXT,
    )
}

/** 读取耗时超过 500ms 时返回一行慢抽帧日志，否则返回 null。 */
fun thumbSlowLine(
    readMs: Long,
    totalMs: Long,
    width: Int,
    height: Int,
    srcWidth: Int,
    srcHeight: Int,
): String? {
    // The test is strictly greater than, so a read of exactly 500ms returns null.
    if (readMs > 500L) {
        return "THUMBSLOW read=${readMs}ms total=${totalMs}ms ${width}x$height from ${srcWidth}x$srcHeight"
    }
    return null
}

/** 缩略图固定宽 160，高按源宽高比缩放并限制在 1..640；源尺寸无效时高为 1。 */
fun thumbnailSize(srcWidth: Int, srcHeight: Int): Pair<Int, Int> {
    // Long arithmetic keeps 160 * srcHeight from overflowing Int. For example, 1920x1080 gives 90,
    // and 100x1000 gives 1600, which is clamped to 640.
    val height = if (srcWidth > 0 && srcHeight > 0) {
        (160L * srcHeight / srcWidth).toInt().coerceIn(1, 640)
    } else {
        1
    }
    return 160 to height
}

/** 帧时间戳（ns）需为正，且落在锚点前 50ms 到锚点后 100ms 之间。 */
fun isUsablePresentationTime(presentationTime: Long, anchorTime: Long): Boolean =
    presentationTime > 0L &&
        presentationTime >= anchorTime - 50_000_000L &&
        presentationTime <= anchorTime + 100_000_000L
