/*
 * Resolves a RetryFailedDownloadUseCase from Koin when invoked, returning it as Any? so the caller
 * must cast it.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.download.usecase.RetryFailedDownloadUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RetryUseCaseLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    /**
     * Nothing is cached: each call repeats the scope choice and the lookup.
     */
    override fun invoke(): Any? {
        // The component's own scope wins when it has one, so scoped definitions take priority over
        // the root scope.
        val scope =
            when (component) {
                is KoinScopeComponent -> component.scope
                else -> component.getKoin().scopeRegistry.rootScope
            }
        return scope.get(
            clazz = RetryFailedDownloadUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
