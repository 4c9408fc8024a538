/*
 * Feeds P2pHost's background gate from the process lifecycle while the boot is running, passing
 * this extender instance with each report.
 */
package com.yy.myuko.application.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.feature.videoplayer.player.P2pHost

/** Reports the app process going to the background and back to [P2pHost]'s background gate. */
class P2pHostExtender : KoinLifecycleExtender {
    /**
     * Below STARTED counts as background; the value is re-sent on every event, even when it has
     * not changed.
     */
    private val observer = LifecycleEventObserver { source, _ ->
        P2pHost.reportHostBackground(this, !source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }

    override fun doRunning(context: KoinBootContext) {
        platformLifecycleOwner.lifecycle.addObserver(observer)
    }

    override fun doStopping(context: KoinBootContext) {
        platformLifecycleOwner.lifecycle.removeObserver(observer)
        // This runs after the observer is removed, so no later event can report again.
        P2pHost.forgetHostBackground(this)
    }
}
