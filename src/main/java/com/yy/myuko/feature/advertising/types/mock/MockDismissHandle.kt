package com.yy.myuko.feature.advertising.types.mock

/** Handle whose dismiss runs through [runOnMain]; a bind after dismissal runs at once and repeated dismisses are ignored. */
class MockDismissHandle(private val runOnMain: ((() -> Unit)) -> Unit) : MockAdHandle {
    var dismissed = false
        private set
    private var action: (() -> Unit)? = null

    override fun dismiss() {
        runOnMain {
            // The check runs inside runOnMain, so repeated dismisses invoke the bound action at
            // most once.
            if (dismissed) return@runOnMain
            dismissed = true
            val pending = action
            // Cleared before invoking, so the action cannot run a second time.
            action = null
            pending?.invoke()
        }
    }

    fun bind(onDismiss: () -> Unit) {
        if (dismissed) onDismiss() else action = onDismiss
    }

    fun unbind() { action = null }
}
