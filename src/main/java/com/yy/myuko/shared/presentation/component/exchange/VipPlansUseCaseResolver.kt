/*
 * Wraps a Koin lookup of GetVipPlansUseCase in a function type so it can be passed wherever a
 * provider is expected.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class VipPlansUseCaseResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetVipPlansUseCase {
    override fun invoke(): GetVipPlansUseCase {
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Each call repeats the lookup; Koin raises an error instead of returning null when
        // nothing is registered.
        return scope.get<GetVipPlansUseCase>(qualifier, parameters)
    }
}
