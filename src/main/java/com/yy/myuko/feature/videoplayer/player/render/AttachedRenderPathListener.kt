/*
 * Forwards kernel render-path events into the shared RenderPathHintStore state flow, but only
 * while this listener's token is still the store's owner. Each accepted event is logged, then
 * reduced through RenderPathHintState and written back as the flow's new value.
 */
package com.yy.myuko.feature.videoplayer.player.render

/**
 * [KernelRenderPath.Listener] bound to one player attachment. Events are
 * ignored once RenderPathHintStore's owner is no longer [token].
 */
internal class AttachedRenderPathListener(
    internal val token: Any,
) : KernelRenderPath.Listener {
    override fun onRenderPathChanged(path: RenderPath, reason: String?) {
        // Identity comparison, so a listener from a replaced attachment, holding an older token,
        // drops its events.
        if (RenderPathHintStore.owner !== token) return
        RenderPathHintStore.Logger.i {
            "render_path_changed path=${path.code} " +
                "reason=${reason ?: "-"}"
        }
        // The reducer stores the new path and reason and clears queriedGlReason.
        RenderPathHintStore.stateFlow.value =
            RenderPathHintStore.stateFlow.value.onRenderPathChanged(path, reason)
    }

    override fun onRenderPathSwitchFailed(reason: String) {
        if (RenderPathHintStore.owner !== token) return
        RenderPathHintStore.Logger.i {
            "render_path_switch_failed reason=$reason"
        }
        // The reducer returns the same state instance, so StateFlow emits nothing new and only the
        // log records the failure.
        RenderPathHintStore.stateFlow.value =
            RenderPathHintStore.stateFlow.value.onRenderPathSwitchFailed()
    }
}
