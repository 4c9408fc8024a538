/*
 * Looks up an AuthRepository in Koin on every invocation, deferring resolution until a caller
 * needs it.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.auth.AuthRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AuthRepositoryResolver(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AuthRepository {
    override fun invoke(): AuthRepository {
        // A scope-aware component resolves from its own scope, and any other component falls back
        // to the root scope.
        val scope = if (component is KoinScopeComponent) component.scope
        else component.getKoin().scopeRegistry.rootScope
        return scope.get<AuthRepository>(qualifier, parameters)
    }
}
