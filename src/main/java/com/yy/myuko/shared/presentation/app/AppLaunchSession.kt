/*
 * Keeps one flag for this process's launch, which can only be switched on, never back off.
 */
package com.yy.myuko.shared.presentation.app

/**
 * 本进程这次启动的会话:首次启动(展示新手引导)时由开屏标记。
 */
class AppLaunchSession {
    @Volatile
    var isFirstLaunchSession: Boolean = false
        private set

    fun markFirstLaunchSession() {
        isFirstLaunchSession = true
    }
}
