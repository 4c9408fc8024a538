/*
 * Tracks one LifecycleOwner at a time and calls onPageStarted on each ON_START of that owner. bind
 * moves the single observer from any previous owner to the new one. unbind detaches only when
 * given the currently bound owner. clearOnPageStarted removes a callback only if it is still the
 * registered one, so an older caller cannot wipe a newer registration.
 */
package com.yy.myuko.feature.videoplayer.ui.pip

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PipPageLifecycle {
    @Volatile
    private var owner: LifecycleOwner? = null

    @Volatile
    internal var onPageStarted: (() -> Unit)? = null

    private val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            onPageStarted?.invoke()
        }
    }

    fun bind(owner: LifecycleOwner) {
        // Rebinding the same owner leaves its existing registration unchanged.
        if (this.owner === owner) return
        this.owner?.lifecycle?.removeObserver(observer)
        this.owner = owner
        owner.lifecycle.addObserver(observer)
    }

    fun unbind(owner: LifecycleOwner) {
        // Unbinding a stale owner keeps the current binding intact.
        if (this.owner !== owner) return
        owner.lifecycle.removeObserver(observer)
        this.owner = null
    }

    val currentState: Lifecycle.State?
        get() = owner?.lifecycle?.currentState

    // Clears the callback only if it is still the registered one.
    internal fun clearOnPageStarted(callback: () -> Unit) {
        if (onPageStarted === callback) onPageStarted = null
    }
}
