package com.yy.myuko.shared.presentation.screen.bindingemail

/** 绑定邮箱提示从哪里发起：用户手动打开，或登录后按状态自动弹出。 */
enum class BindEmailPromptSource { Manual, Auto }
