/*
 * Hands out the VIP center info use case through a no-argument function, so callers can ask for it
 * only when needed. Each call looks it up again in Koin with the same qualifier and parameters
 * factory.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 同上，解析 [GetVipCenterInfoUseCase]。*/
class MemberCenterGetVipCenterInfoUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetVipCenterInfoUseCase {

    override fun invoke(): GetVipCenterInfoUseCase {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(GetVipCenterInfoUseCase::class, qualifier, parameters)
    }
}
