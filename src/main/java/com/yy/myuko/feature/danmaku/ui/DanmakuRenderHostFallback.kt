package com.yy.myuko.feature.danmaku.ui

import com.yy.myuko.core.platform.logger

/**
 * 遇到未显式处理的 [DanmakuRenderHost] 实现时的统一兜底：不崩、这一层不画、
 * 按 "层|类" 只记一次 ERROR。
 */
object DanmakuRenderHostFallback {
    /** 上报钩子：每次命中都会以 (层, 类名) 调用。 */
    private var onReport: ((layer: String, simpleName: String) -> Unit)? = null

    /** 是否在日志中附带异常堆栈。 */
    private var verbose: () -> Boolean = { false }

    private val log = logger("DanmakuRenderHost")
    private val logged = mutableSetOf<String>()

    /** 命中一次未知实现：不崩、这一层不画。 */
    fun onUnknown(state: DanmakuRenderHost, layer: String) {
        // Anonymous classes have no simpleName, so fall back to toString.
        val simple = state::class.simpleName ?: state::class.toString()
        onReport?.invoke(layer, simple)
        // 同一 "层|类" 只记首次，避免刷屏
        if (logged.add("$layer|$simple")) {
            val msg = "DanmakuRenderHost 的${layer}没接这种实现：$simple（不崩，这一层不画）"
            // verbose 时附堆栈；否则只记一行
            if (verbose()) log.e(IllegalStateException(msg)) { msg } else log.e { msg }
        }
    }
}
