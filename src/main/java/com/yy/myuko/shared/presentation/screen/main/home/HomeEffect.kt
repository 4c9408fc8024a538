/*
 * Sends one-shot home messages straight to a toast once the splash overlay has completed, and
 * holds them in a buffer until then. The collector checks the splash state per message, so one
 * flow can switch from buffering to showing partway through. Hold and drain are synchronized on
 * the buffer, so emits and drains on different threads do not interleave mid-update.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlinx.coroutines.flow.FlowCollector

/** 首页一次性效果。 */
sealed interface HomeEffect {
    /** 给用户的提示文案。 */
    data class ShowMessage(val message: String) : HomeEffect
}

/**
 * 开屏遮罩未结束时到达的提示先压住,开屏结束后再取出;恢复在线后,压住的断网提示不再弹出。
 */
class SplashHeldMessageBuffer {
    private val messages = mutableListOf<String>()

    @Synchronized
    fun hold(message: String) {
        messages += message
    }

    /** 取出并清空;[online] 时去掉断网提示。 */
    @Synchronized
    fun drain(online: Boolean): List<String> {
        // The list is copied before clearing so the returned snapshot is unaffected by the clear.
        val held = messages.toList()
        messages.clear()
        // Only exact matches of the offline text are dropped. Example: held [offline, "x"] drained
        // online gives ["x"], and drained offline gives both.
        return if (online) held.filterNot { it == OFFLINE_MESSAGE } else held
    }

    private companion object {
        const val OFFLINE_MESSAGE = "网络不可用，请检查网络"
    }
}

/** 首页效果:开屏遮罩结束后直接提示,之前先压进 [splashHeldMessageBuffer]。 */
class HomePageSideEffectCollector(
    private val splashHeldMessageBuffer: SplashHeldMessageBuffer,
    private val toaster: Toaster,
    private val isSplashOverlayCompleted: () -> Boolean,
) : FlowCollector<HomeEffect> {
    override suspend fun emit(value: HomeEffect) {
        when (value) {
            is HomeEffect.ShowMessage ->
                if (isSplashOverlayCompleted()) {
                    toaster.show(ToastMessage.map(value.message, site = "HomePage"))
                } else {
                    splashHeldMessageBuffer.hold(value.message)
                }
        }
    }
}
