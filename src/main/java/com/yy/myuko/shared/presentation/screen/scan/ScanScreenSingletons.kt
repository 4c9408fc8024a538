package com.yy.myuko.shared.presentation.screen.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.yy.myuko.shared.presentation.widget.DialogMessageText

/** Slot content that draws nothing. */
internal val scanEmptyModifierContent: @Composable (Modifier) -> Unit = { }

/** Dialog message asking the user to refresh the QR code on the computer and scan again. */
internal val scanRefreshQrCodeMessage: @Composable ColumnScope.() -> Unit = {
    DialogMessageText("\u8bf7\u5728\u7535\u8111\u7aef\u5237\u65b0\u4e8c\u7ef4\u7801\u540e\u91cd\u65b0\u626b\u63cf")
}

/** Dialog message asking the user to check the network and retry. */
internal val scanNetworkErrorMessage: @Composable ColumnScope.() -> Unit = {
    DialogMessageText("\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5")
}

/** Dialog message asking the user to log in with the same account as on the computer before scanning. */
internal val scanAccountMismatchMessage: @Composable ColumnScope.() -> Unit = {
    DialogMessageText("\u8bf7\u4f7f\u7528\u4e0e\u7535\u8111\u7aef\u76f8\u540c\u7684\u8d26\u53f7\u767b\u5f55\u540e\u518d\u626b\u7801")
}

/** Composable content that draws nothing. */
internal val scanEmptyContent: @Composable () -> Unit = { }
