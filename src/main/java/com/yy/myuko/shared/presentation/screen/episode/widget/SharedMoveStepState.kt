/*
 * Chooses whether the episode shared move animates or steps, based on sdkInt and either a debug
 * override or a remote flag, and writes that choice to crash breadcrumbs under shared_move only
 * when it changes.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.shared.presentation.screen.episode.danmaku.CrossThreadUiValue

/** 共享 move 动画的开关源：远端默认 on，debugOverride 可强制。 */
internal class SharedMoveStepState(
    private val sdkInt: () -> Int?,
    private val debugOverride: () -> Boolean? = { null },
    private val tag: (String, String) -> Unit = { key, value ->
        CrashBreadcrumbs.tag(key, value)
    },
) {
    // 远端开关，缺省按 on（保留动画）。
    var remoteStepOn by CrossThreadUiValue(true)
        private set

    /** 拉公开配置后更新开关（null = 未拿到远端配置，保持当前值）。 */
    fun applyConfigs(configs: Map<String, String>?) {
        configs?.let { remoteStepOn = SharedMoveStepA12.fromConfigs(it) }
        tagCrashScene()
    }

    // A non-null debugOverride wins; otherwise remoteStepOn, which starts as true, is used.
    fun sharedMoveAnimated(): Boolean =
        episodeSharedMoveAnimated(
            sdkInt(),
            debugOverride() ?: remoteStepOn,
        )

    /** 把当前共享 move 走动画还是分步的状态打进崩溃上下文，状态不变时不重复打。 */
    fun tagCrashScene() {
        if (sdkInt() == null) return
        tagCrashScene(sharedMoveAnimated())
    }

    fun tagCrashScene(animated: Boolean) {
        if (sdkInt() == null) return
        val next = if (animated) "anim" else "step"
        // Repeated outcomes are tagged only once; a null sdkInt skips tagging and leaves lastTag
        // unchanged.
        if (next != lastTag) {
            lastTag = next
            tag("shared_move", next)
        }
    }

    private var lastTag: String? = null

    // This block is declared after lastTag, so that field is already null when the first tag runs.
    init {
        tagCrashScene()
    }
}

