/*
 * Keeps RdicAppVisibility.foreground in step with the process lifecycle while the boot is running.
 * The observer is added on running and removed on stopping.
 */
package com.yy.myuko.application.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.component.ktor.addressing.rdic.RdicAppVisibility
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner

/** Writes the process's foreground state into [RdicAppVisibility], which the RDIC link and the heartbeat read. */
class AppVisibilityExtender : KoinLifecycleExtender {
    /**
     * Every event recomputes the flag from the current state, so STARTED and RESUMED count as
     * foreground and CREATED or below as background.
     */
    private val observer = LifecycleEventObserver { source, _ ->
        RdicAppVisibility.foreground.value = source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    override fun doRunning(context: KoinBootContext) {
        platformLifecycleOwner.lifecycle.addObserver(observer)
    }

    override fun doStopping(context: KoinBootContext) {
        platformLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
