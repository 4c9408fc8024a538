/*
 * Holds the fixed title configs for the login and register pages. Each has one main line and shows
 * the decor icon.
 */
package com.yy.myuko.shared.domain.auth.model

/** 登录、注册页的默认标题（服务端未下发时使用）。 */
object AuthTitleDefaults {
    val login: AuthTitleConfig = AuthTitleConfig(
        mainTitleLines = listOf("欢迎回来"),
        subTitleSegments = listOf(AuthTextSegment("登录后同步你的观看记录与收藏")),
        showDecorIcon = true,
    )

    /**
     * GetRegisterTitleConfigUseCase copies this config and replaces only its subtitle segments.
     */
    val register: AuthTitleConfig = AuthTitleConfig(
        mainTitleLines = listOf("注册账号"),
        subTitleSegments = listOf(AuthTextSegment("注册即可"), AuthTextSegment("免费观看", highlighted = true)),
        showDecorIcon = true,
    )
}
