package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Static local: providing a different Toaster recomposes the whole provided subtree; without a
 * provider it falls back to the Toaster object.
 */
val LocalToaster =  staticCompositionLocalOf<Toaster>  { Toaster }

fun Toaster.failed(
    text: String,
    config: ToastConfig = ToastConfig.Default
) {
    show(DefaultToasts.error(text, config = config))
}

/**
 * The same text is shown for both outcomes.
 */
fun Toaster.showSucceedIfTrue(
    text: String,
    condition: Boolean,
    config: ToastConfig = ToastConfig.Default,
) {
    if (condition) {
        succeed(
            text = text,
            config = config
        )
    } else {
        failed(
            text = text,
            config = config
        )
    }
}

fun Toaster.succeed(
    text: String,
    config: ToastConfig = ToastConfig.Default
) {
    show(DefaultToasts.success(text, config = config))
}

fun Toaster.warning(
    text: String,
    config: ToastConfig = ToastConfig.Default
) {
    show(DefaultToasts.warning(text, config = config))
}

/**
 * Shows toasts. The companion shows them through [GlobalToaster], in the app's toast host.
 */
interface Toaster {
    fun show(toast: Toast)

    fun show(text: String) = show(Toast(text))

    /** Hides a toast that has no duration. */
    fun dismiss() = GlobalToaster.dismiss()

    companion object : Toaster by GlobalToaster
}

/**
 * Process-wide toaster: [events] carries each toast to the toast host, null meaning dismiss.
 */
object GlobalToaster : Toaster {
    private val mutableEvents = MutableSharedFlow<Toast?>(extraBufferCapacity = 16)

    val events: SharedFlow<Toast?> = mutableEvents.asSharedFlow()

    override fun show(toast: Toast) {
        mutableEvents.tryEmit(toast)
    }

    override fun dismiss() {
        mutableEvents.tryEmit(null)
    }
}

/** Same local as [LocalToaster]. */
@get:JvmName("localToaster")
val localToaster get() = LocalToaster
