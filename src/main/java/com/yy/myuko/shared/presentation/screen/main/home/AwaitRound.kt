/*
 * Builds a suspend block that, run in a coroutine scope, hands the modules and banner first-load
 * parts and the state machine to awaitRoundDone.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.home.model.VideoModulesResult

import kotlinx.coroutines.CoroutineScope

/**
 * The parameters are captured by the lambda, so nothing runs until the returned block is launched.
 */
private fun awaitRound(
    modules: CategoryContentStateMachine.FirstLoadPart<Either<GenericError, VideoModulesResult>>,
    banner: CategoryContentStateMachine.FirstLoadPart<BannersResult>,
    machine: CategoryContentStateMachine,
): suspend CoroutineScope.() -> Unit = {
    awaitRoundDone(modules, banner, machine)
}
