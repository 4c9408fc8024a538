package com.yy.myuko.shared.presentation.screen.aboutus

/**
 * 「关于我们」展示的版本：主版本 [main] 与可选的补丁段 [patch]。
 */
internal data class AboutVersion(
    val main: String,
    val patch: String?,
)
