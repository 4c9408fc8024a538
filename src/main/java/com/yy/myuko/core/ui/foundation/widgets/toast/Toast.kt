/*
 * Supplies toast content. One factory returns an emphasized icon-and-text toast as an anonymous
 * object, and one composable draws a status vector that fills its container.
 */
package com.yy.myuko.core.ui.foundation.widgets.toast

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.time.Duration

// 带强调样式的图标文本 Toast
internal fun EmphasizedIconText(
    text: String,
    config: ToastConfig,
    icon: @Composable () -> Unit
): Toast.IconText = object : Toast.IconText, EmphasizedToast {
    override val text: String = text
    override val config: ToastConfig = config
    override val icon: @Composable () -> Unit = icon
}

/**
 * Toast 状态图标组件
 * 直接渲染图标，配色由外部控制
 */
@Composable
fun ToastStatusIcon(imageVector: ImageVector, color: Color = Color.Unspecified) {
    Icon(
        imageVector = imageVector,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        tint = if (color != Color.Unspecified) color else LocalContentColor.current
    )
}

/**
 * A toast: what it shows and its [config].
 */
sealed interface Toast {
    val config: ToastConfig

    val layout: ToastLayout
        get() = config.layout

    val position: ToastPosition
        get() = config.position

    /** How long the toast stays; null keeps it until dismissed. */
    val duration: Duration?
        get() = config.duration

    interface Text : Toast {
        val text: String
    }

    interface Icon : Toast {
        val icon: @Composable () -> Unit
    }

    interface IconText : Toast {
        val text: String
        val icon: @Composable () -> Unit

        companion object {
            operator fun invoke(
                text: String,
                config: ToastConfig = ToastConfig.Default,
                icon: @Composable () -> Unit,
            ): IconText = object : IconText {
                override val text: String = text
                override val config: ToastConfig = config
                override val icon: @Composable () -> Unit = icon
            }

            /** [icon] drawn in [color], or in the content color when unspecified. */
            operator fun invoke(
                text: String,
                icon: ImageVector,
                color: Color = Color.Unspecified,
                config: ToastConfig = ToastConfig.Default,
            ): IconText = ToastIconText(text, config, icon, color)
        }
    }
}

/** Marks error and warning toasts, which draw the user's attention. */
interface EmphasizedToast

/** A plain text toast. */
fun Toast(text: String, config: ToastConfig = ToastConfig.Default): Toast.Text = object : Toast.Text {
    override val text: String = text
    override val config: ToastConfig = config
}

/** The time [this] toast stays on screen; null keeps it until dismissed. */
internal fun Toast.resolveToastDuration(): Duration? = duration

/** Tells an observer (diagnostics) the text of each toast shown. */
object ToastShown {
    @Volatile
    var observer: ((String) -> Unit)? = null

    fun report(toast: Toast) {
        val text = when (toast) {
            is Toast.IconText -> toast.text
            is Toast.Text -> toast.text
            is Toast.Icon -> return
        }
        observer?.invoke(text)
    }
}
