package com.yy.myuko.shared.domain.ad

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the ad SDK's initialization back during startup: [arm] in the main process at launch,
 * [markFirstDraw] on the first drawn frame releases it. Never armed, it is released from the start.
 */
object AdSdkInitDeferral {
    @Volatile
    private var armed = false

    private val released = CompletableDeferred<Unit>()

    val isReleased: Boolean get() = !armed || released.isCompleted

    fun arm() {
        armed = true
    }

    fun markFirstDraw() {
        released.complete(Unit)
    }

    /** Returns once startup let the SDK go (at once when it is released). */
    suspend fun awaitStartupIdle() {
        if (isReleased) return
        released.await()
    }
}

/** Settles once the boot splash ad is over (shown, skipped or failed), with the reason. */
class AdBootSplashSignal {
    private val _settled = MutableStateFlow(false)
    val settled: StateFlow<Boolean> = _settled.asStateFlow()

    @Volatile
    var reason: String? = null
        private set

    /** Only the first call's reason is kept. */
    fun settle(reason: String) {
        if (_settled.value) return
        this.reason = reason
        _settled.value = true
    }
}

/** Returns once the first screen has drawn (the startup deferral is released). */
suspend fun waitForFirstScreenReady() = AdSdkInitDeferral.awaitStartupIdle()
