package com.yy.myuko.feature.videoplayer.player.render

/**
 * Pure render-path hint reducer for the render-mode menu guard.
 *
 * Kernel events describe what actually happened; the menu also records the
 * queried GL reason while open. That raw reason is kept separate from the
 * observed [path]/[reason] so the next kernel event can replace it cleanly.
 */
internal data class RenderPathHintState(
    val path: RenderPath? = null,
    val reason: String? = null,
    val queriedGlReason: String? = null,
) {
    /**
     * Order matters: a secure reason from either source beats any needs-GL reason. The observed
     * reason asks for GL only while the path is GL, but a queried reason does so on any path.
     */
    val hint: RenderModeMenuHint
        get() = when {
            reason in KernelRenderPathReasons.SECURE ||
                queriedGlReason in KernelRenderPathReasons.SECURE ->
                RenderModeMenuHint.SECURE_ONLY
            path == RenderPath.GL && reason in KernelRenderPathReasons.NEEDS_GL_FEATURE ->
                RenderModeMenuHint.NEEDS_GL
            queriedGlReason in KernelRenderPathReasons.NEEDS_GL_FEATURE ->
                RenderModeMenuHint.NEEDS_GL
            else -> RenderModeMenuHint.NONE
        }

    /**
     * A null glReason clears any earlier queried reason.
     */
    fun onMenuOpened(glReason: GlReason?): RenderPathHintState =
        copy(queriedGlReason = glReason?.code)

    /**
     * Drops the queried reason so a menu query made earlier cannot outlive the kernel event that
     * replaces it.
     */
    fun onRenderPathChanged(path: RenderPath, reason: String?): RenderPathHintState =
        copy(
            path = path,
            reason = reason,
            queriedGlReason = null,
        )

    /**
     * A failed render-path switch leaves the hint state unchanged.
     */
    fun onRenderPathSwitchFailed(): RenderPathHintState = this
}
