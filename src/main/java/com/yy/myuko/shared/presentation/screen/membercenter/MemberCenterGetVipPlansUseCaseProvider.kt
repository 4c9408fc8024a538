/*
 * Resolves the VIP plans use case from Koin on demand. The provider holds only the component,
 * qualifier and parameters factory, never the resolved instance.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 同上，解析 [GetVipPlansUseCase]。*/
class MemberCenterGetVipPlansUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetVipPlansUseCase {

    override fun invoke(): GetVipPlansUseCase {
        // The root scope is reached through the component's own Koin instance, so a non-scoped
        // component resolves from whichever Koin it is bound to.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(GetVipPlansUseCase::class, qualifier, parameters)
    }
}
