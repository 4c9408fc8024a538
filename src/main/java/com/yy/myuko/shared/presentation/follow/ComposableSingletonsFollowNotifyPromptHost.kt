package com.yy.myuko.shared.presentation.follow

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.yy.myuko.shared.presentation.widget.DialogMessageText

/** Message body of the follow-notify prompt dialog. */
internal val followNotifyPromptMessage: @Composable (ColumnScope.() -> Unit) = {
    DialogMessageText("收藏的剧更新了，第一时间在通知栏提醒你。")
}
