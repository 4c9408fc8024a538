/*
 * Acts as a zero-argument function that fetches GetExchangeOrderStatusUseCase from Koin on every
 * call, so callers hold a resolver rather than the instance.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.usecase.GetExchangeOrderStatusUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class ExchangeOrderStatusUseCaseResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetExchangeOrderStatusUseCase {
    override fun invoke(): GetExchangeOrderStatusUseCase {
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Koin throws if no definition matches this type and qualifier; the parameters lambda,
        // when present, supplies injection parameters to the definition.
        return scope.get<GetExchangeOrderStatusUseCase>(qualifier, parameters)
    }
}
