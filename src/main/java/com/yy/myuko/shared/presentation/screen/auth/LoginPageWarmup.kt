package com.yy.myuko.shared.presentation.screen.auth

/** The login page warm-up: loads the classes the page needs ahead of its first opening. */
object LoginPageWarmup {
    fun run(): LoginPageWarmupResult {
        val classes = LoginPageClassPreload_jvmKt.preloadLoginPageClasses()
        return LoginPageWarmupResult(
            0,
            false,
            classes.loadedCount,
            classes.requestedCount,
            classes.failedCount,
            classes.signature,
        )
    }
}
