/*
 * Resolves the user profile use case from Koin each time it is invoked, using the stored qualifier
 * and parameters factory.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 同上，解析 [GetUserProfileUseCase]。*/
class MemberCenterGetUserProfileUseCaseProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GetUserProfileUseCase {

    override fun invoke(): GetUserProfileUseCase {
        // The type check runs on every call, so a scoped component's lookup starts from its own
        // scope and any other component goes to the root scope of its Koin instance.
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(GetUserProfileUseCase::class, qualifier, parameters)
    }
}
