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
