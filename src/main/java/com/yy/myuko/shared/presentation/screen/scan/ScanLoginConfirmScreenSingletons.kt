package com.yy.myuko.shared.presentation.screen.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.yy.myuko.shared.presentation.widget.DialogMessageText

/** Dialog message asking the user to refresh the QR code on the computer and scan again. */
internal val confirmRefreshQrCodeMessage: @Composable ColumnScope.() -> Unit = {
    DialogMessageText("\u8bf7\u5728\u7535\u8111\u7aef\u5237\u65b0\u4e8c\u7ef4\u7801\u540e\u91cd\u65b0\u626b\u63cf")
}

/** Dialog message asking the user to check the network and retry. */
internal val confirmNetworkErrorMessage: @Composable ColumnScope.() -> Unit = {
    DialogMessageText("\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5")
}
