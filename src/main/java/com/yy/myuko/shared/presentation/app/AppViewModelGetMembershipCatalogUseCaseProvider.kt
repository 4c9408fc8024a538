/*
 * Wraps a Koin lookup of GetMembershipCatalogUseCase as a function value that resolves it on each
 * call. The component decides the scope, and the stored qualifier and parameters go to the lookup
 * unchanged.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppViewModelGetMembershipCatalogUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetMembershipCatalogUseCase {
    override fun invoke(): GetMembershipCatalogUseCase {
        // A KoinScopeComponent contributes its own scope; any other component falls back to the
        // root scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(
            clazz = GetMembershipCatalogUseCase::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
