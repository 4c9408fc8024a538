/*
 * Fetches GetVipCenterInfoUseCase from Koin whenever the provider is invoked, so resolution
 * happens at the point of use.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetVipCenterInfoUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<GetVipCenterInfoUseCase> {
    /**
     * A KoinScopeComponent supplies its own scope, and anything else resolves against the global
     * root scope, with the qualifier and parameters passed on unchanged.
     */
    override operator fun invoke(): GetVipCenterInfoUseCase = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        component.getKoin().scopeRegistry.rootScope
    }).get(GetVipCenterInfoUseCase::class, qualifier, parameters)
}
