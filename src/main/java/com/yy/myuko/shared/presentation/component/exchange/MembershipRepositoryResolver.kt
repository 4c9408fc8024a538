/*
 * Resolves MembershipRepository from Koin whenever invoked; whether the same instance comes back
 * depends on how the definition is declared.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.membership.MembershipRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MembershipRepositoryResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> MembershipRepository {
    override fun invoke(): MembershipRepository {
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        return scope.get<MembershipRepository>(qualifier, parameters)
    }
}
