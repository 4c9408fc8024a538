/*
 * Fetches GetVipCenterInfoUseCase from Koin lazily on each invocation, using the given qualifier
 * and optional parameters.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class VipCenterInfoUseCaseResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetVipCenterInfoUseCase {
    override fun invoke(): GetVipCenterInfoUseCase {
        // The scope is chosen on every call rather than stored, with the root scope as the
        // fallback for components that own no scope.
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        return scope.get<GetVipCenterInfoUseCase>(qualifier, parameters)
    }
}
