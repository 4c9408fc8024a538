/*
 * Looks up GetUnreadCountUseCase from Koin on each invocation, choosing the scoped component's
 * scope if there is one and the root scope for plain KoinComponents.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.notification.usecase.GetUnreadCountUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class GetUnreadCountUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<GetUnreadCountUseCase> {
        /**
         * Construction does no lookup; the scope is chosen only when invoke runs, so it reflects
         * the component's scope at that moment.
         */
        override fun invoke(): GetUnreadCountUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
