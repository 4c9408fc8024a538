/*
 * Supplies GetFavoriteListUseCase from Koin whenever invoked, from the component's own scope if it
 * is a KoinScopeComponent and from the root scope otherwise.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class GetFavoriteListUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> GetFavoriteListUseCase {
    override fun invoke(): GetFavoriteListUseCase {
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // Each call resolves again, so whether the same instance comes back depends on how the
        // type is declared in the Koin module.
        return scope.get(qualifier, parameters)
    }
}
