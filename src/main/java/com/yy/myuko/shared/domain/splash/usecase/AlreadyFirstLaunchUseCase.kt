/*
 * Logs a debug line, then asks the splash repository to record that the app has already launched
 * once; nothing is returned.
 */
package com.yy.myuko.shared.domain.splash.usecase

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.splash.SplashRepository

class AlreadyFirstLaunchUseCase(
    private val repository: SplashRepository,
) {
    private val logger: Logger = logger("AlreadyFirstLaunchUseCase")

    operator fun invoke() {
        logger.d { "标记应用已启动过" }
        repository.alreadyFirstLaunch()
    }
}
