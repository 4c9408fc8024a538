/*
 * Hands out a GetUserProfileUseCase resolved by Koin on each call, from the caller's scope when it
 * is scoped and otherwise from the root scope.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class GetUserProfileUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<GetUserProfileUseCase> {
        /**
         * Whether repeated calls return the same instance depends on how the definition is
         * registered, not on this class.
         */
        override fun invoke(): GetUserProfileUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
