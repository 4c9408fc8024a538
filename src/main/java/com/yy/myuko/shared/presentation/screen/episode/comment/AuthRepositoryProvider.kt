/*
 * Supplies an AuthRepository from Koin on demand, acting as a no-argument function that looks it
 * up with the stored qualifier and parameters.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import com.yy.myuko.shared.domain.auth.AuthRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AuthRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<AuthRepository?> {
    override fun invoke(): AuthRepository? {
        // Resolve from the component's own scope when it has one, else from the root scope.
        val scope =
            if (component is KoinScopeComponent) {
                component.scope
            } else {
                component.getKoin().scopeRegistry.rootScope
            }
        // The lookup runs on every invoke rather than once at construction, so each call sees the
        // scope as it stands at that moment.
        return scope.get(AuthRepository::class, qualifier, parameters)
    }
}
