package com.yy.myuko.shared.presentation.screen.welfare

/**
 * 签到卡片底部入口行的纯数据快照。
 *
 * [text] 为入口行文案，[enabled] 表示入口是否可用，
 * [action] 为点击时派发的动作，为 `null` 时无可派发的动作。
 */
public data class SignInCardEntryUi(
    val text: String,
    val enabled: Boolean,
    val action: WelfareAction?,
)
