/*
 * Resolves the membership repository through Koin each time it is invoked. Nothing is cached in
 * the provider, so a lookup failure such as a missing definition is thrown by invoke at the point
 * of use.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.MembershipRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 同上，解析 [MembershipRepository]。*/
class MemberCenterMembershipRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> MembershipRepository {

    override fun invoke(): MembershipRepository {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(MembershipRepository::class, qualifier, parameters)
    }
}
