/*
 * Invoked as a function, it resolves GetMergedPlayHistoryPageUseCase from Koin with the stored
 * qualifier and parameter factory, deferring the lookup until the call.
 */
package com.yy.myuko.shared.presentation.screen.history

import com.yy.myuko.shared.domain.playhistory.usecase.GetMergedPlayHistoryPageUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MergedPlayHistoryPageInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> Any? {
    override fun invoke(): Any? {
        // Scoped components look the use case up in their own scope so scoped definitions apply,
        // and all others fall back to the Koin root scope.
        val koinScope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return koinScope.get(
            clazz = GetMergedPlayHistoryPageUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
