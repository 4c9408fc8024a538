/*
 * Resolves a MembershipIconPrefetcher from Koin for a given component each time it is invoked. The
 * component's own scope is used when it is a KoinScopeComponent, and the root scope otherwise. The
 * qualifier and parameter factory are passed through unchanged, and nothing is cached between
 * calls.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.data.membership.MembershipIconPrefetcher
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 解析 [MembershipIconPrefetcher]：组件自带作用域时用其作用域，否则用根作用域。 */
@OptIn(KoinInternalApi::class)
class MembershipIconPrefetcherProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> MembershipIconPrefetcher {
    override fun invoke(): MembershipIconPrefetcher {
        // Only a KoinScopeComponent has a scope of its own; any other component falls back to the
        // root scope.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(MembershipIconPrefetcher::class, qualifier, parameters)
    }
}
