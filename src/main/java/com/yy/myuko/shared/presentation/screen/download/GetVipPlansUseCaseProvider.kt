/*
 * Supplies GetVipPlansUseCase on demand, resolving it from Koin at each call instead of holding an
 * instance.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class GetVipPlansUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<GetVipPlansUseCase> {
    override operator fun invoke(): GetVipPlansUseCase = (if (component is
            KoinScopeComponent) {
        component.scope
    } else {
        // This branch runs when the component has no scope of its own, and the root scope it uses
        // is shared across the Koin instance.
        component.getKoin().scopeRegistry.rootScope
    }).get(GetVipPlansUseCase::class, qualifier, parameters)
}
