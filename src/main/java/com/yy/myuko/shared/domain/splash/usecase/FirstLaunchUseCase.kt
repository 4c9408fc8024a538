/*
 * Asks the splash repository whether this is the first launch, logs the answer at debug level and
 * returns it; AlreadyFirstLaunchUseCase is what marks the launch.
 */
package com.yy.myuko.shared.domain.splash.usecase

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.splash.SplashRepository

class FirstLaunchUseCase(
    private val repository: SplashRepository,
) {
    private val logger: Logger = logger("FirstLaunchUseCase")

    operator fun invoke(): Boolean {
        val isFirstLaunch = repository.isFirstLaunch()
        logger.d { "检查是否首次启动: $isFirstLaunch" }
        return isFirstLaunch
    }
}
