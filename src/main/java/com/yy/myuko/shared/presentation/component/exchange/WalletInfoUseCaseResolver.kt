/*
 * Resolves GetWalletInfoUseCase through Koin on invocation, taking the scope from the component
 * when it is scope-aware.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.usecase.GetWalletInfoUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class WalletInfoUseCaseResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetWalletInfoUseCase {
    override fun invoke(): GetWalletInfoUseCase {
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        // Qualifier and parameters pass through unchanged, so one resolver class serves any
        // qualified variant of the definition.
        return scope.get<GetWalletInfoUseCase>(qualifier, parameters)
    }
}
