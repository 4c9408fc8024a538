/*
 * Resolves MembershipRepository from Koin at invoke time, picking the component's scope when it is
 * scope-aware and the root scope of its Koin container otherwise.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.membership.MembershipRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class MembershipRepositoryInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<MembershipRepository> {
        /**
         * The lookup repeats on every call, with the chosen scope rule and the given arguments
         * kept fixed.
         */
        override fun invoke(): MembershipRepository = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
