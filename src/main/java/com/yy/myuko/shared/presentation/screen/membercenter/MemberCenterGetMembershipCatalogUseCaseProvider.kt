/*
 * Defers the Koin lookup of the membership catalog use case to each invoke call, passing the
 * stored qualifier and parameters factory through untouched. If Koin has no matching definition,
 * its exception comes out of invoke, not out of building the provider.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 同上，解析 [GetMembershipCatalogUseCase]。*/
class MemberCenterGetMembershipCatalogUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetMembershipCatalogUseCase {

    override fun invoke(): GetMembershipCatalogUseCase {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(GetMembershipCatalogUseCase::class, qualifier, parameters)
    }
}
