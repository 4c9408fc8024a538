/*
 * Provides the profile repository on demand from Koin and chooses the scope on every call.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.profile.ProfileRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 同上，解析 [ProfileRepository]。*/
class MemberCenterProfileRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> ProfileRepository {

    override fun invoke(): ProfileRepository {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        // Lookup is by class together with the optional qualifier, so when a qualifier is set only
        // the definition under that qualifier matches.
        return scope.get(ProfileRepository::class, qualifier, parameters)
    }
}
