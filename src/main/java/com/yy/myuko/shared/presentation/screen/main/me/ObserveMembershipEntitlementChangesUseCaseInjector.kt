/*
 * A Function0 that gives an ObserveMembershipEntitlementChangesUseCase from Koin: each invoke uses
 * the component's scope for a KoinScopeComponent, or falls back to the root scope from the scope
 * registry.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.membership.usecase.ObserveMembershipEntitlementChangesUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class ObserveMembershipEntitlementChangesUseCaseInjector(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : kotlin.Function0<ObserveMembershipEntitlementChangesUseCase> {
        /**
         * The same component, qualifier and parameters are reused for each call, so only the
         * resolved object can differ between invocations.
         */
        override fun invoke(): ObserveMembershipEntitlementChangesUseCase = (if (component is KoinScopeComponent) {
             component.scope
        } else {
             component.getKoin().scopeRegistry.rootScope
        }).get(qualifier,parameters)
    }
