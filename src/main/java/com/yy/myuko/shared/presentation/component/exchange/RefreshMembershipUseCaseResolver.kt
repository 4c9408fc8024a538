/*
 * Supplies RefreshMembershipUseCase on demand by querying Koin at invocation time rather than at
 * construction, so creating the resolver does no lookup.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class RefreshMembershipUseCaseResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> RefreshMembershipUseCase {
    override fun invoke(): RefreshMembershipUseCase {
        // Choosing the component's own scope lets definitions bound to that scope resolve, which
        // the root-scope fallback cannot see.
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        return scope.get<RefreshMembershipUseCase>(qualifier, parameters)
    }
}
