package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.domain.subscription.usecase.ToggleSubscriptionUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ToggleSubscriptionUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ToggleSubscriptionUseCase {
    override fun invoke(): ToggleSubscriptionUseCase {
        // A scoped component resolves from its own scope, and any other component falls back to
        // the Koin root scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // Lookup runs on each invoke. Instance reuse depends on the Koin definition.
        return scope.get(qualifier, parameters)
    }
}
