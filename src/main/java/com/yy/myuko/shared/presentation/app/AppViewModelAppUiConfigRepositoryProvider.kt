/*
 * Acts as a no-argument provider function that looks up an AppUiConfigRepository in Koin on every
 * call. It uses the component's own scope when it has one, otherwise the root scope.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.domain.config.AppUiConfigRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppViewModelAppUiConfigRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AppUiConfigRepository {
    override fun invoke(): AppUiConfigRepository {
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // A null qualifier selects the unqualified definition, and null parameters pass no
        // injected arguments.
        return scope.get(
            clazz = AppUiConfigRepository::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
