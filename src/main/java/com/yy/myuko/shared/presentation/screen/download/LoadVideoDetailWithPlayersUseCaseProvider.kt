/*
 * Acts as a deferred getter for LoadVideoDetailWithPlayersUseCase and asks Koin for it each time
 * the function is invoked.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.video.usecase.LoadVideoDetailWithPlayersUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class LoadVideoDetailWithPlayersUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<LoadVideoDetailWithPlayersUseCase> {
    /**
     * The component's type decides the scope: its own scope for a KoinScopeComponent, otherwise
     * the root scope, and Koin throws if no definition matches.
     */
    override operator fun invoke(): LoadVideoDetailWithPlayersUseCase = (if
            (component is KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(LoadVideoDetailWithPlayersUseCase::class, qualifier, parameters)
}
