package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.domain.favorite.usecase.ToggleFavoriteUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ToggleFavoriteUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ToggleFavoriteUseCase {
    override fun invoke(): ToggleFavoriteUseCase {
        // A scoped component resolves from its own scope, and any other component falls back to
        // the Koin root scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // Lookup is deferred to each invoke. Whether the same instance returns depends on the Koin
        // definition.
        return scope.get(qualifier, parameters)
    }
}
