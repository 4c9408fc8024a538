/*
 * Resolves a MembershipRepository from Koin whenever it is invoked. It chooses the component's
 * scope if it has one, otherwise the root scope, and forwards the stored qualifier and parameters.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.domain.membership.MembershipRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppViewModelMembershipRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> MembershipRepository {
    override fun invoke(): MembershipRepository {
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // Each invocation repeats this lookup, so whether the same instance comes back depends on
        // how the type is defined in Koin.
        return scope.get(
            clazz = MembershipRepository::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
