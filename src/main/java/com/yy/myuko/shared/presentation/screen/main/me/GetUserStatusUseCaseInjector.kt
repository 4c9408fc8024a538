/*
 * Fetches GetUserStatusUseCase through Koin when invoked, reading the scope of a
 * KoinScopeComponent or the root scope of any other component.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class GetUserStatusUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<GetUserStatusUseCase> {
        /**
         * The stored qualifier and parameters lambda are passed unchanged to the scope lookup.
         */
        override fun invoke(): GetUserStatusUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
