package com.yy.myuko.shared.presentation.navigation

/** A route that only a signed-in user may open; [loginMessage] tells the user why they must sign in. */
interface RequiresLogin {
    val loginMessage: String get() = "请先登录"
}
