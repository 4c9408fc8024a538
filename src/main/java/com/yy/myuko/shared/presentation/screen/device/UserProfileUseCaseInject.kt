/*
 * A callable that looks up GetUserProfileUseCase in Koin each time it is invoked. It uses the
 * component's own scope when that is a KoinScopeComponent and the root scope otherwise, and passes
 * the given qualifier and parameters.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class UserProfileUseCaseInject(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetUserProfileUseCase {
    /**
     * Nothing is cached, so every call does a fresh lookup in the current scope.
     */
    override fun invoke(): GetUserProfileUseCase {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        // Unlike getOrNull, get fails when no matching definition exists.
        return scope.get(GetUserProfileUseCase::class, qualifier, parameters)
    }
}
